/*
 * Shows a full-screen referral popup that displays a referral code and a share message built from
 * it, and reports close and share actions to a listener. The constructor builds the focusable
 * PopupWindow and wires the close and share views. One of two showPopUpWindow overloads fills or
 * blanks the text and then shows the window after a delay. Share calls onShareInfo and then
 * dismiss, close calls dismiss alone, so onPopupDone follows both of these.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import dalrebex.dailyfish.R;

public class ReferralMessagePopup {

    private TextView tvTitle;
    private ImageView ivClose;
    private TextView tvReferralCode;
    private TextView tvMessage;
    private LinearLayout llReferralMsgBar;
    private TextView tvReferralMsg;
    private TextView tvShare;

    PopupWindow popupWindow;
    View popupView;
    Activity activity;

    OnPopupInteractionListener popupListener;

    public ReferralMessagePopup(Activity activity, OnPopupInteractionListener listener){

        this.activity = activity;
        this.popupListener = listener;
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_referral_message, null);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        popupWindow = new PopupWindow(popupView, width, height);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        tvTitle = popupView.findViewById(R.id.tv_title);
        ivClose = popupView.findViewById(R.id.iv_close);
        tvReferralCode = popupView.findViewById(R.id.tv_referral_code);
        tvMessage = popupView.findViewById(R.id.tv_message);
        llReferralMsgBar = popupView.findViewById(R.id.ll_referral_msg_bar);
        tvReferralMsg = popupView.findViewById(R.id.tv_referral_msg);
        tvShare = popupView.findViewById(R.id.tv_share);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The listener handles sharing while the popup is still on screen; dismiss then removes it
        // and fires onPopupDone.
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupListener.onShareInfo();
                dismiss();
            }
        });
    }

    public void showPopUpWindow(){
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Needs a thread with a Looper; the window appears 100 ms later, after any dismissal just
        // above, while the text below is set at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);
        // These run before the delayed show, so the window opens with both the code and the
        // message cleared from any earlier call.
        tvReferralCode.setText("");
        tvReferralMsg.setText("");
    }

    public void showPopUpWindow(String referralCode){
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);
        // The same code fills the code view directly and is the format argument of
        // format_referral_code for the message view, so the two always match.
        tvReferralCode.setText(referralCode);
        tvReferralMsg.setText(activity.getString(R.string.format_referral_code, referralCode));
    }

    public void dismiss(){
        // Unlike showPopUpWindow there is no isShowing check; PopupWindow.dismiss does nothing on
        // a hidden window, and onPopupDone still fires on each call.
        if(popupWindow != null) {
            popupWindow.dismiss();
        }
        popupListener.onPopupDone(popupWindow);
    }

    /**
     * Reports false when no window exists; otherwise it mirrors the PopupWindow, which stays false
     * during the 100 ms before a posted show runs.
     */
    public boolean isShowing(){
        if(popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    public interface OnPopupInteractionListener {

        public void onShareInfo();
        public void onPopupDone(PopupWindow popupWindow);
    }
}
