/*
 * Shows contact details loaded from the server and sends a contact form. onCreateView wires the
 * submit button and starts Contact_Us. That task posts action about with value 3 to staticpages
 * and fills the address, phone and email views. Submit checks name, email, mobile and comment in
 * that order. It either shows a message for the first invalid one or hands all four to
 * sendComment, which posts them as JSON with Volley. Two progress dialogs are in play: the load
 * task's own, and the fragment's pg, which showProgress shows and hides around a sent comment.
 */
package dalrebex.dailyfish;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link SupportContactUsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SupportContactUsFragment extends Fragment {
    private RelativeLayout llSubmit;
    private TextView tvSubmit;
    private TextView tvAddress;
    private TextView tvPhone;
    private TextView tvEmail;

    /**
     * Android re-creates fragments through this public no-argument constructor.
     */
    public SupportContactUsFragment() {
        // Required empty public constructor
    }

    public static SupportContactUsFragment newInstance() {
        SupportContactUsFragment fragment = new SupportContactUsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    ConnectionManager connectionManager;
    private Contact_Us contactUsTask;
    /**
     * Last comment request built by sendComment. It stays null until the first send, which is how
     * onDestroyView tells whether one may be pending.
     */
    private JsonObjectRequest jsonObjectRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_support_contact_us, container, false);
        tvAddress = view.findViewById(R.id.tv_address);
        tvPhone = view.findViewById(R.id.tv_phone);
        tvEmail = view.findViewById(R.id.tv_email);
        llSubmit = view.findViewById(R.id.ll_submit);
        tvSubmit = (TextView) view.findViewById(R.id.tv_submit);
        llSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first failing field. With name and email both empty, only the
                // name message shows and nothing is sent.
                if (!CommonUtils.isValidString(getEtName().getText().toString())) {
                    new MessagePopup(getActivity()).showPopUpWindow(R.string.enter_valid_name);
                } else if (!CommonUtils.isValidString(getEtEmail().getText().toString())) {
                    new MessagePopup(getActivity()).showPopUpWindow(R.string.enter_valid_email);
                } else if (!CommonUtils.isValidString(getEtMobile().getText().toString())) {
                    new MessagePopup(getActivity()).showPopUpWindow(R.string.enter_phone);
                } else if (!CommonUtils.isValidString(getEtComment().getText().toString())) {
                    new MessagePopup(getActivity()).showPopUpWindow(R.string.enter_message);
                } else {
                    // Reads each field again, because the getters look the EditTexts up anew on
                    // every call.
                    sendComment(getEtName().getText().toString(),
                            getEtEmail().getText().toString(),
                            getEtMobile().getText().toString(),
                            getEtComment().getText().toString());
                }
            }
        });
        // Must exist before execute, since doInBackground reads it on the worker thread.
        connectionManager = new ConnectionManager();
        contactUsTask = new Contact_Us();
        contactUsTask.execute();

        return view;
    }

    @Override
    public void onDestroyView() {
        // What is pending ends with the view, each with its dialog: the details load, which
        // onCreateView starts again, and the reply to a sent comment.
        contactUsTask.cancel(true);
        contactUsTask.pg.dismiss();
        if (jsonObjectRequest != null) {
            jsonObjectRequest.cancel();
            // pg is set here. sendComment calls showProgress(true), which creates it, before it
            // assigns jsonObjectRequest.
            pg.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Each getter finds its EditText through getView() on every call, so it works only while the
     * view exists.
     */
    private EditText getEtName() {
        return (EditText) getView().findViewById(R.id.et_name);
    }

    private EditText getEtEmail() {
        return (EditText) getView().findViewById(R.id.et_email);
    }

    private EditText getEtMobile() {
        return (EditText) getView().findViewById(R.id.et_mobile);
    }

    private EditText getEtComment() {
        return (EditText) getView().findViewById(R.id.et_comment);
    }

    /**
     * Builds the JSON body from the four values and posts it to BASE_URL plus contactus/. The
     * dialog is shown first and hidden in either listener, and Volley calls both listeners on the
     * main thread.
     */
    private void sendComment(final String name, final String email, final String telephone,
                             final String comment) {
        showProgress(true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("email", email);
            jsonObject.put("telephone", telephone);
            jsonObject.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On success only the dialog is hidden and the four fields are emptied.
                showProgress(false);
                getEtName().setText("");
                getEtComment().setText("");
                getEtMobile().setText("");
                getEtEmail().setText("");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // No networkResponse means no reply arrived, as with a timeout or no connection.
                // The dialog's retry resends the same four captured values through a new request.
                if (error.networkResponse == null) {
                    new NoInternetDialog(getActivity(), new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            sendComment(name, email, telephone, comment);
                        }
                    }, 1).showDialog();

                } else {
                    try {
                        // An error reply is expected to carry data.messages.error as an array of
                        // objects, each with a message. new String decodes the bytes with the
                        // platform default charset.
                        JSONObject resultObject = new JSONObject(
                                new String(error.networkResponse.data));

                        JSONArray errors = resultObject.getJSONObject("data")
                                .getJSONObject("messages").getJSONArray("error");
                        StringBuilder error_str = new StringBuilder();
                        // Messages are joined with nothing between them: errors Bad email and Bad
                        // phone give Bad emailBad phone.
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error_item = errors.getJSONObject(i);
                            error_str.append(error_item.getString("message"));
                        }

                        new MessagePopup(getActivity()).showPopUpWindow(error_str.toString());

                    } catch (JSONException e) {
                        // A body of any other shape ends here with no popup, and the dialog was
                        // already hidden above.
                        e.printStackTrace();
                    }

                }
            }
        };
        jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "contactus/", jsonObject, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Each try waits BuildConfig.NETWORK_TIMEOUT milliseconds, with one retry and a backoff
        // multiplier of 1, so the retry gets the same timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        // Queues the request through DailyFishSingleton, and the listeners above run when Volley
        // delivers a reply.
        DailyFishSingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Dialog for comment sends, created on first use and then reused; it is separate from the load
     * task's own pg.
     */
    private ProgressDialog pg;

    /**
     * Hiding before the dialog exists does nothing, and a reused dialog keeps the activity it was
     * first created with.
     */
    private void showProgress(boolean isProgress) {
        if (isProgress) {
            if (pg == null) {
                pg = new ProgressDialog(SupportContactUsFragment.this.getActivity());
            }
            pg.show();
        } else {
            if (pg != null) {
                pg.dismiss();
            }
        }
    }

    /**
     * Loads the contact page and returns 0 on success or -1 for any exception, leaving result null
     * in that case.
     */
    class Contact_Us extends AsyncTask<Void, Void, Integer> {
        ProgressDialog pg;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(getActivity());
            pg.show();

        }

        @Override
        protected Integer doInBackground(Void... params) {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("action", "about");
            postParams.put("value", "3");

            try {
                result = connectionManager.getJSONFromUrl("staticpages", postParams, null);

            } catch (Exception e) {
                e.printStackTrace();
                return -1;

            }
            return 0;

        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Hidden before parsing, so a failed or malformed load still closes the dialog.
            pg.dismiss();
            if (this.result != null) {
                Log.d("Result", "" + this.result);
                if (this.result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(this.result);
                        // Expects data to be an object holding an address array plus phone and
                        // email strings.
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray addressObject = dataObject.getJSONArray("address");
                        // The three address parts, one a line. An array with
                        // fewer than three entries throws JSONException, and then phone and email
                        // are not set either.
                        tvAddress.setText(addressObject.getString(0) + "\n" + addressObject.getString(1) + "\n" + addressObject.getString(2));
                        tvPhone.setText(dataObject.getString("phone"));
                        tvEmail.setText(dataObject.getString("email"));

                    } catch (JSONException e) {
                    }
                }
            }

        }
    }

}
