/*
 * Checks the restaurant list and the restaurant details screen against a fresh backend. Each
 * tested button must start the expected intent, read back with
 * shadowOf(...).getNextStartedActivity(). The dial and navigation intents must carry the
 * restaurant's phone number and coordinates, on both the list and the details screen. The details
 * test also opens an id the server does not have, and checks that navigation then starts nothing.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The store's restaurants, one's details, and call and navigate handed over to the phone's apps. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
    }

    @Test
    public void theListCallsNavigatesAndOpensARestaurant() throws Exception {
        RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class).setup().get();
        // The restaurant list reuses the recipe list's RecyclerView id.
        RecyclerView rv = list.findViewById(R.id.rv_recipe_list);
        // Only the restaurant of the customer's store (store 1).
        Backend.idleUntil(() -> rv.getChildCount() == 1);
        assertEquals("Harbour Kitchen", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        // The dial intent carries the phone number as stored, spaces included, after tel:.
        rv.getChildAt(0).findViewById(R.id.bt_call).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0484 000 1001", call.getData().toString());
        rv.getChildAt(0).findViewById(R.id.bt_navigation).performClick();
        // The navigation URI puts the restaurant's latitude and longitude after q=.
        assertEquals("google.navigation:q=9.9663,76.2425", shadowOf(list).getNextStartedActivity().getData().toString());
        rv.getChildAt(0).performClick();
        // Tapping the row passes restaurant id 1 through ARG_RESTAURANT_ID.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra(RestaurantDetailsActivity.ARG_RESTAURANT_ID, -1));
    }

    private static RestaurantDetailsActivity details(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantDetailsActivity.class)
                .putExtra(RestaurantDetailsActivity.ARG_RESTAURANT_ID, id);
        return Robolectric.buildActivity(RestaurantDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void theDetailsNavigateOnlyToARestaurantThatHasLoaded() throws Exception {
        // No such restaurant: nothing loads, so there is nowhere to navigate to.
        RestaurantDetailsActivity missing = details(99);
        // The load for id 99 fails, and the closed progress dialog is the condition that marks it
        // as finished.
        Backend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        missing.findViewById(R.id.bt_navigation).performClick();
        // With no restaurant loaded, the navigation button starts nothing.
        assertNull(shadowOf(missing).getNextStartedActivity());

        RestaurantDetailsActivity found = details(1);
        TextView hours = found.findViewById(R.id.tv_hours);
        // Filled opening hours show that restaurant 1 has loaded.
        Backend.idleUntil(() -> hours.length() > 0);
        assertEquals("Harbour Kitchen", ((CollapsingToolbarLayout) found.findViewById(R.id.toolbar_layout)).getTitle().toString());
        found.findViewById(R.id.bt_navigation).performClick();
        Intent navigate = shadowOf(found).getNextStartedActivity();
        assertEquals("google.navigation:q=9.9663,76.2425", navigate.getData().toString());
        // The navigation intent is pinned to a single maps package instead of being left to a
        // chooser.
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
        found.findViewById(R.id.bt_call).performClick();
        assertEquals("tel:0484 000 1001", shadowOf(found).getNextStartedActivity().getData().toString());
    }
}
