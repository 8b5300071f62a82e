/*
 * Checks the launch path and the screens around it, starting each test from Backend.fresh(). The
 * first test opens the launcher activity twice. It sees the walkthrough and login screens only
 * before the session is marked as a guest who skipped the login. The second test ends the
 * walkthrough both by skip and by its done button, which appears only on a later page. The last
 * test logs in, opens nine screens and compares each toolbar title with the expected text.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import dalrebex.dailyfish.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start: the launcher, its toolbar, the first-run walkthrough and its way out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The home screen asks the backend for its content as it opens. */
    @Before
    public void setUp() throws Exception {
        // Every test starts from the seeded backend.
        Backend.fresh();
    }

    @Test
    public void launcherOpensHomeWithToolbarAndWalkthroughOnFirstRunOnly() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher intent must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(first.getSupportActionBar());
        assertEquals(first.findViewById(R.id.toolbar).getVisibility(), View.VISIBLE);
        // getNextStartedActivity returns the most recently started activity first, so the
        // walkthrough comes out before the login screen.
        ShadowActivity shadow = shadowOf(first);
        // The walkthrough opens last, over the login screen (the next started comes out first).
        assertEquals(WalkThroughActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // A guest who skipped the login sees the home screen alone from then on.
        new SessionManager(app).skipLogin();
        // The same launch intent after skipLogin starts no other screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void walkthroughEndsBySkipAndByDone() {
        WalkThroughActivity skipped = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        assertTrue(skipped.isFinishing());

        WalkThroughActivity done = Robolectric.buildActivity(WalkThroughActivity.class).setup().get();
        View doneButton = done.findViewById(R.id.done);
        assertEquals(View.GONE, doneButton.getVisibility());
        ((ViewPager) done.findViewById(R.id.pager)).setCurrentItem(WalkThroughActivity.NUM_PAGES - 2);
        assertEquals(View.VISIBLE, doneButton.getVisibility());
        assertFalse(done.isFinishing());
        doneButton.performClick();
        assertTrue(done.isFinishing());
    }

    @Test
    public void eachScreenNamesItselfInItsToolbar() throws Exception {
        // A logged-in customer is set up before all nine screens are opened.
        Backend.logIn(Backend.EMAIL);
        Class<?>[] screens = {RestaurantListActivity.class, AddressListActivity.class, FishCoinsActivity.class,
                ChangePasswordActivity.class, CheckoutActivity.class, PaymentWebviewActivity.class,
                ForgotPasswordActivity.class, RecipeFilterActivity.class, OrderDetailsActivity.class};
        String[] titles = {"Restaurants", "My addresses", "Fish coins", "Change password", "Checkout", "Payment",
                "Reset your password", "Filter", "Order details"};
        // The two arrays are read in parallel, so each title must sit at the same index as its
        // screen.
        for (int i = 0; i < screens.length; i++) {
            // The cast is unchecked because the array holds Class<?>; a non-activity entry would
            // fail inside buildActivity.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i]).setup().get();
            assertEquals(titles[i], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }
}
