package dalrebex.dailyfish.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import dalrebex.dailyfish.R;

/**
 * Full-screen "no internet" dialog with a Retry button. Retry closes it and reports
 * onRetryClick, where the caller repeats the call that failed. Back closes it without a retry.
 */
public class NoInternetDialog {

    public interface DialogListener {
        void onRetryClick();
    }

    int requestCode = 0;
    Activity activity;
    DialogListener dListener;
    Dialog dialog;

    /**
     * activity may be null (a fragment already detached when its request failed); the dialog is
     * then never shown.
     */
    public NoInternetDialog(Activity act, DialogListener listener, int requestCode) {
        this.activity = act;
        this.dListener = listener;
        this.requestCode = requestCode;
        if (activity == null) {
            return;
        }
        dialog = new Dialog(activity, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_no_internet, null, false);
        dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.bt_no_internet_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                if (dListener != null) {
                    dListener.onRetryClick();
                }
            }
        });
    }

    /**
     * Skipped while the activity is finishing, since a request can fail after its screen closed.
     */
    public void showDialog() {
        if (dialog != null && !activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
