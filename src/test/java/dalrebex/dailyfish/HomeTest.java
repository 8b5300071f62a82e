/*
 * Launches the home screen as a guest who is past the first run, and checks that it is filled from
 * the server's seed: four banners, four top categories in a fixed order, and a first section named
 * "Today's catch". setUp resets the backend and writes both session flags before any activity is
 * built, so MainActivity finds them in place when it is created.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import dalrebex.dailyfish.adapters.CategorySimpleRecyclerAdapter;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen as launched, filled from the stand-in backend's seed. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Resetting first gives every test the same seeded data, so the counts and names asserted
        // below do not depend on what an earlier test changed.
        Backend.fresh();
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        // Marks the session as a guest that has already been through the first run; both flags are
        // written before the activity below is created.
        session.skipLogin();
        session.setFirstRun(false);
    }

    @Test
    public void homeShowsTheServersCategoriesAndBanners() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager banners = home.findViewById(R.id.vp_banners);
        RecyclerView categories = home.findViewById(R.id.rv_categories);
        RecyclerView sections = home.findViewById(R.id.rv_sections);
        // Loading is asynchronous, so the test waits until all three views have content, since
        // checking only one of them could race the others.
        Backend.idleUntil(() -> banners.getAdapter().getCount() > 0 && categories.getChildCount() > 0
                && sections.getChildCount() > 0);

        // The seed's four banners, its four top categories by name, in order, and its first section.
        assertEquals(4, banners.getAdapter().getCount());
        // Names are read from the adapter and not from laid-out rows, so categories that are not
        // on screen still count toward the list compared below.
        CategorySimpleRecyclerAdapter adapter = (CategorySimpleRecyclerAdapter) categories.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        assertEquals(Arrays.asList("Sea fish", "Shellfish", "Freshwater fish", "Ready to cook"), names);
        // The first laid-out row is also checked, which shows that the bound text matches adapter
        // item 0, not just the data.
        assertEquals("Sea fish", ((TextView) categories.getChildAt(0).findViewById(R.id.tv_cat_name)).getText().toString());
        assertEquals("Today's catch", ((TextView) sections.getChildAt(0).findViewById(R.id.tv_section_name)).getText().toString());
    }
}
