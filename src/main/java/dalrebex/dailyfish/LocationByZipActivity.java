package dalrebex.dailyfish;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.LocationByRecyclerAdapter;
import dalrebex.dailyfish.callback.LocationSelectionCallBack;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.DeliveryLocation;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the server's delivery locations, filtered by the typed text. A confirmed location is used
 * in one of three ways: with "add_address" it opens EditAddressActivity to add an address at that
 * point (a caller waiting for a result gets the form's result); else, started for a result, it
 * goes back as RESULT_OK with "address" (a delivery-point Address) and "lat_long", and the caller
 * posts setloc; otherwise it posts setloc itself, keeps the city, location and store in the
 * session and closes.
 */
public class LocationByZipActivity extends AppCompatActivity implements LocationSelectionCallBack {
    public static final String ARG_ADD_ADDRESS = "add_address";
    public static final String RESULT_ADDRESS = "address";
    public static final String RESULT_LAT_LONG = "lat_long";

    private Toolbar mToolbar;
    private LocationByRecyclerAdapter locationAdapter;
    private ProgressDialog pg;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_by_zip);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle(R.string.nav_delivery_locations);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sessionManager = new SessionManager(this);

        RecyclerView rvLocations = findViewById(R.id.rv_locations);
        rvLocations.setLayoutManager(new LinearLayoutManager(this));
        rvLocations.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        locationAdapter = new LocationByRecyclerAdapter(this, new ArrayList<Address>());
        locationAdapter.setCallBack(this);
        rvLocations.setAdapter(locationAdapter);

        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                locationAdapter.getFilter().filter(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        getDeliveryLocations();
    }

    @Override
    public void onLocationSelected(Address address) {
        if (getIntent().getIntExtra(ARG_ADD_ADDRESS, 0) == 1) {
            Intent intent = new Intent(this, EditAddressActivity.class);
            intent.putExtra(EditAddressActivity.ARG_ADDRESS, address);
            intent.putExtra(ARG_ADD_ADDRESS, 1);
            // The address list and checkout wait for the form's RESULT_OK.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        } else if (getCallingActivity() != null) {
            Intent result = new Intent();
            result.putExtra(RESULT_ADDRESS, address);
            result.putExtra(RESULT_LAT_LONG, address.getLatLng());
            setResult(RESULT_OK, result);
            finish();
        } else {
            setDeliveryLocation(address);
        }
    }

    /**
     * Every location at once (an empty q); the typed text filters them on the device.
     */
    private void getDeliveryLocations() {
        send(Request.Method.GET, "deliverylocations?q=", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    Gson gson = new Gson();
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        DeliveryLocation point = gson.fromJson(data.getJSONObject(i).toString(), DeliveryLocation.class);
                        locationAdapter.add(new Address(Integer.parseInt(point.id), point.pincode, point.city,
                                point.lat, point.lon, point.hubCode, point.location, point.locid, point.datetime));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                getDeliveryLocations();
            }
        });
    }

    /**
     * Makes the delivery point the session's location, as the product screens do with the
     * address they get back. A logged-in customer's web cart is re-priced when the store changes.
     */
    private void setDeliveryLocation(final Address address) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("addressid", address.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Request.Method.POST, "setloc", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    JSONObject store = response.getJSONObject("data").getJSONObject("store");
                    sessionManager.setCity(store.getString("city"));
                    sessionManager.setDeliveryLocation(store.getString("location"));
                    int activeStoreID = sessionManager.getStoreID();
                    sessionManager.setStoreID(store.getInt("storeId"));
                    if (sessionManager.isLoggedIn() && activeStoreID != store.getInt("storeId")) {
                        CartSyncService.startActionRefreshWebCart(LocationByZipActivity.this);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                setDeliveryLocation(address);
            }
        });
    }

    /**
     * Sends with the token when there is one (guests have none). No answer offers a retry; 444
     * ends the session; other errors show the server's messages.
     */
    private void send(int method, String path, JSONObject postData, Response.Listener<JSONObject> listener,
                      final Runnable retry) {
        showProgress(true);
        JsonObjectRequest request = new JsonObjectRequest(method, BuildConfig.BASE_URL + path, postData, listener,
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                if (error.networkResponse == null) {
                    new NoInternetDialog(LocationByZipActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            retry.run();
                        }
                    }, 1).showDialog();
                } else if (error.networkResponse.statusCode == 444) {
                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONArray errors = new JSONObject(new String(error.networkResponse.data))
                                .getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String message = "";
                        for (int i = 0; i < errors.length(); i++) {
                            message += errors.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(LocationByZipActivity.this).showPopUpWindow(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (sessionManager.getAccessCode() != null) {
                    headers.put("token", sessionManager.getAccessCode());
                }
                return headers;
            }
        };
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    private void showProgress(boolean isVisible) {
        if (pg == null) {
            pg = new ProgressDialog(this);
        }
        if (isVisible) {
            pg.show();
        } else {
            pg.dismiss();
        }
    }
}
