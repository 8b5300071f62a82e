/*
 * Lets a user reset a forgotten password using a one-time code sent for their phone number. The
 * phone is validated and generateOTP posts it to customer/forgotpasswordotp; on success the server
 * message is shown, the code and password section appears, and the phone field is locked so the
 * reset uses the same number. The change button checks phone, code, password and confirmation in
 * turn, then resetPasswordUsingOTP posts them to changepassword and finishes with RESULT_OK when
 * the server reports status 200. Both requests go through the shared Volley queue with a token
 * header and the configured timeout, share one progress dialog via showProgress, and handle errors
 * alike: no HTTP response offers a retry dialog, status 444 logs out, and other error bodies have
 * their messages joined and shown.
 */
package dalrebex.dailyfish;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TextInputEditText etPhone;
    private AppCompatButton btGenerateOtp;
    private LinearLayout llOtpView;
    private TextInputLayout tilOtp;
    private TextInputEditText etOtp;
    private AppCompatButton btResend;

    private TextInputLayout tilPassword;
    private TextInputEditText etPassword;
    private TextInputLayout tilCnfPassword;
    private TextInputEditText etCnfPassword;
    private AppCompatButton btChangePassword;

    /**
     * One dialog shared by both requests; created lazily in showProgress and reused afterwards.
     */
    ProgressDialog pg;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sessionManager = new SessionManager(this);

        etPhone = findViewById(R.id.et_phone);
        btGenerateOtp = findViewById(R.id.bt_generate_otp);
        llOtpView = findViewById(R.id.ll_otp_view);
        tilOtp = findViewById(R.id.til_otp);
        etOtp = findViewById(R.id.et_otp);
        btResend = findViewById(R.id.bt_resend);
        tilPassword = findViewById(R.id.til_password);
        etPassword = findViewById(R.id.et_password);
        tilCnfPassword = findViewById(R.id.til_cnf_password);
        etCnfPassword = findViewById(R.id.et_cnf_password);
        btChangePassword = findViewById(R.id.bt_change_password);

        // Initial state: only the phone entry and generate button are active; the code and
        // password section stays hidden until a code is sent.
        llOtpView.setVisibility(View.GONE);
        btGenerateOtp.setVisibility(View.VISIBLE);
        etPhone.setEnabled(true);

        btGenerateOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.isValidPhone(etPhone.getText().toString())) {
                    generateOTP(etPhone.getText().toString());
                }
                else {
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(R.string.enter_valid_phone);
                }
            }
        });

        // Resend repeats the generate request; the phone field is disabled by then but its text is
        // still read and validated.
        btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.isValidPhone(etPhone.getText().toString())) {
                    generateOTP(etPhone.getText().toString());
                }
                else {
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(R.string.enter_valid_phone);
                }
            }
        });

        btChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is shown: a valid phone with an
                // empty code shows enter_otp even if the two passwords also differ.
                if(!CommonUtils.isValidPhone(etPhone.getText().toString())) {
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(R.string.enter_valid_phone);
                }
                else if(!CommonUtils.isValidString(etOtp.getText().toString())) {
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(R.string.enter_otp);
                }
                else if(!CommonUtils.isValidString(etPassword.getText().toString())) {
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(R.string.enter_password);
                }
                else if(!etPassword.getText().toString().equals(etCnfPassword.getText().toString())) {
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(R.string.enter_cnf_password);
                }
                else {
                    resetPasswordUsingOTP(etPhone.getText().toString(), etOtp.getText().toString(), etPassword.getText().toString());
                }
            }
        });
    }

    /**
     * Posts {"username": phone} and, on success, moves the screen from the phone step to the code
     * step; the final username is captured so a retry resends the same number.
     */
    private void generateOTP(final String username) {
        showProgress(true);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("username", username);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "customer/forgotpasswordotp", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);

                try {
                    JSONObject object = response.getJSONObject("data");

                    // The server's data.message is shown to the user as is.
                    new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(object.getString("message"));

                    // Reached only if data.message parsed; if the body lacks it, the screen stays
                    // at the phone step with no message.
                    llOtpView.setVisibility(View.VISIBLE);
                    btGenerateOtp.setVisibility(View.GONE);
                    etPhone.setEnabled(false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);

                // A null networkResponse means no HTTP reply arrived (for example no connection or
                // a timeout), so a retry dialog is offered instead of a server message.
                if(error.networkResponse==null) {

                    new NoInternetDialog(ForgotPasswordActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            generateOTP(username);
                        }
                    },1).showDialog();
                }
                else {
                    // Status 444 is treated as an invalid session and ends it.
                    if(error.networkResponse.statusCode==444) {
                        sessionManager.logoutUser();
                    }
                    else {

                        try {
                            // Error body shape: {"data":{"messages":{"error":[{"message"},
                            // ...]}}}; messages are joined with no separator, so "Invalid." and
                            // "Try again." display as "Invalid.Try again.".
                            JSONObject errorObject = new JSONObject(new String(error.networkResponse.data));

                            JSONObject data = errorObject.getJSONObject("data");
                            JSONObject messages = data.getJSONObject("messages");
                            JSONArray errorArray = messages.getJSONArray("error");

                            String errorMessage = "";

                            for (int i=0; i<errorArray.length(); i++) {
                                JSONObject errorObj = errorArray.getJSONObject(i);
                                String message = errorObj.getString("message");
                                errorMessage += message;
                            }

                            new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(errorMessage);

                        } catch (JSONException e) {
                            // A body that is not JSON or lacks these keys shows nothing to the
                            // user.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // The session access code is sent as the token header alongside the JSON content
                // type.
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };

        // Timeout comes from BuildConfig.NETWORK_TIMEOUT, with Volley's default retry count and
        // backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the app-wide request queue; Volley delivers the listeners on the main thread,
        // so they may touch views directly.
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Submits the code and new password; the final parameters are captured so the retry dialog can
     * resend identical values.
     */
    private void resetPasswordUsingOTP(final String username, final String otp, final String password) {
        showProgress(true);

        JSONObject jsonObject = new JSONObject();

        try {
            // The "method" value "forgot" goes with username, otp and password in the JSON body.
            jsonObject.put("method", "forgot");
            jsonObject.put("username", username);
            jsonObject.put("otp", otp);
            jsonObject.put("password", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "changepassword", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);

                try {
                    JSONObject object = response.getJSONObject("data");

                    // Status and Message are read from data; getString also turns a numeric status
                    // into text, so both 200 and "200" take the success branch.
                    String status = object.getString("Status");
                    String message = object.getString("Message");

                    if(status.equalsIgnoreCase("200")) {

                        // Tells the calling activity the reset succeeded, then closes this screen.
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        // Any other status keeps the user here with the server's message, so they
                        // can correct the code or password and retry.
                        new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);

                if(error.networkResponse==null) {

                    new NoInternetDialog(ForgotPasswordActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            // Retries with the same phone, code and password that were first
                            // submitted.
                            resetPasswordUsingOTP(username, otp, password);
                        }
                    },1).showDialog();
                }
                else {

                    if(error.networkResponse.statusCode==444) {
                        sessionManager.logoutUser();
                    }
                    else {

                        try {
                            JSONObject errorObject = new JSONObject(new String(error.networkResponse.data));

                            JSONObject data = errorObject.getJSONObject("data");
                            JSONObject messages = data.getJSONObject("messages");
                            JSONArray errorArray = messages.getJSONArray("error");

                            String errorMessage = "";
                            for (int i=0; i<errorArray.length(); i++) {
                                JSONObject errorObj = errorArray.getJSONObject(i);
                                String message = errorObj.getString("message");
                                errorMessage += message;
                            }

                            new MessagePopup(ForgotPasswordActivity.this).showPopUpWindow(errorMessage);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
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

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Showing creates the dialog on first use; hiding relies on it existing, which holds because
     * hide calls come only from request callbacks started after a show call.
     */
    private void showProgress(boolean isVisible) {
        if(isVisible) {
            if(pg == null) {
                pg = new ProgressDialog(ForgotPasswordActivity.this);
            }

            pg.show();
        }
        else {
            pg.dismiss();
        }
    }
}
