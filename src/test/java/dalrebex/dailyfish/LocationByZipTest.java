/*
 * Drives the location picker in three ways: started for a result by another screen, started
 * plainly from the menu, and started with an add_address extra. choose is the shared path: it
 * waits for the server's five places, types to filter them down to one, taps that row and presses
 * the dialog's negative button. Each test then checks where the choice went: into the result
 * intent, into the session, or into the next activity started.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.utils.SessionManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the delivery location: for a caller's result, from the menu, and to add an address. */
@RunWith(RobolectricTestRunner.class)
public class LocationByZipTest {

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
    }

    /** Opens the picker, narrows the server's list to one place by typing, and confirms it. */
    static LocationByZipActivity choose(ActivityController<LocationByZipActivity> controller, String typed)
            throws Exception {
        // setup() creates and resumes the activity, so the list and the search field exist before
        // they are looked up.
        LocationByZipActivity picker = controller.setup().get();
        RecyclerView list = picker.findViewById(R.id.rv_locations);
        // The full list has to arrive before typing, or the filter could run over an empty list
        // and the count of one below would never be reached.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        ((EditText) picker.findViewById(R.id.et_search)).setText(typed);
        // For example, typing "edap" leaves a single place, the one with id 5002 that the result
        // test checks.
        Backend.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Advances the main looper clock by 100 ms, so work posted with a delay inside that window
        // runs before the row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // In all three flows the negative button is what carries the choice forward; the idle that
        // follows runs the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void forAResultItAnswersTheChosenPoint() throws Exception {
        ActivityController<LocationByZipActivity> controller = Robolectric.buildActivity(LocationByZipActivity.class);
        // With a calling activity set, the picker runs as if it had been started for a result,
        // which is the case this test covers.
        shadowOf(controller.get()).setCallingActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), "dalrebex.dailyfish.ProductListActivity"));
        LocationByZipActivity picker = choose(controller, "edap");

        assertEquals(RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Address address = result.getParcelableExtra("address");
        assertEquals(5002, address.getId());
        assertEquals("682024", address.getPostcode());
        // The latitude is compared with a tolerance of 1e-6, since it is a double.
        assertEquals(10.0261, ((LatLng) result.getParcelableExtra("lat_long")).latitude, 1e-6);
        // The caller posts setloc with it.
        assertNull(new SessionManager(picker).getCity());
    }

    @Test
    public void fromTheMenuItSetsTheSessionLocation() throws Exception {
        LocationByZipActivity picker = choose(Robolectric.buildActivity(LocationByZipActivity.class), "Pattom");
        // From the menu the picker finishes once it has saved, so waiting for isFinishing makes
        // sure the session writes are done before they are read.
        Backend.idleUntil(picker::isFinishing);
        SessionManager session = new SessionManager(picker);
        assertEquals("Pattom", session.getDeliveryLocation());
        assertEquals("Thiruvananthapuram", session.getCity());
        // Choosing Pattom puts the session on store 2.
        assertEquals(2, session.getStoreID());
    }

    @Test
    public void toAddAnAddressItOpensTheAddressFormAtThePoint() throws Exception {
        // With add_address set to 1, the picker opens the address form instead of answering; the
        // same extra is passed on, as the check below shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationByZipActivity.class)
                .putExtra("add_address", 1);
        LocationByZipActivity picker = choose(Robolectric.buildActivity(LocationByZipActivity.class, intent), "kakk");
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("add_address", 0));
        assertEquals(5001, ((Address) next.getParcelableExtra("address")).getId());
        // The address list and checkout, which wait for a result, get the form's.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // Having handed off to the form, the picker finishes itself.
        assertTrue(picker.isFinishing());
    }
}
