/*
 * Shows the shopping cart screen around a CartFragment, with a bottom bar of item count and total
 * and a checkout button. While the activity is started, it binds to CartSyncService and listens
 * for the service's local broadcasts. Sync-status broadcasts disable checkout while a sync runs,
 * and cart-info broadcasts go to the fragment. A checkout tap goes to login, the location picker
 * or checkout, depending on the session. Returning from login pushes local items to the server and
 * loads the profile; a chosen location is posted to the server, and a store change re-syncs the
 * cart; returning from discounts re-fetches the cart.
 */
package dalrebex.dailyfish;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.NetworkUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the fragment's listener, so the fragment reports cart totals and discount requests here
 * rather than opening screens itself.
 */
public class CartActivity extends AppCompatActivity implements CartFragment.OnFragmentInteractionListener{

    /**
     * These codes only need to be distinct from one another, because onActivityResult uses them to
     * tell which screen has returned.
     */
    private static final int REQUEST_CODE_LOGIN = 101;
    private static final int REQUEST_CODE_SELECT_LOCATION = 102;
    private static final int REQUEST_CODE_APPLY_DISCOUNTS = 103;
    private Toolbar mToolbar;
    private SessionManager sessionManager;
    private LinearLayout llCartBottomBar;
    private TextView tvItems, tvTotal, tvCheckout;
    private ProgressDialog pg;
    /**
     * Holds the bound service. mBound is true only between onServiceConnected and either
     * onServiceDisconnected or onStop, and onStop reads it to decide whether to unbind.
     */
    CartSyncService mService;
    boolean mBound = false;

    /**
     * A new receiver is made in each onStart and unregistered in onStop, so each registration is
     * paired with its own removal.
     */
    private DownloadStateReceiver mDownloadStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow takes the same path as the system back action.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        sessionManager = new SessionManager(this);
        llCartBottomBar = findViewById(R.id.ll_cart_bottom_bar);
        tvItems = findViewById(R.id.tv_items);
        tvTotal = findViewById(R.id.tv_total);
        tvCheckout = findViewById(R.id.tv_checkout);
        // The server cart is only fetched when a session exists.
        if(sessionManager.isLoggedIn()){
            CartSyncService.startActionFetchCartFromWeb(this);
        }
    }

    /**
     * Checks in this order: is there a session, then does the session hold a non-empty delivery
     * location and a non-empty city. Only when both checks pass does the tap go on to
     * CheckoutActivity.
     */
    public void onClick(View view){
        if(sessionManager.isLoggedIn()){
            if(CommonUtils.isValidString(sessionManager.getDeliveryLocation())
                    && CommonUtils.isValidString(sessionManager.getCity())) {
                startActivity(new Intent(this, CheckoutActivity.class));
            }else{
                if (sessionManager != null && sessionManager.isLoggedIn()) {
                    startActivity(new Intent(this, LocationByZipActivity.class));
                    return;
                }
                Intent intent = new Intent(this, LocationByZipActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_LOCATION);
            }
        }else{
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }
    }

    @Override
    public void onCartCountUpdated(int cartCount, int itemCount, double totalValue) {
        // Clears any running animation first, so that the animation cannot override the visibility
        // set just below.
        llCartBottomBar.clearAnimation();
        if(cartCount > 0) {
            llCartBottomBar.setVisibility(View.VISIBLE);
            tvCheckout.setVisibility(View.VISIBLE);
        }else{
            llCartBottomBar.setVisibility(View.GONE);
            tvCheckout.setVisibility(View.GONE);
        }
        llCartBottomBar.invalidate();
        tvTotal.setText(getResources().getString(R.string.format_price_total, totalValue));
        tvItems.setText(getResources().getString(R.string.format_items, itemCount));
    }

    @Override
    public void onApplyDiscounts(String info) {
        // Passes the fragment's info string through unchanged. Whatever the result code, returning
        // from this screen re-fetches the cart in onActivityResult.
        Intent intent = new Intent(this, DiscountsActivity.class);
        // The cart info travels under the "info" extra key.
        intent.putExtra(DiscountsActivity.ARG_INFO, info);
        startActivityForResult(intent, REQUEST_CODE_APPLY_DISCOUNTS);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to CartSyncService, cast the IBinder and get the CartSyncService instance
            CartSyncService.CartSyncBinder binder = (CartSyncService.CartSyncBinder) service;
            mService = binder.getService();
            mBound = true;
            // The service's static running flag is read again once the connection is made. This
            // catches a sync status that changed before the receiver could hear it.
            onCartSyncStatusChange(CartSyncService.getServiceRunningStatus());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; the service reference is left as it was.
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the checkout state from the static flag at once, before binding finishes, so the
        // button is not left enabled while a sync is already running.
        onCartSyncStatusChange(CartSyncService.getServiceRunningStatus());
        // Bind to CartSyncService
        Intent intent = new Intent(this, CartSyncService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        // Listens for exactly the two service actions that DownloadStateReceiver handles.
        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // are delivered.
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(CartSyncService.BROADCAST_ACTION_SYNC);
        statusIntentFilter.addAction(CartSyncService.BROADCAST_ACTION_INFO);

        // Instantiates a new DownloadStateReceiver
        mDownloadStateReceiver =
                new DownloadStateReceiver();
        // Registers the DownloadStateReceiver and its intent filters
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadStateReceiver, statusIntentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only when a connection was made, and always unregisters the receiver that
        // onStart registered.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadStateReceiver);

    }

    private void onCartSyncStatusChange(boolean isRunning) {
        // The fragment is found by the R.id.fragment container and cast to CartFragment. The
        // fragment gets the same flag, and checkout is enabled only when no sync is running:
        // isRunning true turns the button off, false turns it back on.
        CartFragment cartFragment = (CartFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        cartFragment.onCartSyncStatusChange(isRunning);
        tvCheckout.setEnabled(!isRunning);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login case runs whatever the result code is. It first starts pushing locally held
        // items to the server and then asks for the profile.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                CartSyncService.startActionAddAllItemsWeb(this);
                getUserDetails();
                break;
            case REQUEST_CODE_SELECT_LOCATION:
                // A chosen location is only used when the picker returns RESULT_OK. The Address
                // extra is what gets sent to the server.
                if(resultCode == RESULT_OK){
                    Address address = data.getParcelableExtra(LocationByZipActivity.RESULT_ADDRESS);
                    LatLng latLng = data.getParcelableExtra(LocationByZipActivity.RESULT_LAT_LONG);
                    setDeliveryLocation(address);
                }
                break;
            case REQUEST_CODE_APPLY_DISCOUNTS:
                CartSyncService.startActionFetchCartFromWeb(this);
                break;
        }
    }

    /**
     * Builds the request body from whichever of three location types it gets. A saved Address or a
     * Locations entry sends only an address id. An android.location.Address sends its coordinates,
     * a place name that prefers the sub-locality, then the locality, and otherwise an empty
     * string, plus the sub-admin area as the city. Any other object sends an empty body.
     */
    private void setDeliveryLocation(Object location) {
        // The progress dialog is shown before the request is sent, and both the success and the
        // error listener hide it.
        showProgress(true);
        JSONObject requestData = new JSONObject();
        try {
            if(location instanceof Address) {
                requestData.put("addressid", ((Address) location).getId());
            }else if(location instanceof  Locations){
                requestData.put("addressid", ((Locations) location).getAddressId());
            }else if(location instanceof android.location.Address){
                requestData.put("latitude", ((android.location.Address) location).getLatitude());
                requestData.put("longitude", ((android.location.Address) location).getLongitude());
                String locationStr = "";
                if(((android.location.Address) location).getSubLocality() != null){
                    locationStr = ((android.location.Address) location).getSubLocality();
                }else if(((android.location.Address) location).getLocality() != null){
                    locationStr = ((android.location.Address) location).getLocality();
                }
                requestData.put("location", locationStr);
                requestData.put("city", ((android.location.Address) location).getSubAdminArea());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                BuildConfig.BASE_URL + "setloc", requestData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            // Reads data.store from the response and saves its city, location and
                            // store id into the session.
                            JSONObject dataObject = response.getJSONObject("data").getJSONObject("store");
                            Log.d("HHHH", "location: "+dataObject.getString("location"));
                            sessionManager.setCity(dataObject.getString("city"));
                            sessionManager.setDeliveryLocation(dataObject.getString("location"));
                            // The old store id is read before it is overwritten. For example, a
                            // stored id of 3 and a response of 5 starts a refresh of the web cart,
                            // while a response of 3 does nothing more.
                            int existingStoreId = sessionManager.getStoreID();
                            sessionManager.setStoreID(dataObject.getInt("storeId"));
                            if(existingStoreId != dataObject.getInt("storeId")) {
                                //re-sync
                                CartSyncService.startActionRefreshWebCart(CartActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                     }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // The toast is shown for every error; a 444 status also ends the session.
                Toast.makeText(CartActivity.this, "Unable to deliver at this location", Toast.LENGTH_LONG).show();
                if(error.networkResponse != null && error.networkResponse.statusCode == 444){
                    sessionManager.logoutUser();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        // Allows one retry, and with a backoff multiplier of 1 the retry's timeout is twice the
        // first one: a timeout of T becomes 2T.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1f));
        // Requests go through the app-wide queue held by DailyFishSingleton.
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    private void getUserDetails(){
        // When offline it returns at once, without showing the no-internet dialog.
        if (!NetworkUtils.isOnline(this)) {
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                BuildConfig.BASE_URL + "customer/profile/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Fields are saved one at a time. A missing key throws at that point,
                            // so fields saved before it stay in the session and the rest are
                            // skipped.
                            JSONObject dataObject = response.getJSONObject("data");
                            sessionManager.saveUserProfile(dataObject.getString("email"),
                                    dataObject.getString("firstname"),
                                    dataObject.getString("lastname"),
                                    dataObject.getString("mobile"));
                            sessionManager.setFishCoins(dataObject.getJSONObject("fishCoins").getString("coins"));
                            sessionManager.setReferralKey(dataObject.getJSONObject("referalPoints").getString("referkey"));
                            sessionManager.setReferralPoints(dataObject.getJSONObject("referalPoints").getString("points"));
                            sessionManager.setWalletAmount(dataObject.getString("walletAmount"));
                            sessionManager.setCity(dataObject.getString("city"));
                            Log.d("HHHH", "location: "+dataObject.getString("location"));
                            sessionManager.setDeliveryLocation(dataObject.getString("location"));
                            sessionManager.setPhoneVerified(dataObject.getInt("phone_verified"));
                            int existingStoreId = sessionManager.getStoreID();
                            sessionManager.setStoreID(dataObject.getInt("storeid"));
                            int currentStoreId = dataObject.getInt("storeid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply came back. The dialog's retry calls
                // this method again, so each failure of this kind can show a new dialog.
                if (error.networkResponse == null) {
                    NoInternetDialog dialog = new NoInternetDialog(CartActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            getUserDetails();
                        }
                    }, 1);
                    dialog.showDialog();
                }else if(error.networkResponse.statusCode == 444){
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    private void showProgress(boolean status){
        // Creates one dialog the first time it is needed and reuses it for later shows and
        // dismisses.
        if(status){
            if(pg == null){
                pg = new ProgressDialog(this);
            }
            pg.show();
        }else{
            pg.dismiss();
        }
    }


    /**
     * This class uses the BroadcastReceiver framework to detect and handle status messages from the
     * service that may need to be updated in the UI.
     */
    private class DownloadStateReceiver extends BroadcastReceiver {


        /**
         * These constants alias the service's action strings, so onReceive compares against the
         * same values that the intent filter in onStart was built from.
         */
        public static final String ACTION_SYNC = CartSyncService.BROADCAST_ACTION_SYNC;
        public static final String ACTION_INFO = CartSyncService.BROADCAST_ACTION_INFO;
        private DownloadStateReceiver() {
        }

        /*
         * Called when the BroadcastReceiver gets an Intent it's registered to receive
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An INFO broadcast passes the service's info string to the fragment. A SYNC broadcast
            // passes the status flag, which defaults to false when the extra is missing, and false
            // turns checkout back on.
            if (action.equals(ACTION_INFO)) {
                CartFragment cartFragment = ((CartFragment) getSupportFragmentManager().findFragmentById(R.id.fragment));
                cartFragment.onCartInfoUpdated(intent.getStringExtra(CartSyncService.EXTENDED_DATA_INFO));
            }else if (action.equals(ACTION_SYNC)) {
                onCartSyncStatusChange(intent.getBooleanExtra(CartSyncService.EXTENDED_DATA_STATUS, false));
            }
        }
    }
}
