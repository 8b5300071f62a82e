package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

import java.time.Duration;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.ShopServer;

/** My account, editing the profile, the mobile number and the password, and referral money. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = OrderListTest.logIn();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The latest popup window once its 100 ms delay has passed. */
    private static View popup() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void myAccountShowsTheProfileItsRowsOpenTheirScreensAndAnEditShowsOnReturn() throws Exception {
        ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
        MyAccountActivity account = controller.get();
        Backend.idleUntil(() -> text(account, R.id.tv_account_fish_coins).equals("118"));
        assertEquals("Asha Menon", text(account, R.id.tv_name));
        assertEquals("150", text(account, R.id.tv_account_referral_money));
        int[] rows = {R.id.ll_account_orders, R.id.ll_account_my_address, R.id.ll_account_fish_coins,
                R.id.ll_account_referral_money};
        Class<?>[] screens = {OrderListActivity.class, AddressListActivity.class, FishCoinsActivity.class,
                ReferralMoneyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            account.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        }

        account.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent edit = shadowOf(account).getNextStartedActivity();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        assertEquals(Backend.EMAIL, text(profile, R.id.et_email));
        ((TextView) profile.findViewById(R.id.et_first_name)).setText("Asha K");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Backend.idleUntil(profile::isFinishing);

        controller.pause().resume();
        Backend.idleUntil(() -> text(account, R.id.tv_name).equals("Asha K Menon"));

        // Left while the profile still loads: its request ends with the screen.
        Backend.silentDuring(() -> {
            Backend.leave(Robolectric.buildActivity(MyAccountActivity.class).setup());
            return null;
        });
    }

    @Test
    public void fishCoinsShowTheBalanceTheHistoryAndTheHelp() throws Exception {
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        Backend.idleUntil(() -> text(account, R.id.tv_account_fish_coins).equals("118"));
        account.findViewById(R.id.ll_account_fish_coins).performClick();
        FishCoinsActivity coins = Robolectric.buildActivity(FishCoinsActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        RecyclerView log = coins.findViewById(R.id.rv_fish_coins);
        Backend.idleUntil(() -> log.getChildCount() == 2);
        assertEquals("118", text(coins, R.id.tv_fish_coins));
        assertEquals("18 coins", ((TextView) log.getChildAt(0).findViewById(R.id.tv_amount)).getText().toString());

        coins.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertTrue(((TextView) popup().findViewById(R.id.tv_message)).length() > 0);
    }

    @Test
    public void anInvalidEmailIsRefusedBeforeAnyCall() {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView email = profile.findViewById(R.id.et_email);
        email.setText("asha@");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(email.getError());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void theMobileNumberChangesByOtpAndAWrongOtpIsRefused() throws Exception {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        profile.findViewById(R.id.tv_change_mobile).performClick();
        View popup = popup();
        ((TextView) popup.findViewById(R.id.et_phone_number)).setText("9123456780");
        popup.findViewById(R.id.bt_generate_otp).performClick();
        Backend.idleUntil(() -> popup.findViewById(R.id.til_otp).getVisibility() == View.VISIBLE);

        ((TextView) popup.findViewById(R.id.et_otp)).setText("x");
        popup.findViewById(R.id.tv_verify).performClick();
        LoginTest.waitForMessage("The OTP is not valid");
        assertEquals(Backend.PHONE, text(profile, R.id.tv_mobile));

        ((TextView) popup.findViewById(R.id.et_otp)).setText(server.lastOtp("9123456780"));
        popup.findViewById(R.id.tv_verify).performClick();
        Backend.idleUntil(() -> text(profile, R.id.tv_mobile).equals("9123456780"));
    }

    @Test
    public void aWrongCurrentPasswordShowsTheServersMessageAndTheRightOneChangesIt() throws Exception {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        profile.findViewById(R.id.tv_change_password).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((TextView) change.findViewById(R.id.et_p_old_password)).setText("wrong");
        ((TextView) change.findViewById(R.id.et_p_new_password)).setText("newfish1");
        ((TextView) change.findViewById(R.id.et_p_cnf_password)).setText("newfish1");
        change.findViewById(R.id.ll_bottom_bar).performClick();
        LoginTest.waitForMessage("The current password is wrong");
        assertFalse(change.isFinishing());

        ((TextView) change.findViewById(R.id.et_p_old_password)).setText(Backend.PASSWORD);
        change.findViewById(R.id.ll_bottom_bar).performClick();
        Backend.idleUntil(change::isFinishing);
        assertEquals(RESULT_OK, shadowOf(change).getResultCode());
        org.json.JSONObject login = new org.json.JSONObject().put("username", Backend.EMAIL).put("password", "newfish1");
        assertTrue(new dalrebex.dailyfish.connectivity.ConnectionManager().getJSONFromUrl("customer/login", login, null)
                .contains("accessCode"));
    }

    @Test
    public void thePasswordChangesByAnOtpSentToTheMobile() throws Exception {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((TabLayout) change.findViewById(R.id.tl_change_password)).getTabAt(1).select();
        change.findViewById(R.id.bt_generate_otp).performClick();
        Backend.idleUntil(() -> server.lastOtp(Backend.PHONE) != null);
        ((TextView) change.findViewById(R.id.et_o_otp)).setText(server.lastOtp(Backend.PHONE));
        ((TextView) change.findViewById(R.id.et_o_new_password)).setText("newfish1");
        ((TextView) change.findViewById(R.id.et_o_cnf_password)).setText("newfish1");
        change.findViewById(R.id.ll_bottom_bar).performClick();
        Backend.idleUntil(change::isFinishing);
        assertEquals(RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void coinsAndReferralMoneyMovedAtNoonAreLoggedAtPm() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(OrderListTest.noon());
        try {
            // An order that uses 50 of the referral money and earns fish coins.
            String token = new SessionManager(RuntimeEnvironment.getApplication()).getAccessCode();
            new ConnectionManager().getJSONFromUrl("store/1/newcart/", new JSONObject().put("type", "add")
                    .put("entity_id", 101).put("qty", 2), token);
            new ConnectionManager().getJSONFromUrl("store/1/cart", new JSONObject().put("type", "points")
                    .put("entity_id", "50"), token);
            OrderListTest.placeCashOnDeliveryOrder();

            RecyclerView coins = Robolectric.buildActivity(FishCoinsActivity.class).setup().get()
                    .findViewById(R.id.rv_fish_coins);
            RecyclerView referral = Robolectric.buildActivity(ReferralMoneyActivity.class).setup().get()
                    .findViewById(R.id.rv_referral_log);
            Backend.idleUntil(() -> coins.getChildCount() == 3 && referral.getChildCount() == 2);
            for (RecyclerView log : new RecyclerView[]{coins, referral}) {
                String date = ((TextView) log.getChildAt(0).findViewById(R.id.tv_date)).getText().toString();
                assertTrue(date, date.matches(".* 12:3\\d PM"));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void referralMoneyShowsItsLogAndSharesTheCode() throws Exception {
        ReferralMoneyActivity referral = Robolectric.buildActivity(ReferralMoneyActivity.class).setup().get();
        RecyclerView log = referral.findViewById(R.id.rv_referral_log);
        Backend.idleUntil(() -> log.getChildCount() == 1);
        assertEquals("Kiran", ((TextView) log.getChildAt(0).findViewById(R.id.tv_came_from)).getText().toString());
        assertEquals("150", text(referral, R.id.tv_referral_money));

        referral.findViewById(R.id.tv_share_code).performClick();
        View popup = popup();
        assertEquals("ASHA7K", ((TextView) popup.findViewById(R.id.tv_referral_code)).getText().toString());
        popup.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ASHA7K"));
    }
}
