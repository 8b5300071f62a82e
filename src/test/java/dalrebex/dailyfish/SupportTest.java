/*
 * Checks the "About us" screen: its four tabs, the pages they load and the contact form. page
 * switches the ViewPager and waits until a fragment of the asked type is present. The tests then
 * wait on that fragment's content. server holds the ShopServer from Backend.fresh(), or the one
 * returned by Backend.silentDuring in the last test. Its inbox string is how a test sees whether a
 * contact message arrived. The last test leaves one screen while it is still loading and another
 * after its comment reaches the server.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.ShopServer;

/** "About us": its four pages as tabs, and the contact form. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Reassigned in the last test, so inbox checks always read the current server.
     */
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.fresh();
    }

    /** The view of the tab's fragment once the pager has made it. */
    private static View page(SupportActivity activity, int position, Class<? extends Fragment> type) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // The pager creates fragments lazily, so this waits until one of the given type is there
        // before its view is read.
        Backend.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    /**
     * The id must name a TextView inside the given view, or the cast or getText fails.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutUsShowsTheCompanyTeamAndJoinUsPages() throws Exception {
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals("About us", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Four tabs, the last being the contact form.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Contact us", tabs.getTabAt(3).getText().toString());

        RecyclerView company = page(activity, 0, SupportCompanyFragment.class).findViewById(R.id.rv_support_company);
        // A heading row, then one per sub-detail.
        Backend.idleUntil(() -> company.getChildCount() == 2);
        // The first row is the heading; the second is the single sub-detail.
        assertEquals("Who we are", text(company.getChildAt(0), R.id.tv_main_heading));
        View team = page(activity, 1, SupportTeamFragment.class);
        // The team page fills its heading only after loading, so the wait is on the text itself.
        Backend.idleUntil(() -> text(team, R.id.tv_main_heading).equals("Our team"));
        RecyclerView join = page(activity, 2, SupportJoinUsFragment.class).findViewById(R.id.rv_support_join);
        Backend.idleUntil(() -> join.getChildCount() > 0);
    }

    @Test
    public void theContactFormRefusesABadEmailAndSendsAGoodOne() throws Exception {
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        View contact = page(activity, 3, SupportContactUsFragment.class);
        // A filled e-mail field shows that the contact details have loaded.
        Backend.idleUntil(() -> text(contact, R.id.tv_email).length() > 0);
        assertEquals("12 Harbour Road\nFort Kochi\nKochi 682001", text(contact, R.id.tv_address));

        ((TextView) contact.findViewById(R.id.et_name)).setText("Ravi");
        ((TextView) contact.findViewById(R.id.et_email)).setText("ravi@example");
        ((TextView) contact.findViewById(R.id.et_mobile)).setText("9000000001");
        ((TextView) contact.findViewById(R.id.et_comment)).setText("Do you deliver to Aluva?");
        // An address without a dot after the @ must be refused with the shown message.
        contact.findViewById(R.id.ll_submit).performClick();
        LoginTest.waitForMessage("Please enter a valid e-mail address");
        // An empty inbox, shown as "[]", means nothing was sent for the refused address.
        assertEquals("[]", server.inbox());

        ((TextView) contact.findViewById(R.id.et_email)).setText("ravi@example.com");
        contact.findViewById(R.id.ll_submit).performClick();
        // The comment field clearing marks the send as complete.
        Backend.idleUntil(() -> text(contact, R.id.et_comment).isEmpty());
        assertTrue(server.inbox(), server.inbox().contains("Do you deliver to Aluva?") && server.inbox().contains("ravi@example.com"));
    }

    @Test
    public void leavingEndsThePagesLoadsAndACommentsReply() throws Exception {
        // The first screen is left right after setup, while its pages are still loading.
        server = Backend.silentDuring(() -> {
            Backend.leave(Robolectric.buildActivity(SupportActivity.class).setup());
            return null;
        });

        ActivityController<SupportActivity> screen = Robolectric.buildActivity(SupportActivity.class).setup();
        View contact = page(screen.get(), 3, SupportContactUsFragment.class);
        Backend.idleUntil(() -> text(contact, R.id.tv_email).length() > 0);
        ((TextView) contact.findViewById(R.id.et_name)).setText("Ravi");
        ((TextView) contact.findViewById(R.id.et_email)).setText("ravi@example.com");
        ((TextView) contact.findViewById(R.id.et_mobile)).setText("9000000001");
        ((TextView) contact.findViewById(R.id.et_comment)).setText("Do you deliver to Aluva?");
        contact.findViewById(R.id.ll_submit).performClick();
        // Polls every 20 ms until the server has the comment, so the screen is left while the
        // reply to it may still be on its way.
        while (!server.inbox().contains("Aluva")) {
            Thread.sleep(20);
        }
        Backend.leave(screen);
    }
}
