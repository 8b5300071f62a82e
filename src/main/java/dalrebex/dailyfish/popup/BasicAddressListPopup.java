/*
 * Shows a full-screen popup listing the user's saved delivery locations, with a shimmer
 * placeholder while no items are loaded. The owner supplies items through showPopUpWindow(anchor,
 * items) or updateDataSet, and the address count through setNoOfAddresses. Each of these, and
 * every show call, runs updateUI, which reads the adapter size and noOfAddresses together to
 * choose placeholder or list and the label of the bottom action. Taps go back through
 * OnPopupInteractionListener: choosing a row reports the location, and the action text asks for an
 * address change. Both then close the popup through dismiss, which also reports onPopupDone.
 */
package dalrebex.dailyfish.popup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.BasicAddressListAdapter;
import dalrebex.dailyfish.models.Locations;

import com.github.florent37.fiftyshadesof.FiftyShadesOf;

import java.util.List;

public class BasicAddressListPopup {

    Activity activity;

    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private LinearLayout llBasicAddressList;
    private RecyclerView rvAddressList;
    private LinearLayout llPlaceholder;
    private TextView tvPlaceholder1;
    private TextView tvPlaceholder2;
    private TextView tvChangeAddress;

    FiftyShadesOf fiftyShadesOf;
    private BasicAddressListAdapter addressAdapter;

    int requestCode = 0;
    /**
     * -1 marks the count as not yet set. updateUI treats it apart from 0, which hides both
     * placeholder and list.
     */
    int noOfAddresses = -1;

    public BasicAddressListPopup(Activity activity, OnPopupInteractionListener popupListener) {

        this.activity = activity;
        this.popupListener = popupListener;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_basic_address_list, null);

        // The window fills the screen and is focusable, so it takes key and touch input while
        // shown. ADJUST_RESIZE lets the content shrink when the soft keyboard opens.
        popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        llBasicAddressList = popupView.findViewById(R.id.ll_basic_address_list);
        rvAddressList = popupView.findViewById(R.id.rv_address_list);
        llPlaceholder = popupView.findViewById(R.id.ll_placeholder);
        tvPlaceholder1 = popupView.findViewById(R.id.tv_placeholder_1);
        tvPlaceholder2 = popupView.findViewById(R.id.tv_placeholder_2);
        tvChangeAddress = popupView.findViewById(R.id.tv_change_address);

        rvAddressList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        rvAddressList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        llPlaceholder = popupView.findViewById(R.id.ll_placeholder);

        addressAdapter = new BasicAddressListAdapter(activity);
        rvAddressList.setAdapter(addressAdapter);

        // Tapping the outer layout closes the window directly, not through dismiss(), so no
        // onPopupDone callback is sent on this path.
        llBasicAddressList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popupWindow.dismiss();
            }
        });

        addressAdapter.setOnItemClickListener(new BasicAddressListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The location is read from the adapter at the tapped position with request code
                // 0. dismiss() then sends onPopupDone, so the listener gets both calls, in that
                // order.
                popupListener.onLocationSelected(popupWindow, 0, addressAdapter.get(position));
                dismiss();
            }
        });

        tvChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupListener.onChangeAddress(popupWindow, 0);
                dismiss();
            }
        });

        // The shimmer is bound to the placeholder layout. updateUI starts it while the adapter is
        // empty and stops it once items exist.
        fiftyShadesOf = FiftyShadesOf.with(activity).on(llPlaceholder);
    }

    /**
     * Works in two passes. The first picks shimmer or list from the adapter count and picks the
     * button label from noOfAddresses. The second, once noOfAddresses is known, overrides
     * visibility from it alone.
     * Example: adapter empty and noOfAddresses 3 starts the shimmer, then hides the placeholder
     * and shows the list.
     */
    public void updateUI() {

        try {
            if (addressAdapter.getItemCount() <= 0) {
                fiftyShadesOf.start();
                llPlaceholder.setVisibility(View.VISIBLE);
                rvAddressList.setVisibility(View.GONE);
            }
            else {

                // Below 10 addresses the action reads add-new-address, and at 10 or more it reads
                // change-my-address. While noOfAddresses is still -1, this first branch applies.
                if (noOfAddresses < 10) {
                    fiftyShadesOf.stop();
                    llPlaceholder.setVisibility(View.GONE);
                    rvAddressList.setVisibility(View.VISIBLE);

                    tvChangeAddress.setText(activity.getResources().getString(R.string.add_new_address));
                } else {
                    fiftyShadesOf.stop();
                    llPlaceholder.setVisibility(View.GONE);
                    rvAddressList.setVisibility(View.VISIBLE);

                    tvChangeAddress.setText(activity.getResources().getString(R.string.change_my_address));
                }
            }
        } catch (Exception e) {
            // Failures are only printed, so the second pass below still runs.
            e.printStackTrace();
        }

        // This runs even if the first pass threw. A count of 0 hides both the placeholder and the
        // list. While the count is unknown (-1), the first pass's choice stands.
        if (noOfAddresses == 0) {
            llPlaceholder.setVisibility(View.GONE);
            rvAddressList.setVisibility(View.GONE);
        } else if (noOfAddresses > 0 && noOfAddresses < 10) {
            llPlaceholder.setVisibility(View.GONE);
            rvAddressList.setVisibility(View.VISIBLE);
        } else if (noOfAddresses >= 10) {
            llPlaceholder.setVisibility(View.GONE);
            rvAddressList.setVisibility(View.VISIBLE);
        }
    }

    public void showPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The window appears about 100 ms later, on a Handler tied to the calling thread's looper,
        // so updateUI below has already run when it shows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0,
                        0);
            }
        }, 100L);

        updateUI();
    }

    public void showPopUpWindow(final View anchor) {

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // Posting to the anchor defers showing until the anchor's queue runs the task. updateUI
        // runs before that.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(anchor, Gravity.CENTER, 0,
                        0);
            }
        });

        updateUI();
    }

    public void showPopUpWindow(View anchor, List<Locations> items) {
        // Items reach the adapter before showing, so the updateUI call inside
        // showPopUpWindow(anchor) sees the new count.
        addressAdapter.setItemList(items);
        showPopUpWindow(anchor);
    }

    public void updateDataSet(List<Locations> items) {
        if (addressAdapter != null) {
            addressAdapter.setItemList(items);
        }
        updateUI();
    }

    /**
     * Setting the count refreshes the view at once. For example, setNoOfAddresses(12) with items
     * loaded hides the placeholder, shows the list and labels the action change-my-address.
     */
    public void setNoOfAddresses(int noOfAddresses) {
        this.noOfAddresses = noOfAddresses;
        updateUI();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // The listener is told even if the window was not showing, and it receives the same window
        // instance.
        popupListener.onPopupDone(popupWindow, 0);
    }

    /**
     * Returns false when no window exists.
     */
    public boolean isShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }

        return false;
    }

    public interface OnPopupInteractionListener {

        void onPopupDone(PopupWindow popupWindow, int requestCode);

        void onLocationSelected(PopupWindow popupWindow, int requestCode, Locations locationSelected);

        void onChangeAddress(PopupWindow popupWindow, int requestCode);
    }

}
