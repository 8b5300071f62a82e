/*
 * Runs a product search screen for the current store, taking typed or spoken queries, listing each
 * configurable product with its sub-products, and letting the user change cart quantities from
 * each row. Each query sends a GET request to the store's search endpoint, and the JSON reply
 * replaces the adapter's contents. Cart rows live in a content provider. A cursor loader reads
 * them into mCartMap (entity id to quantity), which feeds both the adapter and the counter on the
 * floating button. Every local insert, update or delete restarts that loader and, for a logged-in
 * session, asks CartSyncService to repeat the change on the web cart. Adding an item with no saved
 * delivery location and city first opens a location picker. The chosen address is then posted to
 * the server, which may switch the store ID and so rerun the search.
 */
package dalrebex.dailyfish;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.ConfigurableProductRecyclerAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.models.Product;
import dalrebex.dailyfish.models.ProductSuggestion;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.popup.CartReviewPopup;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.CounterFab;
import dalrebex.dailyfish.utils.NetworkUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.Util;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callbacks for one cursor loader over the cart table, under CART_LOADER_ID. That
 * loader is started in onCreate and restarted on resume and after every cart change.
 */
public class SearchProductActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for the location picker. Its result is handled in onActivityResult and posted
     * through setDeliveryLocation.
     */
    private static final int REQUEST_CODE_SELECT_LOCATION = 101;
    private static final int CART_LOADER_ID = 0;
    /**
     * Request code for the speech recognizer. Its top result becomes the search query.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Owns the rows on screen. Each successful search response clears it and refills it.
     */
    private ConfigurableProductRecyclerAdapter configurableProductRecyclerAdapter;
    private List<Product> products = new ArrayList<>();
    private LinearLayout emptyView;
    /**
     * Maps a sub-product entity id to its cart quantity and is rebuilt from the loader cursor.
     * updateCart reads it to choose between an update and an insert.
     */
    private HashMap<Integer, Integer> mCartMap = new HashMap<>();
    /**
     * Shows the number of distinct cart entries (the map size, not the summed quantities) and
     * opens the cart when tapped.
     */
    private CounterFab cfab;
    private SessionManager sessionManager;
    private ConnectionManager connectionManager;
    private FloatingSearchView mSearchView;
    /**
     * The cursor last delivered by the loader. It is closed when a different cursor replaces it or
     * the loader resets.
     */
    Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);

        mSearchView = findViewById(R.id.floating_search_view);
        mSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener () {
            @Override
            public void onHomeClicked() {
                SearchProductActivity.this.onBackPressed();
            }
        });
        // Each edit of the search text sends a fresh search request for the whole new query.
        mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                mSearchView.showProgress();
                getSearchResult(newQuery);
                mSearchView.hideProgress();
            }
        });

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);
        cfab = findViewById(R.id.fab);

        // Submitting the query runs the same search again. Tapping a suggestion has no effect.
        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
            }

            @Override
            public void onSearchAction(String s) {
                getSearchResult(s);
            }
        });

        // The voice menu item launches the speech recognizer. Any other menu item only shows its
        // title in a toast.
        mSearchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.action_voice_rec) {
                    promptSpeechInput();
                } else {
                    Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Every suggestion is cast to ProductSuggestion. History entries get a black history icon
        // at 36% alpha, and other entries have their icon cleared and made fully transparent.
        mSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
                ProductSuggestion productSuggestion = (ProductSuggestion) item;
                String textColor = "#000000";
                String textLight = "#787878";

                if (productSuggestion.getIsHistory()) {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history_black_24dp, null));
                    Util.setIconColor(leftIcon, Color.parseColor(textColor));
                    leftIcon.setAlpha(.36f);
                } else {
                    leftIcon.setAlpha(0.0f);
                    leftIcon.setImageDrawable(null);
                }

                textView.setTextColor(Color.parseColor(textColor));
                // The query is matched literally, not as a regular expression
                String text = productSuggestion.getBody()
                        .replaceFirst(Pattern.quote(mSearchView.getQuery()),
                                Matcher.quoteReplacement("<font color=\"" + textLight + "\">" + mSearchView.getQuery() + "</font>"));
                // Only the first occurrence of the query in the body is wrapped in the lighter
                // font tag, and Html renders it. For example, body "fresh fish" with query "fish"
                // shows "fish" in grey. The match is case-sensitive, so the query "Fish" would
                // leave that body unhighlighted.
                textView.setText(Html.fromHtml(text));
            }
        });

        RecyclerView recyclerView = findViewById(R.id.rv_product);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        if (configurableProductRecyclerAdapter == null) {
            configurableProductRecyclerAdapter = new ConfigurableProductRecyclerAdapter(this, products);
        }

        // Row callbacks route quantity changes into updateCart or deleteCart. A plain item click
        // does nothing.
        configurableProductRecyclerAdapter.setOnItemClickListener(new ConfigurableProductRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onIncrement(View view, int position, SubProduct subProduct, int quantity) {
                // Adding to the cart requires both a delivery location and a city in the session.
                // Without them the location picker opens instead, and this tap's quantity is not
                // written.
                if (CommonUtils.isValidString(sessionManager.getDeliveryLocation())
                        && CommonUtils.isValidString(sessionManager.getCity())) {
                    updateCart(subProduct, quantity);
                } else {
                    Intent intent = new Intent(SearchProductActivity.this, LocationByZipActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_LOCATION);
                }
            }

            @Override
            public void onDecrement(View view, int position, SubProduct subProduct, int quantity) {
                // A decrement writes the new quantity without the location check. A quantity of
                // zero is stored as an update, not a delete.
                updateCart(subProduct, quantity);
            }

            @Override
            public void onDelete(View view, int position, SubProduct subProduct) {
                // Removes every cart row for this sub-product's entity id.
                deleteCart(subProduct);
            }
        });

        emptyView = findViewById(R.id.empty_view);

        // The empty view follows the adapter's item count. The same check runs again after every
        // search response and error.
        if (configurableProductRecyclerAdapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView.setAdapter(configurableProductRecyclerAdapter);

        // The button opens the cart screen. The store-change popup also triggers it through
        // performClick.
        cfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cartIntent = new Intent(SearchProductActivity.this, CartActivity.class);
                startActivity(cartIntent);
            }
        });

        //Initialize cart loader
        getSupportLoaderManager().initLoader(CART_LOADER_ID, null, this);

    }

    /**
     * Showing google speech input dialog
     */
    private void promptSpeechInput() {
        // Asks for free-form recognition in the device's default locale. If no installed activity
        // handles the intent, a toast is shown instead of letting startActivityForResult throw.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success, the first recognition result is put into the search box and searched at
        // once.
        if (requestCode == REQ_CODE_SPEECH_INPUT) {
            if (resultCode == RESULT_OK && null != data) {

                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                mSearchView.setSearchText(result.get(0));
                getSearchResult(result.get(0));
            }
        } else if (requestCode == REQUEST_CODE_SELECT_LOCATION) {
            if (resultCode == RESULT_OK) {
                Address address = data.getParcelableExtra(LocationByZipActivity.RESULT_ADDRESS);
                LatLng latLng = data.getParcelableExtra(LocationByZipActivity.RESULT_LAT_LONG);

                // The address returned by the picker is a model Address, so setDeliveryLocation
                // sends only its addressid.
                setDeliveryLocation(address);
            }
        }
    }

    /**
     * Builds the URL from BuildConfig.BASE_URL, the path store/{storeId}/search and the query
     * parameter q. For example, store 5 and query "prawn" give path store/5/search with q=prawn;
     * any encoding is up to makeGetURL. The store ID is read at call time, so a store change from
     * setDeliveryLocation applies to the next search.
     */
    private void getSearchResult(String query) {
        showProgress(true);
        final String SEARCH_PATH = "store/" + sessionManager.getStoreID() + "/search";
        final String QUERY = "q";
        Map<String, String> params = new HashMap<>();
        params.put(QUERY, query);
        String URL = NetworkUtils.makeGetURL(BuildConfig.BASE_URL, SEARCH_PATH, params);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        showProgress(false);
                        try {
                            // The cart button is made visible on any successful response, even one
                            // with no results.
                            cfab.setVisibility(View.VISIBLE);
                            // Clearing comes after reading "data", so a reply without that key
                            // keeps the previous results. A parse failure partway through keeps
                            // the products added before it.
                            JSONArray dataArry = response.getJSONArray("data");
                            configurableProductRecyclerAdapter.clearAll();
                            for (int i = 0; i < dataArry.length(); i++) {
                                JSONObject productJson = dataArry.getJSONObject(i);
                                Product product = new Product(productJson.getInt("entity_id"),
                                        productJson.getString("type_id"),
                                        productJson.getString("sku"),
                                        productJson.getString("name"),
                                        productJson.getString("localname"),
                                        productJson.getInt("is_in_stock"),
                                        productJson.getString("image_url"),
                                        productJson.getDouble("regular_price_with_tax"),
                                        productJson.getDouble("regular_price_without_tax"));
                                // Each sub-product also carries its parent's id, name and SKU, so
                                // a cart row written from it records the parent.
                                JSONArray subProductArry = productJson.getJSONArray("sub_products");
                                for (int j = 0; j < subProductArry.length(); j++) {
                                    JSONObject subProduct = subProductArry.getJSONObject(j);
                                    SubProduct subProductObj = new SubProduct(subProduct.getInt("entity_id"),
                                            subProduct.getString("type_id"),
                                            subProduct.getString("sku"),
                                            subProduct.getString("name"),
                                            subProduct.getInt("is_in_stock"),
                                            subProduct.getInt("stock_qty"),
                                            subProduct.getString("small_image"),
                                            subProduct.getDouble("price"),
                                            subProduct.getDouble("special_price"),
                                            product.getEntityId(),
                                            product.getName(),
                                            product.getSku());
                                    product.add(subProductObj);
                                }
                                // A product is added only after all of its sub-products have been
                                // attached.
                                configurableProductRecyclerAdapter.add(product);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (configurableProductRecyclerAdapter.getItemCount() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        // On any network or HTTP error the list is emptied and the empty view is
                        // shown. A 444 status also logs the session out.
                        configurableProductRecyclerAdapter.clearAll();
                        if (configurableProductRecyclerAdapter.getItemCount() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 444) {
                                sessionManager.logoutUser();
                            }
                        }
                    }
                }
        ) {
            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends a JSON content type and the session access code in a "token" header.
                // getHeaders reads the code at the moment the request is built for sending.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        // Set retry policy if required
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue held by DailyFishSingleton.
        DailyFishSingleton.getInstance(this).addToRequestQueue(jsonRequest);
    }

    /**
     * Accepts three kinds of object. The model Address and Locations send only an addressid. An
     * android.location.Address sends latitude, longitude, a location name and a city taken from
     * its sub-admin area. Any other type posts an empty JSON object to BASE_URL + "setloc".
     */
    private void setDeliveryLocation(Object obj) {

        showProgress(true);
        JSONObject jsonLocationObj = new JSONObject();

        try {
            if (obj instanceof Address) {
                jsonLocationObj.put("addressid", ((Address) obj).getId());
            } else if (obj instanceof Locations) {
                jsonLocationObj.put("addressid", ((Locations) obj).getAddressId());
            } else if (obj instanceof android.location.Address) {
                jsonLocationObj.put("latitude", ((android.location.Address) obj).getLatitude());
                jsonLocationObj.put("longitude", ((android.location.Address) obj).getLongitude());
                // Sub-locality is preferred over locality. If both are null, an empty string is
                // sent.
                String location = "";
                if (((android.location.Address) obj).getSubLocality() != null) {
                    location = ((android.location.Address) obj).getSubLocality();
                } else if (((android.location.Address) obj).getLocality() != null) {
                    location = ((android.location.Address) obj).getLocality();
                }
                jsonLocationObj.put("location", location);
                jsonLocationObj.put("city", ((android.location.Address) obj).getSubAdminArea());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "setloc", jsonLocationObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            // The reply's data.store object supplies the city, location and
                            // storeId, all saved into the session.
                            JSONObject data = response.getJSONObject("data");
                            JSONObject store = data.getJSONObject("store");
                            sessionManager.setCity(store.getString("city"));
                            Log.d("HHHH", "location: " + store.getString("location"));
                            sessionManager.setDeliveryLocation(store.getString("location"));
                            // The old store ID is read before it is overwritten, so the comparison
                            // below can detect a store switch.
                            int storeID = sessionManager.getStoreID();
                            sessionManager.setStoreID(store.getInt("storeId"));

                            // When the store changes and the cart is not empty, a review popup is
                            // shown and a web cart refresh is started. Its change-address action
                            // opens the cart. In either case the current query is searched again
                            // against the new store.
                            if (storeID != store.getInt("storeId")) {
                                if (cfab.getCount() > 0) {
                                    CartReviewPopup cartReviewPopup = new CartReviewPopup(SearchProductActivity.this, new CartReviewPopup.OnPopupInteractionListener() {
                                        @Override
                                        public void onPopupDone(PopupWindow popupWindow) {

                                        }

                                        @Override
                                        public void onChangeAddress(PopupWindow popupWindow) {
                                            cfab.performClick();
                                        }
                                    });
                                    cartReviewPopup.showPopUpWindow();

                                    CartSyncService.startActionRefreshWebCart(SearchProductActivity.this);
                                }
                                getSearchResult(mSearchView.getQuery());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        // Any failure shows a toast. A 444 status also logs the session out,
                        // matching the search error path.
                        Toast.makeText(SearchProductActivity.this, "Unable to deliver at this location", Toast.LENGTH_LONG).show();
                        if (error.networkResponse != null && error.networkResponse.statusCode == 444) {
                            sessionManager.logoutUser();
                        }
                    }
                }
        ) {
            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        // Set retry policy if required
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        DailyFishSingleton.getInstance(SearchProductActivity.this).addToRequestQueue(jsonRequest);
    }

    /**
     * Shared progress toggle for both requests, shown on the search bar.
     */
    private void showProgress(boolean mShowProgressSearchMenu) {
        if (mShowProgressSearchMenu) {
            mSearchView.showProgress();
        } else {
            mSearchView.hideProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarting here reloads cart rows changed on other screens, such as the cart screen, so
        // row quantities and the counter stay current.
        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, final Bundle args) {

        // Caches the last cursor in mTaskData so onStartLoading can hand it back without querying
        // again. restartLoader builds a new instance with an empty cache, which forces a fresh
        // query.
        return new AsyncTaskLoader<Cursor>(this) {

            Cursor mTaskData = null;

            @Override
            protected void onStartLoading() {
                if (mTaskData != null) {
                    // Deliver any previously loaded data
                    deliverResult(mTaskData);
                } else {
                    // Force a new load
                    forceLoad();
                }
            }

            // loadInBackground() performs asynchronous loading
            @Override
            public Cursor loadInBackground() {

                try {
                    // Reads every cart row sorted by _id. Any exception yields null.
                    // onLoadFinished then clears the map but leaves the counter and adapter as
                    // they were.
                    return getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
                            null,
                            null,
                            null,
                            "_id");


                } catch (Exception e) {
                    Log.e("Ex", "Failed to asynchronously load data.");
                    e.printStackTrace();
                    return null;
                }
            }

            // deliverResult sends the result of the load, a Cursor, to the registered listener
            @Override
            public void deliverResult(Cursor data) {
                mTaskData = data;
                super.deliverResult(data);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The old cursor is closed only when a different one arrives, because the loader can
        // re-deliver the same cursor from its cache.
        if (mCursor != null && mCursor != data) mCursor.close();
        mCursor = data;

        // Update the mCartMap
        mCartMap.clear();
        if (mCursor != null && !mCursor.isClosed()) {
            if (mCursor.moveToFirst()) {
                do {
                    // Each row maps entity_id to qty. If two rows share an entity id, the later
                    // one in _id order wins.
                    mCartMap.put(mCursor.getInt(mCursor.getColumnIndex("entity_id")),
                            mCursor.getInt(mCursor.getColumnIndex("qty")));

                } while (mCursor.moveToNext());
            }
            // The counter shows the map size. For example, two sub-products with quantities 3 and
            // 1 show 2.
            cfab.setCount(mCartMap.size());
            configurableProductRecyclerAdapter.setCartMap(mCartMap);
            configurableProductRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes the held cursor and empties the map when the loader is torn down.
        if (mCursor != null) mCursor.close();
        mCursor = null;
        mCartMap.clear();
    }

    /**
     * Builds a full cart row from the sub-product and its parent fields. It updates the existing
     * row when mCartMap holds a positive quantity for the entity id, and inserts otherwise. For
     * example, with entity 12 at quantity 2, an increment to 3 updates the row and then calls
     * startActionUpdateItemInWeb("12", "3"). An id not in the map is inserted and sent with
     * startActionAddItemToWeb.
     */
    private void updateCart(SubProduct subProduct, int quantity) {
        ContentValues cartValues = new ContentValues();
        cartValues.put("product_name", subProduct.getName());
        cartValues.put("sku", subProduct.getSku());
        cartValues.put("entity_id", subProduct.getEntityId());
        cartValues.put("price", subProduct.getPrice());
        cartValues.put("qty", quantity);
        cartValues.put("parent_id", subProduct.getParentId());
        cartValues.put("parent_name", subProduct.getParentName());
        cartValues.put("parent_sku", subProduct.getParentSKU());
        cartValues.put("is_in_stock", subProduct.getIsInStock());
        cartValues.put("stock_qty", subProduct.getStockQty());
        cartValues.put("image", subProduct.getSmallImage());

        if (mCartMap != null && mCartMap.get(subProduct.getEntityId()) != null && mCartMap.get(subProduct.getEntityId()) > 0) {
            // Update the cart
            int updatedRows = getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI,
                    cartValues,
                    "entity_id=?",
                    new String[]{String.valueOf(subProduct.getEntityId())});

            // Sync Cart on web
            if (updatedRows != 0) {
                // Web sync runs only if the local update changed at least one row and the session
                // is logged in.
                if (sessionManager.isLoggedIn()) {
                    // UPDATE method requires entity_id and quantity
                    CartSyncService.startActionUpdateItemInWeb(SearchProductActivity.this,
                            String.valueOf(subProduct.getEntityId()), // entity_id
                            String.valueOf(quantity)); // quantity
                }
            }
        } else {
            //Insert the cart item
            Uri uri = getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, cartValues);
            // A null URI means the provider did not insert the row, so nothing is sent to the web.
            if(uri != null){
                // Sync Cart on web
                if (sessionManager.isLoggedIn()) {
                    // ADD method requires entity_id and quantity
                    CartSyncService.startActionAddItemToWeb(SearchProductActivity.this,
                            String.valueOf(subProduct.getEntityId()), // entity_id
                            String.valueOf(quantity)); // quantity
                }
            }

        }
        // Reloads the cart so mCartMap catches up before the next tap. Otherwise a second
        // increment could see a stale map and insert again instead of updating.
        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    /**
     * Deletes all local rows for the entity id. For a logged-in session it requests the web
     * removal whether or not any local row was deleted, then reloads the cart.
     */
    private void deleteCart(SubProduct subProduct) {
        getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI,
                "entity_id=?",
                new String[] {String.valueOf(subProduct.getEntityId())});

        // Sync Cart on web
        if(sessionManager.isLoggedIn()) {
            // REMOVE method requires entity_id
            CartSyncService.startActionRemoveItemFromWeb(SearchProductActivity.this,
                    String.valueOf(subProduct.getEntityId()));// entity_id
        }

        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

}
