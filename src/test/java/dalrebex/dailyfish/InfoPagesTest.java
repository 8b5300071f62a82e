/*
 * Opens each page that the drawer shows as a list of headings, and checks its title and its first
 * heading once its two rows are laid out. Each of the three pages renders into the same list id,
 * rv_know_your_fish, which assertShows relies on. A second test leaves a page while it is still
 * loading.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pages the drawer opens as lists of headings: privacy policy, know your fish, food truck. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
    }

    /**
     * Builds and resumes the screen, compares its title, waits until exactly two rows are laid
     * out, and then reads the heading of the first row.
     */
    private static void assertShows(Class<? extends Activity> screen, String title, String firstHeading) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals(title, activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.rv_know_your_fish);
        Backend.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(firstHeading, ((TextView) list.getChildAt(0).findViewById(R.id.tv_heading)).getText().toString());
    }

    @Test
    public void eachScreenListsItsOwnPageUnderItsName() throws Exception {
        assertShows(PrivacyPolicyActivity.class, "Privacy policy", "What we collect");
        assertShows(KnowYourFishActivity.class, "Know your fish", "Seer fish (Neymeen)");
        assertShows(FoodTruckActivity.class, "Food truck", "Where to find us");
    }

    @Test
    public void leavingWhileThePageLoadsEndsItsLoad() throws Exception {
        // The page is left straight after setup, while its load is still running; the lambda
        // returns null because silentDuring takes a block that returns a value.
        Backend.silentDuring(() -> {
            Backend.leave(Robolectric.buildActivity(PrivacyPolicyActivity.class).setup());
            return null;
        });
    }
}
