/*
 * Shows a full-screen popup from the popup_fish_coin_message layout, anchored to the bottom of the
 * given activity, with a close icon as its only wired control. The constructor builds the view and
 * PopupWindow once, and every showPopUpWindow call reuses that window. dismiss hides the window
 * and then reports to the listener through onPopupDone.
 */
package dalrebex.dailyfish.popup;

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

import dalrebex.dailyfish.R;

public class FishCoinMessagePopup {
    Activity activity;
    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private TextView tvTitle;
    private ImageView ivClose;
    private TextView tvMessage;

    public FishCoinMessagePopup(Activity activity, OnPopupInteractionListener popupListener) {
        this.activity = activity;
        this.popupListener = popupListener;
        LayoutInflater layoutInflater
                = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_fish_coin_message, null);
        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        ivClose = popupView.findViewById(R.id.iv_close);
        tvMessage = popupView.findViewById(R.id.tv_message);
        // The close icon goes through dismiss, so the listener hears onPopupDone only after the
        // window is hidden.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showPopUpWindow() {
        // A visible window is closed directly on the PopupWindow, not through dismiss, so showing
        // it again fires no onPopupDone.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The Handler binds to the calling thread's Looper, so this must run on a thread with one,
        // normally the UI thread. The popup appears 100 ms after this method returns.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Runs even if the window was not showing, and passes the PopupWindow itself.
        popupListener.onPopupDone(popupWindow);
    }

    public boolean isShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    public interface OnPopupInteractionListener {
        void onPopupDone(PopupWindow dialog);
    }
}
