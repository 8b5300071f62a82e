package dalrebex.dailyfish;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import dalrebex.dailyfish.adapters.CategorySimpleRecyclerAdapter;
import dalrebex.dailyfish.adapters.PagerImageAdapter;
import dalrebex.dailyfish.adapters.SectionRecyclerAdapter;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.dialog.AddressListDialog;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.BannerAds;
import dalrebex.dailyfish.models.Category;
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.popup.BasicAddressListPopup;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.CounterFab;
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
 * The home screen and the root of the task (OrderSuccessActivity returns here). On the first run
 * the walkthrough is shown over it, and the login screen until the user logs in or skips.
 * Its content is the store's home data: banners, the categories, and sections of products,
 * recipes, restaurants and offers, whose products go into the local cart from here. Its drawer
 * (FragmentDrawer) lists the same categories and leads to every other screen; its toolbar shows
 * and changes the delivery location.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        FragmentDrawer.FragmentDrawerListener {
    private static final int CART_LOADER_ID = 0;

    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    private SessionManager sessionManager;
    private CounterFab cfab;
    private TextView tvDeliveryLocation;
    private BasicAddressListPopup addressPopup;
    private AddressListDialog addressDialog;
    /** The saved addresses' count from the last first page; -1 until it comes, as in the popup. */
    private int addressCount = -1;

    private ArrayList<BannerAds> banners = new ArrayList<>();
    private PagerImageAdapter bannerAdapter;
    private CategorySimpleRecyclerAdapter categoryAdapter;
    private SectionRecyclerAdapter sectionAdapter;

    /**
     * The store whose home data is shown, or -1 before the first answer. A screen that changes
     * the store (the location picker) makes onResume load the home again.
     */
    private int shownStoreID = -1;

    /**
     * entity_id to quantity in the local cart, rebuilt on every cart load and shared with the
     * section adapters, which show the counts.
     */
    private HashMap<Integer, Integer> mCartMap = new HashMap<>();
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The drawer's menu: the catalogue's categories, the other screens and the account.
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(this);

        sessionManager = new SessionManager(this);
        if (savedInstanceState == null) {
            // The drawer and the cart assume a user who logged in or chose to go on as a guest.
            if (!sessionManager.isLoggedIn() && !sessionManager.isSkipped()) {
                startActivity(new Intent(this, LoginActivity.class));
            }
            // The walkthrough is an overlay: it finishes to reveal the screen below.
            if (sessionManager.isFirstRun()) {
                sessionManager.setFirstRun(false);
                startActivity(new Intent(this, WalkThroughActivity.class));
            }
        }

        ViewPager vpBanners = (ViewPager) findViewById(R.id.vp_banners);
        bannerAdapter = new PagerImageAdapter(this, banners);
        vpBanners.setAdapter(bannerAdapter);

        RecyclerView rvCategories = (RecyclerView) findViewById(R.id.rv_categories);
        rvCategories.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new CategorySimpleRecyclerAdapter(this, new ArrayList<Category>());
        rvCategories.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new CategorySimpleRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A parent category opens in tabs, one per child, as from the drawer.
                Category category = categoryAdapter.getItem(position);
                Intent intent = new Intent(MainActivity.this, category.getChildren().size() > 0
                        ? ProductTabbedListActivity.class : ProductListActivity.class);
                intent.putExtra(ProductListActivity.ARG_CATEGORY, category);
                startActivity(intent);
            }
        });

        RecyclerView rvSections = (RecyclerView) findViewById(R.id.rv_sections);
        rvSections.setLayoutManager(new LinearLayoutManager(this));
        sectionAdapter = new SectionRecyclerAdapter(this);
        rvSections.setAdapter(sectionAdapter);
        sectionAdapter.setOnItemClickListener(new SectionRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onSectionItemClick(View view, int position) {
                // A section's own row has nothing to open; its items do.
            }

            @Override
            public void onItemClick(View view, int position, JSONObject item) {
                openSectionItem(item);
            }

            @Override
            public void onDetailsClick(View view, int position, SubProduct product) {
                Intent intent = new Intent(MainActivity.this, ProductDetailsActivity.class);
                intent.putExtra(ProductDetailsActivity.ARG_SUB_PRODUCT, product);
                startActivity(intent);
            }

            @Override
            public void onIncrement(View v, int position, SubProduct product, int quantity) {
                // Adding needs a delivery location, as on the product lists. The picker sets it
                // in the session; onResume then loads the home of its store.
                if (CommonUtils.isValidString(sessionManager.getDeliveryLocation())
                        && CommonUtils.isValidString(sessionManager.getCity())) {
                    updateCart(product, quantity);
                } else {
                    startActivity(new Intent(MainActivity.this, LocationByZipActivity.class));
                }
            }

            @Override
            public void onDecrement(View v, int position, SubProduct product, int quantity) {
                updateCart(product, quantity);
            }

            @Override
            public void onDelete(View v, int position, SubProduct product) {
                deleteCart(product);
            }
        });

        cfab = (CounterFab) findViewById(R.id.fab);
        cfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CartActivity.class));
            }
        });

        tvDeliveryLocation = (TextView) findViewById(R.id.tv_delivery_location);
        tvDeliveryLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDeliveryLocation();
            }
        });
        addressPopup = new BasicAddressListPopup(this, new BasicAddressListPopup.OnPopupInteractionListener() {
            @Override
            public void onPopupDone(PopupWindow popupWindow, int requestCode) {
            }

            @Override
            public void onLocationSelected(PopupWindow popupWindow, int requestCode, Locations locationSelected) {
                setDeliveryLocation(locationSelected.getAddressId());
            }

            @Override
            public void onChangeAddress(PopupWindow popupWindow, int requestCode) {
                // The button reads "Add new address" below 10 addresses: the address book's add flow.
                if (addressCount < 10) {
                    startActivity(new Intent(MainActivity.this, LocationByZipActivity.class)
                            .putExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 1));
                    return;
                }
                addressDialog.showDialog();
                getAddresses(1);
            }
        });
        addressDialog = new AddressListDialog(this, new AddressListDialog.DialogListener() {
            @Override
            public void onItemClick(Address address) {
                setDeliveryLocation(address.getId());
            }

            @Override
            public void onEditAddress(Address address) {
                // Saving sets the session's location to the address; onResume then shows it.
                Intent intent = new Intent(MainActivity.this, EditAddressActivity.class);
                intent.putExtra(EditAddressActivity.ARG_ADDRESS, address);
                startActivity(intent);
            }

            @Override
            public void onDeleteAddress(Address address) {
                deleteAddress(address);
            }
        }, 0);

        // The cart is loaded in onResume.
        getHomeData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have changed the location, the store or the cart meanwhile.
        showDeliveryLocation();
        if (shownStoreID != -1 && shownStoreID != sessionManager.getStoreID()) {
            getHomeData();
        }
        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchProductActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recipes and restaurants open their page by id. Offers (advertisement items) have no action
     * here.
     */
    private void openSectionItem(JSONObject item) {
        try {
            JSONObject parameter = item.getJSONObject("parameter");
            switch (item.getString("type")) {
                case "recipe":
                    Intent recipe = new Intent(this, RecipeDetailsActivity.class);
                    recipe.putExtra(RecipeDetailsActivity.ARG_RECIPE_ID, parameter.getInt("recipe_id"));
                    startActivity(recipe);
                    break;
                case "restaurant":
                    Intent restaurant = new Intent(this, RestaurantDetailsActivity.class);
                    restaurant.putExtra(RestaurantDetailsActivity.ARG_RESTAURANT_ID, parameter.getInt("restaurant_id"));
                    startActivity(restaurant);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET store/{store}/home: data.banners, data.sections and data.categories (a tree). A guest
     * sends no token.
     */
    private void getHomeData() {
        final int storeID = sessionManager.getStoreID();
        send(new ShopRequest(Request.Method.GET, "store/" + storeID + "/home", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    shownStoreID = storeID;

                    banners.clear();
                    JSONArray bannerList = data.getJSONArray("banners");
                    for (int i = 0; i < bannerList.length(); i++) {
                        JSONObject banner = bannerList.getJSONObject(i);
                        banners.add(new BannerAds(banner.getString("title"), banner.getString("image"),
                                banner.getString("pathTo"), banner.getString("params")));
                    }
                    bannerAdapter.notifyDataSetChanged();

                    List<Category> categories = parseCategories(data.getJSONArray("categories"));
                    categoryAdapter.setItemList(categories);
                    drawerFragment.addCategories(categories);

                    sectionAdapter.setItemList(data.getJSONArray("sections"));
                    sectionAdapter.setCartMap(mCartMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                getHomeData();
            }
        }));
    }

    /**
     * The toolbar names the delivery location, once one is set: the place and its city.
     */
    private void showDeliveryLocation() {
        if (CommonUtils.isValidString(sessionManager.getDeliveryLocation()) && CommonUtils.isValidString(sessionManager.getCity())) {
            tvDeliveryLocation.setText(sessionManager.getDeliveryLocation() + ", " + sessionManager.getCity());
        } else {
            tvDeliveryLocation.setText(R.string.choose_delivery_location);
        }
    }

    /**
     * A logged-in customer chooses among the saved addresses, a guest among the delivery
     * locations (the picker sets the session's location itself; onResume then shows it).
     */
    private void changeDeliveryLocation() {
        if (sessionManager.isLoggedIn()) {
            addressPopup.showPopUpWindow(tvDeliveryLocation);
            getAddresses(1);
        } else {
            startActivity(new Intent(this, LocationByZipActivity.class));
        }
    }

    /**
     * GET customer/addressesnew?page=N. The first page fills the popup (and its count the
     * Noofaddress header). A load asked for while the address dialog is open starts it afresh
     * and gives it every page in turn; the popup's own load leaves the dialog alone.
     */
    private void getAddresses(final int page) {
        final boolean forDialog = addressDialog.isShowing();
        if (forDialog && page == 1) {
            addressDialog.clearAll();
        }
        final ShopRequest[] request = new ShopRequest[1];
        request[0] = new ShopRequest(Request.Method.GET, "customer/addressesnew?page=" + page, null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray addresses = response.getJSONArray("data");
                    if (page == 1) {
                        List<Locations> locations = new ArrayList<>();
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject address = addresses.getJSONObject(i);
                            locations.add(new Locations(address.getInt("entity_id"), address.getString("city"),
                                    address.getString("locations")));
                        }
                        addressPopup.updateDataSet(locations);
                        addressCount = Integer.parseInt(request[0].answerHeaders.get("Noofaddress"));
                        addressPopup.setNoOfAddresses(addressCount);
                    }
                    if (forDialog && addressDialog.isShowing()) {
                        for (int i = 0; i < addresses.length(); i++) {
                            addressDialog.addAddress(addresses.getJSONObject(i));
                        }
                        if (page < Integer.parseInt(request[0].answerHeaders.get("Noofpages"))) {
                            getAddresses(page + 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                getAddresses(page);
            }
        });
        send(request[0]);
    }

    /**
     * POST setloc with the chosen address's id, as the product screens do for a Locations. The
     * session keeps the answer's city, location and store; a new store reloads the home and
     * re-prices the web cart.
     */
    private void setDeliveryLocation(final int addressId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("addressid", addressId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(new ShopRequest(Request.Method.POST, "setloc", postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject store = response.getJSONObject("data").getJSONObject("store");
                    sessionManager.setCity(store.getString("city"));
                    sessionManager.setDeliveryLocation(store.getString("location"));
                    int activeStoreID = sessionManager.getStoreID();
                    sessionManager.setStoreID(store.getInt("storeId"));
                    showDeliveryLocation();
                    if (activeStoreID != store.getInt("storeId")) {
                        getHomeData();
                        if (!mCartMap.isEmpty()) {
                            CartSyncService.startActionRefreshWebCart(MainActivity.this);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                setDeliveryLocation(addressId);
            }
        }));
    }

    /**
     * DELETE customer/addressesnew/{id}; the dialog, which closed on the tap, opens again with
     * the addresses left.
     */
    private void deleteAddress(final Address address) {
        send(new ShopRequest(Request.Method.DELETE, "customer/addressesnew/" + address.getId(), null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                addressDialog.showDialog();
                getAddresses(1);
            }
        }, new Runnable() {
            @Override
            public void run() {
                deleteAddress(address);
            }
        }));
    }

    private void send(ShopRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * A request to the shop with the session's token (a guest has none), keeping its answer's
     * headers. No HTTP reply at all offers a retry; 444 means the session expired; any other
     * refusal shows the server's message.
     */
    private class ShopRequest extends JsonObjectRequest {
        final Map<String, String> answerHeaders = new HashMap<>();

        ShopRequest(int method, String path, JSONObject body, Response.Listener<JSONObject> listener, final Runnable retry) {
            super(method, BuildConfig.BASE_URL + path, body, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse == null) {
                        NoInternetDialog noInternetDialog = new NoInternetDialog(MainActivity.this, new NoInternetDialog.DialogListener() {
                            @Override
                            public void onRetryClick() {
                                retry.run();
                            }
                        }, 1);
                        noInternetDialog.showDialog();
                    } else if (error.networkResponse.statusCode == 444) {
                        sessionManager.logoutUser();
                    } else {
                        try {
                            String message = new JSONObject(new String(error.networkResponse.data)).getJSONObject("data")
                                    .getJSONObject("messages").getJSONArray("error").getJSONObject(0).getString("message");
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            if (sessionManager.getAccessCode() != null) {
                headers.put("token", sessionManager.getAccessCode());
            }
            return headers;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            answerHeaders.putAll(response.headers);
            return super.parseNetworkResponse(response);
        }
    }

    /**
     * Each node is {id, name, image, children[]}, children in the same shape.
     */
    private static List<Category> parseCategories(JSONArray array) throws JSONException {
        List<Category> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject node = array.getJSONObject(i);
            JSONArray children = node.optJSONArray("children");
            list.add(new Category(node.getString("name"), node.getInt("id"), node.optString("image", null),
                    children == null ? null : parseCategories(children)));
        }
        return list;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return new AsyncTaskLoader<Cursor>(this) {
            Cursor mTaskData = null;

            @Override
            protected void onStartLoading() {
                if (mTaskData != null) {
                    deliverResult(mTaskData);
                } else {
                    forceLoad();
                }
            }

            @Override
            public Cursor loadInBackground() {
                try {
                    return getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI, null, null, null, "_id");
                } catch (Exception e) {
                    Log.e("Ex", "Failed to asynchronously load data.");
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void deliverResult(@Nullable Cursor data) {
                mTaskData = data;
                super.deliverResult(data);
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (mCursor != null && mCursor != cursor) mCursor.close();
        mCursor = cursor;
        mCartMap.clear();
        if (mCursor != null && !mCursor.isClosed()) {
            if (mCursor.moveToFirst()) {
                do {
                    mCartMap.put(mCursor.getInt(mCursor.getColumnIndex("entity_id")), mCursor.getInt(mCursor.getColumnIndex("qty")));
                } while (mCursor.moveToNext());
            }
            // The badge counts distinct products, as on the other screens.
            cfab.setCount(mCartMap.size());
            sectionAdapter.setCartMap(mCartMap);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mCursor != null) mCursor.close();
        mCursor = null;
        mCartMap.clear();
    }

    /**
     * qty is the new quantity, not a step. A product already in the cart is updated, a new one
     * inserted; a logged-in user's web cart follows.
     */
    private void updateCart(SubProduct subProduct, int qty) {
        ContentValues values = new ContentValues();
        values.put("product_name", subProduct.getName());
        values.put("sku", subProduct.getSku());
        values.put("entity_id", subProduct.getEntityId());
        values.put("price", subProduct.getPrice());
        values.put("qty", qty);
        values.put("parent_id", subProduct.getParentId());
        values.put("parent_name", subProduct.getParentName());
        values.put("parent_sku", subProduct.getParentSKU());
        values.put("is_in_stock", subProduct.getIsInStock());
        values.put("stock_qty", subProduct.getStockQty());
        values.put("image", subProduct.getSmallImage());

        if (mCartMap.get(subProduct.getEntityId()) != null && mCartMap.get(subProduct.getEntityId()) > 0) {
            int result = getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI, values, "entity_id=?",
                    new String[]{String.valueOf(subProduct.getEntityId())});
            if (result != 0 && sessionManager.isLoggedIn()) {
                CartSyncService.startActionUpdateItemInWeb(this, String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
            }
        } else {
            Uri result = getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, values);
            if (result != null && sessionManager.isLoggedIn()) {
                CartSyncService.startActionAddItemToWeb(this, String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
            }
        }
        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    private void deleteCart(SubProduct subProduct) {
        getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI, "entity_id=?",
                new String[]{String.valueOf(subProduct.getEntityId())});
        if (sessionManager.isLoggedIn()) {
            CartSyncService.startActionRemoveItemFromWeb(this, String.valueOf(subProduct.getEntityId()));
        }
        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }
}
