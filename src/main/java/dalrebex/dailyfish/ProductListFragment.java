/*
 * Shows the products of one category for the current store in a paged list and lets the user
 * change cart quantities held in a local content provider. Pages come from Volley GET requests:
 * the TotalPages response header sets maxPages, and each reply either clears the adapter (page 1)
 * or appends to it, then advances page or turns paging off. Scrolling to the bottom of the
 * NestedScrollView asks for the next page, while a sort choice or onProductReload starts again
 * from page 1. A cursor loader reads the cart rows into mCartMap, which the adapter uses for
 * quantities; each cart insert, update or delete restarts that loader and, for a logged-in
 * session, starts a CartSyncService action for the same item.
 */
package dalrebex.dailyfish;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.ConfigurableProductRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.dialog.SortDialog;
import dalrebex.dailyfish.models.Category;
import dalrebex.dailyfish.models.Product;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.NetworkUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.florent37.fiftyshadesof.FiftyShadesOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the cart cursor's loader callbacks and as the sort dialog's listener, so both the cart
 * query and the sort choice report back here.
 */
public class ProductListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SortDialog.DialogListener {

    /**
     * Bundle key under which newInstance stores the category and onCreate reads it back.
     */
    private static final String ARG_CATEGORY = "category";
    /**
     * Set only from the arguments; onCreateView and every fetch call category.getId(), so the
     * fragment must be built through newInstance.
     */
    Category category;

    private NestedScrollView nsvProductContent;
    private RecyclerView rvProduct;
    private LinearLayout llPlaceholder;
    private List<Product> products = new ArrayList<>();
    private ConfigurableProductRecyclerAdapter configurableProductRecyclerAdapter;
    LinearLayoutManager linearLayoutManager;
    private OnFragmentInteractionListener mListener;
    private ConnectionManager connectionManager;
    private SessionManager sessionManager;
    /**
     * Single loader id, shared by initLoader and every restartLoader call so they all address the
     * same cart query.
     */
    private static final int CART_LOADER_ID = 0;
    /**
     * Cursor last delivered by the loader; it is closed when a different cursor replaces it or the
     * loader resets.
     */
    Cursor mCursor;
    /**
     * Maps a cart row's entity_id to its qty; rebuilt on each load, and updateCart reads it to
     * choose between update and insert.
     */
    private HashMap<Integer, Integer> mCartMap = new HashMap<>();
    FiftyShadesOf fiftyShadesOf;
    /**
     * -1 until a response header has been parsed; parseNetworkResponse always sets it before
     * onResponse compares page against it.
     */
    private int maxPages = -1;
    /**
     * 1-based number of the next page to request; it is advanced only after a reply arrives.
     */
    private int page = 1;
    /**
     * Cleared once the last page has arrived, which stops the scroll listener from asking for
     * more.
     */
    private boolean paging = true;
    /**
     * True while a page request is in flight, so the scroll listener does not start a second one.
     */
    private boolean loading = false;
    /**
     * Kept so a newer request can cancel the one still in flight.
     */
    private JsonObjectRequest jsonObjectRequest;

    /**
     * Sort parameters chosen in the sort dialog; null leaves them out of the request.
     */
    String direction = null, order = null;

    public ProductListFragment() {

    }

    public static ProductListFragment newInstance(Category category) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called and the sort item to appear.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            category = getArguments().getParcelable(ARG_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_tabbed_list, container, false);
        nsvProductContent = (NestedScrollView) rootView.findViewById(R.id.nsv_product_content);
        rvProduct = (RecyclerView) rootView.findViewById(R.id.rv_product);

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(getActivity());

        llPlaceholder = (LinearLayout) rootView.findViewById(R.id.ll_placeholder);

        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvProduct.setLayoutManager(linearLayoutManager);
        // The RecyclerView is laid out inside the NestedScrollView, which does the scrolling, so
        // paging listens to the scroll view rather than the list.
        rvProduct.setNestedScrollingEnabled(false);
        rvProduct.hasFixedSize();

        // The adapter lives as long as the fragment, so when only the view is recreated the loaded
        // products are reused and page 1 is not fetched again.
        if (configurableProductRecyclerAdapter == null) {
            configurableProductRecyclerAdapter = new ConfigurableProductRecyclerAdapter(getActivity(), products);

            page = 1;
            getProductList(category.getId());
        }


        // Increments need a delivery location and city in the session; decrements and deletes skip
        // that check, so an existing cart line can always be reduced.
        configurableProductRecyclerAdapter.setOnItemClickListener(new ConfigurableProductRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // nothing to be kept here
            }

            @Override
            public void onIncrement(View view, int position, SubProduct product, int quantity) {
                // With either value missing, the host is told through onLocationNotSelected and
                // the cart is left unchanged.
                if (CommonUtils.isValidString(sessionManager.getDeliveryLocation()) &&
                        CommonUtils.isValidString(sessionManager.getCity())) {
                    updateCart(product, quantity);
                } else {
                    mListener.onLocationNotSelected();
                }
            }

            @Override
            public void onDecrement(View view, int position, SubProduct product, int quantity) {
                updateCart(product, quantity);
            }

            @Override
            public void onDelete(View view, int position, SubProduct product) {
                deleteCart(product);
            }

        });

        // Loads the next page when the user scrolls down to the end of the list.
        nsvProductContent.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int diff = (oldScrollY - scrollY);

                // diff is old minus new, so it is zero or negative when scrolling down; e.g.
                // oldScrollY 300 and scrollY 420 give -120 and the end check runs, while scrolling
                // up is ignored.
                if (diff <= 0) {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // End of list when the first visible position plus the visible count reaches
                    // the total; e.g. first visible 6 with 4 on screen in a list of 10 gives 10 >=
                    // 10.
                    if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = false;

                        if (paging) {
                            getProductList(category.getId());
                        }

                    }
                }
            }
        });

        rvProduct.setAdapter(configurableProductRecyclerAdapter);


        return rootView;
    }

    /**
     * Restarts from page 1 without clearing the list first; the page-1 reply clears the adapter
     * before adding.
     */
    public void onProductReload() {
        page = 1;
        paging = true;
        getProductList(category.getId());
    }

    /**
     * Without a connection it only shows a retry dialog whose retry calls back here with the same
     * cid; otherwise it requests the current page and marks loading.
     */
    private void getProductList(final int cid) {
        if (!NetworkUtils.isOnline(getActivity())) {
            NoInternetDialog noInternetDialog = new NoInternetDialog(getActivity(), new NoInternetDialog.DialogListener() {
                @Override
                public void onRetryClick() {
                    getProductList(cid);
                }
            }, 1);

            noInternetDialog.showDialog();
            return;
        }

        showProgress(true);
        loading = true;

        // Query parameters: the current page always, plus dir and order only when a sort has been
        // chosen.
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", page + "");
        if (direction != null) params.put("dir", direction);
        if (order != null) params.put("order", order);

        // Endpoint path is store/{store id}/category/{cid}/sproduct, so results depend on the
        // store held by the session.
        String url = NetworkUtils.makeGetURL(
                BuildConfig.BASE_URL,
                "store/" + sessionManager.getStoreID() + "/category/" + cid
                        + "/sproduct", params);

        // A reload or a new sort drops a page request still in flight, so that its reply is not
        // mixed into the new list.
        if (jsonObjectRequest != null) jsonObjectRequest.cancel();
        jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        loading = false;

                        try {
                            JSONArray productArray = response.getJSONArray("data");

                            // Page 1 replaces the list; later pages append. If the reply has no
                            // data array the exception is thrown before this, so the list and page
                            // stay as they were.
                            if (page == 1) configurableProductRecyclerAdapter.clearAll();

                            // page moves on only while pages remain; e.g. with TotalPages 3, page
                            // 1 becomes 2 and 2 becomes 3, and the reply to page 3 turns paging
                            // off.
                            if (page < maxPages) {
                                page = page + 1;
                            } else {
                                paging = false;
                            }


                            // Each product is parsed on its own, so one with a missing or mistyped
                            // key is skipped and the rest are still added.
                            for (int index = 0; index < productArray.length(); index++) {
                                try {
                                    JSONObject product = productArray.getJSONObject(index);
                                    Product productObj = new Product(
                                            product.getInt("entity_id"), product.getString("type_id"),
                                            product.getString("sku"), product.getString("name"),
                                            product.getString("localname"),
                                            product.getInt("is_in_stock"), product.getString("image_url"),
                                            product.getDouble("regular_price_with_tax"),
                                            product.getDouble("regular_price_without_tax"));

                                    // Each sub product carries its parent's id, name and sku,
                                    // which updateCart later writes into the cart row.
                                    JSONArray subProductArray = product.getJSONArray("sub_products");
                                    for (int subIndex = 0; subIndex < subProductArray.length(); subIndex++) {
                                        JSONObject subProduct = subProductArray.getJSONObject(subIndex);

                                        SubProduct subProductObj = new SubProduct(
                                                subProduct.getInt("entity_id"), subProduct.getString("type_id"),
                                                subProduct.getString("sku"), subProduct.getString("name"),
                                                subProduct.getInt("is_in_stock"), subProduct.getInt("stock_qty"),
                                                subProduct.getString("small_image"),
                                                subProduct.getDouble("price"), subProduct.getDouble("special_price"),
                                                productObj.getEntityId(), productObj.getName(), productObj.getSku());

                                        productObj.add(subProductObj);
                                    }

                                    configurableProductRecyclerAdapter.add(productObj);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the progress placeholder
                        showProgress(false);
                        loading = false;

                        // No network response means the request never got an HTTP reply (e.g. a
                        // timeout), so a retry dialog is shown; status 444 ends the session, and
                        // other statuses only hide the progress view.
                        if (error.networkResponse == null) {
                            NoInternetDialog noInternetDialog = new NoInternetDialog(getActivity(), new NoInternetDialog.DialogListener() {
                                @Override
                                public void onRetryClick() {
                                    getProductList(cid);
                                }
                            }, 1);
                            noInternetDialog.showDialog();
                        } else if (error.networkResponse.statusCode == 444) {
                            sessionManager.logoutUser();
                        }

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            // Runs on Volley's worker thread before onResponse, so maxPages is already set when
            // the listener advances page.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Log.d("Header", response.headers.toString());
                Log.d("TotalItems", "" + response.headers.get("TotalItems"));
                Log.d("TotalPages", "" + response.headers.get("TotalPages"));

                // Reads the page count from the TotalPages response header.
                maxPages = Integer.parseInt(response.headers.get("TotalPages"));

                return super.parseNetworkResponse(response);
            }
        };

        //Adding the retry policy to every request
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                BuildConfig.NETWORK_TIMEOUT,
                1,
                1.0f
        ));

        //Adding the request to global request queue
        DailyFishSingleton.getInstance(getActivity()).addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Showing starts a shimmer on the placeholder and keeps that instance; hiding stops the
     * instance from the latest show, so calls are expected to pair show then hide.
     */
    private void showProgress(boolean isShow) {
        if(isShow) {
            fiftyShadesOf = FiftyShadesOf.with(getActivity()).on(llPlaceholder).start();
            llPlaceholder.setVisibility(View.VISIBLE);
        } else {
            llPlaceholder.setVisibility(View.GONE);
            fiftyShadesOf.stop();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_product_list, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The dialog gets the current direction and order so it can show the active sort.
        if (id == R.id.action_filter) {
            Bundle bundle = new Bundle();
            bundle.putString(SortDialog.KEY_TITLE, getResources().getString(R.string.action_sort));
            bundle.putString(SortDialog.KEY_DIRECTION, direction);
            bundle.putString(SortDialog.KEY_ORDER, order);

            SortDialog sortDialog = new SortDialog(this);
            // A dialog recreated by the framework finds this fragment again as its target.
            sortDialog.setTargetFragment(this, 0);
            sortDialog.setArguments(bundle);
            sortDialog.show(getFragmentManager(), "action_bar_frag");
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A new sort resets paging to page 1 and clears the list at once, so the old order is gone
     * before the new reply arrives.
     */
    @Override
    public void onSelectionDone(String direction, String order) {
        this.direction = direction;
        this.order = order;

        page = 1; paging = true;
        configurableProductRecyclerAdapter.clearAll();
        getProductList(category.getId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /*
         * Initializes the CursorLoader. The CART_LOADER_ID value
         * is eventually passed to onCreateLoader().
         */
        getLoaderManager().initLoader(CART_LOADER_ID, null, this);

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Requeries the cart every time the fragment resumes, so changes made on other screens
        // show in the quantities here.
        getLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }


    /**
     *  Interface method implementations to enable CartDetails access
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderArgs) {
        // Keeps the last cursor it delivered and hands it straight back when loading starts again,
        // querying only when it has none.
        return new AsyncTaskLoader<Cursor>(getActivity()) {
            Cursor mTaskData = null;

            @Override
            protected void onStartLoading() {
                if (mTaskData != null) { // Delivers any previously loaded data immediately
                    deliverResult(mTaskData);
                } else {      // Force a new load
                    forceLoad();
                }
            }

            @Override
            public Cursor loadInBackground() {
                // Query all cart rows in the background, sorted by _id to keep insertion order
                String sortOrder = "_id";

                try {
                    // Reads every column of every cart row, ordered by _id; any failure gives null
                    // instead of a cursor.
                    return getActivity().getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
                            null,
                            null,
                            null,
                            sortOrder);
                } catch (Exception e) {
                    Log.e("Ex", "Failed to asynchronously load data.");
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void deliverResult(Cursor cursor) {
                mTaskData = cursor;
                super.deliverResult(cursor);
            }
        };

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The old cursor is closed only when a different one replaces it, so a cached cursor
        // delivered again stays open.
        if (mCursor != null && mCursor != data) mCursor.close();
        mCursor = data;
        mCartMap.clear();
        // A null or closed cursor leaves the map empty and does not touch the adapter or the cart
        // count.
        if (mCursor != null && !mCursor.isClosed()) {
            if (mCursor.moveToFirst()) {
                do {
                    // If two rows share an entity_id, the later one by _id sets the quantity.
                    mCartMap.put(mCursor.getInt(mCursor.getColumnIndex("entity_id")), mCursor.getInt(mCursor.getColumnIndex("qty")));
                } while (mCursor.moveToNext());
            }

            // Counts distinct cart lines, not units; two items with quantities 3 and 1 give a
            // count of 2.
            onCartCountUpdated(mCartMap.size());
            configurableProductRecyclerAdapter.setCartMap(mCartMap);
            configurableProductRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Since this Loader's data is now invalid, we close the cursor and
         * clear the cart map built from it.
         */
        if (mCursor != null) mCursor.close();
        mCursor = null;
        mCartMap.clear();
    }

    /**
     * Writes the sub product's details with the new quantity into the cart and restarts the loader
     * so the adapter sees the change.
     */
    private void updateCart(SubProduct subProduct, int qty) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("product_name", subProduct.getName());
        contentValues.put("sku", subProduct.getSku());
        contentValues.put("entity_id", subProduct.getEntityId());
        contentValues.put("price", subProduct.getPrice());
        contentValues.put("qty", qty);
        contentValues.put("parent_id", subProduct.getParentId());
        contentValues.put("parent_name", subProduct.getParentName());
        contentValues.put("parent_sku", subProduct.getParentSKU());
        contentValues.put("is_in_stock", subProduct.getIsInStock());
        contentValues.put("stock_qty", subProduct.getStockQty());
        contentValues.put("image", subProduct.getSmallImage());

        // An item already in the map with quantity above zero is updated by entity_id; e.g. an
        // entry of 2 and a new qty of 3 updates that row, while a missing entry or 0 inserts a new
        // row.
        if (mCartMap != null && mCartMap.get(subProduct.getEntityId()) != null
                && mCartMap.get(subProduct.getEntityId()) > 0) {
            int number_of_rows_updated = getActivity().getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI,
                    contentValues, "entity_id=?", new String[]{String.valueOf(subProduct.getEntityId())});
            // The server is told only when a local row actually changed and the session is logged
            // in.
            if(number_of_rows_updated != 0 && sessionManager.isLoggedIn()) {
                CartSyncService.startActionUpdateItemInWeb(getActivity(), String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
            }
        } else {
            Uri uri = getActivity().getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, contentValues);
            // The server is told only when the insert returned a row URI and the session is logged
            // in.
            if(uri != null && sessionManager.isLoggedIn()) {
                CartSyncService.startActionAddItemToWeb(getActivity(), String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
            }
        }

        /*
        * Since the cart data has just been updated, we reload the loader.
        * That way our data can be updated in the UI
        */
        getLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    /**
     * Removes every cart row with this entity_id, tells the server when logged in, and restarts
     * the loader so the list updates.
     */
    private void deleteCart(SubProduct subProduct) {
        getActivity().getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI, "entity_id=?", new String[]{String.valueOf(subProduct.getEntityId())});
        if(sessionManager.isLoggedIn()) {
            CartSyncService.startActionRemoveItemFromWeb(getActivity(), String.valueOf(subProduct.getEntityId()));
        }
        /*
        * Since the cart data has just been updated, we reload the loader.
        * That way our data can be updated in the UI
        */
        getLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    /**
     * Passes the count to the host; after onDetach the listener is null and the count is dropped.
     */
    public void onCartCountUpdated(int cartCount) {
        if (mListener != null) {
            mListener.onCartCountUpdated(cartCount);
        }
    }

    /**
     * Fails at once if the host activity does not implement OnFragmentInteractionListener, since
     * cart count and location prompts go through it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity: it receives the number of distinct cart lines and is asked
     * to handle an add made before a location is chosen.
     */
    public interface OnFragmentInteractionListener {
        void onCartCountUpdated(int newCartCount);
        void onLocationNotSelected();
    }
}
