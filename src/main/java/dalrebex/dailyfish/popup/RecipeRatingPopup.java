/*
 * Shows a full-screen rating popup with a title and a star bar, and reports the outcome to a
 * listener. The constructor inflates the layout, builds a focusable PopupWindow and wires the
 * submit and close views. showPopUpWindow then places the window on screen after a short delay.
 * Submit passes the current rating and the request code to onRatingDone, and both submit and close
 * end in dismissPopup, which reports onPopupDone.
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
import android.widget.RatingBar;
import android.widget.TextView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

public class RecipeRatingPopup {

    private ImageView ivClose;
    private LinearLayout llTitle;
    private TextView tvTitle;
    private LinearLayout llRating;
    private RatingBar rbRating;
    private LinearLayout llBottomBar;
    private TextView tvSubmit;

    PopupWindow popupWindow;
    View popupView;
    Activity activity;

    ConnectionManager connectionManager;
    SessionManager sessionManager;
    OnPopupInteractionListener popupListener;

    /**
     * Tag passed back in both listener callbacks so one listener can tell popups apart; it starts
     * at 0 and nothing in this class changes it.
     */
    int requestCode = 0;
    public RecipeRatingPopup(Activity activity, String title, OnPopupInteractionListener listener){

        this.activity = activity;
        this.popupListener = listener;
        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the layout's own root size is ignored, so the PopupWindow constructor
        // below decides the size.
        popupView = inflater.inflate(R.layout.popup_recipe_rating, null);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        // MATCH_PARENT in both directions makes the popup cover the whole window it is shown over.
        popupWindow = new PopupWindow(popupView, width, height);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();

        ivClose = popupView.findViewById(R.id.iv_close);
        llTitle = popupView.findViewById(R.id.ll_title);
        tvTitle = popupView.findViewById(R.id.tv_title);
        llRating = popupView.findViewById(R.id.ll_rating);
        rbRating = popupView.findViewById(R.id.rb_rating);
        llBottomBar = popupView.findViewById(R.id.ll_bottom_bar);
        tvSubmit = popupView.findViewById(R.id.tv_submit);

        tvTitle.setText(title);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RatingBar gives a float, widened to double for the callback; the listener gets
                // onRatingDone first and then onPopupDone from dismissPopup.
                popupListener.onRatingDone(view, requestCode, rbRating.getRating());
                dismissPopup();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });
    }



    public void showPopUpWindow(){
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread; the show runs 100 ms later, after any dismissal
        // just above.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            }
        }, 100L);
    }

    public void dismissPopup(){
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Fires even when the window was not showing, so every dismissPopup call reports
        // onPopupDone exactly once.
        popupListener.onPopupDone(popupWindow, requestCode);
    }

    public interface OnPopupInteractionListener {

        public void onRatingDone(View v, int requestCode, double ratingValue);
        public void onPopupDone(PopupWindow popupWindow, int requestCode);
    }
}
