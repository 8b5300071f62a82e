/*
 * Wraps a Dialog that shows the popup_progress layout on a transparent background as a blocking
 * indicator the user cannot cancel. showDialog and dismissDialog guard against repeated or
 * ill-timed calls, and show and dismiss delegate to them.
 */
package dalrebex.dailyfish.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import dalrebex.dailyfish.R;

public class ProgressDialog {

    Activity context;
    Dialog dialog;

    public ProgressDialog(Activity context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears the default window background so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(context).inflate(R.layout.popup_progress,null,false);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        // Applied after the content is added: full width, with the height fitted to the layout.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with setCanceledOnTouchOutside(false), neither the back key nor an outside tap
        // closes the dialog. Only dismissDialog or dismiss does.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // nothing

            }
        });
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        // Skips the show while the activity is finishing or when the dialog is already visible, so
        // repeated calls do nothing extra.
        if (!context.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    public void show(){
        showDialog();
    }
    public void dismiss() {
        dismissDialog();
    }
    public boolean isShowing(){
        return dialog.isShowing();
    }
}
