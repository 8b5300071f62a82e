/*
 * Checks the home screen's navigation drawer for a logged-in customer and for a guest. Setup
 * clears first run, and each test picks its login state (OrderListTest.logIn or session.skipLogin)
 * before openDrawer builds MainActivity, so the drawer is built for that state. openDrawer must
 * run before the helpers, since they search only the drawer view it stores. tap clicks a view and
 * returns the intent it started, which the tests compare by class name, action or data. The
 * h1000dp qualifier gives a tall screen, because a RecyclerView only creates child views for rows
 * in view and the tests reach rows by index.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.models.Category;
import dalrebex.dailyfish.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home screen's drawer: its header, the categories, the screens it opens, log in and out, and support. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DrawerTest {
    private SessionManager session;
    /**
     * Both home and drawer are null until openDrawer sets them.
     */
    private MainActivity home;
    private View drawer;

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setFirstRun(false);
    }

    /** The home screen with its drawer open once the categories have come. */
    private void openDrawer() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = home.findViewById(R.id.fragment_navigation_drawer);
        RecyclerView categories = drawer.findViewById(R.id.rv_categories);
        // Waits for all four category rows to be laid out, since the tests tap rows 0 and 2.
        Backend.idleUntil(() -> categories.getChildCount() == 4);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Clears intents started while home was built, so the first tap returns only what it
        // started.
        shadowOf(home).clearNextStartedActivities();
    }

    private String text(int id) {
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return drawer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the view and answers what it started. */
    private Intent tap(View view) {
        view.performClick();
        // getNextStartedActivity gives null when the click started nothing, and each call consumes
        // the intent it returns.
        return shadowOf(home).getNextStartedActivity();
    }

    private Intent tap(int id) {
        return tap(drawer.findViewById(id));
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void theHeaderNamesTheCustomerAndLeadsToTheAccount() throws Exception {
        OrderListTest.logIn();
        openDrawer();
        assertEquals("Asha Menon", text(R.id.tv_user_name));
        assertEquals(Backend.EMAIL, text(R.id.tv_user_email));
        // Log out, my account and upload recipe are shown only for a customer, and log in is
        // hidden.
        assertTrue(shown(R.id.ll_log_out) && shown(R.id.ll_my_account) && shown(R.id.ll_upload_recipe));
        assertFalse(shown(R.id.ll_log_in));
        assertEquals(MyAccountActivity.class.getName(), screen(tap(R.id.tv_user_name)));
    }

    @Test
    public void aGuestIsWelcomedAndItsLogInRowLeadsToTheLoginScreen() throws Exception {
        session.skipLogin();
        openDrawer();
        assertEquals("Welcome, Guest", text(R.id.tv_user_name));
        assertEquals("", text(R.id.tv_user_email));
        assertFalse(shown(R.id.ll_log_out) || shown(R.id.ll_my_account) || shown(R.id.ll_upload_recipe));
        // For a guest the header's name starts no screen.
        assertNull(tap(R.id.tv_user_name));

        assertEquals(LoginActivity.class.getName(), screen(tap(R.id.ll_log_in)));
        // Tapping log in also ends the guest state.
        assertFalse(session.isSkipped());
    }

    @Test
    public void aParentCategoryOpensTheTabbedListAndALeafTheProductList() throws Exception {
        session.skipLogin();
        openDrawer();
        RecyclerView categories = drawer.findViewById(R.id.rv_categories);
        // Row 0 is a parent holding two child categories, so it opens the tabbed list. Row 2 is a
        // leaf and opens the plain product list.
        Intent seaFish = tap(categories.getChildAt(0));
        assertEquals(ProductTabbedListActivity.class.getName(), screen(seaFish));
        assertEquals(2, ((Category) seaFish.getParcelableExtra("category")).getChildren().size());
        Intent freshwater = tap(categories.getChildAt(2));
        assertEquals(ProductListActivity.class.getName(), screen(freshwater));
        assertEquals("Freshwater fish", ((Category) freshwater.getParcelableExtra(ProductListActivity.ARG_CATEGORY)).getName());
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        OrderListTest.logIn();
        openDrawer();
        drawer.findViewById(R.id.ll_help).performClick();
        // Help is expanded first so that the rows after it can be reached.
        assertTrue(shown(R.id.Ll_help_view));
        int[] rows = {R.id.ll_restaurant, R.id.ll_food_truck, R.id.ll_recipe, R.id.ll_upload_recipe, R.id.ll_my_account,
                R.id.tv_delivery_locations, R.id.tv_know_your_fish, R.id.tv_about_us, R.id.tv_privacy_policy};
        Class<?>[] screens = {RestaurantListActivity.class, FoodTruckActivity.class, RecipeListActivity.class,
                RecipeEditActivity.class, MyAccountActivity.class, LocationByZipActivity.class, KnowYourFishActivity.class,
                SupportActivity.class, PrivacyPolicyActivity.class};
        // rows and screens pair by index, so both arrays must keep the same order and length.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), screen(tap(rows[i])));
        }
    }

    @Test
    public void logOutEmptiesTheCartAndEndsTheSession() throws Exception {
        OrderListTest.logIn();
        // A cart row is written straight through the provider so that log out has something to
        // empty.
        ContentValues row = new ContentValues();
        row.put("entity_id", 101);
        row.put("qty", 2);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, row);
        openDrawer();

        assertEquals(LoginActivity.class.getName(), screen(tap(R.id.ll_log_out)));
        assertFalse(session.isLoggedIn());
        Cursor cart = home.getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI, null, null, null, null);
        // Log out leaves no rows in the local cart table.
        assertEquals(0, cart.getCount());
        cart.close();
    }

    @Test
    public void supportHandsOverToChatThePhoneMailAndTheFaqPage() throws Exception {
        session.skipLogin();
        openDrawer();
        drawer.findViewById(R.id.ll_support).performClick();
        assertTrue(shown(R.id.ll_support_view));
        // The chat row hands over to the chat library's own activity.
        assertEquals(ZopimChatActivity.class.getName(), screen(tap(R.id.tv_chat)));

        Intent call = tap(R.id.tv_call);
        // ACTION_DIAL only fills the dialler, so it needs no call permission.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100000", call.getDataString());

        Intent chooser = tap(R.id.tv_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser, so its recipients are read from the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"care@freshcatch.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent faq = tap(R.id.tv_faq);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.freshcatch.example/faq/", faq.getDataString());
    }
}
