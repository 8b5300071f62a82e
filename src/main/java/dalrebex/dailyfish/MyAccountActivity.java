/*
 * Shows the signed-in customer's account screen: name, email, phone, app version and the fish
 * coin, referral and wallet balances. onCreate fills these views at once from values cached in
 * SessionManager, and every onResume sends a GET for the customer profile with the session token
 * as a header. On success the reply is written into SessionManager and the views are refilled from
 * it, so screen and cache agree, while an HTTP 444 logs the user out. One progress dialog, created
 * once and reused, covers each request, and onDestroy cancels any request still held in req.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView tvName, tvEmail, tvMobile,tvAccountOrders;
    private TextView tvAccountMyAddress, tvAccountFishCoins,tvAccountReferralMoney, tvAccountCredits,tvAppVersion;
    private LinearLayout llAccountOrders,
            llAccountMyAddress, llAccountFishCoins, llAccountCredits, llAccountReferralMoney;
    private SessionManager sessionManager;
    private ConnectionManager connectionManager;

    /**
     * Created lazily by showProgress on the first request and reused after that, so it is non-null
     * whenever req is non-null.
     */
    ProgressDialog pg;
    /**
     * Holds the latest profile request; each onResume replaces it, and onDestroy cancels the one
     * held here.
     */
    JsonObjectRequest req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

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

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);

        tvName = (TextView) findViewById(R.id.tv_name);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        tvMobile = (TextView) findViewById(R.id.tv_mobile);

        llAccountOrders = (LinearLayout) findViewById(R.id.ll_account_orders);
        tvAccountOrders = (TextView) findViewById(R.id.tv_account_orders);

        llAccountMyAddress = (LinearLayout) findViewById(R.id.ll_account_my_address);
        tvAccountMyAddress = (TextView) findViewById(R.id.tv_account_my_address);

        llAccountFishCoins = (LinearLayout) findViewById(R.id.ll_account_fish_coins);
        tvAccountFishCoins = (TextView) findViewById(R.id.tv_account_fish_coins);

        llAccountReferralMoney = (LinearLayout) findViewById(R.id.ll_account_referral_money);
        tvAccountReferralMoney = (TextView) findViewById(R.id.tv_account_referral_money);


        llAccountCredits = (LinearLayout) findViewById(R.id.ll_account_credits);
        tvAccountCredits = (TextView) findViewById(R.id.tv_account_credits);

        tvAppVersion = (TextView) findViewById(R.id.tv_app_version);

        // Cached values from an earlier session fill the screen straight away; onResume then asks
        // the server for fresh ones.
        tvName.setText(sessionManager.getName());
        tvEmail.setText(sessionManager.getEmail());
        tvMobile.setText(sessionManager.getPhone());

        tvAppVersion.setText(getResources().getString(R.string.format_app_version,
                BuildConfig.VERSION_NAME));


        // The title shows the customer's name rather than a fixed label.
        setTitle(sessionManager.getName());

        tvAccountFishCoins.setText(sessionManager.getFishCoins());
        tvAccountReferralMoney.setText(sessionManager.getReferralPoints());
        tvAccountCredits.setText(sessionManager.getWalletAmount());
    }


    /**
     * Picks the screen to open from the id of the clicked row; the credits row has no case here,
     * so a click carrying its id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_account_orders:
                startActivity(new Intent(this, OrderListActivity.class));
                break;
            case R.id.ll_account_my_address:
                startActivity(new Intent(this, AddressListActivity.class));
                break;
            case R.id.ll_account_fish_coins:
                startActivity(new Intent(this, FishCoinsActivity.class));
                break;
            case R.id.ll_account_referral_money:
                startActivity(new Intent(this, ReferralMoneyActivity.class));
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first show and on every return to this screen, so values changed on other
        // screens are fetched again when the user comes back.
        getUserDetails();
    }

    @Override
    protected void onDestroy() {
        // A profile request still running ends with the screen, and so does its dialog.
        if (req != null) {
            req.cancel();
            pg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the edit action that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_edit) {
            startActivity(new Intent(this,EditProfileActivity.class));
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the profile, stores each field in SessionManager, then refreshes the views by
     * reading SessionManager back rather than reading the JSON directly.
     */
    private void getUserDetails() {
        showProgress(true);

        req = new JsonObjectRequest(Request.Method.GET,
                BuildConfig.BASE_URL + "customer/profile/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            // All fields sit under the data object; a missing key throws
                            // JSONException, which skips every later step, while setters already
                            // called keep their new values.
                            JSONObject info = response.getJSONObject("data");

                            sessionManager.saveUserProfile(info.getString("email"),
                            info.getString("firstname"), info.getString("lastname"),
                                    info.getString("mobile"));

                            // Balances are read as strings and shown unchanged, so a coins value
                            // of "120" appears on screen as 120.
                            sessionManager.setFishCoins(info.getJSONObject("fishCoins").getString("coins"));
                            sessionManager.setReferralKey(info.getJSONObject("referalPoints").getString("referkey"));
                            sessionManager.setReferralPoints(info.getJSONObject("referalPoints").getString("points"));
                            sessionManager.setWalletAmount(info.getString("walletAmount"));
                            sessionManager.setCity(info.getString("city"));

                            Log.d("HHHH","location: "+info.getString("location"));

                            sessionManager.setDeliveryLocation(info.getString("location"));
                            // phone_verified must be an integer or a numeric string, or getInt
                            // throws.
                            sessionManager.setPhoneVerified(info.getInt("phone_verified"));

                            tvName.setText(sessionManager.getName());
                            tvEmail.setText(sessionManager.getEmail());
                            tvMobile.setText(sessionManager.getPhone());

                            setTitle(sessionManager.getName());

                            tvAccountFishCoins.setText(sessionManager.getFishCoins());
                            tvAccountReferralMoney.setText(sessionManager.getReferralPoints());
                            tvAccountCredits.setText(sessionManager.getWalletAmount());

                            // The store id is saved after the views are updated, so a missing
                            // storeid key does not change what is shown.
                            sessionManager.setStoreID(info.getInt("storeid"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // Timeouts and connection errors carry no networkResponse; they only hide the
                // dialog and leave the cached values on screen.
                if(error.networkResponse != null){
                    switch (error.networkResponse.statusCode){
                        // the server signals an expired or invalid session with 444
                        case 444:
                            sessionManager.logoutUser();
                            break;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built again for every attempt, retries included; the token header carries the
                // session's access code.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());

                return params;
            }
        };

        // Each attempt waits up to BuildConfig.NETWORK_TIMEOUT milliseconds, with Volley's default
        // retry count and backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // volley request add to queue.
        DailyFishSingleton.getInstance(MyAccountActivity.this).addToRequestQueue(req);
    }

    /**
     * Must be called with true before false, because dismissing relies on pg having been created
     * by an earlier show.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (pg == null)
                pg = new ProgressDialog(this);
            pg.show();
        } else {
            pg.dismiss();
        }
    }
}
