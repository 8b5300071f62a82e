/*
 * Shows a bottom-anchored full-screen popup whose location and postal code fields are filled from
 * the caller's values. showPopUpWindow writes both strings into the fields at once and shows the
 * window after a short delay. Tapping the outer layout closes it.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Locations;

import com.google.android.gms.maps.model.LatLng;

public class DeliveryLocationPopup {

    Activity activity;

    PopupWindow popupWindow;
    View popupView;
    DeliveryLocationPopup.OnPopupInteractionListener popupListener;
    LinearLayout Ll_delivery_location_popup;
    EditText et_location,et_postal_code;


    public DeliveryLocationPopup(Activity activity, DeliveryLocationPopup.OnPopupInteractionListener popupListener) {

        this.activity = activity;
        this.popupListener = popupListener;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.content_delivery_location, null);

        // The window fills the screen and is focusable, so the edit fields can take keyboard
        // input. ADJUST_RESIZE lets the content shrink when the soft keyboard opens.
        popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.update();
        Ll_delivery_location_popup = popupView.findViewById(R.id.Ll_Delivery_location_Popup);
        et_location=popupView.findViewById(R.id.et_location);
        et_postal_code=popupView.findViewById(R.id.et_pincode);

        // Closes the window directly, with no listener callback.
        Ll_delivery_location_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

    }
    /**
     * An open window is closed first and then shown again about 100 ms later. Calling this again
     * while the popup is showing therefore refills the fields and redraws the window.
     */
    public void showPopUpWindow(String postal_code,String location,LatLng ll)
    {
        if (popupWindow != null && popupWindow.isShowing())

        {
            popupWindow.dismiss();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0,
                        0);
            }
        }, 100L);

        // The fields are filled right away, before the delayed show, so they already hold the
        // given values when the window appears.
        et_postal_code.setText(postal_code);
        et_location.setText(location);
    }

    public interface OnPopupInteractionListener {

        void onPopupDone(PopupWindow popupWindow, int requestCode);

        void onLocationSelected(PopupWindow popupWindow, int requestCode, Locations locationSelected);

        void onChangeAddress(PopupWindow popupWindow, int requestCode);
    }

}
