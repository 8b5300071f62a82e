/*
 * Exercises CartActivity opened from home's cart button against the test server, both for a guest
 * whose local cart is pushed on login and for a logged-in customer whose web cart is shown. setUp
 * restarts the server, marks the session as past its first run with Kakkanad in store 1, and binds
 * a real CartSyncService so the app's bindService reaches it. Lines go either into the local
 * content provider (localAdd) or straight into the server's web cart (webAdd), and results are
 * read back with webCart and webQty. sync is the usual wait: it runs queued sync intents and moves
 * the clock past the delay of about a second the cart waits after a change before fetching.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.SessionManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ShopServer;

/** The cart screen as home's cart button opens it: guest and web cart, and what it offers. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    private Application app;
    private SessionManager session;
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.fresh();
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
        session.setFirstRun(false);
        // Kakkanad, served by the first store, as the location picker leaves it.
        session.setStoreID(1);
        session.setCity("Kochi");
        session.setDeliveryLocation("Kakkanad");
        // Robolectric does not connect bindService by itself; registering this instance's binder
        // for its component makes the app's bind calls reach it.
        CartSyncService service = Robolectric.buildService(CartSyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CartSyncService.class),
                service.onBind(new Intent(app, CartSyncService.class)));
    }

    /** The customer's web cart lines as the server holds them: entity_id to qty. */
    static JSONArray webCart(SessionManager session) throws Exception {
        // Reads the cart of the session's current store, which the out-of-stock test switches to
        // 2, while webAdd always writes to store 1.
        return new JSONObject(new ConnectionManager().getJSONFromUrl("store/" + session.getStoreID() + "/mycart/",
                new java.util.HashMap<String, String>(), session.getAccessCode())).getJSONObject("data").getJSONArray("items");
    }

    static int webQty(SessionManager session, int entityId) throws Exception {
        JSONArray items = webCart(session);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("entity_id") == entityId) {
                // Returns the first matching line's qty, and 0 when the item is absent, which is
                // how removals are asserted.
                return items.getJSONObject(i).getInt("qty");
            }
        }
        return 0;
    }

    /** Puts a line into the web cart as CartSyncService's add does. */
    static void webAdd(SessionManager session, int entityId, int qty) throws Exception {
        new ConnectionManager().getJSONFromUrl("store/1/newcart/", new JSONObject().put("entity_id", entityId)
                .put("qty", qty).put("type", "add").put("quote_id", ""), session.getAccessCode());
    }

    private void localAdd(int entityId, String name, double price, int qty) {
        ContentValues values = new ContentValues();
        values.put("product_name", name);
        values.put("sku", "SKU" + entityId);
        values.put("entity_id", entityId);
        values.put("price", price);
        values.put("qty", qty);
        // Parent fields are derived from the id: 101 gives parent_id 100, sku "SKU101" and
        // parent_sku "P101".
        values.put("parent_id", entityId - 1);
        values.put("parent_name", name);
        values.put("parent_sku", "P" + entityId);
        values.put("is_in_stock", 1);
        values.put("stock_qty", 10);
        values.put("image", (String) null);
        // Writes through the cart content provider's URI, with no server call.
        app.getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, values);
    }

    private static CartActivity openFromHome() {
        return cartFromHome().get();
    }

    private static ActivityController<CartActivity> cartFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.fab).performClick();
        // The cart is built from the intent home started, so it receives whatever home put in that
        // intent.
        return Robolectric.buildActivity(CartActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the started sync intents and idles until the cart shows the condition. */
    private static void sync(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Backend.idleUntil(() -> {
            // Each round first runs the sync service intents started since the last round, which
            // Robolectric does not run by itself.
            CatalogueTest.runCartSync();
            // Advancing 1100 ms lets the fetch the cart delays after each change run within this
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return condition.call();
        });
    }

    @Test
    public void aGuestsCartGoesToTheWebCartOnLogIn() throws Exception {
        session.skipLogin();
        // Local prices are 480 and 120, but the summary shows the server's: 2 × 450 + 90 = 990.
        localAdd(101, "500 g curry cut", 480, 2);
        localAdd(131, "500 g whole", 120, 1);
        CartActivity cart = openFromHome();
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        Backend.idleUntil(() -> rows.getChildCount() == 2);
        // A guest sees the items but no server summary.
        assertEquals(View.GONE, cart.findViewById(R.id.cv_summary).getVisibility());

        cart.findViewById(R.id.tv_checkout).performClick();
        ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, login.intent);
        // Setting the calling activity gives LoginActivity a caller to return its result to.
        shadowOf(screen.get()).setCallingActivity(cart.getComponentName());
        Backend.idleUntil(LoginTest.submit(screen, Backend.EMAIL, Backend.PASSWORD)::isFinishing);
        // The result is delivered by hand; RESULT_OK is what makes the cart push its local lines
        // and show the server summary.
        shadowOf(cart).receiveResult(login.intent, RESULT_OK, new Intent());
        sync(() -> cart.findViewById(R.id.cv_summary).getVisibility() == View.VISIBLE
                && text(cart, R.id.tv_sub_total).equals("₹990.00"));
        assertEquals(2, webQty(session, 101));
        assertEquals(1, webQty(session, 131));
        // Above the shipping cut-off: no delivery charge.
        assertEquals("₹0.00", text(cart, R.id.tv_delivery_charges));
    }

    @Test
    public void aGuestsCartGoesToTheWebCartOnLogInFromTheDrawer() throws Exception {
        session.skipLogin();
        localAdd(101, "500 g curry cut", 480, 2);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.fragment_navigation_drawer).findViewById(R.id.ll_log_in).performClick();
        LoginActivity login = LoginTest.submit(Robolectric.buildActivity(LoginActivity.class,
                shadowOf(home).getNextStartedActivity()), Backend.EMAIL, Backend.PASSWORD);
        Backend.idleUntil(login::isFinishing);
        // Logging in from the drawer, with no cart screen open, still hands the local lines to the
        // server once the sync intents run.
        CatalogueTest.runCartSync();
        assertEquals(2, webQty(session, 101));
        // The local cart keeps one row, matching the single web cart line.
        assertEquals(1, CatalogueTest.cartRows());
    }

    @Test
    public void theWebCartShowsTotalsAndRecommendationsAndFollowsQuantityChanges() throws Exception {
        Backend.logIn(Backend.EMAIL);
        webAdd(session, 101, 1);
        ActivityController<CartActivity> screen = cartFromHome();
        CartActivity cart = screen.get();
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        // One pack of 101: a 450 subtotal plus 40 delivery gives 490.
        sync(() -> rows.getChildCount() == 1 && text(cart, R.id.tv_grand_total).equals("₹490.00"));
        assertEquals("₹450.00", text(cart, R.id.tv_sub_total));
        assertEquals("₹40.00", text(cart, R.id.tv_delivery_charges));
        RecyclerView recommended = cart.findViewById(R.id.rv_recommended_products);
        Backend.idleUntil(() -> recommended.getAdapter().getItemCount() > 0);

        // Two packs make 900, above the free-delivery cut-off, so the charge drops to 0 and the
        // total is 900.
        rows.getChildAt(0).findViewById(R.id.iv_add).performClick();
        sync(() -> text(cart, R.id.tv_grand_total).equals("₹900.00"));
        assertEquals(2, webQty(session, 101));
        assertEquals("₹0.00", text(cart, R.id.tv_delivery_charges));

        // Pull to refresh fetches the web cart again.
        webAdd(session, 131, 1);
        SwipeRefreshLayout refresh = cart.findViewById(R.id.srl_cart);
        assertTrue(refresh.isEnabled());
        CartFragment fragment = (CartFragment) cart.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Calls the fragment's handler directly; the line webAdd put on the server shows only
        // after this refetch.
        fragment.onRefresh();
        sync(() -> rows.getChildCount() == 2);

        // Removing row 0 drops item 101 entirely, from the screen and from the web cart.
        rows.getChildAt(0).findViewById(R.id.iv_remove).performClick();
        sync(() -> rows.getChildCount() == 1);
        assertEquals(0, webQty(session, 101));

        // Leaving the cart within the second after a change: the fetch queued for it is dropped.
        rows.getChildAt(0).findViewById(R.id.iv_add).performClick();
        // The screen is destroyed before its delayed fetch runs; the 1100 ms idle then lets that
        // time pass, and the test passes only if nothing fails once the screen is gone.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void outOfStockItemsAreRemovedFromTheWebCart() throws Exception {
        Backend.logIn(Backend.EMAIL);
        // Both lines go into store 1's cart before the session moves to store 2.
        webAdd(session, 102, 1);
        webAdd(session, 131, 1);
        // The second store has no 1 kg seer steaks.
        session.setStoreID(2);
        CartActivity cart = openFromHome();
        sync(() -> {
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            // Only the out-of-stock popup has bt_remove, so any other popup keeps the wait going.
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.bt_remove) != null;
        });
        View notice = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Items out of stock", ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
        // Removing clears the line store 2 cannot serve and keeps 131.
        notice.findViewById(R.id.bt_remove).performClick();
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        sync(() -> rows.getChildCount() == 1);
        assertEquals(0, webQty(session, 102));
        assertEquals(1, webQty(session, 131));
    }

    @Test
    public void aThermalBagIsAddedOrTheCustomerHasOne() throws Exception {
        Backend.logIn(Backend.EMAIL);
        webAdd(session, 131, 1);
        CartActivity cart = openFromHome();
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        sync(() -> rows.getChildCount() == 1);

        // One pack needs one bag: the popup offers the small bag, one of it.
        cart.findViewById(R.id.tv_buy_thermal_bag).performClick();
        Backend.idleUntil(() -> {
            // The popup shows 100 ms late.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.tv_count) != null
                    && "1".equals(((TextView) popup.getContentView().findViewById(R.id.tv_count)).getText().toString());
        });
        // Adding puts item 901, the bag, into the web cart as a second row.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_add).performClick();
        sync(() -> rows.getChildCount() == 2);
        assertEquals(1, webQty(session, 901));

        cart.findViewById(R.id.tv_buy_thermal_bag).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Cancelling means the customer has a bag, and the cart then shows have_thermal_message.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_cancel).performClick();
        Backend.idleUntil(() -> text(cart, R.id.tv_thermal_msg).equals(cart.getString(R.string.have_thermal_message)));
    }

    @Test
    public void theThermalBagsAddButtonDoesNothingWhenItsDetailsFailedToLoad() throws Exception {
        // The popup's request for the bag is held until the backend has gone away.
        PausedExecutorService requests = new PausedExecutorService();
        // AsyncTasks queue in this executor instead of running, so runAll after server.stop makes
        // the held ones fail.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        Backend.logIn(Backend.EMAIL);
        webAdd(session, 131, 1);
        CartActivity cart = openFromHome();
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        sync(() -> rows.getChildCount() == 1);
        server.stop();
        requests.runAll();

        cart.findViewById(R.id.tv_buy_thermal_bag).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // With no bag details loaded, the add control leaves the count at 0 instead of raising it.
        popup.findViewById(R.id.ll_add).performClick();
        assertEquals("0", ((TextView) popup.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void theGiftPromptOpensFromTheCutOffAndAppliesTheChosenDeal() throws Exception {
        Backend.logIn(Backend.EMAIL);
        webAdd(session, 102, 1);
        CartActivity cart = openFromHome();
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        // One pack of 102 costs 940, under the 1000 the prompt names.
        sync(() -> text(cart, R.id.tv_sub_total).equals("₹940.00") && rows.getChildCount() == 1);
        assertEquals("Add products worth ₹1000 to get a complimentary item", text(cart, R.id.tv_complimentary_prompt));
        Dialog before = ShadowDialog.getLatestDialog();
        cart.findViewById(R.id.ll_complimentary).performClick();
        // Below the cut-off a tap opens no dialog: the latest dialog is still the one from before.
        assertSame(before, ShadowDialog.getLatestDialog());

        // Two packs make 1880, past 1000, so the prompt now offers the complimentary items.
        rows.getChildAt(0).findViewById(R.id.iv_add).performClick();
        sync(() -> text(cart, R.id.tv_sub_total).equals("₹1880.00"));
        assertEquals(cart.getString(R.string.prompt_view_complimentary), text(cart, R.id.tv_complimentary_prompt));

        cart.findViewById(R.id.ll_complimentary).performClick();
        // The deal list dialog reuses the rv_address_list id for its list.
        RecyclerView deals = ShadowDialog.getLatestDialog().findViewById(R.id.rv_address_list);
        // Idling lays out the dialog's rows before row 0 is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        deals.getChildAt(0).findViewById(R.id.tv_apply).performClick();
        RecyclerView applied = cart.findViewById(R.id.rv_discounts);
        sync(() -> applied.getAdapter().getItemCount() == 1);
        // The gift joins the web cart at no charge.
        assertEquals(1, webQty(session, 951));
        // The total stays 1880: the gift adds nothing and delivery is already free above the
        // cut-off.
        assertEquals("₹1880.00", text(cart, R.id.tv_grand_total));
        // The web cart now holds more than the one paid line.
        assertFalse(webCart(session).length() == 1);
    }
}
