/*
 * Shows complimentary deals from a JSONArray in a full-screen, title-less dialog and reports the
 * deal the user picks to a listener. The constructor builds the views once; setComplimentaryList
 * or the showDialog overloads that take a list feed the items to a CartDealsRecyclerAdapter. When
 * an item is tapped, the listener gets the position and the adapter's selected JSON, and the
 * dialog closes 800 ms later instead of at once. getItem, getSelectedItem and removeSelection
 * expose the adapter's items and its selection state to the caller.
 */
package dalrebex.dailyfish.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.CartDealsRecyclerAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog listing complimentary deals
 */
public class ComplimentaryListDialog {

	/**
	 * Gets the tapped position together with the adapter's getSelectedJSON value at the moment of
	 * the tap.
	 */
	public interface DialogListener {
		void onItemSelected(int position, JSONObject selected);
	}

	/**
	 * Set by the constructor and replaced by showDialog(items, requestCode).
	 */
	int requestCode = 0;
	Activity activity;
	DialogListener dListener;
	Dialog dialog;
	private Toolbar myToolbar;
	private RecyclerView rvComplimentaryList;
	private CartDealsRecyclerAdapter complimentaryAdapter;
	private LinearLayout emptyView;


	public ComplimentaryListDialog(Activity act, DialogListener listener, int requestCode) {
		this.activity = act;
		this.dListener = listener;
		this.requestCode = requestCode;
		dialog = new Dialog(activity, R.style.AppTheme);
		// FEATURE_NO_TITLE has to be requested before addContentView, because Android throws once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_complimentary_list, null, false);
		dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// ADJUST_PAN shifts the window when the keyboard opens instead of resizing it.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		myToolbar = dialog.findViewById(R.id.my_toolbar);
		if (myToolbar != null) {
			myToolbar.setNavigationIcon(activity.getResources().getDrawable(R.drawable.ic_clear));
		}
		myToolbar.setTitle(activity.getResources().getString(R.string.title_dialog_complimentary));
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});

		// In this layout the deal list uses the id rv_address_list.
		rvComplimentaryList = dialog.findViewById(R.id.rv_address_list);
		rvComplimentaryList.setLayoutManager(new LinearLayoutManager(activity));
		rvComplimentaryList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL));
		complimentaryAdapter = new CartDealsRecyclerAdapter(activity);
		rvComplimentaryList.setAdapter(complimentaryAdapter);
		emptyView = dialog.findViewById(R.id.empty_view);

		complimentaryAdapter.setOnItemClickListener(new CartDealsRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// The delay of 800 ms keeps the list on screen briefly after the tap before it
				// closes.
				dListener.onItemSelected(position, complimentaryAdapter.getSelectedJSON());
				dismissDialog(800);
			}
		});
	}

	public void setComplimentaryList(JSONArray items) {
		complimentaryAdapter.setItemList(items);
	}

	/**
	 * On a JSONException the stack trace is printed and null is returned, so callers have to check
	 * for null.
	 */
	public JSONObject getItem(int pos) {
		try {
			return complimentaryAdapter.getItem(pos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getSelectedItem() {
		return complimentaryAdapter.getSelectedJSON();
	}

	public void removeSelection() {
		complimentaryAdapter.removeSelection();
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
	public void showDialog(JSONArray items) {
		if (!dialog.isShowing()) {
			dialog.show();
		}
		complimentaryAdapter.setItemList(items);
	}

	public void showDialog(JSONArray items, int requestCode) {
		this.requestCode = requestCode;
		if (!dialog.isShowing()) {
			dialog.show();
		}
		complimentaryAdapter.setItemList(items);
	}

	public void dismissDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void dismissDialog(long delay) {
		// The no-argument Handler posts to the calling thread's Looper, so this has to be called
		// on a thread that has one, such as the UI thread, or the constructor throws.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The check runs when the delay ends, because the close button may already have
				// dismissed the dialog.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, delay);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

}
