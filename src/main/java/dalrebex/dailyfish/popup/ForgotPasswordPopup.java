/*
 * Collects an email address in a full-screen popup and hands it to the listener once it passes a
 * check. The submit button validates the field and the close icon cancels. Both of those paths
 * report to the listener before the window is hidden. A failed check leaves the popup open with
 * focus on the field. Every callback carries the constant tag 1.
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

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.utils.CommonUtils;

public class ForgotPasswordPopup {
    Activity activity;
    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private TextView tvTitle;
    private ImageView ivClose;
    private TextView tvMessage;
    private EditText etEmail;
    private LinearLayout llBottomBar;
    private TextView tvSubmit;

    public ForgotPasswordPopup(Activity activity, OnPopupInteractionListener popupListener) {
        this.activity = activity;
        this.popupListener = popupListener;
        LayoutInflater layoutInflater
                = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_forgot_password, null);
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
        etEmail = popupView.findViewById(R.id.et_email);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        tvSubmit = popupView.findViewById(R.id.tv_submit);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field and text rejected by CommonUtils.isValidEmail take the same path.
                // Focus returns to the field and the enter_email string goes to setError, so the
                // listener hears nothing and the popup stays up.
                if (etEmail.getText().toString().isEmpty()) {
                    etEmail.requestFocus();
                    setError(activity.getResources().getString(R.string.enter_email));
                } else if (!CommonUtils.isValidEmail(etEmail.getText().toString())) {
                    etEmail.requestFocus();
                    setError(activity.getResources().getString(R.string.enter_email));
                } else {
                    // onSubmit runs before the window closes and gets the field text untrimmed.
                    // dismiss here sends no callback, so a valid submit yields exactly one
                    // listener call.
                    popupListener.onSubmit(popupWindow, 1, etEmail.getText().toString());
                    dismiss();
                }
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order here is onPopupDone first, then the window is hidden.
                popupListener.onPopupDone(popupWindow, 1);
                dismiss();
            }
        });
    }

    /**
     * Only hides the window and sends no callback, unlike the close icon.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public void showPopUpWindow() {
        // A visible window is closed without any callback. It is then shown again 100 ms later on
        // the calling thread's Looper, after this method has returned.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);
    }

    private void setError(String s) {

    }

    public interface OnPopupInteractionListener {
        void onPopupDone(PopupWindow dialog, int tag);
        void onSubmit(PopupWindow dialog, int tag, String email);
    }
}
