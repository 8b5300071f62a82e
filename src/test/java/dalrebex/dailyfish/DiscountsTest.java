/*
 * Runs the cart's discounts screen against the test Backend and checks the total after each
 * change. Setup logs in, adds one item to store 1's web cart, and binds a created CartSyncService
 * so that activities binding to it get its binder. The test opens the cart from the home button,
 * waits for a sync to show the item, and opens the discounts screen for a result. It then applies
 * a refused code, a coupon, coins and referral money, and removes the coupon. Finally it hands
 * RESULT_OK back to the cart and waits for the grand total to match.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Coupons, fish coins and referral money from the cart's discounts row. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsTest {

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        // These session values are written before any activity is built, so each screen below
        // starts from store 1 with first run done.
        session.setFirstRun(false);
        session.setStoreID(1);
        session.setCity("Kochi");
        session.setDeliveryLocation("Kakkanad");
        // Logging in comes before the cart request, which sends session.getAccessCode().
        Backend.logIn(Backend.EMAIL);
        // 1 kg seer steaks: 940.
        new ConnectionManager().getJSONFromUrl("store/1/newcart/", new JSONObject().put("entity_id", 102)
                .put("qty", 1).put("type", "add").put("quote_id", ""), session.getAccessCode());
        CartSyncService service = Robolectric.buildService(CartSyncService.class).create().get();
        // Robolectric does not start services on bindService, so this registers the created
        // service's binder as the answer for any bind to CartSyncService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CartSyncService.class),
                service.onBind(new Intent(app, CartSyncService.class)));
    }

    /**
     * Fills the field and then clicks the button beside it, so each apply button reads the text
     * just set.
     */
    private static void type(DiscountsActivity activity, int field, String text, int button) {
        ((TextView) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
    }

    private static void waitForTotal(DiscountsActivity activity, String total) throws Exception {
        // The match is exact, so the expected string must carry the "Total " prefix and two
        // decimals.
        Backend.idleUntil(() -> ((TextView) activity.findViewById(R.id.tv_total)).getText().toString().equals(total));
    }

    @Test
    public void couponsCoinsAndReferralMoneyComeOffTheTotal() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.fab).performClick();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView grandTotal = cart.findViewById(R.id.tv_grand_total);
        Backend.idleUntil(() -> {
            // A sync runs on every poll until the cart shows the single 940 item from setup.
            CatalogueTest.runCartSync();
            return grandTotal.getText().toString().equals("₹940.00");
        });
        cart.findViewById(R.id.ll_discounts).performClick();
        // The result intent is kept so that it can be delivered back to the cart at the end.
        ShadowActivity.IntentForResult opened = shadowOf(cart).getNextStartedActivityForResult();
        DiscountsActivity discounts = Robolectric.buildActivity(DiscountsActivity.class, opened.intent).setup().get();
        waitForTotal(discounts, "Total ₹940.00");

        // A wrong code: the server's refusal is shown.
        type(discounts, R.id.et_discount_code, "FISH99", R.id.tv_apply_discount_codes);
        // The refusal takes nothing off: the next step's 846 is still 940 less 94.
        LoginTest.waitForMessage("This coupon code is not valid");

        // 10% off: 94.
        type(discounts, R.id.et_discount_code, "FISH10", R.id.tv_apply_discount_codes);
        waitForTotal(discounts, "Total ₹846.00");
        RecyclerView applied = discounts.findViewById(R.id.rv_applied_discounts);
        // The accepted coupon appears as the one row of the applied list.
        assertEquals(1, applied.getAdapter().getItemCount());

        // 846 less 18 coins gives 828, so one coin takes off one rupee here.
        type(discounts, R.id.et_fish_coins, "18", R.id.tv_apply_fish_coin);
        waitForTotal(discounts, "Total ₹828.00");
        // 828 less 50 of referral money gives 778.
        type(discounts, R.id.et_referral_points, "50", R.id.tv_apply_referral_points);
        waitForTotal(discounts, "Total ₹778.00");

        // Removing the coupon gives the 94 back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        applied.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        // Only the coupon goes: 940 less 18 less 50 gives 872.
        waitForTotal(discounts, "Total ₹872.00");

        // Back in the cart, the web cart is fetched again with what was applied.
        discounts.findViewById(R.id.tv_done).performClick();
        // Robolectric does not return results by itself, so RESULT_OK is delivered to the cart
        // against the intent it started.
        shadowOf(cart).receiveResult(opened.intent, android.app.Activity.RESULT_OK, null);
        Backend.idleUntil(() -> {
            CatalogueTest.runCartSync();
            return grandTotal.getText().toString().equals("₹872.00");
        });
    }
}
