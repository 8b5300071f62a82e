/*
 * Shows the signed-in customer's saved addresses in a paged list, and lets the user add, edit or
 * delete them. onResume resets paging and calls getAddressList, which fetches one page over
 * Volley. The response's header parse stores the page count, then the success listener appends the
 * items and either moves to the next page or stops paging. Scrolling to the end of the list asks
 * for the next page. Deleting sends a DELETE for one address and, on success, reloads from page 1,
 * while a failure with no network response offers a retry dialog and a 444 status logs the user
 * out.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.AddressListAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.NetworkUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends AppCompatActivity{
    private Toolbar mToolbar;
    private ConnectionManager connectionManager;
    private SessionManager sessionManager;
    private TextView tv_add_adress;
    private NestedScrollView nsvAddressContent;
    private RecyclerView rvAddressList;
    private AddressListAdapter addressListAdapter;
    /**
     * Request codes tell onActivityResult which child screen returned: the address editor or the
     * add-address flow.
     */
    private static final int REQUEST_CODE_EDIT_ADDRESS = 101;
    private static final int REQUEST_CODE_ADDRESS_LE = 10101;
    private ProgressDialog pg;
    /**
     * Page count taken from the Noofpages response header; it stays -1 until the first list
     * response has been parsed.
     */
    private int maxPages = -1;
    /**
     * Next page to request, starting at 1; the success listener moves it forward while pages
     * remain.
     */
    private int page = 1;
    /**
     * Cleared once the last page has arrived, which stops the scroll listener from asking for
     * more.
     */
    private boolean paging = true;
    /**
     * True while a list request is in flight, so scrolling does not queue a second request for the
     * same page.
     */
    private boolean loading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (mToolbar != null){
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow behaves like the system back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);
        tv_add_adress = findViewById(R.id.tv_add_address);
        nsvAddressContent = findViewById(R.id.nsv_address_content);
        rvAddressList = findViewById(R.id.rv_address_list);

        // Vertical, non-reversed layout; the scroll listener below reads its item counts to detect
        // the end of the list.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvAddressList.setLayoutManager(linearLayoutManager);
        // Nested scrolling is off, so the enclosing NestedScrollView does the scrolling and its
        // listener drives paging.
        rvAddressList.setNestedScrollingEnabled(false);
        rvAddressList.hasFixedSize();

        tv_add_adress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddressListActivity.this, LocationByZipActivity.class);
                intent.putExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 1);
                // The result comes back under REQUEST_CODE_ADDRESS_LE; the reload itself happens
                // in onResume.
                AddressListActivity.this.startActivityForResult(intent, REQUEST_CODE_ADDRESS_LE);
            }
        });

        nsvAddressContent.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Reacts only when the content has scrolled further down than the previous offset.
                if(scrollY-oldScrollY > 0)
                {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                    // The end is reached when the first visible position plus the visible count
                    // covers all items. For example, 5 visible from position 15 of 20 gives 20 >=
                    // 20, so the next page is fetched unless paging has stopped.
                    if ((!loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount)) {
                        loading = false;
                        if(paging) {
                            getAddressList();
                        }
                    }
                }
            }
        });

        // The adapter is created once and kept, so reloads clear and refill the same instance.
        if (addressListAdapter == null){
            addressListAdapter = new AddressListAdapter(this);
        }

        addressListAdapter.setOnItemClickListener(new AddressListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // do nothing on item click
            }

            @Override
            public void onEditClick(View v, int position) {
                Intent intent = new Intent(AddressListActivity.this, EditAddressActivity.class);
                // The editor receives the Address at the clicked position, and its result is
                // handled under REQUEST_CODE_EDIT_ADDRESS.
                intent.putExtra(EditAddressActivity.ARG_ADDRESS, addressListAdapter.getItem(position));
                startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS);
            }

            @Override
            public void onDeleteClick(View v, int position) {
                // Deletes at once, with no confirmation step; the list reloads after the server
                // answers.
                deleteAddress(addressListAdapter.getItem(position));
            }
        });
        rvAddressList.setAdapter(addressListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, also after an add or an edit, reloading from page 1.
        page = 1;
        paging = true;
        getAddressList();
    }

    /**
     * Fetches the current page of addresses and merges it into the adapter. Callers set page and
     * paging first, so onResume and deleteAddress reset them to 1 and true for a full reload.
     */
    private void getAddressList(){

        // The spinner and the loading flag stay on until one of the two listeners clears them.
        showProgress(true);
        loading = true;
        Map<String, String > params = new HashMap<>();
        params.put("page", ""+page);

        // The page number travels as a query parameter that NetworkUtils.makeGetURL adds to the
        // base URL and path.
        String url = NetworkUtils.makeGetURL(BuildConfig.BASE_URL, "customer/addressesnew", params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        loading = false;
                        try {
                            JSONArray addresses = response.getJSONArray("data");
                            // Page 1 replaces the list instead of appending to it, so a reload
                            // does not duplicate entries.
                            if(page == 1 ){
                                addressListAdapter.clearAll();
                            }
                            // maxPages was set from the header during parsing, before this
                            // listener runs. With 3 pages, page 1 becomes 2, page 2 becomes 3, and
                            // at page 3 paging stops. With 1 page, paging stops after the first
                            // response.
                            if(page < maxPages){
                                page++;
                            }else{
                                paging = false;
                            }
                            for (int i = 0; i < addresses.length(); i++) {
                                addressListAdapter.addItem(new Address(addresses.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                loading = false;
                // A missing network response means no HTTP answer arrived, as with no connection
                // or a timeout; the dialog's retry repeats the request for the same page.
                if (error.networkResponse == null) {
                    NoInternetDialog dialog = new NoInternetDialog(AddressListActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            getAddressList();
                        }
                    }, 1);
                    dialog.showDialog();
                } else {
                    // A 444 status ends the session through SessionManager; other error statuses
                    // leave the screen as it is.
                    if (error.networkResponse.statusCode == 444) {
                        sessionManager.logoutUser();
                    }
                }

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // Each request carries the session's access code in a token header.
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.d("Header", response.headers.toString());
                Log.d("Noofaddress", ""+response.headers.get("Noofaddress"));
                Log.d("Noofpages", ""+response.headers.get("Noofpages"));
                maxPages = Integer.parseInt(response.headers.get("Noofpages"));
                return super.parseNetworkResponse(response);
            }
        };
        // The timeout comes from BuildConfig.NETWORK_TIMEOUT (30000 ms) and allows one retry.
        // Volley grows the timeout by the 1.0 multiplier, so the retry waits up to 60000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT,
                1, 1.f));
        // Adding request to request queue
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjReq);

    }

    /**
     * Sends a DELETE for one address, with its id both in the URL path and as entity_id in the
     * JSON body.
     */
    private void deleteAddress(final Address address){

        showProgress(true);
        JSONObject params = new JSONObject();
        try {
            params.put("entity_id", address.getId());
        }catch (JSONException e){
            e.printStackTrace();
        }

        final String url = BuildConfig.BASE_URL + "customer/addressesnew/"+address.getId();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.DELETE,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);

                        try {
                            // After a delete the list is rebuilt from page 1, because removing an
                            // item shifts the later pages.
                            addressListAdapter.clearAll();
                            page = 1;
                            paging = true;
                            getAddressList();
                            response.getJSONObject("");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                    if (error.networkResponse == null) {
                        // With no response, the retry repeats the delete for the same address
                        // captured by this listener.
                        NoInternetDialog dialog = new NoInternetDialog(AddressListActivity.this, new NoInternetDialog.DialogListener() {
                            @Override
                            public void onRetryClick() {
                                deleteAddress(address);
                            }
                        }, 1);
                        dialog.showDialog();
                    } else {
                        if (error.networkResponse.statusCode == 444) {
                            sessionManager.logoutUser();
                        }
                    }

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT,
                1, 1.f));
        // Adding request to request queue
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonObjReq);

    }
    /**
     * Shows or hides a single progress dialog that is created on first use. Hiding relies on an
     * earlier show having created it, and every call with false here follows a call with true in
     * the same request path.
     */
    private void showProgress(boolean status) {
        if (status) {
            if (pg == null)
                pg = new ProgressDialog(this);

            pg.show();

        } else {
            pg.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EDIT_ADDRESS){
            if (resultCode == RESULT_OK){
                // An edited address can change order or content, so loading starts again from page
                // 1, which clears the list (onResume, which follows, loads it).
                page = 1;
                paging = true;
            }
        }
        if(requestCode == REQUEST_CODE_ADDRESS_LE){
            if (resultCode == RESULT_OK){
                // refresh address list: onResume, which follows, reloads it
            }
        }
    }
}
