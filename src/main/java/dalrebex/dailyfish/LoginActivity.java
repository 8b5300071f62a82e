package dalrebex.dailyfish;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.popup.ForgotPasswordPopup;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with e-mail or mobile number and password, or go on as a guest. Either way the screen
 * closes (RESULT_OK after a login, RESULT_CANCELED after a skip); opened as the root of a new task
 * by SessionManager.logoutUser(), it opens the home screen first. Hosts both ways to reset a
 * forgotten password: by e-mail (ForgotPasswordPopup) and by OTP (ForgotPasswordActivity).
 */
public class LoginActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_FORGOT_PASSWORD = 201;
    private Toolbar mToolbar;
    private TextInputEditText etUsername;
    private TextInputEditText etPassword;
    private ProgressDialog pg;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle(R.string.title_login);

        sessionManager = new SessionManager(this);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);

        ((AppCompatButton) findViewById(R.id.bt_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString();
                if (!CommonUtils.isValidString(username)) {
                    new MessagePopup(LoginActivity.this).showPopUpWindow(R.string.enter_username);
                } else if (!CommonUtils.isValidString(password)) {
                    new MessagePopup(LoginActivity.this).showPopUpWindow(R.string.enter_password);
                } else {
                    login(username, password);
                }
            }
        });

        ((AppCompatButton) findViewById(R.id.bt_skip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionManager.skipLogin();
                close(RESULT_CANCELED);
            }
        });

        ((TextView) findViewById(R.id.tv_forgot_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ForgotPasswordPopup(LoginActivity.this, new ForgotPasswordPopup.OnPopupInteractionListener() {
                    @Override
                    public void onPopupDone(PopupWindow dialog, int tag) {
                    }

                    @Override
                    public void onSubmit(PopupWindow dialog, int tag, String email) {
                        forgotPassword(email);
                    }
                }).showPopUpWindow();
            }
        });

        ((TextView) findViewById(R.id.tv_forgot_password_otp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, ForgotPasswordActivity.class),
                        REQUEST_CODE_FORGOT_PASSWORD);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FORGOT_PASSWORD && resultCode == RESULT_OK) {
            new MessagePopup(this).showPopUpWindow(R.string.password_changed);
        }
    }

    private void login(final String username, final String password) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("username", username);
            postData.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("customer/login", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    JSONObject data = response.getJSONObject("data");
                    sessionManager.createLoginSession(data.getString("accessCode"));
                    sessionManager.saveUserProfile(data.getString("email"), data.getString("firstname"),
                            data.getString("lastname"), data.getString("mobile"));
                    // A guest's cart goes to the web cart; the cart pushes it itself when it
                    // started this login.
                    ComponentName caller = getCallingActivity();
                    if (caller == null || !caller.getClassName().equals(CartActivity.class.getName())) {
                        CartSyncService.startActionAddAllItemsWeb(LoginActivity.this);
                    }
                    close(RESULT_OK);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                login(username, password);
            }
        });
    }

    private void forgotPassword(final String email) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("customer/forgotpassword", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    new MessagePopup(LoginActivity.this)
                            .showPopUpWindow(response.getJSONObject("data").getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                forgotPassword(email);
            }
        });
    }

    /**
     * Posts without a token. No answer offers a retry; an error answer shows the server's
     * messages.
     */
    private void post(String path, JSONObject postData, Response.Listener<JSONObject> listener,
                      final Runnable retry) {
        showProgress(true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + path,
                postData, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                if (error.networkResponse == null) {
                    new NoInternetDialog(LoginActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            retry.run();
                        }
                    }, 1).showDialog();
                    return;
                }
                try {
                    JSONArray errors = new JSONObject(new String(error.networkResponse.data))
                            .getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                    String message = "";
                    for (int i = 0; i < errors.length(); i++) {
                        message += errors.getJSONObject(i).getString("message");
                    }
                    new MessagePopup(LoginActivity.this).showPopUpWindow(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * As the root of its own task (after logoutUser) there is no screen below to return to, so
     * the home screen is opened.
     */
    private void close(int resultCode) {
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(resultCode);
        finish();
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
