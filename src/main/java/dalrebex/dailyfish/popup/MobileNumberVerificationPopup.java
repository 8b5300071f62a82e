/*
 * Takes a one-time code in a full-screen popup and routes each control to the listener, always
 * with tag 1. Verify and resend only report, passing the PopupWindow so the caller can close it
 * once it has handled the result. The close icon is the only control that both reports, through
 * onPopupDone, and hides the window. dismiss and showPopUpWindow work on the one PopupWindow built
 * in the constructor.
 */
package dalrebex.dailyfish.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import dalrebex.dailyfish.R;

public class MobileNumberVerificationPopup {
    Activity activity;
    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private TextView tvTitle;
    private ImageView ivClose;
    private TextView tvMessage;
    private LinearLayout llResend;
    private AppCompatButton btResend;
    private LinearLayout llBottomBar;
    private TextView tvVerify;
    private EditText et_otp;

    public MobileNumberVerificationPopup(Activity activity, MobileNumberVerificationPopup.OnPopupInteractionListener popupListener) {
        this.activity = activity;
        this.popupListener = popupListener;
        LayoutInflater layoutInflater
                = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_mobile_number_verification, null);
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
        llResend = popupView.findViewById(R.id.ll_resend);
        btResend = popupView.findViewById(R.id.bt_resend);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        tvVerify = popupView.findViewById(R.id.tv_verify);
        et_otp = popupView.findViewById(R.id.et_otp);

        // resend otp
        btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is not dismissed, so it stays open after a resend.
                popupListener.OnResend(popupWindow, 1);
            }
        });
        // verify the entered otp
        tvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field text goes to the listener as entered, empty or not, with no length or
                // digit check. The window stays open until the caller closes it.
                popupListener.onVerify(popupWindow, 1, et_otp.getText().toString());
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPopupDone runs before the window is hidden.
                popupListener.onPopupDone(popupWindow, 1);
                dismiss();
            }
        });
    }

    /**
     * Hides the window without any callback, so the listener is not told when this is used.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public void showPopUpWindow() {
        // A visible window is closed first, then shown again after a 100 ms delay on the calling
        // thread's Looper. This method returns before the popup appears.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The activity may start finishing during the wait; a window shown over it then
                // can throw, so the show is skipped.
                if (!activity.isFinishing()) {
                    popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
                }
            }
        }, 100L);
    }
    public interface OnPopupInteractionListener {
        void onPopupDone(PopupWindow dialog, int tag);
        void onVerify(PopupWindow dialog, int tag, String otp);
        void OnResend(PopupWindow dialog,int tag);
    }
}
