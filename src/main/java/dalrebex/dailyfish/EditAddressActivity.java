/*
 * Lets the user add or edit a delivery address, then makes the saved address the session's
 * delivery location. onCreate fills the form from an Address passed in the intent, with the
 * session's names as fallback, and onActivityResult folds in a location picked on another screen.
 * latLng, postCode and country_id are shared state: those two methods write them and
 * getAddressJSON reads them. A bottom-bar click checks the required fields, and then the
 * saveAddress task posts the payload off the main thread. A returned address id goes to
 * setDeliveryLocation, whose reply updates the session's city, location and store id and closes
 * the screen with RESULT_OK.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.DeliveryLocation;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the help icon, the edit label and the bottom bar, and onClick
 * tells them apart by view id.
 */
public class EditAddressActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra key for the Address to show; when the extra is absent, address stays null and
     * only the names are prefilled from the session.
     */
    public static final String ARG_ADDRESS = "address";
    public static final String RESULT_ADDRESS_ID = "address_id";
    /**
     * Request code that onActivityResult matches for the location-picker result; results with any
     * other code are ignored there.
     */
    private static final int REQUEST_CODE_SELECT_LOCATION = 101;

    private Toolbar mToolbar;

    private NestedScrollView contentSignUp;
    private TextInputLayout tilFirstName;
    private TextInputEditText etFirstName;
    private TextInputLayout tilLastName;
    private TextInputEditText etLastName;
    private TextInputLayout tilHouseNumber;
    private TextInputEditText etHouseNumber;
    private TextInputLayout tilHouseName;
    private TextInputEditText etHouseName;
    private TextInputLayout tilStreetName;
    private TextInputEditText etStreetName;
    private TextInputLayout tilLandmark;
    private TextInputEditText etLandmark;
    private TextInputLayout tilTelephone;
    private TextInputEditText etTelephone;

    private AppCompatTextView tvEdit;

    private TextView tvAddressLocations, tvAddressCity, tvAddressRegion;
    /**
     * Postcode sent in the payload; it starts as the passed address's value and is replaced
     * whenever a location is picked.
     */
    private String postCode;
    private SessionManager sessionManager;
    /**
     * Coordinates sent as latitude and longitude; after a cancelled or failed pick, a null value
     * here makes the activity close instead of staying open.
     */
    private LatLng latLng;
    private Address address;

    private int entityId = -1;

    /**
     * Default-address flags copied unchanged into the payload; they stay 1 when no address is
     * passed, otherwise they take the address's own values.
     */
    int is_default_shipping = 1;
    int is_default_billing = 1;
    /**
     * country_id falls back to IN when the passed address has none, but a picked location
     * overwrites it with whatever value that pick carries.
     */
    String region_id, country_id = "IN";

    /**
     * Checked means the payload marks the address as commercial, unchecked as residential.
     */
    private AppCompatCheckBox cbOutsideHome;
    private ImageView ivOutsideHomeHelp;

    MessagePopup messagePopup;

    private DeliveryLocation deliveryLocation;
    private LinearLayout llBottomBar;
    /**
     * Dialog for the delivery-location request, created on first use by showProgress and then
     * reused; saveAddress shows a separate dialog of its own.
     */
    private ProgressDialog pg;
    private ConnectionManager connectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The title is set only when an address arrives with the intent; an ARG_ADD_ADDRESS value
        // of 1 means a new address, and any other value or a missing extra means editing.
        if (getIntent().getParcelableExtra(ARG_ADDRESS) != null) {
            address = getIntent().getParcelableExtra(ARG_ADDRESS);
            Log.d("NNNNNN", "onCreate: " + new Gson().toJson(address.getLatLng()));
            int addAddress = getIntent().getIntExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 0);
            if (addAddress == 1) {
                mToolbar.setTitle("Add Address");
            } else {
                mToolbar.setTitle("Edit Address");
            }
        }

        // The toolbar's up arrow behaves the same as the system back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);
        contentSignUp = findViewById(R.id.content_sign_up);
        tilFirstName = findViewById(R.id.til_first_name);
        etFirstName = findViewById(R.id.et_first_name);
        tilLastName = findViewById(R.id.til_last_name);
        etLastName = findViewById(R.id.et_last_name);
        tilHouseNumber = findViewById(R.id.til_house_number);
        etHouseNumber = findViewById(R.id.et_house_number);
        tilHouseName = findViewById(R.id.til_house_name);
        etHouseName = findViewById(R.id.et_house_name);
        tilStreetName = findViewById(R.id.til_street_name);
        etStreetName = findViewById(R.id.et_street_name);
        tilLandmark = findViewById(R.id.til_landmark);
        etLandmark = findViewById(R.id.et_landmark);
        tilTelephone = findViewById(R.id.til_telephone);
        etTelephone = findViewById(R.id.et_telephone);
        tvEdit = findViewById(R.id.tv_edit);
        tvAddressLocations = findViewById(R.id.tv_address_locations);
        tvAddressCity = findViewById(R.id.tv_address_city);
        tvAddressRegion = findViewById(R.id.tv_address_region);
        ivOutsideHomeHelp = findViewById(R.id.iv_outside_home_help);
        cbOutsideHome = findViewById(R.id.cb_outside_home);

        // This popup only displays help text, so none of its callbacks need to act.
        messagePopup = new MessagePopup(this, new MessagePopup.OnPopupInteractionListener() {
            @Override
            public void onCancelClick(PopupWindow popupWindow) {

            }

            @Override
            public void onOkClick(PopupWindow popupWindow) {

            }

            @Override
            public void onPopupDone(PopupWindow popupWindow) {

            }
        });
        llBottomBar = findViewById(R.id.ll_bottom_bar);

        // All three views share this activity as listener, and onClick routes each one by view id.
        ivOutsideHomeHelp.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        llBottomBar.setOnClickListener(this);

        // An exception while filling the form is printed and stops filling at that point, so
        // fields later in the block keep their layout defaults.
        try {
            if (address != null) {
                address = getIntent().getParcelableExtra(ARG_ADDRESS);
                entityId = address.getId();
                latLng = address.getLatLng();
                is_default_shipping = address.getIs_default_shipping();
                is_default_billing = address.getIs_default_billing();
                region_id = address.getRegionId();
                cbOutsideHome.setChecked(address.isCommercialAddress());
                postCode = address.getPostcode();
                if (TextUtils.isEmpty(address.getCountry_id())) {
                    country_id = "IN";
                } else {
                    country_id = address.getCountry_id();
                }
                // Each name prefers the address's value and falls back to the session's, so a
                // blank address still opens with the user's own name.
                if (!TextUtils.isEmpty(address.getFirstName())) {
                    etFirstName.setText(address.getFirstName());
                } else {
                    if (!TextUtils.isEmpty(sessionManager.getFirstName())) {
                        etFirstName.setText(sessionManager.getFirstName());
                    }
                }
                if (!TextUtils.isEmpty(address.getLastname())) {
                    etLastName.setText(address.getLastname());
                } else {
                    if (!TextUtils.isEmpty(sessionManager.getLastName())) {
                        etLastName.setText(sessionManager.getLastName());
                    }
                }
                etLandmark.setText(address.getLandmark());
                tvAddressLocations.setText(address.getLocations());
                tvAddressCity.setText(address.getCity());
                tvAddressRegion.setText(address.getRegion());
                cbOutsideHome.setChecked(address.isCommercialAddress());
                // A non-empty street list is read as house number, house name and street at
                // indices 0 to 2; a list with fewer than three entries throws, and the catch then
                // skips the telephone line.
                if (address.getStreetArray().size() != 0) {
                    etHouseNumber.setText(address.getStreetArray().get(0));
                    etHouseName.setText(address.getStreetArray().get(1));
                    etStreetName.setText(address.getStreetArray().get(2));
                }
                etTelephone.setText(address.getTelephone());
            } else {
                etFirstName.setText(sessionManager.getFirstName());
                etLastName.setText(sessionManager.getLastName());
                if (deliveryLocation != null) {
                    tvAddressLocations.setText(deliveryLocation.location);
                    tvAddressRegion.setText("kerala");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SELECT_LOCATION: {
                if (resultCode == RESULT_OK) {
                    try {
                        Address address = data.getParcelableExtra(LocationByZipActivity.RESULT_ADDRESS);
                        latLng = data.getParcelableExtra(LocationByZipActivity.RESULT_LAT_LONG);
                        postCode = address.getPostcode();
                        country_id = address.getCountry_id();
                        if (CommonUtils.isValidString(address.getRegion())) {
                            tvAddressRegion.setText(address.getRegion());
                        }
                        if (CommonUtils.isValidString(address.getCity())) {
                            tvAddressCity.setText(address.getCity());
                        }
                        // Joins the picked locality and postcode for display: a locality of Market
                        // Road with postcode 123456 gives "Market Road, 123456", and an empty
                        // locality gives just "123456".
                        String locations = "";
                        if (CommonUtils.isValidString(address.getLocations())) {
                            locations = locations + address.getLocations();
                        }
                        if (CommonUtils.isValidString(address.getPostcode())) {
                            if (locations.trim().length() > 0) {
                                locations = locations + ", ";
                            }
                            locations = locations + address.getPostcode();
                        }
                        tvAddressLocations.setText(locations);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (latLng == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled pick closes the screen only when no coordinates exist yet;
                    // otherwise the current form stays.
                    if (latLng == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_edit:
                finish();
                break;
            case R.id.iv_outside_home_help:
                messagePopup.showPopUpWindow(R.string.office_delivery, R.string.address_help, true, false);
                break;
            case R.id.ll_bottom_bar:

                // Checks run in form order and report only the first empty field: with both names
                // filled but the house number blank, only enter_house_number is shown. The
                // telephone field is not checked.
                if (!CommonUtils.isValidString(etFirstName.getText().toString())) {
                    new MessagePopup(this).showPopUpWindow(R.string.enter_first_name);
                } else if (!CommonUtils.isValidString(etLastName.getText().toString())) {
                    new MessagePopup(this).showPopUpWindow(R.string.enter_last_name);
                } else if (!CommonUtils.isValidString(etHouseNumber.getText().toString())) {
                    new MessagePopup(this).showPopUpWindow(R.string.enter_house_number);
                } else if (!CommonUtils.isValidString(etHouseName.getText().toString())) {
                    new MessagePopup(this).showPopUpWindow(R.string.enter_house_name);
                } else if (!CommonUtils.isValidString(etStreetName.getText().toString())) {
                    new MessagePopup(this).showPopUpWindow(R.string.enter_street_name);
                } else if (!CommonUtils.isValidString(etLandmark.getText().toString())) {
                    new MessagePopup(this).showPopUpWindow(R.string.enter_landmark);
                } else {
                    // getAddressJSON runs here on the main thread, so every view is read before
                    // the task starts its background work.
                    new saveAddress().execute(getAddressJSON());
                }
                break;
        }
    }

    /**
     * City, entity id, hub code, locid and locations come from the address passed in, not from the
     * form. Postcode and coordinates are the address's own unless a location was picked since.
     * Names, street parts, landmark, telephone, region text and the checkbox come from the views.
     * If the address is null, the first put throws and the catch returns an empty object.
     */
    public JSONObject getAddressJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("city", address.getCity());
            jsonObject.put("entity_id", address.getId());
            jsonObject.put("firstname", etFirstName.getText().toString());
            jsonObject.put("lastname", etLastName.getText().toString());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(etHouseNumber.getText().toString());
            jsonArray.put(etHouseName.getText().toString());
            jsonArray.put(etStreetName.getText().toString());
            jsonObject.put("street", jsonArray);
            jsonObject.put("middlename", "");
            jsonObject.put("region", tvAddressRegion.getText().toString());
            jsonObject.put("postcode", postCode);
            jsonObject.put("landmark", etLandmark.getText().toString());
            jsonObject.put("country_id", country_id);
            jsonObject.put("is_default_shipping", is_default_shipping);
            jsonObject.put("is_default_billing", is_default_billing);
            jsonObject.put("latitude", latLng.latitude);
            jsonObject.put("longitude", latLng.longitude);
            jsonObject.put("hubcode", address.getHubCode());
            jsonObject.put("locid", address.getLocid());

            if (cbOutsideHome.isChecked()) {
                jsonObject.put("residentialcommercial", Address.TYPE_COMMERCIAL);
            } else {
                jsonObject.put("residentialcommercial", Address.TYPE_RESIDENTIAL);
            }
            jsonObject.put("locations", address.getLocations());
            jsonObject.put("telephone", etTelephone.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends the saved address id to the setlocnew endpoint. The reply decides which store and city
     * the session now uses, and only a parsed reply closes the activity with RESULT_OK.
     */
    private void setDeliveryLocation(final String addressId) {
        // When offline, no request is made; the dialog's retry calls this method again with the
        // same id, which repeats the online check.
        if (!NetworkUtils.isOnline(this)) {
            new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                @Override
                public void onRetryClick() {
                    EditAddressActivity.this.setDeliveryLocation(addressId);
                }
            }, 1).showDialog();
        } else {
            showProgress(true);
            JSONObject params = new JSONObject();
            try {
                params.put("addressid", addressId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posts {"addressid": id} as JSON; the headers added below carry the session token,
            // and the reply arrives on the main thread.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "setlocnew", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Parsing expects data.store with city, location and storeId; a missing key
                    // throws JSONException, which is printed and leaves the activity open with no
                    // result set.
                    showProgress(false);
                    try {
                        JSONObject dataObj = response.getJSONObject("data");
                        JSONObject jsonObjectStore = dataObj.getJSONObject("store");
                        sessionManager.setCity(jsonObjectStore.getString("city"));

                        Log.d("HHHH", "location: " + jsonObjectStore.getString("location"));
                        sessionManager.setDeliveryLocation(jsonObjectStore.getString("location"));
                        sessionManager.getStoreID();
                        sessionManager.setStoreID(jsonObjectStore.getInt("storeId"));
                        Intent resultIntent = new Intent();
                        // The result intent carries no extras, so the caller learns only that the
                        // save succeeded, not which address id was used.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);
                    // A null networkResponse means no HTTP reply arrived, such as after a timeout
                    // or lost connection, so the same retry dialog as the offline case is offered.
                    if (error.networkResponse == null) {
                        new NoInternetDialog(EditAddressActivity.this, new NoInternetDialog.DialogListener() {
                            @Override
                            public void onRetryClick() {
                                EditAddressActivity.this.setDeliveryLocation(addressId);
                            }
                        }, 1).showDialog();
                    } else {
                        Toast.makeText(EditAddressActivity.this, "Unable to deliver at this location", Toast.LENGTH_LONG).show();
                        // Any HTTP error reply shows the toast; status 444 also logs the user out
                        // through the session.
                        if (error.networkResponse.statusCode == 444) {
                            sessionManager.logoutUser();
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("token", sessionManager.getAccessCode());
                    return headers;
                }
            };

            // BuildConfig.NETWORK_TIMEOUT is the initial socket timeout in milliseconds, with
            // Volley's default retry count and backoff multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    BuildConfig.NETWORK_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding JsonObject request to request queue
            DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Shows or hides the shared delivery-location dialog; hiding before any show does nothing
     * because pg is still null.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (pg == null) {
                pg = new ProgressDialog(this);
            }
            pg.show();
        } else {
            if (pg != null) {
                pg.dismiss();
            }
        }
    }

    /**
     * Posts the address payload off the main thread and hands a returned address id to
     * setDeliveryLocation.
     */
    class saveAddress extends AsyncTask<JSONObject, Void, Integer> {
        /**
         * Raw response text written in doInBackground and read in onPostExecute; it is set only
         * when the call returns without throwing.
         */
        String result;
        /**
         * Separate from the activity's pg, so dismissing this one leaves the dialog of the later
         * delivery-location request untouched.
         */
        ProgressDialog pg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(EditAddressActivity.this);
            pg.show();
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            try {
                // Sends params[0], the JSON built by getAddressJSON, to customer/addressesnew
                // along with the session token.
                result = connectionManager.getJSONFromUrl("customer/addressesnew", params[0], sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException e) {
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            pg.dismiss();
            // A general failure only dismisses the dialog, leaving the form open with its input
            // for another attempt.
            if (integer == -1) {

            } else if (integer == -2) {
                sessionManager.logoutUser();
            } else {
                // With code 0 but no response text nothing further happens; otherwise the reply
                // must be a JSON object.
                if (result != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        Intent intent = new Intent();
                        // A valid addressId continues to setDeliveryLocation, and an invalid one
                        // finishes without setting a result, so the caller sees RESULT_CANCELED. A
                        // missing data object or addressId key throws, and the catch leaves the
                        // screen open.
                        if (CommonUtils.isValidString(jsonObject.getJSONObject("data").getString("addressId"))) {
                            String address_id = jsonObject.getJSONObject("data").getString("addressId");
                            if (!TextUtils.isEmpty(address_id)) {
                                Log.d("BBBBBBB", "onPostExecute: " + address_id);
                                setDeliveryLocation(address_id);
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
