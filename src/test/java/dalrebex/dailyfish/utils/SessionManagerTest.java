package dalrebex.dailyfish.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalrebex.dailyfish.LoginActivity;

/**
 * The session rules the screens rely on: a guest can browse, a login is seen by every screen,
 * and logging out forgets the account and lands on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aGuestBrowsesAStoreBeforeChoosingALocation() {
        SessionManager session = new SessionManager(app);

        assertFalse(session.isLoggedIn());
        assertFalse(session.isSkipped());
        assertNull(session.getAccessCode());
        // The catalogue paths need a store before any location is chosen.
        assertEquals(1, session.getStoreID());
        // The screens' "location chosen" test fails, so adding to the cart asks for a location.
        assertFalse(CommonUtils.isValidString(session.getDeliveryLocation()) && CommonUtils.isValidString(session.getCity()));

        session.skipLogin();

        assertTrue(session.isSkipped());
        assertFalse(session.isLoggedIn());
        assertNull(session.getAccessCode());
    }

    @Test
    public void aLoginIsSeenByEveryScreenUntilLogout() {
        new SessionManager(app).skipLogin();
        new SessionManager(app).createLoginSession("code-123");

        SessionManager other = new SessionManager(app);
        assertTrue(other.isLoggedIn());
        assertFalse(other.isSkipped());
        assertEquals("code-123", other.getAccessCode());

        other.saveUserProfile("asha@mail.example", "Asha", "Nair", "9876543210");
        other.setQuoteId("77");
        other.setStoreID(4);
        other.setCity("Kochi");
        other.setDeliveryLocation("Kakkanad");
        other.setFirstRun(false);

        other.logoutUser();

        SessionManager after = new SessionManager(app);
        assertFalse(after.isLoggedIn());
        assertFalse(after.isSkipped());
        assertNull(after.getAccessCode());
        assertEquals("", after.getName());
        assertEquals("0", after.getQuoteId());
        // The delivery choice and the walkthrough flag belong to the device, not the account.
        assertEquals(4, after.getStoreID());
        assertEquals("Kochi", after.getCity());
        assertEquals("Kakkanad", after.getDeliveryLocation());
        assertFalse(after.isFirstRun());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
