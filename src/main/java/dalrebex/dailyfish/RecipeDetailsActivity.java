/*
 * Shows one recipe in two tabs after loading it in full from store/{store}/recipes/{id}, with the
 * store id taken from the session. A summary passed by the caller fills the title and picture at
 * once, and the server reply replaces it and rebuilds the pager's pages. The fragments report back
 * through RecipeInfoFragment's listener: cart counts go to the floating cart button, and a missing
 * delivery location opens the location picker. The picker's result is posted to setloc; when the
 * returned store differs from the current one, the cart may be offered for review and refreshed,
 * and the recipe is loaded again for the new store. A single progress dialog covers every request.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.Ingredient;
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.models.Recipe;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.popup.CartReviewPopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CounterFab;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recipe in two tabs: its details with the seafood to buy (RecipeInfoFragment) and its
 * ingredients (RecipeIngredientsFragment). Callers pass a summary "recipe" (Recipe) or only a
 * "recipe_id" (int); either way the whole recipe is loaded from the store, since the tabs show
 * fields a summary lacks and the products depend on the store.
 */
public class RecipeDetailsActivity extends AppCompatActivity
        implements RecipeInfoFragment.OnFragmentInteractionListener {
    /**
     * Intent extra key for a Recipe parcelable; only its web id, title and image are used.
     */
    public static final String ARG_RECIPE = "recipe";
    /**
     * Intent extra key for an int id, read only when no summary recipe was passed.
     */
    public static final String ARG_RECIPE_ID = "recipe_id";
    /**
     * Matched in onActivityResult to recognise the location picker's answer.
     */
    private static final int REQUEST_CODE_SELECT_LOCATION = 101;

    private Toolbar mToolbar;
    private ImageView ivRecipeImage;
    private ViewPager viewPager;
    /**
     * Its count is set by onCartCountUpdated and checked on a store change to decide whether the
     * cart is shown for review.
     */
    private CounterFab cfab;
    private SessionManager sessionManager;
    private ProgressDialog progressDialog;
    private RecipePagerAdapter pagerAdapter;
    /**
     * The server-side recipe id used in the request path. It is -1 when the intent carries neither
     * a summary nor an id, and that value is still sent.
     */
    private int recipeId;
    /**
     * The loaded recipe; null until the server answers, and the pager shows no tabs till then.
     */
    private Recipe recipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_details);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        sessionManager = new SessionManager(this);

        ivRecipeImage = (ImageView) findViewById(R.id.iv_recipe_image);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new RecipePagerAdapter(getSupportFragmentManager());
        // Set while recipe is still null, so the pager starts with no tabs.
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        cfab = (CounterFab) findViewById(R.id.fab);
        cfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cart screen; a store change can also trigger this through
                // performClick.
                startActivity(new Intent(RecipeDetailsActivity.this, CartActivity.class));
            }
        });

        // The summary gives the title and picture at once; the rest follows from the server.
        Recipe summary = getIntent().getParcelableExtra(ARG_RECIPE);
        if (summary != null) {
            // The summary's web id, not any local id, is what the server path needs.
            recipeId = summary.getWebId();
            showHeader(summary);
        } else {
            recipeId = getIntent().getIntExtra(ARG_RECIPE_ID, -1);
        }
        // Runs in both cases, so the tabs always come from a full server copy.
        getRecipeDetails();
    }

    private void showHeader(Recipe r) {
        setTitle(r.getTitle());
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. The placeholder shows while
        // loading and the error drawable replaces an image that fails.
        Picasso.with(this)
                .load(r.getImage())
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.product_ph)
                .placeholder(R.drawable.product_ph)
                .into(ivRecipeImage);
    }

    /**
     * GET store/{store}/recipes/{id}. Called again after a store change, because the recipe's
     * products and their stock belong to the store.
     */
    private void getRecipeDetails() {
        showProgress(true);
        // The store id is read on every call. After setloc has stored a new store, a reload
        // targets it: store 3 and recipe 17 give BASE_URL + "store/3/recipes/17".
        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/recipes/" + recipeId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    // A parse failure leaves the previous recipe (or null) in place and the tabs
                    // unchanged.
                    recipe = parseRecipe(response.getJSONObject("data"));
                    // The full recipe's title and image replace the summary's.
                    showHeader(recipe);
                    // The pager drops its old pages and builds both tabs on the new recipe.
                    pagerAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // No HTTP reply at all offers a retry; 444 means the session expired.
                if (error.networkResponse == null) {
                    NoInternetDialog noInternetDialog = new NoInternetDialog(RecipeDetailsActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            getRecipeDetails();
                        }
                    }, 1);
                    noInternetDialog.showDialog();
                } else if (error.networkResponse.statusCode == 444) {
                    // Any other HTTP status shows nothing and leaves the screen as it is.
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The token header is left out when the session has no token.
                if (sessionManager.getAccessCode() != null) {
                    headers.put("token", sessionManager.getAccessCode());
                }
                return headers;
            }
        };
        // Waits NETWORK_TIMEOUT milliseconds and retries once with the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The whole recipe: its texts, ingredients, steps and the products to buy for it (each a
     * variant with its parent's id, name and sku). Text keys the server leaves out read as "".
     */
    private Recipe parseRecipe(JSONObject data) throws JSONException {
        // recipe_id and title are required and throw when missing, which abandons the reload.
        // Every other text key falls back to "".
        Recipe r = new Recipe(data.getInt("recipe_id"), data.getString("title"), data.optString("description"),
                data.optString("image"), data.optString("ingredient_image"), data.optString("category"),
                data.optString("cuisine"), data.optString("type_of_cooking"), data.optString("cuttype"),
                data.optString("preparation_time"), data.optString("cooking_time"), data.optString("total_time"),
                data.optString("created_by"), data.optString("rating"), data.optString("content"),
                data.optString("status"), data.optString("created_time"), data.optString("updated_time"));
        // share_url and youtube_url are set separately because the constructor does not take them;
        // missing values read as "".
        r.setShareURL(data.optString("share_url"));
        r.setYoutubeURL(data.optString("youtube_url"));

        JSONArray ingredients = data.optJSONArray("ingredients");
        // The null check sits in the loop condition, so a missing array adds nothing. Each entry
        // must have both "ingredient" and "quantity".
        for (int i = 0; ingredients != null && i < ingredients.length(); i++) {
            JSONObject ingredient = ingredients.getJSONObject(i);
            r.addIngredient(new Ingredient(ingredient.getString("ingredient"), ingredient.getString("quantity")));
        }
        JSONArray steps = data.optJSONArray("preparation");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            // Each step entry must have a "step" string, or the whole parse throws.
            r.addPreparationSteps(steps.getJSONObject(i).getString("step"));
        }
        JSONArray subProducts = data.optJSONArray("sub_products");
        for (int i = 0; subProducts != null && i < subProducts.length(); i++) {
            // sub_products and alternate_products are parsed the same way but kept in separate
            // lists on the recipe.
            r.addSubProduct(parseSubProduct(subProducts.getJSONObject(i)));
        }
        JSONArray alternates = data.optJSONArray("alternate_products");
        for (int i = 0; alternates != null && i < alternates.length(); i++) {
            r.addAlternateProducts(parseSubProduct(alternates.getJSONObject(i)));
        }
        return r;
    }

    private SubProduct parseSubProduct(JSONObject p) throws JSONException {
        // Every key is required. A single product missing, say, special_price throws and discards
        // the whole recipe from this reply.
        return new SubProduct(p.getInt("entity_id"), p.getString("type_id"), p.getString("sku"), p.getString("name"),
                p.getInt("is_in_stock"), p.getInt("stock_qty"), p.getString("small_image"), p.getDouble("price"),
                p.getDouble("special_price"), p.getInt("parent_id"), p.getString("parent_name"), p.getString("parent_sku"));
    }

    @Override
    public void onCartCountUpdated(int cartCount) {
        // The fragment passes the cart size it knows, and the badge shows that number.
        cfab.setCount(cartCount);
    }

    /**
     * An alternate product was added before a delivery location was chosen: the picker answers
     * through onActivityResult.
     */
    @Override
    public void onLocationNotSelected() {
        startActivityForResult(new Intent(this, LocationByZipActivity.class), REQUEST_CODE_SELECT_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code is handled; a cancelled picker changes nothing.
        if (requestCode == REQUEST_CODE_SELECT_LOCATION && resultCode == RESULT_OK) {
            // The extra is passed untyped; setDeliveryLocation picks the body by its runtime
            // class.
            setDeliveryLocation(data.getParcelableExtra(LocationByZipActivity.RESULT_ADDRESS));
        }
    }

    /**
     * Posts the chosen place to setloc and keeps the store, city and location it answers, as
     * ProductListActivity does. On a store change a non-empty cart is offered for review and
     * refreshed, and the recipe is loaded again for the new store.
     */
    private void setDeliveryLocation(final Object address) {
        showProgress(true);
        JSONObject postData = new JSONObject();
        try {
            // A saved Address and a Locations entry both send only an address id. Any other type
            // sends an empty body.
            if (address instanceof Address) {
                postData.put("addressid", ((Address) address).getId());
            } else if (address instanceof Locations) {
                postData.put("addressid", ((Locations) address).getAddressId());
            } else if (address instanceof android.location.Address) {
                android.location.Address place = (android.location.Address) address;
                postData.put("latitude", place.getLatitude());
                postData.put("longitude", place.getLongitude());
                // The location name is the sub-locality, else the locality, else "".
                String location = "";
                if (place.getSubLocality() != null) {
                    location = place.getSubLocality();
                } else if (place.getLocality() != null) {
                    location = place.getLocality();
                }
                postData.put("location", location);
                // getSubAdminArea can be null, and put then leaves "city" out of the body.
                postData.put("city", place.getSubAdminArea());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "setloc", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    // Reads data.store; a reply without it throws, and nothing in the session
                    // changes.
                    JSONObject store = response.getJSONObject("data").getJSONObject("store");
                    sessionManager.setCity(store.getString("city"));
                    sessionManager.setDeliveryLocation(store.getString("location"));
                    // The old store id is read before it is overwritten so the two can be
                    // compared.
                    int activeStoreID = sessionManager.getStoreID();
                    sessionManager.setStoreID(store.getInt("storeId"));
                    // When setloc keeps the same store, city and location are updated but the
                    // recipe is not reloaded.
                    if (activeStoreID != store.getInt("storeId")) {
                        // The review popup appears only when the cart badge shows items. Its
                        // change-address action opens the cart, and the web cart refresh starts
                        // alongside it.
                        if (cfab.getCount() > 0) {
                            CartReviewPopup cartReviewPopup = new CartReviewPopup(RecipeDetailsActivity.this, new CartReviewPopup.OnPopupInteractionListener() {
                                @Override
                                public void onPopupDone(PopupWindow popupWindow) {
                                }

                                @Override
                                public void onChangeAddress(PopupWindow popupWindow) {
                                    cfab.performClick();
                                }
                            });
                            cartReviewPopup.showPopUpWindow();
                            CartSyncService.startActionRefreshWebCart(RecipeDetailsActivity.this);
                        }
                        // Reloads for the new store whether or not the cart had items.
                        getRecipeDetails();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // The toast appears for every failure, including a 444 that also logs the user
                // out.
                Toast.makeText(RecipeDetailsActivity.this, "Unable to deliver at this location", Toast.LENGTH_LONG).show();
                if (error.networkResponse != null && error.networkResponse.statusCode == 444) {
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (sessionManager.getAccessCode() != null) {
                    headers.put("token", sessionManager.getAccessCode());
                }
                return headers;
            }
        };
        // Uses Volley's default retry count and backoff multiplier with the app's timeout, unlike
        // the recipe request's single retry.
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    private void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            // One dialog is reused for the recipe and setloc requests.
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The two tabs on the current recipe. Every page counts as changed on notifyDataSetChanged,
     * so a reload rebuilds both fragments with the new recipe as their argument.
     */
    private class RecipePagerAdapter extends FragmentStatePagerAdapter {

        RecipePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                // Page 0 is the info tab; every other position returns the ingredients tab.
                return RecipeInfoFragment.newInstance(recipe);
            }
            return RecipeIngredientsFragment.newInstance(recipe);
        }

        @Override
        public int getCount() {
            // getItem is only reached once recipe is set, because the count is 0 until then.
            return recipe == null ? 0 : 2;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 uses the recipe-info title and page 1 the ingredients label.
            return getString(position == 0 ? R.string.tab_recipe_info : R.string.label_ingredients);
        }
    }
}
