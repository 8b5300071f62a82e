/*
 * Collects a non-blank comment for one order and posts it as a JSON body to
 * customer/order/{order_id}/feedback, together with the name and e-mail from the starting intent
 * and the session token in a header. The progress dialog is shown when the request is queued and
 * hidden in both callbacks. A successful reply shows the server's Message, if there is one, sets
 * RESULT_OK and closes the screen. With no HTTP reply, a retry dialog sends the same comment
 * again. A 444 status logs the user out, and any other status shows the server's error texts in a
 * popup and leaves the screen open.
 */
package dalrebex.dailyfish;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on one order, sent with the name and e-mail the details screen passed in. The screen
 * closes with RESULT_OK once the server has taken it.
 */
public class OrderFeedbackActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TextInputEditText etComment;
    private SessionManager sessionManager;
    /**
     * Created on the first showProgress(true) and reused for every later request from this screen.
     */
    private ProgressDialog pg;
    /** The order's numeric id, as text. */
    private String orderId;
    private String name;
    /**
     * Read once in onCreate. getStringExtra gives null when the extra is absent, and Android's
     * org.json put removes a key whose value is null, so the body then has no "email" key.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_feedback);

        mToolbar = findViewById(R.id.toolbar);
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
        // The name is the details screen's address view text, so it is a CharSequence and may be
        // empty if that screen had not loaded yet.
        CharSequence nameExtra = getIntent().getCharSequenceExtra("name");
        // A missing extra becomes "" rather than null, so the "name" key is still sent.
        name = nameExtra == null ? "" : nameExtra.toString();
        email = getIntent().getStringExtra("email");
        orderId = getIntent().getStringExtra("order_id");

        etComment = findViewById(R.id.et_comment);
        findViewById(R.id.ll_bottom_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText() can be null before anything is typed. Trimming makes a comment of only
                // spaces count as empty.
                String comment = etComment.getText() == null ? "" : etComment.getText().toString().trim();
                // An empty comment sends nothing; the field takes focus and shows the error text
                // instead.
                if (TextUtils.isEmpty(comment)) {
                    etComment.requestFocus();
                    etComment.setError(getString(R.string.enter_message));
                } else {
                    sendFeedback(comment);
                }
            }
        });
    }

    /** Posts {name, email, comment} to the order's feedback path. */
    private void sendFeedback(final String comment) {
        // Shown before the body is built; each callback below hides it again.
        showProgress(true);
        JSONObject postData = new JSONObject();
        try {
            postData.put("name", name);
            postData.put("email", email);
            postData.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: order_id "105" gives BASE_URL + "customer/order/105/feedback".
        String url = BuildConfig.BASE_URL + "customer/order/" + orderId + "/feedback";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        JSONObject data = response.optJSONObject("data");
                        // optJSONObject gives null and optString gives "" for missing keys, so the
                        // toast appears only for a non-empty Message.
                        if (data != null && !data.optString("Message").isEmpty()) {
                            // A toast, since the screen closes at once.
                            Toast.makeText(OrderFeedbackActivity.this, data.optString("Message"), Toast.LENGTH_LONG).show();
                        }
                        // Runs whether or not a Message came back, so the caller gets RESULT_OK
                        // for every successful reply.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // A null networkResponse means no HTTP status came back. Retry calls sendFeedback
                // again with the same captured comment, which is why the parameter is final.
                if (error.networkResponse == null) {
                    new NoInternetDialog(OrderFeedbackActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            sendFeedback(comment);
                        }
                    }, 1).showDialog();
                } else if (error.networkResponse.statusCode == 444) {
                    // The session is ended here and no message is shown.
                    sessionManager.logoutUser();
                } else {
                    try {
                        // Expects {"data":{"messages":{"error":[{"message":...}]}}}. A body of any
                        // other shape throws, and only the stack trace is printed, so the user
                        // sees nothing.
                        JSONArray errors = new JSONObject(new String(error.networkResponse.data))
                                .getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        StringBuilder message = new StringBuilder();
                        for (int i = 0; i < errors.length(); i++) {
                            // Texts are joined with no separator: [{"message":"Too
                            // long."},{"message":"Try again."}] shows "Too long.Try again.".
                            message.append(errors.getJSONObject(i).getString("message"));
                        }
                        new MessagePopup(OrderFeedbackActivity.this).showPopUpWindow(message.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built on each call, so the token is read when Volley sends the request, not when
                // the request object was made.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };
        // Volley waits NETWORK_TIMEOUT milliseconds for a reply and tries once more with the same
        // timeout, since the backoff multiplier is 1.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /** One dialog, created on first use and reused. */
    private void showProgress(boolean status) {
        if (status) {
            if (pg == null) {
                pg = new ProgressDialog(this);
            }
            pg.show();
        } else if (pg != null) {
            // Only dismisses a dialog that exists, so hiding before any show does nothing.
            pg.dismiss();
        }
    }
}
