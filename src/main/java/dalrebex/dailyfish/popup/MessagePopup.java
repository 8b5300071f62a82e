/*
 * Shows a title, a message and up to two AppCompat buttons, OK and Cancel, in one reusable
 * full-screen popup anchored to the bottom. Each showPopUpWindow overload turns resource ids into
 * strings through the activity and ends in the (String, String, boolean, boolean) form. That form
 * schedules the delayed show and immediately sets texts and button visibility. A button tap calls
 * onOkClick or onCancelClick on the optional listener, then dismiss, which hides the window and
 * sends onPopupDone, so each tap produces two callbacks in that order.
 */
package dalrebex.dailyfish.popup;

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

import androidx.appcompat.widget.AppCompatButton;

import dalrebex.dailyfish.R;

public class MessagePopup {

    PopupWindow popupWindow;
    View popupView;
    /**
     * May stay null. The button handlers and dismiss check it before each call.
     */
    OnPopupInteractionListener popupListener;
    Activity activity;

    private TextView tvTitle;
    private TextView tvMessage;
    private AppCompatButton btCancel;
    private AppCompatButton btOk;
    private LinearLayout llBottomBar;

    /**
     * Inflates popup_message and wires both buttons once. Without a listener, a tap only closes
     * the window.
     */
    public MessagePopup(Activity activity) {
        this.activity = activity;
        LayoutInflater layoutInflater
                = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_message, null);
        popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        tvMessage = popupView.findViewById(R.id.tv_message);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        btCancel = popupView.findViewById(R.id.bt_cancel);
        btOk = popupView.findViewById(R.id.bt_ok);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupListener != null) {
                    popupListener.onCancelClick(popupWindow);
                }
                dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupListener != null) {
                    popupListener.onOkClick(popupWindow);
                }
                dismiss();
            }
        });
    }

    public MessagePopup(Activity activity, OnPopupInteractionListener popupListener) {
        this(activity);
        this.popupListener = popupListener;
    }

    public void setPopupListener(OnPopupInteractionListener popupListener) {
        this.popupListener = popupListener;
    }

    public void showPopUpWindow(
            final String title,
            final String message,
            final boolean showOk,
            final boolean showCancel) {
        // Closing here goes straight to the PopupWindow, so a re-show does not report onPopupDone.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The Handler uses the calling thread's Looper, so this must be called from a thread that
        // has one, typically the UI thread. The window appears about 100 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The finishing state is read when the delayed task runs, not when showPopUpWindow
                // was called. If the activity is finishing by then, the popup simply never
                // appears.
                if (!activity.isFinishing()) {
                    popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
                }
            }
        }, 100L);
        tvTitle.setText(title);
        tvMessage.setText(message);
        if (showOk) {
            btOk.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the button from the bottom bar's layout rather than leaving a blank
            // slot.
            btOk.setVisibility(View.GONE);
        }
        if (showCancel) {
            btCancel.setVisibility(View.VISIBLE);
        } else {
            btCancel.setVisibility(View.GONE);
        }
    }

    public void showPopUpWindow(final String title,
                                final String message,
                                final String okButtonText,
                                final String cancelButtonText
    ) {
        // Forces both buttons visible, then relabels them. The delayed show means the new labels
        // are set before the window is on screen. Labels persist on the views, so later overloads
        // that pass no button text reuse them.
        showPopUpWindow(title, message, true, true);
        btCancel.setText(cancelButtonText);
        btOk.setText(okButtonText);
    }

    public void showPopUpWindow(final int titleId,
                                final int messageId,
                                final int okButtonTextId,
                                final int cancelButtonTextId) {
        showPopUpWindow(
                activity.getResources().getString(titleId),
                activity.getResources().getString(messageId),
                activity.getResources().getString(okButtonTextId),
                activity.getResources().getString(cancelButtonTextId)
        );
    }

    public void showPopUpWindow(
            final int titleId,
            final int messageId,
            final boolean showOk,
            final boolean showCancel) {
        showPopUpWindow(
                activity.getResources().getString(titleId),
                activity.getResources().getString(messageId),
                showOk,
                showCancel
        );
    }

    public void showPopUpWindow(
            final int messageId,
            final boolean showOk,
            final boolean showCancel) {
        // The title comes from R.string.message; only the message text is chosen by the caller.
        showPopUpWindow(
                activity.getResources().getString(R.string.message),
                activity.getResources().getString(messageId),
                showOk,
                showCancel
        );
    }

    public void showPopUpWindow(
            final String message,
            final boolean showOk,
            final boolean showCancel) {
        showPopUpWindow(
                activity.getResources().getString(R.string.message),
                message,
                showOk,
                showCancel
        );
    }

    public void showPopUpWindow(final int messageId) {
        // Example: showPopUpWindow(R.string.x) gives the R.string.message title, the text of
        // R.string.x, a visible OK and a hidden Cancel.
        showPopUpWindow(
                activity.getResources().getString(R.string.message),
                activity.getResources().getString(messageId),
                true ,
                false
        );
    }

    public void showPopUpWindow(final String message) {
        showPopUpWindow(
                activity.getResources().getString(R.string.message),
                message,
                true ,
                false
        );
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // Besides following a button tap, this also fires when a caller invokes dismiss itself.
        if(popupListener!=null){
            popupListener.onPopupDone(popupWindow);
        }
    }

    public boolean isShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    public interface OnPopupInteractionListener {
        void onPopupDone(PopupWindow dialog);
        void onOkClick(PopupWindow dialog);
        void onCancelClick(PopupWindow dialog);
    }
}
