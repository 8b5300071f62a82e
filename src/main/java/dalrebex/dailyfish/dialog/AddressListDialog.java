/*
 * Wraps a full-screen, title-less Dialog that shows saved addresses in a RecyclerView and passes
 * the user's choice to a listener supplied by the caller. The constructor builds the whole view
 * tree once, and the showDialog variants only open it and, when given a list, replace the
 * adapter's items. Tapping a row, its edit control or its delete control hands the adapter's
 * Address at that position to the matching listener method and then closes the dialog. The
 * add-address text starts LocationByZipActivity without waiting for a result, and clearAll and
 * addAddress change the adapter's content in place.
 */
package dalrebex.dailyfish.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.LocationByZipActivity;
import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.AddressListAdapter;
import dalrebex.dailyfish.models.Address;

import java.util.List;

import org.json.JSONObject;

public class AddressListDialog {

	/**
	 * Callbacks the caller implements; each gets the Address at the tapped position, and the
	 * dialog is dismissed right after the call returns.
	 */
	public interface DialogListener {
		void onItemClick(Address address);

		void onEditAddress(Address address);

		void onDeleteAddress(Address address);
	}

	/**
	 * Set by the constructor and replaced by showDialog(list, requestCode).
	 */
	int requestCode = 0;
	Activity activity;
	DialogListener dListener;
	Dialog dialog;
	private Toolbar myToolbar;
	private TextView tvAddAddress;
	private RecyclerView rvAddressList;
	private AddressListAdapter addressAdapter;


	public AddressListDialog(Activity act, DialogListener listener, int requestCode) {
		this.activity = act;
		this.dListener = listener;
		this.requestCode = requestCode;
		// The app theme, MATCH_PARENT window size and transparent background make the dialog cover
		// the whole screen; FEATURE_NO_TITLE has to be requested before addContentView, because
		// Android throws once content has been added.
		dialog = new Dialog(activity, R.style.AppTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_address_list, null, false);
		dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// ADJUST_PAN shifts the window when the keyboard opens instead of resizing it.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Lookups go through the dialog, since the views now live in its window and not in the
		// activity's layout.
		myToolbar = dialog.findViewById(R.id.my_toolbar);
		if (myToolbar != null) {
			myToolbar.setNavigationIcon(activity.getResources().getDrawable(R.drawable.ic_clear));
		}
		myToolbar.setTitle(activity.getResources().getString(R.string.change_my_address));
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});
		tvAddAddress = dialog.findViewById(R.id.tv_add_address);
		rvAddressList = dialog.findViewById(R.id.rv_address_list);
		rvAddressList.setLayoutManager(new LinearLayoutManager(activity));
		rvAddressList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL));
		addressAdapter = new AddressListAdapter(activity);
		rvAddressList.setAdapter(addressAdapter);

		tvAddAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This class gets nothing back from the started activity; the list only changes
				// through showDialog(list), clearAll or addAddress.
				Intent intent = new Intent(activity, LocationByZipActivity.class);
				intent.putExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 1);
				activity.startActivity(intent);
			}
		});

		addressAdapter.setOnItemClickListener(new AddressListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The listener runs before dismissal, so the dialog is still showing while the
				// callback executes.
				dListener.onItemClick(addressAdapter.getItem(position));
				dismissDialog();
			}

			@Override
			public void onEditClick(View view, int position) {
				dListener.onEditAddress(addressAdapter.getItem(position));
				dismissDialog();
			}

			@Override
			public void onDeleteClick(View view, int position) {
				dListener.onDeleteAddress(addressAdapter.getItem(position));
				dismissDialog();
			}
		});

	}

	public void showDialog() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * The dialog is shown first and then gets its items; if it is already open, only the list is
	 * replaced.
	 */
	public void showDialog(List<Address> addressList) {
		if (!dialog.isShowing()) {
			dialog.show();
		}
		addressAdapter.setItemList(addressList);
	}

	public void showDialog(List<Address> addressList, int requestCode) {
		this.requestCode = requestCode;
		if (!dialog.isShowing()) {
			dialog.show();
		}
		addressAdapter.setItemList(addressList);
	}

	/**
	 * The isShowing guard makes repeated calls, such as the close button after a row tap, do
	 * nothing.
	 */
	public void dismissDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void clearAll() {
		// The change is announced explicitly so that the RecyclerView redraws as an empty list.
		addressAdapter.clearAll();
		addressAdapter.notifyDataSetChanged();
	}

	public void addAddress(JSONObject jsonObject) {
		// The JSON is turned into an Address by Address.getAddressFromJSON and appended through
		// the adapter.
		addressAdapter.addItem(Address.getAddressFromJSON(jsonObject));
	}

}
