/*
 * Lets a signed-in store user change the account password in one of two ways, chosen by a tab: by
 * typing the current password, or by requesting a one-time code and typing it. Switching tabs
 * swaps in the matching input group in the view animator. A tap on the bottom bar validates only
 * the fields of the selected tab before posting to the change-password endpoint. Both network
 * calls send the session token as a header and share one lazily built progress dialog, and the
 * screen finishes with RESULT_OK only after the server reports Status "200".
 */
package dalrebex.dailyfish;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TabLayout tlChangePassword;
    private ViewAnimator vaPasswordGroup;
    // Password view of View Animator
    private RelativeLayout rlCurrentPassword;
    private LinearLayout llCurrentPassword;
    private TextInputEditText etPOldPassword;
    private TextInputEditText etPNewPassword;
    private TextInputEditText etPCnfPassword;
    // OTP view of View Animator
    private RelativeLayout rlOtp;
    private AppCompatButton btGenerateOtp;
    private LinearLayout llOtp;
    private TextInputEditText etOOtp;
    private TextInputEditText etONewPassword;
    private TextInputEditText etOCnfPassword;

    /**
     * The whole bottom bar is the submit control; its click handler, not a button, starts
     * validation.
     */
    private LinearLayout llBottomBar;
    /**
     * Built on the first showProgress(true) and reused by every later request.
     */
    ProgressDialog pg;

    SessionManager sessionManager;
    ConnectionManager connectionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        tlChangePassword = findViewById(R.id.tl_change_password);
        vaPasswordGroup = findViewById(R.id.va_password_group);
        // Password / Old Password
        rlCurrentPassword = findViewById(R.id.rl_current_password);
        llCurrentPassword = findViewById(R.id.ll_Current_password);
        etPOldPassword = findViewById(R.id.et_p_old_password);
        etPNewPassword = findViewById(R.id.et_p_new_password);
        etPCnfPassword = findViewById(R.id.et_p_cnf_password);
        // OTP / New Password
        rlOtp = findViewById(R.id.rl_otp);
        btGenerateOtp = findViewById(R.id.bt_generate_otp);
        llOtp = findViewById(R.id.ll_otp);
        etOOtp = findViewById(R.id.et_o_otp);
        etONewPassword = findViewById(R.id.et_o_new_password);
        etOCnfPassword = findViewById(R.id.et_o_cnf_password);

        llBottomBar = findViewById(R.id.ll_bottom_bar);
        // Supplies the store id for the OTP URL and the access code sent in every request header.
        sessionManager = new SessionManager(this);
        connectionManager = new ConnectionManager();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow acts like the back key, so leaving this way closes the screen
        // without setting RESULT_OK.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The OTP fields are revealed and the button hidden as soon as the request is queued, not
        // when the reply arrives, so the button can be pressed only once while this screen is
        // open.
        btGenerateOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateOTP();
                llOtp.setVisibility(View.VISIBLE);
                btGenerateOtp.setVisibility(View.GONE);
            }
        });

        // Fields are checked top to bottom and only the first failing one gets focus and an error.
        // For example, an empty old password with a matching new pair shows just the old-password
        // error. Whitespace-only input passes, since only empty text is rejected.
        llBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tlChangePassword.getSelectedTabPosition() == 0) {
                    if (etPOldPassword.getText().toString().isEmpty()) {
                        etPOldPassword.requestFocus();
                        etPOldPassword.setError(getResources().getString(R.string.enter_password));
                    } else if (!isValidText(etPNewPassword.getText().toString())) {
                        etPNewPassword.requestFocus();
                        etPNewPassword.setError(getResources().getString(R.string.enter_password));
                    } else if (!isValidText(etPCnfPassword.getText().toString())) {
                        etPCnfPassword.requestFocus();
                        etPCnfPassword.setError(getResources().getString(R.string.enter_cnf_password));
                    } else if (!etPNewPassword.getText().toString().equals(etPCnfPassword.getText().toString())) {
                        etPCnfPassword.requestFocus();
                        etPCnfPassword.setError(getResources().getString(R.string.enter_cnf_password));
                    } else {
                        // The method name selects which body fields changePassword writes.
                        changePassword("oldpassword", etPOldPassword.getText().toString(), etPNewPassword.getText().toString());
                    }
                } else if (tlChangePassword.getSelectedTabPosition() == 1) {
                    if (etOOtp.getText().toString().isEmpty()) {
                        etOOtp.requestFocus();
                        etOOtp.setError(getResources().getString(R.string.enter_otp));
                    } else if (!isValidText(etONewPassword.getText().toString())) {
                        etONewPassword.requestFocus();
                        etONewPassword.setError(getResources().getString(R.string.enter_password));
                    } else if (!isValidText(etOCnfPassword.getText().toString())) {
                        etOCnfPassword.requestFocus();
                        etOCnfPassword.setError(getResources().getString(R.string.enter_cnf_password));
                    } else if (!etONewPassword.getText().toString().equals(etOCnfPassword.getText().toString())) {
                        etOCnfPassword.requestFocus();
                        etOCnfPassword.setError(getResources().getString(R.string.enter_cnf_password));
                    } else {
                        // After the equality check the confirm value equals the new one, so
                        // sending it as the new password is the same as sending etONewPassword.
                        changePassword("otp", etOOtp.getText().toString(), etOCnfPassword.getText().toString());
                    }
                }
            }
        });

        tlChangePassword.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab index maps one to one onto animator child index: tab 0 shows the
                // current-password group and tab 1 the OTP group.
                if (tlChangePassword.getSelectedTabPosition() == 0) {
                    vaPasswordGroup.setDisplayedChild(0);
                } else if (tlChangePassword.getSelectedTabPosition() == 1) {
                    vaPasswordGroup.setDisplayedChild(1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * True for any non-null, non-empty text, including whitespace.
     */
    private boolean isValidText(CharSequence value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Requests a one-time code with a GET to the store's otp path under BASE_URL, e.g. BASE_URL +
     * "store/42/otp" for store id 42; both reply paths close the progress dialog.
     */
    private void generateOTP() {
        showProgress(true);
        String endpoint = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/otp";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                endpoint,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // hide progress
                        showProgress(false);
                        String status;
                        try {
                            // A reply without data or Status only prints the JSONException.
                            JSONObject dataObject = response.getJSONObject("data");
                            status = dataObject.getString("Status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide progress
                        showProgress(false);
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the session's access code in a "token" header alongside
                // the JSON content type.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };
        // Volley's policy here uses BuildConfig.NETWORK_TIMEOUT milliseconds for the first attempt
        // and allows one retry; a multiplier of 1.0 doubles the timeout for that retry, e.g. 10000
        // ms then 20000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                1,
                1.0f)
        );
        // Adding request to request queue
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * The second argument is the current password or the OTP, depending on method. The result is
     * only finished as RESULT_OK when the reply's data.Status is "200"; another Status, or an error
     * reply, shows the server's message and leaves the screen open.
     */
    private void changePassword(final String method, String inputOldOTP, String inputNewCnfPassword) {
        showProgress(true);
        String endpoint = BuildConfig.BASE_URL + "changepassword";
        JSONObject postData = new JSONObject();
        // The method string is compared ignoring case; each branch writes "method" and "password"
        // plus either "currentpassword" or "otp". Any other method value leaves the body empty.
        if (method.equalsIgnoreCase("oldpassword")) {
            try {
                postData.put("method", "oldpassword");
                postData.put("currentpassword", inputOldOTP);
                postData.put("password", inputNewCnfPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (method.equalsIgnoreCase("otp")) {
            try {
                postData.put("method", "otp");
                postData.put("otp", inputOldOTP);
                postData.put("password", inputNewCnfPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                endpoint,
                postData,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // hide progress
                        showProgress(false);
                        String status;
                        try {
                            JSONObject dataObject = response.getJSONObject("data");
                            status = dataObject.getString("Status");
                            String message = dataObject.getString("Message");
                            // getString throws if data, Status or Message is absent, which skips
                            // both the popup and finish.
                            if (!status.equals("200")) {
                                new MessagePopup(ChangePasswordActivity.this).showPopUpWindow(message);
                                return;
                            }
                            setResult(RESULT_OK);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide progress
                        showProgress(false);
                        // A popup appears only when the server answered with an HTTP response;
                        // timeouts or lost connections have no networkResponse and end with just
                        // the dialog closed.
                        if (error.networkResponse != null) {
                            new MessagePopup(ChangePasswordActivity.this).showPopUpWindow(EditProfileActivity.errorMessage(error));
                        }
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                1,
                1.0f)
        );
        // Adding request to request queue
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * Hiding relies on an earlier show having created the dialog; each request pairs one show with
     * one hide in its callbacks.
     */
    private void showProgress(final boolean toShow) {
        if (toShow) {
            if (pg == null) {
                pg = new dalrebex.dailyfish.popup.ProgressDialog(this);
            }
            pg.show();
        } else {
            pg.dismiss();
        }
    }
}
