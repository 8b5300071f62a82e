/*
 * Opens the product search from the home screen's search action and checks typed and spoken
 * queries. setUp marks the session as a guest past its first run, so the home screen starts no
 * login or walkthrough screen. That makes the search intent the next started activity. The find
 * helper digs out the floating search view's inner EditText and MenuView by type. Results are read
 * from the product RecyclerView once the condition passed to Backend.idleUntil holds.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.util.view.MenuView;

import dalrebex.dailyfish.adapters.ConfigurableProductRecyclerAdapter;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Searching the catalogue from home's search action, by typing and by voice. */
@RunWith(RobolectricTestRunner.class)
public class SearchProductTest {

    @Before
    public void setUp() throws Exception {
        // The seeded backend is rebuilt for every test, so the product counts below stay fixed.
        Backend.fresh();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.skipLogin();
        // Without skipLogin and setFirstRun(false), the home screen would start the login and
        // walkthrough screens first.
        session.setFirstRun(false);
    }

    private static SearchProductActivity openFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_search);
        // The search screen is built from the intent that home started, so it gets the same
        // extras.
        return Robolectric.buildActivity(SearchProductActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Depth-first search from the given view, checking the view itself before its children.
     * Returns the first view of the given type, or null when the subtree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void typingSearchesTheStore() throws Exception {
        SearchProductActivity search = openFromHome();
        View searchView = search.findViewById(R.id.floating_search_view);
        // The floating search view exposes no id for its text field, so the field is found by
        // type.
        EditText input = find(searchView, EditText.class);
        input.requestFocus();
        // Setting the text alone is expected to start the query; there is no submit step.
        input.setText("prawn");
        RecyclerView list = search.findViewById(R.id.rv_product);
        // Tiger prawns and the prawn masala kit.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // With two matches, the empty view is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Tiger prawns", ((ConfigurableProductRecyclerAdapter) list.getAdapter()).getItem(0).getName());

        // Nothing matches "prawnz", so the list empties and the empty view shows.
        input.setText("prawnz");
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void theRecognizersResultIsSearched() throws Exception {
        SearchProductActivity search = openFromHome();
        // The first child of the search view's menu is the voice action that starts speech
        // recognition.
        MenuView menu = find(search.findViewById(R.id.floating_search_view), MenuView.class);
        menu.getChildAt(0).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());

        // The recognizer returns two candidates; only the first, "crab", is expected to be
        // searched and shown in the box.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("crab", "grab")));
        shadowOf(search).receiveResult(voice.intent, RESULT_OK, heard);
        RecyclerView list = search.findViewById(R.id.rv_product);
        Backend.idleUntil(() -> list.getChildCount() == 1);
        // The product name is read with CatalogueTest's helper.
        assertEquals("Mud crab", CatalogueTest.productName(list, 0));
        assertEquals("crab", find(search.findViewById(R.id.floating_search_view), EditText.class).getText().toString());
    }
}
