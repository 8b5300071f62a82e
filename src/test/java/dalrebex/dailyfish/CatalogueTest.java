/*
 * Robolectric tests that drive the catalogue screens (home categories and sections, plain and
 * tabbed product lists, recipe details) against the backend that Backend.fresh resets before each
 * test. Each test builds an activity, waits with Backend.idleUntil for rows that load
 * asynchronously, clicks views, and checks titles, row texts and started intents. It also checks
 * the local cart table through cartRows and the web cart through CartTest.webQty. Queued
 * CartSyncService intents do nothing until runCartSync runs them, so web-cart checks come after
 * that call. The session starts as a skipped login past first run; tests that need a location or a
 * login set it themselves.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.Category;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CounterFab;
import dalrebex.dailyfish.utils.SessionManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Browsing a category (plain and in tabs), paging, sorting, and adding from the list. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private Application app;
    /**
     * Tests write location and login state through this before opening screens, and read back what
     * the screens stored, such as the delivery location after the picker answers.
     */
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else so every test starts from the backend's initial catalogue and
        // carts.
        Backend.fresh();
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
        // Set before any activity is built, since each test builds its activities itself and they
        // start with this session state.
        session.skipLogin();
        session.setFirstRun(false);
    }

    static RecyclerView productList(Fragment fragment) {
        // getView() is null until the fragment's view exists, so a pager page not yet laid out
        // must be waited for (second.getView() != null) before this is called.
        return fragment.getView().findViewById(R.id.rv_product);
    }

    static String productName(RecyclerView list, int position) {
        // position is a child index of the RecyclerView, that is a laid-out row, not an adapter
        // position; the tests only use it on short lists whose rows all show.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_product_name)).getText().toString();
    }

    /** The variant row at that position of a product card. */
    static View variant(RecyclerView list, int product, int variant) {
        // Both indexes are child indexes: product picks the card, variant picks the row inside
        // that card's nested rv_sub_product list.
        RecyclerView variants = list.getChildAt(product).findViewById(R.id.rv_sub_product);
        return variants.getChildAt(variant);
    }

    static int cartRows() {
        // Counts the rows of the local cart content provider, 0 for an empty cart;
        // try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DailyfishContract.CartEntry.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the CartSyncService intents the screens started, as the system would, one at a time. */
    static void runCartSync() {
        Intent intent;
        // Each getNextStartedService call pops one queued intent and returns null once none is
        // left, so the loop drains the queue, including any intent started while an earlier one
        // was handled.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // handleIntent runs the service's work on this thread, so the web cart already
            // reflects it when the call returns.
            Robolectric.buildIntentService(CartSyncService.class, intent).create().handleIntent();
        }
    }

    private static ProductListActivity open(Category category) {
        // Starts the list as a category screen would, with the category as the ARG_CATEGORY extra;
        // setup takes the activity through create, start, resume and visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
                .putExtra(ProductListActivity.ARG_CATEGORY, category);
        return Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
    }

    @Test
    public void aParentCategoryFromHomeOpensInTabsOneListPerChild() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = home.findViewById(R.id.rv_categories);
        // The categories arrive asynchronously, so the test waits for a first row before clicking
        // it.
        Backend.idleUntil(() -> categories.getChildCount() > 0);
        categories.getChildAt(0).performClick();
        // The click only records the intent; the tabbed screen is then built from that same intent
        // so it gets the extras that home put in.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductTabbedListActivity.class.getName(), intent.getComponent().getClassName());

        ProductTabbedListActivity tabbed = Robolectric.buildActivity(ProductTabbedListActivity.class, intent).setup().get();
        assertEquals("Sea fish", tabbed.getTitle().toString());
        TabLayout tabs = tabbed.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Big fish", tabs.getTabAt(0).getText().toString());
        assertEquals("Small fish", tabs.getTabAt(1).getText().toString());

        ViewPager pager = tabbed.findViewById(R.id.pager);
        // instantiateItem returns the pager's fragment for page 0, so the test reads the list that
        // the first tab shows.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        Backend.idleUntil(() -> productList(first).getChildCount() == 3);
        assertEquals("Seer fish", productName(productList(first), 0));
        pager.setCurrentItem(1);
        Fragment second = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        // The second page's fragment may have no view until the pager lays it out after
        // setCurrentItem, hence the null check inside the wait.
        Backend.idleUntil(() -> second.getView() != null && productList(second).getChildCount() == 3);
        assertEquals("Sardine", productName(productList(second), 0));

        // A leaf opens the plain list.
        categories.getChildAt(2).performClick();
        // The earlier getNextStartedActivity already took the tabbed intent off the queue, so this
        // reads only the intent from the latest click.
        assertEquals(ProductListActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListPagesOnScrollAndSortsThroughTheSortDialog() throws Exception {
        // A banner opens a category by id alone: its list holds the whole subtree's six products.
        ProductListActivity activity = open(new Category("Sea fish", 1));
        // The list fragment sits in content_product_list; its view exists after setup, so
        // productList can be called at once.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_product_list);
        RecyclerView list = productList(fragment);
        // The first page shows 4 of the 6 products.
        Backend.idleUntil(() -> list.getChildCount() == 4);

        NestedScrollView scroll = fragment.getView().findViewById(R.id.nsv_product_content);
        // Scrolling far past the end asks for the next page: the adapter grows from 4 to 6 items.
        scroll.scrollTo(0, 100000);
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 6);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Idling the main looper lets the dialog fragment's transaction commit, so
        // findFragmentByTag finds it in sortByName.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        sortByName(activity);
        // A new sort starts again from the first page: the adapter drops back to 4 items, now in
        // name order, Anchovy first and Seer fish fourth.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        assertEquals("Anchovy", productName(list, 0));
        assertEquals("Seer fish", productName(list, 3));

        // Another sort while the next page of this one is still on its way: only the new first
        // page shows.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment again = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("action_bar_frag");
        ((RadioButton) again.getView().findViewById(R.id.rb_filter_price_high_to_low)).setChecked(true);
        // Scrolling to the top and down again requests the name sort's next page just before the
        // new sort is confirmed, so that page's answer comes in late.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        ((Toolbar) again.getView().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        // The pause and the idle give a late page from the old sort time to arrive; the count
        // staying at 4 shows it was not appended to the new list.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("White pomfret", productName(list, 0));
        assertEquals("Indian mackerel", productName(list, 3));
    }

    /** Chooses "name" in the open sort dialog and confirms it. */
    private static void sortByName(ProductListActivity activity) {
        // The dialog is looked up by its tag action_bar_frag, so it must already be shown and
        // committed; performIdentifierAction on action_done confirms the choice as the toolbar
        // menu would.
        DialogFragment sort = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("action_bar_frag");
        ((RadioButton) sort.getView().findViewById(R.id.rb_filter_name)).setChecked(true);
        ((Toolbar) sort.getView().findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
    }

    @Test
    public void theSortDialogStillSortsWhenTheScreenIsRecreatedUnderIt() throws Exception {
        Intent intent = new Intent(app, ProductListActivity.class)
                .putExtra(ProductListActivity.ARG_CATEGORY, new Category("Big fish", 11));
        ActivityController<ProductListActivity> screen = Robolectric.buildActivity(ProductListActivity.class, intent).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_filter);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A rotation: the framework builds the screen, its list and the open dialog afresh.
        screen.recreate();
        // After recreate the old fragment and list are gone, so the list is looked up again from
        // the new activity instead of reusing a view from before.
        RecyclerView list = productList(screen.get().getSupportFragmentManager().findFragmentById(R.id.content_product_list));
        Backend.idleUntil(() -> list.getChildCount() == 3);
        // In the default order Yellowfin tuna is second of three; after the name sort White
        // pomfret is second and Yellowfin tuna third.
        assertEquals("Yellowfin tuna", productName(list, 1));

        // sortByName acts on the dialog the framework restored, found by its tag in the new
        // activity's fragment manager.
        sortByName(screen.get());
        Backend.idleUntil(() -> list.getChildCount() == 3 && productName(list, 1).equals("White pomfret"));
        assertEquals("Yellowfin tuna", productName(list, 2));
    }

    @Test
    public void addingNeedsALocationThenCountsUpToTheStock() throws Exception {
        ProductListActivity activity = open(new Category("Crabs", 22));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_product_list);
        RecyclerView list = productList(fragment);
        // This category has a single product card.
        Backend.idleUntil(() -> list.getChildCount() == 1);

        // No delivery location yet: the picker opens instead, and nothing is added.
        variant(list, 0, 0).findViewById(R.id.ll_add).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationByZipActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(0, cartRows());

        // The picker answers Edappally (store 1): setloc keeps it in the session.
        Intent result = new Intent().putExtra("address", new Address(5002, "682024", "Kochi", "10.0261", "76.3125", "KCH-1", "Kochi hub", "EDP", ""));
        // receiveResult delivers the picker's answer to the screen as the result for the request
        // that started the picker.
        shadowOf(activity).receiveResult(picker.intent, RESULT_OK, result);
        // The session changes only after the screen has settled the address with the backend, so
        // the wait is on the stored delivery location.
        Backend.idleUntil(() -> "Edappally".equals(session.getDeliveryLocation()));
        assertEquals("Kochi", session.getCity());

        // Mud crab 1 kg: five in stock; a sixth tap adds nothing.
        CounterFab badge = activity.findViewById(R.id.fab);
        // Tap 1 uses ll_add, later taps use iv_add. expected = min(i, 5): taps 1 to 5 show 1 to 5,
        // and tap 6 still shows 5 because the stock is five.
        for (int i = 1; i <= 6; i++) {
            variant(list, 0, 0).findViewById(i == 1 ? R.id.ll_add : R.id.iv_add).performClick();
            int expected = Math.min(i, 5);
            Backend.idleUntil(() -> ("" + expected).equals(
                    ((TextView) variant(list, 0, 0).findViewById(R.id.tv_count)).getText().toString()));
        }
        // All six taps were on one variant, so the local cart has one row and the badge counts
        // that one product, not its quantity of 5.
        assertEquals(1, cartRows());
        assertEquals(1, badge.getCount());
        // A guest's cart stays on the device.
        assertEquals(null, shadowOf(app).getNextStartedService());

        badge.performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoggedInUsersCartFollowsAStoreChangeForReviewAndTakesNewItems() throws Exception {
        Backend.logIn(Backend.EMAIL);
        // Product 131 goes into the web cart before the screen opens; runCartSync pulls it into
        // the local cart, so the badge starts at 1.
        CartTest.webAdd(session, 131, 1);
        CartSyncService.startActionFetchCartFromWeb(app);
        runCartSync();
        ProductListActivity activity = open(new Category("Big fish", 11));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_product_list);
        RecyclerView list = productList(fragment);
        CounterFab badge = activity.findViewById(R.id.fab);
        Backend.idleUntil(() -> list.getChildCount() == 3 && badge.getCount() == 1);

        // No location yet: the picker answers Pattom, served by the second store.
        variant(list, 0, 0).findViewById(R.id.ll_add).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("address",
                new Address(5005, "695004", "Thiruvananthapuram", "8.5241", "76.9366", "TVM-1", "", "PTM", ""));
        shadowOf(activity).receiveResult(picker.intent, RESULT_OK, result);
        // The store-change popup shows after a delay, so each check first idles the main looper
        // for 200 ms. The wait ends once the session is on store 2 and the review popup is
        // showing.
        Backend.idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            return session.getStoreID() == 2 && popup != null && popup.isShowing()
                    && popup.getContentView().findViewById(R.id.tv_review_cart) != null;
        });
        // The web cart is priced for the new store.
        runCartSync();
        assertEquals(1, CartTest.webQty(session, 131));

        // Review cart on that popup leads to CartActivity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_review_cart).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Now added for the logged-in user: the web cart holds it too.
        Backend.idleUntil(() -> list.getChildCount() == 3);
        variant(list, 0, 0).findViewById(R.id.ll_add).performClick();
        // For a logged-in user the add queues a CartSyncService intent; running it puts 101 in the
        // web cart, and the local cart then holds two rows, 131 and 101.
        runCartSync();
        assertEquals(1, CartTest.webQty(session, 101));
        assertEquals(2, cartRows());
    }

    private static RecyclerView sectionProducts(MainActivity home) {
        // Returns null while home has no section rows yet, so callers can wait on it before
        // touching the first section's products.
        RecyclerView sections = home.findViewById(R.id.rv_sections);
        return sections.getChildCount() == 0 ? null : sections.getChildAt(0).findViewById(R.id.rv_section_product);
    }

    /** Home for a customer in Kakkanad, once its first section's products show. */
    private MainActivity openHome() throws Exception {
        // Set before the activity is built so the location is already in the session when it
        // starts.
        session.setCity("Kochi");
        session.setDeliveryLocation("Kakkanad");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.idleUntil(() -> sectionProducts(home) != null && sectionProducts(home).getChildCount() > 0);
        return home;
    }

    /** Recipe 1 for a customer in Kakkanad, once its seafood shows. */
    private RecipeDetailsActivity openRecipe() throws Exception {
        session.setCity("Kochi");
        session.setDeliveryLocation("Kakkanad");
        Intent intent = new Intent(app, RecipeDetailsActivity.class).putExtra(RecipeDetailsActivity.ARG_RECIPE_ID, 1);
        RecipeDetailsActivity recipe = Robolectric.buildActivity(RecipeDetailsActivity.class, intent).setup().get();
        Backend.idleUntil(() -> {
            // The recipe's product list may not be inflated yet, hence the null check before the
            // cast.
            View info = recipe.findViewById(R.id.rv_sub_product);
            return info != null && ((RecyclerView) info).getChildCount() > 0;
        });
        return recipe;
    }

    @Test
    public void homeSectionsAddAndRemoveInTheWebCartOfALoggedInUser() throws Exception {
        Backend.logIn(Backend.EMAIL);
        MainActivity home = openHome();
        RecyclerView products = sectionProducts(home);

        // Today's catch starts with the seer fish curry cut (101).
        products.getChildAt(0).findViewById(R.id.ll_add).performClick();
        // The add queued a sync intent; running it is what reaches the web cart.
        runCartSync();
        assertEquals(1, CartTest.webQty(session, 101));
        Backend.idleUntil(() -> ((CounterFab) home.findViewById(R.id.fab)).getCount() == 1);

        // iv_remove at a count of 1 takes the product out: the web quantity drops to 0 and the
        // local row goes too.
        products.getChildAt(0).findViewById(R.id.iv_remove).performClick();
        runCartSync();
        assertEquals(0, CartTest.webQty(session, 101));
        assertEquals(0, cartRows());
    }

    /** A finger held on the view past the long-press timeout, lifted once the screen shows the cart's answer. */
    private static void longPress(View view, Callable<Boolean> answered) throws Exception {
        // Both events carry the same down time, as one gesture needs; idling past the long-press
        // timeout lets the view's pending long-click check run while the finger is still down.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        Backend.idleUntil(answered);
        // The finger lifts only after the cart answered, so the caller's cartRows check shows
        // whether this up event added anything.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLongPressOnTheCountRemovesTheProductAndAddsNothing() throws Exception {
        MainActivity home = openHome();
        RecyclerView products = sectionProducts(home);
        CounterFab badge = home.findViewById(R.id.fab);
        products.getChildAt(0).findViewById(R.id.ll_add).performClick();
        Backend.idleUntil(() -> badge.getCount() == 1);
        // From a count of 1 the long press on the count takes the badge back to 0, and the local
        // cart ends empty.
        longPress(products.getChildAt(0).findViewById(R.id.tv_count_popup), () -> badge.getCount() == 0);
        assertEquals(0, cartRows());

        // The same on a recipe's products.
        RecipeDetailsActivity recipe = openRecipe();
        RecyclerView ingredients = recipe.findViewById(R.id.rv_sub_product);
        CounterFab recipeBadge = recipe.findViewById(R.id.fab);
        ingredients.getChildAt(0).findViewById(R.id.ll_add).performClick();
        Backend.idleUntil(() -> recipeBadge.getCount() == 1);
        longPress(ingredients.getChildAt(0).findViewById(R.id.tv_count_popup), () -> recipeBadge.getCount() == 0);
        assertEquals(0, cartRows());
    }

    @Test
    public void aRecipesProductsGoIntoTheCart() throws Exception {
        RecyclerView products = openRecipe().findViewById(R.id.rv_sub_product);
        products.getChildAt(0).findViewById(R.id.ll_add).performClick();
        // As a guest, adding a recipe's first product makes one local cart row.
        Backend.idleUntil(() -> cartRows() == 1);
    }
}
