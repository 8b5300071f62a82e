/*
 * Covers LoginActivity: a good login that starts the session and a logout that ends it, refusals
 * for an empty password and a wrong one, skipping on as a guest, and a new password by OTP. submit
 * fills in the username and password and clicks login, and waitForMessage polls the latest popup
 * window for a given text. The ShopServer kept from setUp hands back the OTP it last issued, which
 * the forgot-password test types in.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import dalrebex.dailyfish.utils.SessionManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ShopServer;

/** Logging in and out, the refusals, going on as a guest, and a new password by OTP. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.fresh();
    }

    /** MessagePopup shows its window 100 ms late: waits until the latest one shows the message. */
    static void waitForMessage(String message) throws Exception {
        // Each poll advances the main looper by 200 ms, past the popup's 100 ms delay, and is
        // satisfied only when the newest popup is showing with exactly this text in tv_message.
        Backend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && message.equals(
                    ((TextView) popup.getContentView().findViewById(R.id.tv_message)).getText().toString());
        });
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh LoginActivity and passes it to the overload below.
     */
    private static LoginActivity submit(String username, String password) {
        return submit(Robolectric.buildActivity(LoginActivity.class), username, password);
    }

    /** Fills in and sends the login screen as the user would. */
    static LoginActivity submit(ActivityController<LoginActivity> controller, String username, String password) {
        LoginActivity login = controller.setup().get();
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    @Test
    public void logInStartsTheSessionAndLogOutEndsItAtTheLoginScreen() throws Exception {
        LoginActivity login = submit(Backend.EMAIL, Backend.PASSWORD);
        // Login finishes the activity only after the server answers, so the test waits for that
        // before it checks the session.
        Backend.idleUntil(login::isFinishing);
        SessionManager session = new SessionManager(login);
        assertTrue(session.isLoggedIn());
        assertEquals(Backend.PHONE, session.getPhone());
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());

        // Clears the activities started so far, so the check below sees only what logoutUser
        // starts.
        shadowOf(login).clearNextStartedActivities();
        session.logoutUser();
        assertFalse(session.isLoggedIn());
        assertNull(session.getAccessCode());
        assertEquals("", session.getEmail());
        // Logging out sends the user back to LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        // An empty password is refused on the device with the enter_password string; the same
        // activity is then reused for the wrong-password attempt.
        LoginActivity login = submit(Backend.EMAIL, "");
        waitForMessage(login.getString(R.string.enter_password));

        type(login, R.id.et_password, "wrong-one");
        login.findViewById(R.id.bt_login).performClick();
        waitForMessage("Invalid login or password");
        assertFalse(new SessionManager(login).isLoggedIn());
        // After a refusal the screen stays open, so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void skipGoesOnAsAGuest() {
        // No idling is needed here: the asserts follow the click directly, so skipping takes
        // effect within the click itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.bt_skip).performClick();
        SessionManager session = new SessionManager(login);
        assertTrue(session.isSkipped());
        assertFalse(session.isLoggedIn());
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordByOtpRefusesAWrongOtpAndTakesTheRightOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot_password_otp).performClick();
        // Keeps the intent started for a result, so ForgotPasswordActivity can be built from it
        // and its result handed back later.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ForgotPasswordActivity forgot =
                Robolectric.buildActivity(ForgotPasswordActivity.class, started.intent).setup().get();
        type(forgot, R.id.et_phone, Backend.PHONE);
        forgot.findViewById(R.id.bt_generate_otp).performClick();
        Backend.idleUntil(() -> forgot.findViewById(R.id.ll_otp_view).getVisibility() == View.VISIBLE);

        String otp = server.lastOtp(Backend.PHONE);
        // Picks an OTP that is sure to differ from the real one: "0000", or "1111" when the real
        // OTP is "0000".
        type(forgot, R.id.et_otp, otp.equals("0000") ? "1111" : "0000");
        type(forgot, R.id.et_password, "newfish99");
        type(forgot, R.id.et_cnf_password, "newfish99");
        forgot.findViewById(R.id.bt_change_password).performClick();
        waitForMessage("The OTP is not valid");

        type(forgot, R.id.et_otp, otp);
        forgot.findViewById(R.id.bt_change_password).performClick();
        Backend.idleUntil(forgot::isFinishing);
        assertEquals(RESULT_OK, shadowOf(forgot).getResultCode());
        // Robolectric does not carry results between activities by itself, so RESULT_OK is
        // delivered to the login screen by hand; it then shows password_changed.
        shadowOf(login).receiveResult(started.intent, RESULT_OK, null);
        waitForMessage(login.getString(R.string.password_changed));
    }
}
