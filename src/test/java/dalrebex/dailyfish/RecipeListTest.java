package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.models.Recipe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The recipe list: the server's recipes, a tap to their details, and the filter narrowing it. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
    }

    private static String titleAt(RecyclerView list, int position) {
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

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4, ((Recipe) details.getParcelableExtra("recipe")).getWebId());

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeFilterActivity.class.getName(), filter.getComponent().getClassName());
        // "Tawa fry" (21) only: the list is reloaded with just the mackerel.
        shadowOf(activity).receiveResult(filter, RESULT_OK,
                new Intent().putExtra("filters", new ArrayList<>(Arrays.asList(21))));
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Mackerel fry", titleAt(list, 0));
    }
}
