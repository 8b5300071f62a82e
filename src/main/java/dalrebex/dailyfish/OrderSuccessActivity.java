/*
 * Shows whether an order went through, using extras from the starting intent, then lists recipes
 * related to that order and offers buttons to go home, to the order list or to all recipes.
 * onCreate wires the views and starts getRelatedRecipes, an AsyncTask that reads the activity's
 * id, sessionManager and connectionManager fields on a worker thread and then adds parsed recipes
 * to the shared adapter on the main thread. The adapter must exist before the task starts, and a
 * placeholder animation covers the wait. Each creation also starts a cart refresh from the web.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.RecipeRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.models.Recipe;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.SessionManager;

import com.github.florent37.fiftyshadesof.FiftyShadesOf;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSuccessActivity extends AppCompatActivity {

    /**
     * Intent extra keys through which a caller passes the order id, the success flag and the
     * numeric id that the related-recipes request is built from.
     */
    public static final String ARG_ORDER_ID = "order_id";
    public static final String ARG_ORDER_STATUS = "order_status";

    public static final String ARG_ID = "id";

    private ConnectionManager connectionManager;
    private SessionManager sessionManager;

    private LinearLayout llBottomBar;
    private TextView tvOrders;
    private TextView tvContinue;

    private TextView tvStatus;

    private TextView tvTitle;
    private TextView tvMessage;
    private ImageView ivOrderStatus;

    private RecyclerView rvRecipeList;
    private RecipeRecyclerAdapter recipeRecyclerAdapter;
    private TextView tvAllRecipes;

    /**
     * Numeric id from the ARG_ID extra; it becomes the last path segment of the related-recipes
     * request.
     */
    private int id;
    private String orderId;
    private boolean orderStatus;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);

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

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);

        llBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        tvOrders = (TextView) findViewById(R.id.tv_orders);
        tvContinue = (TextView) findViewById(R.id.tv_continue);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        ivOrderStatus = (ImageView) findViewById(R.id.iv_order_status);
        tvAllRecipes = (TextView) findViewById(R.id.tv_all_recipes);

        rvRecipeList = (RecyclerView) findViewById(R.id.rv_recipe_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(OrderSuccessActivity.this, LinearLayoutManager.VERTICAL, false);
        rvRecipeList.setLayoutManager(layoutManager);
        rvRecipeList.addItemDecoration(new DividerItemDecoration(OrderSuccessActivity.this, DividerItemDecoration.VERTICAL));

        // With no ARG_ID extra, id is -1 and the request path ends in -1.
        id = getIntent().getIntExtra(ARG_ID, -1);

        orderId = getIntent().getStringExtra(ARG_ORDER_ID);
        // A missing status extra defaults to true, so the screen shows the success title, message
        // and tick unless the caller passes false.
        orderStatus = getIntent().getBooleanExtra(ARG_ORDER_STATUS, true);

        if (orderStatus) {
            tvTitle.setText(getResources().getString(R.string.thank_you));
            tvMessage.setText(getResources().getString(R.string.order_successful));
            ivOrderStatus.setImageResource(R.drawable.ic_tick_sucessful_order);
        } else {
            tvTitle.setText(getResources().getString(R.string.order_cancelled));
            tvMessage.setText(getResources().getString(R.string.order_failed));
            ivOrderStatus.setImageResource(R.drawable.ic_cancel_failed_order);
        }

        // The adapter is created here, before the task starts, because onPostExecute adds recipes
        // to it. The task's results arrive only after onCreate returns, and by then the adapter is
        // attached to the list below.
        if (recipeRecyclerAdapter == null) {
            recipeRecyclerAdapter = new RecipeRecyclerAdapter(OrderSuccessActivity.this);

            new getRelatedRecipes().execute();
        }

        // The clicked recipe is looked up again by position in the adapter and passed whole to
        // RecipeDetailsActivity under its ARG_RECIPE key.
        recipeRecyclerAdapter.setOnItemClickListener(new RecipeRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Recipe obj) {
                Intent intent = new Intent(OrderSuccessActivity.this, RecipeDetailsActivity.class);
                intent.putExtra(RecipeDetailsActivity.ARG_RECIPE, recipeRecyclerAdapter.getItem(position));
                startActivity(intent);
            }
        });
        rvRecipeList.setAdapter(recipeRecyclerAdapter);

        setTitle(getResources().getString(R.string.format_order_id, orderId));
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(OrderSuccessActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The flags end up as NEW_TASK and CLEAR_TASK, so MainActivity becomes the root of
                // a fresh task and back from it cannot return to this screen or any screen beneath
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        tvOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderSuccessActivity.this, OrderListActivity.class);
                startActivity(intent);
                // Finishing here means back from the order list skips this screen; the all-recipes
                // button below keeps this screen on the stack.
                finish();
            }
        });

        tvAllRecipes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderSuccessActivity.this, RecipeListActivity.class);
                startActivity(intent);
            }
        });

        CartSyncService.startActionFetchCartFromWeb(OrderSuccessActivity.this);
    }

    public void onClick(View v) {
        Intent intent = new Intent(OrderSuccessActivity.this, OrderListActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the related recipes in the background and hands onPostExecute a code: 0 when a
     * response was read, -2 when the server refused the session, and -1 on any other failure. The
     * raw body is kept in the result field.
     */
    class getRelatedRecipes extends AsyncTask<Integer, Void, Integer> {

        /**
         * Animated placeholder over ll_placeholder while the request runs; it is started in
         * onPreExecute and stopped in onPostExecute on the same instance.
         */
        FiftyShadesOf fiftyShadesOf;

        String result;
        int cid;
        int tpage = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            fiftyShadesOf = FiftyShadesOf.with(OrderSuccessActivity.this)
                    .on(R.id.ll_placeholder)
                    .start();
            findViewById(R.id.ll_placeholder).setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            HashMap<String, String> postParams = new HashMap<>();

            int result = 0;
            try {
                // With a store ID of 7 and id 42, the request path is store/7/relatedrecipes/42;
                // the post parameter map is sent empty.
                String Url = "store/" + sessionManager.getStoreID() + "/relatedrecipes/" + id;
                // The body goes into the field this.result, while the local result holds only the
                // status code; the two names refer to different variables.
                this.result = connectionManager.getJSONFromUrl(Url, postParams, null);
            } catch (UnauthorisedAccessException e) {
                result = -2;
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The placeholder is stopped and hidden before any outcome is handled, so it also
            // disappears after an error.
            fiftyShadesOf.stop();
            findViewById(R.id.ll_placeholder).setVisibility(View.GONE);

            if (result == -1) {

            } else if (result == -2) {
                // A -2 code logs the user out through the session manager instead of showing
                // recipes.
                sessionManager.logoutUser();
            } else if (this.result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(this.result);
                    // The body must be an object with a data array and a msg string. Because msg
                    // is read before the loop, a missing msg throws and no recipe is added.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    tvStatus.setText(getResources().getString(R.string.order_status, jsonObject.getString("msg")));

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject messageObject = jsonArray.getJSONObject(i);
                        // Each entry needs recipe_id as an int and the five other keys as strings.
                        // A missing key throws and stops the loop, but recipes already added stay
                        // listed.
                        Recipe recipe = new Recipe(
                                messageObject.getInt("recipe_id"),
                                messageObject.getString("recipe_name"),
                                messageObject.getString("filename"),
                                messageObject.getString("created_by"),
                                messageObject.getString("rating"),
                                messageObject.getString("created_time")
                        );
                        recipeRecyclerAdapter.add(recipe);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
