/*
 * Shows a bottom-anchored full-screen popup asking the user to review the cart, with an optional
 * extra message line. showPopUpWindow sets that line, leaving it empty in the no-argument form,
 * and shows the window after a short delay. The review action reports onChangeAddress and then
 * closes through dismiss, while cancel only closes. dismiss reports onPopupDone to the listener
 * each time it runs.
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

import dalrebex.dailyfish.R;

public class CartReviewPopup {

    Activity activity;

    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvAddnlMessage;
    private LinearLayout llBottomBar;
    private TextView tvReviewCart;
    private TextView tvCancel;


    public CartReviewPopup(Activity activity, OnPopupInteractionListener popupListener) {

        this.activity = activity;
        this.popupListener = popupListener;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_cart_review, null);

        // The window fills the screen and is focusable. ADJUST_RESIZE lets the content shrink when
        // the soft keyboard opens.
        popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        tvMessage = popupView.findViewById(R.id.tv_message);
        tvAddnlMessage = popupView.findViewById(R.id.tv_addnl_message);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        tvReviewCart = popupView.findViewById(R.id.tv_review_cart);
        tvCancel = popupView.findViewById(R.id.tv_cancel);

        tvReviewCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The review-cart button reports through onChangeAddress. dismiss then adds
                // onPopupDone, so the listener sees both, in that order.
                popupListener.onChangeAddress(popupWindow);
                dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    public void showPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The window appears about 100 ms later on the calling thread's looper. By then the
        // message text set below is already in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0,
                        0);
            }
        }, 100L);

        // Clears any message left from an earlier showPopUpWindow(message) call.
        tvAddnlMessage.setText("");
    }

    public void showPopUpWindow(String message) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0,
                        0);
            }
        }, 100L);

        // The given text replaces whatever an earlier call set.
        tvAddnlMessage.setText(message);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Reports completion even when the window was already closed.
        popupListener.onPopupDone(popupWindow);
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

        void onPopupDone(PopupWindow popupWindow);

        void onChangeAddress(PopupWindow popupWindow);
    }

}
