/*
 * Lets the user pick one of four sort modes with radio buttons and reports the choice as a pair of
 * direction and order strings. The caller puts the title, order and direction into the arguments;
 * onCreateView reads them, checks the matching button and wires up the Done menu item. Done maps
 * the checked button to strings, calls the listener and dismisses. The listener comes from the
 * constructor, or from the target fragment when the framework recreates the dialog through the
 * no-argument constructor.
 */
package dalrebex.dailyfish.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import dalrebex.dailyfish.R;

/**
 * Sort order selection dialog
 */
public class SortDialog extends DialogFragment {

	// Argument keys
	public static final String KEY_TITLE = "title";
	/**
	 * onCreateView reads getArguments() without a null check, so the caller has to set an
	 * arguments bundle before showing the dialog.
	 */
	public static final String KEY_DIRECTION = "dir";
	public static final String KEY_ORDER = "order";

	// Sort values
	public static final String ORDER_POSITION = "position";
	public static final String ORDER_PRICE = "price";
	public static final String ORDER_NAME = "name";

	public static final String DIRECTION_DECENTING = "desc";
	public static final String DIRECTION_ACCENTING = "asc";

	/**
	 * Hold the values passed in the arguments and are used only to choose which button starts
	 * checked.
	 */
	String direction = null;
	String order = null;

	private Toolbar myToolbar;

	public interface DialogListener {
		void onSelectionDone(String direction, String order);
	}

	/**
	 * Used by the framework when it recreates the dialog; the listener is then the target
	 * fragment.
	 */
	public SortDialog() {
	}

	/**
	 * A listener passed here is lost when the framework recreates the fragment; onCreateView then
	 * falls back to getTargetFragment().
	 */
	public SortDialog(DialogListener listener) {
		dialogListener = listener;
	}

	DialogListener dialogListener;

	private RadioGroup rgSortGroup;
	private AppCompatRadioButton rbFilterPosition;
	private AppCompatRadioButton rbFilterName;
	private AppCompatRadioButton rbFilterPriceHighToLow;
	private AppCompatRadioButton rbFilterPriceLowToHigh;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (dialogListener == null) {
			// The cast throws ClassCastException if the target fragment does not implement
			// DialogListener, and the result is null if no target was set.
			dialogListener = (DialogListener) getTargetFragment();
		}
		Bundle args = getArguments();
		String title = args.getString(KEY_TITLE);
		order = args.getString(KEY_ORDER, null);
		direction = args.getString(KEY_DIRECTION, null);

		View rootView = inflater.inflate(R.layout.dialog_filter, container, false);
		myToolbar = rootView.findViewById(R.id.my_toolbar);
		myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_done) {
					// Position gives (null, null), name gives (asc, name), price high-to-low gives
					// (desc, price) and price low-to-high gives (asc, price); if no button is
					// checked, no callback happens but the dialog still closes.
					if (rbFilterPosition.isChecked()) {
						dialogListener.onSelectionDone(null, null);
					} else if (rbFilterName.isChecked()) {
						dialogListener.onSelectionDone(DIRECTION_ACCENTING, ORDER_NAME);
					} else if (rbFilterPriceHighToLow.isChecked()) {
						dialogListener.onSelectionDone(DIRECTION_DECENTING, ORDER_PRICE);
					} else if (rbFilterPriceLowToHigh.isChecked()) {
						dialogListener.onSelectionDone(DIRECTION_ACCENTING, ORDER_PRICE);
					}
					dismiss();
					return true;
				}
				// Returning false leaves any other menu item to default handling.
				return false;
			}
		});
		myToolbar.inflateMenu(R.menu.menu_done);
		myToolbar.setTitle(title);

		rgSortGroup = rootView.findViewById(R.id.rg_sort_group);
		rbFilterPosition = rootView.findViewById(R.id.rb_filter_position);
		rbFilterName = rootView.findViewById(R.id.rb_filter_name);
		rbFilterPriceHighToLow = rootView.findViewById(R.id.rb_filter_price_high_to_low);
		rbFilterPriceLowToHigh = rootView.findViewById(R.id.rb_filter_price_low_to_high);

		// For example, order "price" with direction "asc" or null checks low-to-high; only "desc"
		// selects high-to-low. An order value that is not recognised leaves every button
		// unchecked.
		if (order == null) {
			rbFilterPosition.setChecked(true);
		} else {
			if (ORDER_POSITION.equals(order)) {
				rbFilterPosition.setChecked(true);
			} else if (ORDER_NAME.equals(order)) {
				rbFilterName.setChecked(true);
			} else if (ORDER_PRICE.equals(order)) {
				if (DIRECTION_DECENTING.equals(direction)) {
					rbFilterPriceHighToLow.setChecked(true);
				} else {
					rbFilterPriceLowToHigh.setChecked(true);
				}
			}
		}
		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog menuDialog = super.onCreateDialog(savedInstanceState);
		// DialogFragment builds the dialog before onCreateView supplies the content, so the title
		// feature is requested early enough.
		menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return menuDialog;
	}
}
