/*
 * Lets the user pick recipe categories to filter by and hands the chosen integer IDs back to the
 * calling screen as an activity result. It reads any preselected IDs from the launching intent. A
 * background task fetches the store's recipe categories from the server and fills the category
 * list. Clicking a category loads its entry into the sub-category list. The selection list is
 * shared with the sub-category adapter and is replaced by the adapter's copy after each
 * sub-category click. Apply returns that list with RESULT_OK, and Clear empties it in place.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.RecipeFilterCategoryRecyclerAdapter;
import dalrebex.dailyfish.adapters.RecipeFilterSubCategoryRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeFilterActivity extends AppCompatActivity {

    /**
     * The same key is used for the incoming preselected IDs and for the outgoing result extra, so
     * a caller can pass back the previous result to reopen the screen with it.
     */
    public static final String ARG_FILTERS = "filters";

    private Toolbar mToolbar;

    private LinearLayout llBottomBar;

    private RecyclerView rvFilterCategory;
    private RecyclerView rvFilterSubCategory;

    private TextView tvClear;
    private TextView tvApply;

    private SessionManager sessionManager;
    private ConnectionManager connectionManager;

    private RecipeFilterCategoryRecyclerAdapter recipeFilterCategoryRecyclerAdapter;
    private RecipeFilterSubCategoryRecyclerAdapter recipeFilterSubCategoryRecyclerAdapter;

    /**
     * Starts as the caller's list or an empty one. After any sub-category click it is whatever
     * list the sub-category adapter reports, so Apply sends the adapter's latest selection.
     */
    private ArrayList<Integer> selectedCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_filter);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getIntegerArrayListExtra yields null when the extra is absent, which the fallback below
        // turns into an empty list.
        selectedCategories = getIntent().getIntegerArrayListExtra(ARG_FILTERS);

        if (selectedCategories == null) {
            selectedCategories = new ArrayList<>();
        }

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);

        rvFilterCategory = (RecyclerView) findViewById(R.id.rv_filter_category);
        rvFilterSubCategory = (RecyclerView) findViewById(R.id.rv_filter_sub_category);

        llBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        tvClear = (TextView) findViewById(R.id.tv_clear);
        tvApply = (TextView) findViewById(R.id.tv_apply);

        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(RecipeFilterActivity.this, LinearLayoutManager.VERTICAL, false);
        rvFilterCategory.setLayoutManager(categoryLayoutManager);

        DividerItemDecoration categoryDividerItemDecoration = new DividerItemDecoration(RecipeFilterActivity.this, LinearLayoutManager.VERTICAL);
        DividerItemDecoration subCategoryDividerItemDecoration = new DividerItemDecoration(RecipeFilterActivity.this, LinearLayoutManager.VERTICAL);

        LinearLayoutManager subCategoryLayoutManager = new LinearLayoutManager(RecipeFilterActivity.this, LinearLayoutManager.VERTICAL, false);
        rvFilterSubCategory.setLayoutManager(subCategoryLayoutManager);

        rvFilterCategory.addItemDecoration(categoryDividerItemDecoration);
        rvFilterSubCategory.addItemDecoration(subCategoryDividerItemDecoration);

        if (recipeFilterCategoryRecyclerAdapter == null) {
            recipeFilterCategoryRecyclerAdapter = new RecipeFilterCategoryRecyclerAdapter(RecipeFilterActivity.this);
        }
        rvFilterCategory.setAdapter(recipeFilterCategoryRecyclerAdapter);

        if (recipeFilterSubCategoryRecyclerAdapter == null) {
            recipeFilterSubCategoryRecyclerAdapter = new RecipeFilterSubCategoryRecyclerAdapter(RecipeFilterActivity.this);
        }
        rvFilterSubCategory.setAdapter(recipeFilterSubCategoryRecyclerAdapter);

        recipeFilterCategoryRecyclerAdapter.setOnItemClickListener(new RecipeFilterCategoryRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Replaces the sub-category list with the clicked category's JSON entry. If
                    // reading that entry throws, the error is only printed and the previous
                    // sub-category list stays on screen.
                    recipeFilterSubCategoryRecyclerAdapter.setItem(recipeFilterCategoryRecyclerAdapter.getItem(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        recipeFilterSubCategoryRecyclerAdapter.setOnItemClickListener(new RecipeFilterSubCategoryRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedCategories = recipeFilterSubCategoryRecyclerAdapter.getSelectedCategories();
            }
        });

        // The adapter gets the starting selection before any data arrives, so the preselected IDs
        // are known to it when the categories load.
        recipeFilterSubCategoryRecyclerAdapter.setSelectedCategories(selectedCategories);

        // Started only after both adapters and their click listeners are set up, because
        // onPostExecute fills those adapters.
        new getRecipeFilterCategories().execute();

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(ARG_FILTERS, selectedCategories);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the list in place rather than making a new one, then passes it to the
                // adapter again so the adapter picks up the empty selection.
                selectedCategories.clear();
                recipeFilterSubCategoryRecyclerAdapter.setSelectedCategories(selectedCategories);
            }
        });
    }

    /**
     * Fetches the category data for the current store off the UI thread. The raw response is kept
     * in a field so onPostExecute can parse it on the UI thread.
     */
    class getRecipeFilterCategories extends AsyncTask<Integer, Void, Integer> {

        private ProgressDialog pg;
        private String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(RecipeFilterActivity.this);
            pg.show();
        }

        // Returns 0 on success, -2 when the session is no longer authorised, -1 on any other error.
        @Override
        protected Integer doInBackground(Integer... params) {
            HashMap jsonParams = new HashMap<>();
            try {
                // For a store ID of 12 the path becomes "store/12/recipecategory". The session's
                // access code goes along with the request, and a rejected code surfaces as
                // UnauthorisedAccessException.
                result = connectionManager.getJSONFromUrl("store/" + sessionManager.getStoreID() + "/recipecategory", jsonParams, sessionManager.getAccessCode());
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
            // The progress dialog is dismissed before any branch runs, so it closes on success, on
            // failure and on logout alike.
            pg.dismiss();

            // On a general error nothing further happens, and both lists keep whatever they
            // already showed.
            if (resultCode == -1) {

            } else if (resultCode == -2) {
                // An unauthorised response ends the session instead of showing data.
                sessionManager.logoutUser();
            } else {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The response must be an object holding a "data" array. A missing key
                        // throws JSONException, which is printed, and the lists stay unchanged.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        recipeFilterCategoryRecyclerAdapter.setItemList(jsonArray);
                        // The first category's entry fills the sub-category list right away, so
                        // that list has content without a click.
                        recipeFilterSubCategoryRecyclerAdapter.setItem(recipeFilterCategoryRecyclerAdapter.getItem(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
