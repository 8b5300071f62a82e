/*
 * Shows the products of one category in a fragment and mirrors the fragment's cart count on a
 * floating counter button that opens the cart. When the fragment reports that no location is set,
 * a zip-based picker is launched, and the address it returns is posted to the server. The server
 * answers with the store for that location. City, delivery location and store id are saved in the
 * session, and if the store differs from the previous one the product list is reloaded. In that
 * case, if the cart holds items, a cart review popup is also shown and a cart refresh is started.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.Category;
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.popup.CartReviewPopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CounterFab;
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

public class ProductListActivity extends AppCompatActivity
        implements ProductListFragment.OnFragmentInteractionListener {
    /**
     * Extra key under which callers must put a Parcelable Category; onCreate reads it and uses its
     * name as the title.
     */
    public static final String ARG_CATEGORY = "category";
    /**
     * Matches the picker's result in onActivityResult against the request started in
     * onLocationNotSelected.
     */
    private static final int REQUEST_CODE_SELECT_LOCATION = 101;
    private Toolbar mToolbar;
    Category category;
    /**
     * Created by showProducts; reloadProducts forwards store changes to it.
     */
    ProductListFragment newFragment;
    private SessionManager sessionManager;
    private ProgressDialog progressDialog;
    private CounterFab cfab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses may supply another layout through layoutId, but it must still contain the
        // toolbar, the fab and content_product_list, which this method and showProducts look up.
        setContentView(layoutId());
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        cfab = (CounterFab) findViewById(R.id.fab);
        Intent intent = getIntent();
        // The category extra is required, since its name is read on the next line.
        category = (Category) intent.getParcelableExtra(ARG_CATEGORY);
        setTitle(category.getName());

        sessionManager = new SessionManager(this);


        // Runs after category is read, because the new fragment is built from it.
        showProducts(savedInstanceState);

        cfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductListActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });
    }


    /** The tabbed list (a parent category) shows its products in its own layout. */
    protected int layoutId() {
        return R.layout.activity_product_list;
    }

    protected void showProducts(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate list.
        if (savedInstanceState == null) {
            newFragment = ProductListFragment.newInstance(category);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_product_list, newFragment).commit();
        }
    }

    /** After a store change the list is loaded again for the new store. */
    protected void reloadProducts() {
        newFragment.onProductReload();
    }

    @Override
    public void onCartCountUpdated(int count) {
        // The count kept here is read later to decide whether a store change needs the cart review
        // popup.
        cfab.setCount(count);
    }


    @Override
    public void onLocationNotSelected() {
        Intent intent = new Intent(this, LocationByZipActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_LOCATION);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the delivery location as it was; only the address, not
        // the coordinates, is sent on.
        if (requestCode == REQUEST_CODE_SELECT_LOCATION && resultCode == RESULT_OK) {
            LatLng selectedLatLng = null;
            Address selectedAddress = null;
            selectedAddress = data.getParcelableExtra(LocationByZipActivity.RESULT_ADDRESS);
            selectedLatLng = data.getParcelableExtra(LocationByZipActivity.RESULT_LAT_LONG);
            setDeliveryLocation(selectedAddress);
        }
    }

    /**
     * Saved addresses (Address or Locations) are sent by id, while a geocoder Address is sent as
     * coordinates plus a place name and city; any other type posts an empty object.
     */
    private void setDeliveryLocation(final Object address) {
        showProgress(true);
        JSONObject postData = new JSONObject();
        try {
            if (address instanceof Address) {
                postData.put("addressid", ((Address) address).getId());
            } else if (address instanceof Locations) {
                postData.put("addressid", ((Locations) address).getAddressId());
            } else if (address instanceof android.location.Address) {
                postData.put("latitude", ((android.location.Address) address).getLatitude());
                postData.put("longitude", ((android.location.Address) address).getLongitude());
                // The sub-locality wins over the locality, e.g. sub-locality null and locality "X"
                // sends "X"; if both are null an empty string is sent.
                String location = "";
                if (((android.location.Address) address).getSubLocality() != null) {
                    location = ((android.location.Address) address).getSubLocality();
                } else {
                    if (((android.location.Address) address).getLocality() != null) {
                        location = ((android.location.Address) address).getLocality();
                    }
                }
                postData.put("location", location);
                postData.put("city", ((android.location.Address) address).getSubAdminArea());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // POSTs to BASE_URL plus "setloc"; the reply must hold data.store with city, location and
        // storeId, or the JSONException branch skips the rest.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "setloc", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    JSONObject data = response.getJSONObject("data").getJSONObject("store");
                    sessionManager.setCity(data.getString("city"));
                    Log.d("HHHH", "location: " + data.getString("location"));
                    sessionManager.setDeliveryLocation(data.getString("location"));
                    // The old store id is read before it is overwritten so the two can be
                    // compared; e.g. 3 then 5 triggers the reload, while 5 then 5 does nothing
                    // more.
                    int activeStoreID = sessionManager.getStoreID();
                    sessionManager.setStoreID(data.getInt("storeId"));
                    if (activeStoreID != data.getInt("storeId")) {
                        // The popup appears only when the cart has items; choosing to change
                        // address clicks the fab, which opens the cart.
                        if (cfab.getCount() > 0) {
                            CartReviewPopup cartReviewPopup = new CartReviewPopup(ProductListActivity.this, new CartReviewPopup.OnPopupInteractionListener() {
                                @Override
                                public void onPopupDone(PopupWindow popupWindow) {

                                }

                                @Override
                                public void onChangeAddress(PopupWindow popupWindow) {
                                    cfab.performClick();
                                }
                            });
                            cartReviewPopup.showPopUpWindow();
                            // Starts a cart refresh for the new store alongside the popup.
                            CartSyncService.startActionRefreshWebCart(ProductListActivity.this);
                        }
                        // Reloads the list for the new store whether or not the cart was empty.
                        reloadProducts();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                Toast.makeText(ProductListActivity.this, "Unable to deliver at this location", Toast.LENGTH_LONG).show();
                // Status 444 also ends the session, after the same failure toast.
                if (error.networkResponse != null && error.networkResponse.statusCode == 444) {
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };

        // Timeout comes from the build config; retries and backoff use Volley's defaults.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Queued on the app-wide request queue, so the callbacks run later on the main thread.
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Creates one dialog lazily and reuses it; hiding expects an earlier show to have created it,
     * which setDeliveryLocation ensures by showing before sending.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ProductListActivity.this);
            }
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
}
