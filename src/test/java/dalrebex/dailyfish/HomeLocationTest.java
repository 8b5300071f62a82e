/*
 * Checks how the home screen's toolbar location changes the delivery location and reloads the home
 * sections for the new store. A customer's tap opens a popup listing saved addresses. Below ten
 * addresses its button adds one through the picker and the form, and from ten it opens a dialog
 * that edits, deletes, chooses or adds. A guest's tap goes straight to the picker. The helpers
 * build on each other: home waits for the sections, openPopup waits for the popup's rows,
 * popupButton clicks its button, and openDialog then waits for the dialog's list. The text helper
 * flattens a view tree so that the tests can search the sections by their shown words.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Changing the delivery location from the home screen's toolbar: a customer's addresses, a guest's picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HomeLocationTest {
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setFirstRun(false);
    }

    /** The home screen once its sections (the store's restaurants among them) have come. */
    private static MainActivity home(ActivityController<MainActivity> controller) throws Exception {
        MainActivity home = controller.setup().get();
        // "Restaurants" appears only once the sections have arrived, so tests begin from a loaded
        // home.
        Backend.idleUntil(() -> text(home.findViewById(R.id.rv_sections)).contains("Restaurants"));
        return home;
    }

    private static String text(View view) {
        // Walks depth first, adding each TextView's text and a newline. A view that is not a
        // ViewGroup adds only its own text, because the loop condition fails at once.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static TextView location(MainActivity home) {
        return home.findViewById(R.id.tv_delivery_location);
    }

    /** Taps the toolbar's location and waits for the popup to list the customer's addresses. */
    private static RecyclerView openPopup(MainActivity home, int rows) throws Exception {
        location(home).performClick();
        Backend.idleUntil(() -> {
            // Each poll moves the main looper's clock 100 ms ahead, so that delayed work such as
            // showing the popup gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The popup is null or hidden until the tap's work has run, so both are checked before
            // its list is read.
            return popup != null && popup.isShowing()
                    && ((RecyclerView) popup.getContentView().findViewById(R.id.rv_address_list)).getChildCount() == rows;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rv_address_list);
    }

    /** Taps the popup's button, which reads "Add new address" below 10 addresses and "Change my address" from 10. */
    private static TextView popupButton(MainActivity home, int rows) throws Exception {
        // The button is not inside the address list, so it is found through the list's parent.
        TextView button = ((View) openPopup(home, rows).getParent()).findViewById(R.id.tv_change_address);
        button.performClick();
        return button;
    }

    /** From the popup's "Change my address" to the dialog listing all the addresses. */
    private static RecyclerView openDialog(MainActivity home, int count) throws Exception {
        // With ten or more addresses the popup lists 5 rows, and its button reads "Change my
        // address" and opens the dialog.
        assertEquals("Change my address", popupButton(home, 5).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_address_list);
        // More than one child is needed because the tests tap rows 0 and 1 of the dialog's list.
        Backend.idleUntil(() -> dialog.isShowing() && list.getAdapter().getItemCount() == count && list.getChildCount() > 1);
        return list;
    }

    @Test
    public void aCustomersSavedAddressBecomesTheLocationAndTheHomeReloadsForItsStore() throws Exception {
        OrderListTest.logIn();
        MainActivity home = home(Robolectric.buildActivity(MainActivity.class));
        // Until an address is chosen the toolbar shows its prompt, and the sections are store 1's.
        assertEquals("Choose delivery location", location(home).getText().toString());
        assertTrue(text(home.findViewById(R.id.rv_sections)).contains("Harbour Kitchen"));

        RecyclerView addresses = openPopup(home, 2);
        assertEquals("Pattom", ((TextView) addresses.getChildAt(1).findViewById(R.id.tv_address_locations)).getText().toString());
        // Choosing the second address moves the session to store 2, whose sections name another
        // restaurant.
        addresses.getChildAt(1).performClick();
        Backend.idleUntil(() -> text(home.findViewById(R.id.rv_sections)).contains("Shore Spice"));
        assertEquals("Pattom, Thiruvananthapuram", location(home).getText().toString());
        assertEquals(2, session.getStoreID());
    }

    @Test
    public void belowTenAddressesThePopupAddsOneThroughThePickerAndTheForm() throws Exception {
        OrderListTest.logIn();
        MainActivity home = home(Robolectric.buildActivity(MainActivity.class));
        assertEquals("Add new address", popupButton(home, 2).getText().toString());
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(LocationByZipActivity.class.getName(), add.getComponent().getClassName());
        // The extra is 1 when the picker is opened to add an address, and the test reads it with a
        // default of 0.
        assertEquals(1, add.getIntExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 0));

        // After a place is chosen the picker starts the address form, which is titled for adding.
        LocationByZipActivity picker = LocationByZipTest.choose(Robolectric.buildActivity(LocationByZipActivity.class, add), "Pattom");
        EditAddressActivity form = Robolectric.buildActivity(EditAddressActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        assertEquals("Add Address", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void fromTenAddressesChangeMyAddressListsThemToEditDeleteChooseOrAdd() throws Exception {
        OrderListTest.logIn();
        // Nine new addresses plus the customer's two give the 11 that the dialog lists.
        AddressTest.addAddresses(9);
        MainActivity home = home(Robolectric.buildActivity(MainActivity.class));

        // Edit on the first row passes that address, with id 1, to the form.
        openDialog(home, 11).getChildAt(0).findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(EditAddressActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, ((Address) edit.getParcelableExtra(EditAddressActivity.ARG_ADDRESS)).getId());

        // The dialog is opened again, since the edit left for the form.
        RecyclerView left = openDialog(home, 11);
        // The dialog is kept so that the wait below can see the same one showing again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        left.getChildAt(1).findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes on the tap and comes back with the addresses left, as the server now holds them.
        Backend.idleUntil(() -> dialog.isShowing() && left.getAdapter().getItemCount() == 10 && left.getChildCount() > 1);
        // After the delete 11 becomes 10, and the first row is Kakkanad.
        assertEquals("Kakkanad", ((TextView) left.getChildAt(0).findViewById(R.id.tv_address_locations)).getText().toString());

        left.getChildAt(0).performClick();
        // Choosing a row in the dialog sets the toolbar to its location and city.
        Backend.idleUntil(() -> "Kakkanad, Kochi".equals(location(home).getText().toString()));

        // The add button sits outside the list, so it is reached through the list's root view.
        openDialog(home, 10).getRootView().findViewById(R.id.tv_add_address).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(LocationByZipActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 0));
    }

    @Test
    public void aGuestChoosesInThePickerAndTheHomeShowsTheNewStore() throws Exception {
        session.skipLogin();
        // The controller is kept so that home can be paused and resumed after the picker.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity home = home(controller);
        location(home).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(LocationByZipActivity.class.getName(), picker.getComponent().getClassName());

        // Polls until the picker finishes, which marks the end of the choice.
        Backend.idleUntil(LocationByZipTest.choose(Robolectric.buildActivity(LocationByZipActivity.class, picker), "Pattom")::isFinishing);
        // Home is cycled through pause and resume, as it would be on return from the picker,
        // before the location is read.
        controller.pause().resume();
        assertEquals("Pattom, Thiruvananthapuram", location(home).getText().toString());
        Backend.idleUntil(() -> text(home.findViewById(R.id.rv_sections)).contains("Shore Spice"));
    }
}
