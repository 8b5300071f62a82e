/*
 * Checks the recipe list, the recipe filter and the recipe details screen against a fresh backend.
 * In the first test, the list's order, a tap that opens details and a filter result that reloads
 * the list are checked in turn. In the second, the filter screen is opened directly with one
 * category preselected, and the result it returns after ticking, clearing and applying is read. In
 * the last two, openInfo opens a recipe's details and hands back its info tab, which is used for
 * rating the recipe and for the seafood row. Only the rating test logs in.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.models.Recipe;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.utils.CounterFab;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recipe list and its filter, and on a recipe's details: rating it and buying its seafood. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the seeded data, so counts such as four recipes and the 5, 4, 5
        // ratings hold in each test.
        Backend.fresh();
    }

    private static String titleAt(RecyclerView list, int position) {
        // Runs the main looper for 100 ms so the list lays out first.
        // findViewHolderForAdapterPosition returns null for a position with no bound holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tv_recipe_name)).getText().toString();
    }

    @Test
    public void showsTheRecipesOpensOneAndFiltersThem() throws Exception {
        RecipeListActivity activity = Robolectric.buildActivity(RecipeListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_recipe_list);
        // The seed's four published recipes, newest first.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Pearl spot in banana leaf", titleAt(list, 0));
        assertEquals("Prawn roast", titleAt(list, 1));

        // Position 1 is "Prawn roast", and its details intent must carry the Recipe whose web id
        // is 4.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4, ((Recipe) details.getParcelableExtra("recipe")).getWebId());

        // The filter action only starts RecipeFilterActivity; its answer is played back next with
        // receiveResult.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeFilterActivity.class.getName(), filter.getComponent().getClassName());
        // "Tawa fry" (21) only: the list is reloaded with just the mackerel.
        shadowOf(activity).receiveResult(filter, RESULT_OK,
                new Intent().putExtra("filters", new ArrayList<>(Arrays.asList(21))));
        // The list reloads from the server with only category 21, so it goes from four items to
        // one.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Mackerel fry", titleAt(list, 0));
    }

    @Test
    public void theFilterAddsToTheChosenCategoriesAndClearsThem() throws Exception {
        // The filter screen receives category 11 through ARG_FILTERS, as though chosen earlier.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeFilterActivity.class)
                .putExtra(RecipeFilterActivity.ARG_FILTERS, new ArrayList<>(Arrays.asList(11)));
        RecipeFilterActivity filter = Robolectric.buildActivity(RecipeFilterActivity.class, intent).setup().get();
        RecyclerView categories = filter.findViewById(R.id.rv_filter_category);
        RecyclerView kinds = filter.findViewById(R.id.rv_filter_sub_category);
        // Curries first, with "Kerala" (11) ticked as it came in.
        Backend.idleUntil(() -> categories.getChildCount() == 3 && kinds.getChildCount() == 2);
        // The first sub-category row is the preselected 11, so its checkbox starts ticked.
        assertEquals(true, ((CheckBox) kinds.getChildAt(0).findViewById(R.id.cb_selected)).isChecked());

        // The second category row switches the sub-category list, and idling lets the list rebind
        // before its first row is read.
        categories.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Tawa fry", ((TextView) kinds.getChildAt(0).findViewById(R.id.tv_sub_category)).getText().toString());
        kinds.getChildAt(0).findViewById(R.id.cb_selected).performClick();
        filter.findViewById(R.id.tv_apply).performClick();
        assertEquals(RESULT_OK, shadowOf(filter).getResultCode());
        // The result keeps 11 from the incoming intent and appends the newly ticked 21 after it.
        assertEquals(Arrays.asList(11, 21), shadowOf(filter).getResultIntent().getIntegerArrayListExtra("filters"));

        // Clear unticks every sub-category. Applying again returns an empty list rather than no
        // extra, since size() is called on it directly.
        filter.findViewById(R.id.tv_clear).performClick();
        filter.findViewById(R.id.tv_apply).performClick();
        assertEquals(0, shadowOf(filter).getResultIntent().getIntegerArrayListExtra("filters").size());
    }

    /** The recipe's details screen and, once the recipe has loaded, its info tab. */
    private static View openInfo(RecipeDetailsActivity[] details, int recipeId) throws Exception {
        // The recipe is identified only by ARG_RECIPE_ID, so the screen must load it from the
        // server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeDetailsActivity.class)
                .putExtra(RecipeDetailsActivity.ARG_RECIPE_ID, recipeId);
        // The one-element array lets the caller keep the activity while the method returns the
        // fragment's view. The lambdas below read details[0] through the effectively final array
        // reference.
        details[0] = Robolectric.buildActivity(RecipeDetailsActivity.class, intent).setup().get();
        // Waits for an info fragment whose view exists, which holds only after the recipe has
        // loaded.
        Backend.idleUntil(() -> details[0].getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof RecipeInfoFragment && f.getView() != null));
        return details[0].getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecipeInfoFragment).findFirst().get().getView();
    }

    @Test
    public void aCustomerRatesARecipe() throws Exception {
        Backend.logIn(Backend.EMAIL);
        View info = openInfo(new RecipeDetailsActivity[1], 1);
        RatingBar shown = info.findViewById(R.id.rb_rating);
        // The seed's 5, 4 and 5.
        assertEquals(4.5f, shown.getRating(), 0f);

        // Tapping the rating row opens a popup window; 200 ms on the looper lets it show before
        // the latest popup is fetched.
        info.findViewById(R.id.ll_rating).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RatingBar) popup.findViewById(R.id.rb_rating)).setRating(1);
        popup.findViewById(R.id.tv_submit).performClick();
        // (5 + 4 + 5 + 1) / 4 = 3.75, shown to the half star.
        Backend.idleUntil(() -> shown.getRating() == 4f);
        // Reads recipe 1 straight from the server to check the stored value, not just the one on
        // screen.
        JSONObject recipe = new JSONObject(new ConnectionManager().getJSONFromUrl("store/1/recipes/1",
                new HashMap<String, String>(), null)).getJSONObject("data");
        // The server keeps one decimal, so the average of 3.75 is stored as 3.8.
        assertEquals("3.8", recipe.getString("rating"));
    }

    @Test
    public void theRecipesSeafoodGoesToTheCartAndOpensItsProduct() throws Exception {
        RecipeDetailsActivity[] details = new RecipeDetailsActivity[1];
        // Recipe 1's info tab lists one sub-product in its seafood list.
        RecyclerView seafood = openInfo(details, 1).findViewById(R.id.rv_sub_product);
        Backend.idleUntil(() -> seafood.getChildCount() == 1);
        // Adding it to the cart shows as a count of 1 on the details screen's cart button.
        seafood.getChildAt(0).findViewById(R.id.ll_add).performClick();
        CounterFab fab = details[0].findViewById(R.id.fab);
        Backend.idleUntil(() -> fab.getCount() == 1);

        // Tapping the image opens the product's details with the SubProduct whose entity id is
        // 101.
        seafood.getChildAt(0).findViewById(R.id.iv_image).performClick();
        Intent product = shadowOf(details[0]).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(101, ((SubProduct) product.getParcelableExtra("sub_product")).getEntityId());
        // The cart button opens CartActivity.
        fab.performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(details[0]).getNextStartedActivity().getComponent().getClassName());
    }
}
