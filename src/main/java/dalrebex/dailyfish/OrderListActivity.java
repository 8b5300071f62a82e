/*
 * Lists the customer's orders page by page from customer/orders and lets a row be opened,
 * cancelled or refunded. page, maxPages and loading are shared by the scroll listener,
 * getOrderList and reloadOrderList: the listener advances page, getOrderList fetches it, and the
 * TotalPages header of each reply sets maxPages. A cancel or refund goes through confirmChange,
 * then changeOrder, which posts to customer/order/{id}/{action} and then calls reloadOrderList to
 * start again from page 1. Both requests share headers(), send() and onRequestError, so they have
 * the same token header, retry policy and error handling.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.OrderHistoryRecyclerAdapter;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Orders;
import dalrebex.dailyfish.popup.MessagePopup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer's orders, newest first, a page at a time as the list is scrolled to its end. A row
 * opens the order's details; its links cancel or refund the order (after a confirmation) or offer
 * the order's items again for the cart.
 */
public class OrderListActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private RecyclerView rvOrderList;
    private TextView tvNoOrders;
    private OrderHistoryRecyclerAdapter orderHistoryRecyclerAdapter;
    private SessionManager sessionManager;
    private ProgressDialog pg;
    /**
     * The 1-based page last requested. The scroll listener raises it before calling getOrderList,
     * and reloadOrderList sets it back to 1.
     */
    private int page = 1;
    /**
     * Starts at 1, so no second page is asked for until a reply's TotalPages header raises it.
     */
    private int maxPages = 1;
    /**
     * Set by getOrderList and cleared in both of its callbacks, so a scroll during a page request
     * does not start another.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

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
        rvOrderList = findViewById(R.id.rv_order_list);
        tvNoOrders = findViewById(R.id.tv_no_orders);

        rvOrderList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        orderHistoryRecyclerAdapter = new OrderHistoryRecyclerAdapter(this);
        orderHistoryRecyclerAdapter.setOnItemClickListener(new OrderHistoryRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(OrderListActivity.this, OrderDetailsActivity.class);
                // The order's entity id, not its display increment id, is what the details screen
                // receives.
                intent.putExtra(OrderDetailsActivity.ARG_ORDER_ID, orderHistoryRecyclerAdapter.getItem(position).getEntityId());
                startActivity(intent);
            }

            @Override
            public void onCancel(View view, int position) {
                // "cancel" becomes the last path segment of the POST in changeOrder. The two
                // string ids are the popup title and the message, formatted with the order's
                // increment id.
                confirmChange(orderHistoryRecyclerAdapter.getItem(position), "cancel",
                        R.string.cancel_order, R.string.confirm_cancel_order);
            }

            @Override
            public void onRefund(View view, int position) {
                confirmChange(orderHistoryRecyclerAdapter.getItem(position), "refund",
                        R.string.refund, R.string.confirm_refund_order);
            }

            /** The adapter keeps the reorder link hidden on every row. */
            @Override
            public void onReorder(View view, int position) {
            }
        });
        rvOrderList.setAdapter(orderHistoryRecyclerAdapter);

        // The next page is asked for once the list cannot scroll further down, while one remains
        // and no request is in flight.
        rvOrderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) is false once
                // the last row is on screen. Example: page 1 and maxPages 3 lead to a request for
                // page 2, then page 3, and after that page < maxPages stops further requests.
                if (dy > 0 && !loading && page < maxPages && !recyclerView.canScrollVertically(1)) {
                    // Raised before the request, so the reply sees page != 1 and appends. After a
                    // failed request page stays raised, and Retry asks for that same page.
                    page++;
                    getOrderList();
                }
            }
        });

        // The first load asks for page 1, which replaces the adapter's list.
        getOrderList();
    }

    /** Starts again from page 1, so a changed order shows its new state. */
    private void reloadOrderList() {
        page = 1;
        // Resetting maxPages stops the scroll listener from asking for page 2 until the new first
        // reply reports the page count.
        maxPages = 1;
        getOrderList();
    }

    /**
     * Requests the page held in page. Page 1 replaces the list, later pages are appended; the page
     * count comes from the TotalPages header.
     */
    private void getOrderList() {
        showProgress(true);
        // Set before queueing, so the scroll listener ignores the end of the list until a callback
        // clears it.
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + page);

        String url = NetworkUtils.makeGetURL(BuildConfig.BASE_URL, "customer/orders", params);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        loading = false;
                        try {
                            // A reply without a "data" array throws and leaves the list as it was.
                            JSONArray orders = response.getJSONArray("data");
                            List<Orders> items = new ArrayList<>();
                            for (int i = 0; i < orders.length(); i++) {
                                // parseOrder throws when a row lacks entity_id, which drops the
                                // whole page, since items is handed to the adapter only after the
                                // loop.
                                items.add(parseOrder(orders.getJSONObject(i)));
                            }
                            // Page 1 replaces the rows (first load or reload); any later page is
                            // added after the existing ones.
                            if (page == 1) {
                                orderHistoryRecyclerAdapter.setItemList(items);
                            } else {
                                orderHistoryRecyclerAdapter.addAll(items);
                            }
                            // The "no orders" text shows only when the adapter holds no rows after
                            // this update.
                            tvNoOrders.setVisibility(orderHistoryRecyclerAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // Cleared on failure too, so scrolling can ask again once the error has been
                // handled.
                loading = false;
                onRequestError(error, new NoInternetDialog.DialogListener() {
                    @Override
                    public void onRetryClick() {
                        // Retries the page currently held in page.
                        getOrderList();
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Read before onResponse runs, so the scroll listener sees this response's count.
                String pages = response.headers.get("TotalPages");
                if (pages != null) {
                    // Only a reply that carries the header changes maxPages; without it the
                    // previous value stays.
                    maxPages = Integer.parseInt(pages);
                }
                // The body is still parsed into the JSONObject that onResponse receives.
                return super.parseNetworkResponse(response);
            }
        };
        send(jsonObjReq);
    }

    /** One row of customer/orders; can_cancel and can_refund come as 1 or 0. */
    private static Orders parseOrder(JSONObject o) throws JSONException {
        // Only entity_id is required. Other missing keys read as "" for text and 0 for
        // grand_total, and can_cancel or can_refund read as false unless they are exactly 1.
        return new Orders(o.getInt("entity_id"), o.optString("state"), o.optString("status"),
                o.optDouble("grand_total", 0), o.optString("increment_id"), o.optString("created_at"),
                o.optString("shipping_arrival_date"), o.optString("shipping_arrival_slot"),
                o.optInt("can_cancel") == 1, o.optInt("can_refund") == 1);
    }

    /**
     * Asks before cancelling or refunding, since neither can be undone. action is the last path
     * segment: "cancel" or "refund".
     */
    private void confirmChange(final Orders order, final String action, int titleId, int messageId) {
        // Only OK acts; closing the popup or pressing cancel sends nothing.
        new MessagePopup(this, new MessagePopup.OnPopupInteractionListener() {
            @Override
            public void onPopupDone(PopupWindow dialog) {
            }

            @Override
            public void onOkClick(PopupWindow dialog) {
                changeOrder(order, action);
            }

            @Override
            public void onCancelClick(PopupWindow dialog) {
            }
        }).showPopUpWindow(getString(titleId), getString(messageId, order.getIncrementId()), true, true);
    }

    /** Posts the cancel or refund, shows the server's answer and reloads the list. */
    private void changeOrder(final Orders order, final String action) {
        showProgress(true);
        // Example: entity id 42 with "refund" gives BASE_URL + "customer/order/42/refund".
        String url = BuildConfig.BASE_URL + "customer/order/" + order.getEntityId() + "/" + action;
        // The POST carries an empty JSON object as its body.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        JSONObject data = response.optJSONObject("data");
                        // The popup appears only for a non-empty Message, but the list reloads
                        // either way.
                        if (data != null && !data.optString("Message").isEmpty()) {
                            new MessagePopup(OrderListActivity.this).showPopUpWindow(data.optString("Message"));
                        }
                        // Starts over from page 1, so the order's new state replaces its old row.
                        reloadOrderList();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                onRequestError(error, new NoInternetDialog.DialogListener() {
                    @Override
                    public void onRetryClick() {
                        // Retry posts the same action for the same order again.
                        changeOrder(order, action);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        send(jsonObjReq);
    }

    /**
     * No reply: a retry dialog. 444: the session has ended. Any other status: the server's
     * data.messages.error[].message texts, joined.
     */
    private void onRequestError(VolleyError error, NoInternetDialog.DialogListener retry) {
        if (error.networkResponse == null) {
            // The listener passed in decides what Retry sends again: a page fetch or a
            // cancel/refund.
            new NoInternetDialog(this, retry, 1).showDialog();
        } else if (error.networkResponse.statusCode == 444) {
            sessionManager.logoutUser();
        } else {
            try {
                // A body not shaped as data.messages.error throws and only the stack trace is
                // printed.
                JSONArray errors = new JSONObject(new String(error.networkResponse.data))
                        .getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < errors.length(); i++) {
                    // Texts are joined with no separator, e.g. "Cannot cancel." and "Shipped."
                    // show as "Cannot cancel.Shipped.".
                    message.append(errors.getJSONObject(i).getString("message"));
                }
                new MessagePopup(this).showPopUpWindow(message.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** JSON content type and the session token, read at send time. */
    private Map<String, String> headers() {
        // A new map on each call, so the token is read when Volley sends the request.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("token", sessionManager.getAccessCode());
        return headers;
    }

    private void send(JsonObjectRequest request) {
        // Waits NETWORK_TIMEOUT milliseconds and retries once with the same timeout (backoff
        // multiplier 1).
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /** One dialog, created on first use and reused. */
    private void showProgress(boolean status) {
        // One dialog is shared by list and change requests; whichever reply comes first hides it.
        if (status) {
            if (pg == null) {
                pg = new ProgressDialog(this);
            }
            pg.show();
        } else if (pg != null) {
            pg.dismiss();
        }
    }
}
