/*
 * Shows a full-screen notice with a title, a message and one remove button, and hands the button
 * press to a listener. The constructor inflates the layout, builds a focusable PopupWindow and
 * wires the button. showPopUpWindow shows the window after a short delay, and dismiss hides it and
 * reports onPopupDone.
 */
package dalrebex.dailyfish.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import dalrebex.dailyfish.R;

public class RemoveOutOfStockPopup {

    private TextView tvTitle;
    private TextView tvMessage;
    private LinearLayout llBottomBar;
    private AppCompatButton btRemove;

    PopupWindow popupWindow;
    View popupView;
    Activity activity;

    OnPopupInteractionListener popupListener;

    public RemoveOutOfStockPopup(Activity activity, OnPopupInteractionListener listener){

        this.activity = activity;
        this.popupListener = listener;
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_remove_out_of_stock, null);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        popupWindow = new PopupWindow(popupView, width, height);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        tvMessage = popupView.findViewById(R.id.tv_message);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        btRemove = popupView.findViewById(R.id.bt_remove);

        btRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onRemoveClick receives the window while it is still showing; dismiss follows and
                // fires onPopupDone, so the listener sees both calls in that order.
                popupListener.onRemoveClick(popupWindow);
                dismiss();
            }
        });
    }

    public void showPopUpWindow(){
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Needs a thread with a Looper; the window appears 100 ms later, after any dismissal just
        // above.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);
    }

    /**
     * The only place in this class that calls onPopupDone; it fires on every call, whether or not
     * the window was showing.
     */
    public void dismiss(){
        if(popupWindow != null) {
            popupWindow.dismiss();
        }
        popupListener.onPopupDone(popupWindow);
    }

    /**
     * Returns false when no window exists, and also during the 100 ms before a posted show runs.
     */
    public boolean isShowing(){
        if(popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    public interface OnPopupInteractionListener {

        public void onRemoveClick(PopupWindow popupWindow);
        public void onPopupDone(PopupWindow popupWindow);
    }
}
