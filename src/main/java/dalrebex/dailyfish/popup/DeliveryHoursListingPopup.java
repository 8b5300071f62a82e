/*
 * Shows the available delivery time slots, as strings, in a two-column grid inside a
 * bottom-anchored full-screen popup. showPopUpWindow(slotlist) hands the list to the adapter and
 * then shows the window after a short delay. The close icon is the only control. It reports
 * onPopupDone with request code 1 and then closes the window.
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.DeliveryHoursListingAdapter;
import dalrebex.dailyfish.adapters.itemdecor.GridDividerItemDecoration;

import java.util.ArrayList;

public class DeliveryHoursListingPopup {

    Activity activity;

    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private TextView tvTitle;
    private ImageView ivClose;
    private RecyclerView rvSlots;
    private TextView tvMessage;

    private ArrayList<String> slotsLists = new ArrayList<>();
    private DeliveryHoursListingAdapter deliveryHoursListingAdapter;

    public DeliveryHoursListingPopup(Activity activity, OnPopupInteractionListener popupListener) {

        this.activity = activity;
        this.popupListener = popupListener;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_delivery_hours_listing, null);

        // The window fills the screen and is focusable, so it takes touch input while shown.
        popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        ivClose = popupView.findViewById(R.id.iv_close);
        rvSlots = popupView.findViewById(R.id.rv_slots);
        tvMessage = popupView.findViewById(R.id.tv_message);

        deliveryHoursListingAdapter = new DeliveryHoursListingAdapter(activity);

        // Two slots per row: five slots, for example, fill three rows, with one slot in the last.
        rvSlots.setLayoutManager(new GridLayoutManager(activity, 2));
        rvSlots.addItemDecoration(new GridDividerItemDecoration(activity, 1, 2, R.drawable.ic_button_fill_accent));
        // With nested scrolling off, the grid does not take part in nested scrolling with a
        // scrolling parent.
        rvSlots.setNestedScrollingEnabled(false);
        rvSlots.hasFixedSize();

        rvSlots.setAdapter(deliveryHoursListingAdapter);


        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports done before closing, because dismiss() sends no callback.
                popupListener.onPopupDone(popupWindow, 1);
                dismiss();
            }
        });
    }

    /**
     * Closes the window without notifying the listener.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public void showPopUpWindow(ArrayList<String> slotlist) {
        // The adapter gets the list before the delayed show, so the rows are ready when the window
        // appears.
        deliveryHoursListingAdapter.setItemList(slotlist);
        showPopUpWindow();
    }

    public void showPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The window appears about 100 ms later, on a Handler tied to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0,
                        0);
            }
        }, 100L);
    }

    public interface OnPopupInteractionListener {

        void onPopupDone(PopupWindow popupWindow, int requestCode);
    }

}
