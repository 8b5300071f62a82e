/*
 * Loads and shows one order, chosen by the integer id passed in the ARG_ORDER_ID extra. onCreate
 * binds the views, sets up the item list with its adapter and starts an AsyncTask. The task
 * fetches the order through ConnectionManager using the session token while a shimmer covers the
 * base layout. Its background step returns an outcome code, and its UI step then logs out, does
 * nothing, or parses the JSON into the date, totals, status, first address, methods and item list.
 * onClick opens the feedback screen with the shown name, the session email and the order id.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.OrderProductsRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.utils.SessionManager;

import com.github.florent37.fiftyshadesof.FiftyShadesOf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends AppCompatActivity {

    /**
     * Intent extra key; callers put the order id under it as an int.
     */
    public static final String ARG_ORDER_ID = "arg_order_id";
    int order_id=0;
    private OrderProductsRecyclerAdapter orderProductsRecyclerAdapter;
    private SessionManager sessionManager;
    private ConnectionManager connectionManager;

    private Toolbar mToolbar;
    private LinearLayout llBaseView;

    private TextView tvOrderDate, tvOrderItems, tvOrderAmount, tvStatus, tvDeliveryDate,
            tvDeliverySlot;

    private RecyclerView rvItemsList;

    private TextView tvAddressName, tvAddressStreet, tvAddressLandmark,
            tvAddressLocations, tvAddressCity, tvAddressRegion, tvAddressPincode,
            tvShippingMethod, tvPaymentMethod;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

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

        // Defaults to 0 when the extra is missing, so the request then goes to customer/order/0.
        order_id = getIntent().getIntExtra(ARG_ORDER_ID, 0);

        llBaseView = (LinearLayout) findViewById(R.id.ll_base_view);

        tvOrderDate = (TextView) findViewById(R.id.tv_order_date);
        tvOrderItems = (TextView) findViewById(R.id.tv_order_items);
        tvOrderAmount = (TextView) findViewById(R.id.tv_order_amount);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvDeliveryDate = (TextView) findViewById(R.id.tv_delivery_date);
        tvDeliverySlot = (TextView) findViewById(R.id.tv_delivery_slot);
        rvItemsList = (RecyclerView) findViewById(R.id.rv_items_list);

        tvAddressName = (TextView) findViewById(R.id.tv_address_name);
        tvAddressStreet = (TextView) findViewById(R.id.tv_address_street);
        tvAddressLandmark = (TextView) findViewById(R.id.tv_address_landmark);
        tvAddressLocations = (TextView) findViewById(R.id.tv_address_locations);
        tvAddressCity = (TextView) findViewById(R.id.tv_address_city);
        tvAddressRegion = (TextView) findViewById(R.id.tv_address_region);
        tvAddressPincode = (TextView) findViewById(R.id.tv_address_pincode);
        tvShippingMethod = (TextView) findViewById(R.id.tv_shipping_method);
        tvPaymentMethod = (TextView) findViewById(R.id.tv_payment_method);

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvItemsList.setLayoutManager(layoutManager);
        rvItemsList.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));

        // The adapter starts empty and is filled only once the order arrives.
        if (orderProductsRecyclerAdapter == null)
            orderProductsRecyclerAdapter = new OrderProductsRecyclerAdapter(this);
        // Taps on an order item are accepted but trigger nothing.
        orderProductsRecyclerAdapter.setOnItemClickListener(new OrderProductsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });
        rvItemsList.setAdapter(orderProductsRecyclerAdapter);

        // Started once per creation, so a recreated activity fetches the order again.
        new getOrderDetails().execute();

    }


    /**
     * Passes the name currently shown for the first address, so before the order has loaded it
     * carries whatever text the layout starts with; the order id goes as a string, so 57 becomes
     * "57".
     */
    public void onClick(View v){

        Intent i = new Intent(this,OrderFeedbackActivity.class);
        i.putExtra("name",tvAddressName.getText());
        i.putExtra("email",sessionManager.getEmail());
        i.putExtra("order_id",""+order_id);
        startActivity(i);
    }


    /**
     * Result codes: 0 means result holds the response body, -2 means the server refused the
     * session token, and -1 means any other failure.
     */
    class getOrderDetails extends AsyncTask<Integer, Void, Integer> {

        String result;
        FiftyShadesOf fiftyShadesOf;

        int tpage = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Covers ll_base_view with a loading shimmer until onPostExecute stops it.
            fiftyShadesOf = FiftyShadesOf.with(OrderDetailsActivity.this)
                    .on(R.id.ll_base_view)
                    .start();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // Sent empty, because the order id travels in the path instead.
            HashMap<String, String> hashMap = new HashMap<>();

            try {
                result = connectionManager.getJSONFromUrl("customer/order/" +order_id, hashMap,
                        sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException e) {
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            // Stopped first so the placeholder clears on every outcome, failures included.
            fiftyShadesOf.stop();

            if (resultCode == -1) {
                // request failed; nothing to show
            } else if (resultCode == -2) {
                sessionManager.logoutUser();
            } else if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);


                    JSONObject info = jsonObject.getJSONObject("data");

                    // Kept as the raw server text if parsing below fails.
                    String created_at = info.getString("created_at");

                    try {
                         // Turns the server's year-month-day-time text into an abbreviated month,
                         // day and year; on ParseException the raw string from above is shown
                         // instead.
                         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        Date date = dateFormat.parse(info.getString("created_at"));

                        dateFormat = new SimpleDateFormat("MMM dd,yyyy");
                        created_at = dateFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    final String status = info.getString("status");

                    tvOrderDate.setText(created_at);
                    // The item count is the length of order_items, and the same array later fills
                    // the adapter.
                    tvOrderItems.setText(getResources().
                            getString(R.string.format_integers,
                                    info.getJSONArray("order_items").length()));
                    tvOrderAmount.setText(getResources().
                            getString(R.string.format_price,
                                    info.getDouble("grand_total")));
                    tvStatus.setText(status);
                    tvDeliveryDate.setText(getResources().
                            getString(R.string.format_shipping_arrival_date,
                                    info.getString("shipping_arrival_date")));

                    tvDeliverySlot.setText(getResources().
                            getString(R.string.format_shipping_arrival_slot,
                                    info.getString("shipping_arrival_slot")));

                    // Only the first address is shown; an empty addresses array throws
                    // JSONException, which skips the remaining views and the item list.
                    tvAddressName.setText(info.getJSONArray("addresses").
                                    getJSONObject(0).getString("firstname") +
                            " " + info.getJSONArray("addresses").
                                    getJSONObject(0).getString("lastname"));
                    tvAddressStreet.setText(info.getJSONArray("addresses").
                            getJSONObject(0).getString("street"));
                    tvAddressLandmark.setText(info.getJSONArray("addresses").
                            getJSONObject(0).getString("landmark"));
                    tvAddressLocations.setText(info.getJSONArray("addresses").
                            getJSONObject(0).getString("locations"));
                    tvAddressCity.setText(info.getJSONArray("addresses").
                            getJSONObject(0).getString("city"));
                    tvAddressRegion.setText(info.getJSONArray("addresses").
                            getJSONObject(0).getString("region"));
                    tvAddressPincode.setText(info.getJSONArray("addresses").
                            getJSONObject(0).getString("postcode"));

                    tvShippingMethod.setText(info.getString("shipping_description"));
                    tvPaymentMethod.setText(info.getString("payment_method"));

                    // The base URL is set before the list so that it is already in place when the
                    // items are handed to the adapter.
                    orderProductsRecyclerAdapter.setBaseURL(info.getString("base_url"));
                    orderProductsRecyclerAdapter.setItemList(info.getJSONArray("order_items"));
                    // Colours the status after a one-second delay on the main thread; compared
                    // case-insensitively, any status other than complete, pending and canceled
                    // keeps the default colour.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(status.equalsIgnoreCase("complete")){
                                tvStatus.setTextColor(getResources().getColor(R.color.green));
                            }else if(status.equalsIgnoreCase("pending")){
                                tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                            }else if(status.equalsIgnoreCase("canceled")){
                                tvStatus.setTextColor(getResources().getColor(R.color.red));
                            }
                        }
                    }, 1000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
