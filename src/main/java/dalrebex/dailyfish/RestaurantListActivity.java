/*
 * Lists the restaurants of the current store. onCreate sets up the toolbar and a vertical
 * RecyclerView with dividers, creates the adapter and starts getRestaurantList. It then attaches
 * one listener for three actions: a row tap opens RestaurantDetailsActivity with the restaurant's
 * id, navigate opens Google Maps at its coordinates, and call opens the dialer. The task fetches
 * the store's restaurant JSON off the UI thread and adds each parsed Restaurant to the adapter on
 * the UI thread. An unauthorised response logs the session out.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.RestaurantRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.Restaurant;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantListActivity extends AppCompatActivity {
    private ConnectionManager connectionManager;
    private SessionManager sessionManager;
    private RecyclerView rvRestaurantList;
    private RestaurantRecyclerAdapter restaurantRecyclerAdapter;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_list);

        Toolbar toolbar=  findViewById(R.id.toolbar);
        mToolbar = toolbar;

        setSupportActionBar(toolbar);
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        rvRestaurantList = findViewById(R.id.rv_recipe_list);
        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(RestaurantListActivity.this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RestaurantListActivity.this, LinearLayoutManager.VERTICAL, false);
        rvRestaurantList.setLayoutManager(linearLayoutManager);
        rvRestaurantList.addItemDecoration(new DividerItemDecoration(RestaurantListActivity.this, DividerItemDecoration.VERTICAL));
        // Stops the list from dispatching nested scroll events to a scrolling parent.
        rvRestaurantList.setNestedScrollingEnabled(false);
        rvRestaurantList.hasFixedSize();

        // The field is null on every new instance, so this branch runs on each onCreate, including
        // after recreation, and the list is fetched again.
        if (restaurantRecyclerAdapter == null) {
            restaurantRecyclerAdapter = new RestaurantRecyclerAdapter(this);
            // The adapter exists before the task starts, and the listener below is attached before
            // any result can arrive, because onPostExecute runs on the UI thread only after
            // onCreate returns.
            new getRestaurantList().execute();
        }
        restaurantRecyclerAdapter.setOnItemClickListener(new RestaurantRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Restaurant obj) {
                Intent restaurantDetailIntent = new Intent(RestaurantListActivity.this, RestaurantDetailsActivity.class);
                // The details screen reads this extra with -1 as its default.
                restaurantDetailIntent.putExtra(RestaurantDetailsActivity.ARG_RESTAURANT_ID, obj.getRestaurantID());
                startActivity(restaurantDetailIntent);
            }

            @Override
            public void onNavigateClick(View view, int position, Restaurant obj) {
                // The latitude and longitude doubles are concatenated directly, so 44.65 and
                // -63.57 give "google.navigation:q=44.65,-63.57".
                Uri navigationIntentUri = Uri.parse("google.navigation:q=" + obj.getLatitude() + "," + obj.getLongitude());//creating intent with latlng
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,navigationIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }

            @Override
            public void onCallClick(View view, int position, Restaurant obj) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + obj.getPhoneNumber()));
                startActivity(intent);
            }
        });
        rvRestaurantList.setAdapter(restaurantRecyclerAdapter);
    }


    /**
     * The Integer parameters are unused; the return codes match the details screen: 0 ok, -1
     * failure, -2 unauthorised.
     */
    class getRestaurantList extends AsyncTask<Integer, Void, Integer> {
        ProgressDialog pg;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(RestaurantListActivity.this);
            pg.show();
        }

        @Override
        protected Integer doInBackground(Integer... field_type) {
            HashMap<String, String> params = new HashMap<String, String>();

            try {
                // With store ID 3 the path is "store/3/restaurant", sent with no extra parameters.
                result = connectionManager.getJSONFromUrl("store/" + sessionManager.getStoreID() + "/restaurant", params, sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException ex) {
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer processed) {
            super.onPostExecute(processed);

            pg.dismiss();
            // Nothing beyond dismissing the dialog happens here, so the list stays empty.
            if (processed == -1) {
                //couldn't contact server, something went wrong
            } else if (processed == -2) {
                //can't access that resource
                sessionManager.logoutUser();
            } else {
                //success, add the received restaurants to the list
                if (result != null) {
                    try {
                        // The body is expected as an object whose "data" array holds one object
                        // per restaurant with the keys read below.
                        JSONArray restaurantListJson = new JSONObject(result).getJSONArray("data");
                        for (int i = 0; i < restaurantListJson.length(); i++) {
                            JSONObject jsonrestaurantlist = restaurantListJson.getJSONObject(i);
                            Restaurant rl = new Restaurant(jsonrestaurantlist.getInt("restaurant_id"), jsonrestaurantlist.getString("title"),
                                    jsonrestaurantlist.getString("image"), jsonrestaurantlist.getDouble("latitude"), jsonrestaurantlist.getDouble("longitude"),
                                    jsonrestaurantlist.getString("phonenumber"), jsonrestaurantlist.getString("location"));
                            // Rows are added one at a time, so a JSONException partway through the
                            // array leaves the rows already added in place and skips the rest.
                            restaurantRecyclerAdapter.add(rl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
