/*
 * Drives a two-step mobile number change in a bottom-anchored full-screen popup: the user enters a
 * number and asks for an OTP, then enters the code and verifies. The popup sends no requests
 * itself. It passes the typed number and code to OnPopupInteractionListener with request code 1.
 * The owner must call otpGenerated once an OTP has been sent, which switches the form to its
 * second step. showPopUpWindow resets the form to the first step with empty fields, so each
 * showing starts over.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import dalrebex.dailyfish.R;

import com.google.android.material.textfield.TextInputLayout;

public class ChangeMobileNumberPopup {

    Activity activity;

    PopupWindow popupWindow;
    View popupView;
    OnPopupInteractionListener popupListener;

    private TextView tvTitle;
    private ImageView ivClose;
    private TextView tvMessage;
    private LinearLayout llResend;
    private TextInputLayout tilPhoneNumber;
    private TextInputLayout tilOtp;
    private AppCompatButton btGenerateOtp;
    private AppCompatButton btResend;
    private LinearLayout llBottomBar;
    private TextView tvVerify;

    private EditText etPhoneNumber;
    private EditText etOtp;

    public ChangeMobileNumberPopup(Activity activity, OnPopupInteractionListener popupListener) {

        this.activity = activity;
        this.popupListener = popupListener;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.popup_change_mobile_number, null);

        // The window fills the screen and is focusable, so the text fields can take keyboard
        // input. ADJUST_RESIZE keeps them visible above the soft keyboard.
        popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        ivClose = popupView.findViewById(R.id.iv_close);
        tvMessage = popupView.findViewById(R.id.tv_message);
        llResend = popupView.findViewById(R.id.ll_resend);
        tilPhoneNumber = popupView.findViewById(R.id.til_phone_number);
        tilOtp = popupView.findViewById(R.id.til_otp);
        btGenerateOtp = popupView.findViewById(R.id.bt_generate_otp);
        btResend = popupView.findViewById(R.id.bt_resend);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        tvVerify = popupView.findViewById(R.id.tv_verify);
        etPhoneNumber = popupView.findViewById(R.id.et_phone_number);
        etOtp = popupView.findViewById(R.id.et_otp);

        btGenerateOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the raw field text with no format check. Generate and resend use the same
                // callback and arguments, so the listener cannot tell them apart.
                popupListener.onGenerateOTP(popupWindow, 1, etPhoneNumber.getText().toString());
            }
        });

        btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupListener.onGenerateOTP(popupWindow, 1, etPhoneNumber.getText().toString());
            }
        });

        tvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verify stays disabled until otpGenerated enables it, so this fires only after
                // the second step has begun.
                popupListener.onVerify(popupWindow, 1, etPhoneNumber.getText().toString(), etOtp.getText().toString());
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports done before closing. dismiss() itself sends no callback, so only this
                // path tells the listener.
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

    /**
     * Switches to the second step: resend replaces generate and the OTP field appears. The number
     * field is locked, so onVerify reports the same number the OTP was requested for.
     */
    public void otpGenerated() {
        btResend.setVisibility(View.VISIBLE);
        btGenerateOtp.setVisibility(View.GONE);
        tilOtp.setVisibility(View.VISIBLE);
        etPhoneNumber.setEnabled(false);
        tvVerify.setEnabled(true);
    }

    public void showPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // Resets to the first step on every show: generate visible, OTP hidden, number editable
        // and verify disabled. This undoes any earlier otpGenerated.
        btResend.setVisibility(View.GONE);
        btGenerateOtp.setVisibility(View.VISIBLE);
        tilOtp.setVisibility(View.GONE);
        etPhoneNumber.setEnabled(true);
        tvVerify.setEnabled(false);

        etPhoneNumber.setText("");
        etOtp.setText("");

        // The window appears about 100 ms later on the calling thread's looper, after the reset
        // above has been applied.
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

        void onGenerateOTP(PopupWindow popupWindow, int requestCode, String mobileNumber);

        void onVerify(PopupWindow popupWindow, int requestCode, String mobileNumber, String Otp);
    }

}
