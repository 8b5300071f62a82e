/*
 * Shows one restaurant's details. onCreate wires the toolbar's back arrow, reads the restaurant id
 * from the launching intent, binds the views and the call and navigate buttons, then starts
 * getRestaurantDetails. That task shows a progress dialog and fetches the restaurant's JSON off
 * the UI thread using the session's store ID and access code. Back on the UI thread it fills the
 * text views, toolbar title and header image. It also stores phone, latitude and longitude in
 * fields that the button listeners read later, so the buttons depend on that fetch having
 * finished.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantDetailsActivity extends AppCompatActivity {
    private ConnectionManager connectionManager;
    private SessionManager sessionManager;
    /**
     * Comes from the ARG_RESTAURANT_ID extra and defaults to -1 when absent; that value still goes
     * into the request path.
     */
    private int id;
    private ImageView ivRestaurant;
    private TextView textView;
    private TextView tvLocation;
    private TextView tvHours;
    private TextView tvService;
    private TextView tvDescription;
    private TextView tvPhone;
    private AppCompatButton tvCall;
    private AppCompatButton tvNav;

    /**
     * Kept as the strings the JSON returns, so they are concatenated into the navigation URI
     * without any number formatting.
     */
    private String lat;
    private String lng;
    /**
     * Null until onPostExecute parses a response; the call button reads it on each click.
     */
    private String phone;

    private Toolbar mToolbar;
    /**
     * Intent extra key; RestaurantListActivity puts the tapped restaurant's id under it.
     */
    public static final String ARG_RESTAURANT_ID = "restaurant_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_details);

        Toolbar toolbar=  findViewById(R.id.toolbar);
        mToolbar = toolbar;

        // The toolbar must be installed as the action bar before getSupportActionBar can return it
        // to enable the up arrow.
        setSupportActionBar(toolbar);
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);
        id = getIntent().getIntExtra(ARG_RESTAURANT_ID, -1);

        ivRestaurant = (ImageView) findViewById(R.id.iv_header);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvHours = (TextView) findViewById(R.id.tv_hours);
        tvService = (TextView) findViewById(R.id.tv_service);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvCall = (AppCompatButton) findViewById(R.id.bt_call);
        tvNav = (AppCompatButton) findViewById(R.id.bt_navigation);
        textView = (TextView) findViewById(R.id.textView);
        tvDescription = (TextView) findViewById(R.id.tv_description);

        tvNav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // lat and lng are set only in onPostExecute, after a successful parse: until then
                // there is nowhere to go.
                if (lat == null) {
                    return;
                }
                // For lat "44.65" and lng "-63.57" this gives "google.navigation:q=44.65,-63.57";
                // setPackage limits the intent to the Google Maps app.
                Uri navigationIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);//creating intent with latlng
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,navigationIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });

        // Started last, after every view is bound, because onPostExecute writes into those views.
        new getRestaurantDetails().execute();
    }


    /**
     * Returns 0 on success, -1 on any other failure and -2 when unauthorised; the result field
     * carries the response body from the background thread to the UI thread.
     */
    class getRestaurantDetails extends AsyncTask<Void, Void, Integer> {
        ProgressDialog pg;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request; the dialog is dismissed first in
            // onPostExecute, whatever the outcome.
            pg = new ProgressDialog(RestaurantDetailsActivity.this);
            pg.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();

            try {
                // With store ID 3 and id 12 the path is "store/3/restaurant/12"; if the call
                // throws, result keeps its null value.
                result = connectionManager.getJSONFromUrl("store/" + sessionManager.getStoreID() + "/restaurant/" + id, params, sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException ex) {
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer processed) {
            super.onPostExecute(processed);

            pg.dismiss();
            // -2 (unauthorised) ends the session, as the list screen does.
            if (processed == -2) {
                sessionManager.logoutUser();
            }
            // Parsing depends on result being set, not on the return code; on -1 or -2 the request
            // threw before assigning it, so nothing is parsed.
            if(result!=null)
            {
                Log.d("Result",""+result);
                if (result != null) {
                    try {
                        JSONObject restaurantObject = new JSONObject(result);
                        // Each getString throws JSONException for a missing key, which skips the
                        // remaining lines; fields set before it keep their new values. A missing
                        // "latitude", for example, leaves phone and the title set but lat and lng
                        // null.
                        JSONObject data = restaurantObject.getJSONObject("data");
                        String imageurl = data.getString("image");
                        phone = data.getString("phone");
                        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
                        collapsingToolbarLayout.setTitle(data.getString("title"));
                        lat = data.getString("latitude");
                        lng = data.getString("longitude");
                        tvLocation.setText(data.getString("location"));
                        tvPhone.setText(data.getString("phone"));
                        tvHours.setText(data.getString("hours"));
                        tvService.setText(data.getString("service"));
                        tvDescription.setText(data.getString("description"));

                        // Picasso loads the image asynchronously; RGB_565 uses 2 bytes per pixel
                        // instead of 4, and the same drawable shows while loading and on error.
                        Picasso.with(RestaurantDetailsActivity.this).load(imageurl).config(Bitmap.Config.RGB_565).error(R.drawable.navigation_ph).placeholder(R.drawable.navigation_ph).into(ivRestaurant);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }





}
