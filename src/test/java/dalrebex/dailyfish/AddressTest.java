/*
 * Drives the address book screens against the test server and checks both what they show and what
 * the server then holds, read back through serverAddresses. Every test starts from the session
 * OrderListTest.logIn leaves, and a fresh list settles at two rows, the seeded customer's
 * addresses. addAddresses adds more over the same connection class the app uses. Screens are
 * chained by hand: each click that starts an activity is followed by building that activity from
 * the recorded intent. Backend.idleUntil then pumps the main looper until replies posted from
 * worker threads have been handled.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The address book: list and paging, add through the delivery-location picker, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Before
    public void setUp() throws Exception {
        OrderListTest.logIn();
    }

    private static JSONArray serverAddresses() throws Exception {
        // Reads the token from the SessionManager store the app itself uses, so these calls act as
        // the logged-in customer.
        String token = new SessionManager(RuntimeEnvironment.getApplication()).getAccessCode();
        // The reply's "data" array is the customer's saved list; a reply without it throws
        // JSONException and fails the test.
        return new JSONObject(new ConnectionManager().getJSONFromUrl("customer/addressesnew",
                new java.util.HashMap<String, String>(), token)).getJSONArray("data");
    }

    /** Saves that many more Kakkanad addresses for the logged-in customer, as the address form does. */
    static void addAddresses(int count) throws Exception {
        String token = new SessionManager(RuntimeEnvironment.getApplication()).getAccessCode();
        for (int i = 0; i < count; i++) {
            // Each address gets the loop index as its only street line, so the saved rows differ;
            // no landmark is sent, which the landmark test relies on.
            new ConnectionManager().getJSONFromUrl("customer/addressesnew", new JSONObject()
                    .put("firstname", "Asha").put("street", new JSONArray().put("" + i)).put("locid", "KKD"), token);
        }
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static EditAddressActivity form(Intent intent) {
        // setup() runs create, start and resume, so the form's views exist before the test types
        // into them.
        return Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();
    }

    private static void save(EditAddressActivity form) throws Exception {
        type(form, R.id.et_landmark, "Behind the temple");
        form.findViewById(R.id.ll_bottom_bar).performClick();
        // Finishing alone could also be a cancel; the RESULT_OK check below tells a completed save
        // apart.
        Backend.idleUntil(form::isFinishing);
        assertEquals(RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void anAddressIsAddedThroughThePickerEditedAndDeleted() throws Exception {
        ActivityController<AddressListActivity> controller = Robolectric.buildActivity(AddressListActivity.class).setup();
        AddressListActivity list = controller.get();
        RecyclerView rv = list.findViewById(R.id.rv_address_list);
        Backend.idleUntil(() -> rv.getChildCount() == 2);

        list.findViewById(R.id.tv_add_address).performClick();
        // The add button opens the location picker first; the picker, not the list, starts the
        // form.
        Intent pick = shadowOf(list).getNextStartedActivity();
        // choose is given the search text "edap"; the location this leads to, Edappally, becomes
        // the session's delivery location, as asserted after the save.
        LocationByZipActivity picker = LocationByZipTest.choose(
                Robolectric.buildActivity(LocationByZipActivity.class, pick), "edap");
        EditAddressActivity added = form(shadowOf(picker).getNextStartedActivity());
        type(added, R.id.et_house_number, "7");
        type(added, R.id.et_house_name, "Sea Breeze");
        type(added, R.id.et_street_name, "Canal Road");
        save(added);
        assertEquals("Edappally", new SessionManager(list).getDeliveryLocation());
        // Pausing and resuming makes the list fetch again, which is how the new address shows up
        // as a third row.
        controller.pause().resume();
        Backend.idleUntil(() -> rv.getChildCount() == 3);

        // Row 0 is edited, so the server's first address must then carry the landmark save()
        // typed.
        rv.getChildAt(0).findViewById(R.id.tv_edit).performClick();
        save(form(shadowOf(list).getNextStartedActivity()));
        assertEquals("Behind the temple", serverAddresses().getJSONObject(0).getString("landmark"));

        rv.getChildAt(1).findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the adapter and the server must drop to two: three minus the deleted one.
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 2 && serverAddresses().length() == 2);
    }

    @Test
    public void aRowReusedForAnAddressWithoutALandmarkShowsNone() throws Exception {
        // One landmark-less address joins the two seeded ones, giving three rows.
        addAddresses(1);
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_address_list);
        Backend.idleUntil(() -> rv.getChildCount() == 3);
        // After the delete the view at position 1 is rebound to an address with no landmark; text
        // left from its earlier binding would fail the check.
        rv.getChildAt(1).findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(() -> serverAddresses().length() == 2 && rv.getChildCount() == 2);
        assertEquals("", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_address_landmark)).getText().toString());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyCall() throws Exception {
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_address_list);
        Backend.idleUntil(() -> rv.getChildCount() == 2);
        rv.getChildAt(0).findViewById(R.id.tv_edit).performClick();
        EditAddressActivity form = form(shadowOf(list).getNextStartedActivity());
        // A single space counts as empty: the form must refuse it with enter_house_name and stay
        // open.
        type(form, R.id.et_house_name, " ");
        form.findViewById(R.id.ll_bottom_bar).performClick();
        LoginTest.waitForMessage(form.getString(R.string.enter_house_name));
        assertFalse(form.isFinishing());
        // The first address still holds its seeded second street line, so no update reached the
        // server.
        assertEquals("Palm Grove", serverAddresses().getJSONObject(0).getJSONArray("street").getString(1));
    }

    @Test
    public void scrollingDownLoadsTheNextPageAndAReturnDoesNotRepeatRows() throws Exception {
        // Four added to the two seeded make six addresses.
        addAddresses(4);
        ActivityController<AddressListActivity> controller = Robolectric.buildActivity(AddressListActivity.class).setup();
        AddressListActivity list = controller.get();
        RecyclerView rv = list.findViewById(R.id.rv_address_list);
        // The first page holds five, so the sixth arrives only with the next page.
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 5);
        NestedScrollView scroll = list.findViewById(R.id.nsv_address_content);
        scroll.scrollTo(0, 100);
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 6);

        controller.pause().resume();
        // Returning reloads from the first page: five again, not the six shown before nor more
        // from appending.
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 5);
        // An extra idle lets any late page reply land, so the count is checked after it could have
        // grown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rv.getAdapter().getItemCount());
    }
}
