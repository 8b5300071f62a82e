/*
 * Shows the shopping cart from a local content provider table, plus a server-computed summary,
 * applied deals, a gift prompt, a thermal bag bar and a strip of recommended products. A loader
 * queries the cart table, and onLoadFinished swaps the cursor into the list adapter. It also
 * rebuilds an entity-id-to-quantity map, which decides insert versus update on the next change,
 * and toggles the empty, summary and recommendation views. Quantity changes from the cart list,
 * the recommended strip and the thermal bag popup all go through updateCart or deleteCart. These
 * write the table, start a matching CartSyncService action when logged in, restart the loader and
 * schedule a debounced full cart fetch. The host activity must implement
 * OnFragmentInteractionListener, and the public onCartInfoUpdated and onCartSyncStatusChange take
 * the cart JSON string and the sync progress state.
 */
package dalrebex.dailyfish;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dalrebex.dailyfish.adapters.CartAppliedCouponRecyclerAdapter;
import dalrebex.dailyfish.adapters.CartRecyclerAdapter;
import dalrebex.dailyfish.adapters.SimpleProductSquareRecycleAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.connectivity.UnauthorisedAccessException;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.dialog.ComplimentaryListDialog;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.popup.RemoveOutOfStockPopup;
import dalrebex.dailyfish.popup.ThermalBagPopup;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.BetterRecyclerView;
import dalrebex.dailyfish.utils.CustomNestedScrollView;
import dalrebex.dailyfish.utils.SessionManager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The single loader ID used by initLoader and every restartLoader, so each restart replaces
     * the same cart loader instead of adding another.
     */
    private static final int CART_LOADER_ID = 0;

    /**
     * Static, so it is shared by every instance and outlives any one fragment. onLoadFinished
     * checks only for exactly 1, which the thermal bag popup's onHaveBag sets; the starting -1,
     * like any other value, shows the default message.
     */
    public static int haveThermalBag = -1;

    private OnFragmentInteractionListener mListener;

    private FrameLayout flCartContent;

    private SwipeRefreshLayout srlCart;
    private CustomNestedScrollView nsvCartContent;

    private TextView tvOrderItems;

    private RecyclerView rvCart;

    private CardView cvSummary;

    private LinearLayout llComplimentary;
    private ImageView ivComplimentaryIcon;
    private TextView tvComplimentaryPrompt;

    private LinearLayout llDiscounts;
    private TextView tvDiscounts;
    private ImageView ivDiscounts;
    private RecyclerView rvDiscounts;

    private LinearLayout llSubTotal;
    private TextView tvSubTotal;
    private LinearLayout llDeliveryCharges;
    private TextView tvDeliveryCharges;
    private LinearLayout llFishCoins;
    private TextView tvFishCoins;
    private LinearLayout llDiscountAmount;
    private TextView tvDiscountAmount;
    private LinearLayout llGrandTotal;
    private TextView tvGrandTotal;

    private CardView cvThermalBagBar;
    private LinearLayout llThermalBagBar;
    private TextView tvThermalMsg;
    private TextView tvBuyThermalBag;

    private CardView cvRecommendedProducts;
    private TextView tvRecommendedProducts;
    private BetterRecyclerView rvRecommendedProducts;

    private LinearLayout emptyView;
    private LottieAnimationView animationView;
    private AppCompatButton btContinueShopping;

    private SessionManager sessionManager;
    private ConnectionManager connectionManager;
    private CartRecyclerAdapter cartRecyclerAdapter;
    private CartAppliedCouponRecyclerAdapter cartAppliedCouponRecyclerAdapter;
    private SimpleProductSquareRecycleAdapter simpleProductSquareRecycleAdapter;

    /**
     * Entity id to cart quantity, cleared and refilled on each load. updateCart reads it to choose
     * between updating an existing row and inserting a new one, and the same instance is handed to
     * the recommended adapter and the thermal bag popup.
     */
    private HashMap<Integer, Integer> mCartMap = new HashMap<>();

    ThermalBagPopup thermalBagPopup;
    RemoveOutOfStockPopup removeOutOfStockPopup;

    /**
     * Delay in milliseconds before the debounced full cart fetch after a local change; each new
     * change restarts the wait.
     */
    private static final int REFRESH_HANDLER_INTERVAL = 1000;
    /**
     * Grand total last passed to onCartCountUpdated, compared against the gift cut-off when the
     * gift prompt is tapped; it is -1 until the first call.
     */
    private double totalAmount = -1;
    /**
     * Raw cart JSON from the last onCartInfoUpdated. While it is null, taps on the gift prompt and
     * the discounts row do nothing.
     */
    private String info = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);

        flCartContent = rootView.findViewById(R.id.fl_cart_content);

        srlCart = rootView.findViewById(R.id.srl_cart);
        nsvCartContent = rootView.findViewById(R.id.nsv_cart_content);
        tvOrderItems = rootView.findViewById(R.id.tv_order_items);

        rvCart = rootView.findViewById(R.id.rv_cart);

        llComplimentary = rootView.findViewById(R.id.ll_complimentary);
        ivComplimentaryIcon = rootView.findViewById(R.id.iv_complimentary_icon);
        tvComplimentaryPrompt = rootView.findViewById(R.id.tv_complimentary_prompt);

        cvSummary = rootView.findViewById(R.id.cv_summary);

        llDiscounts = rootView.findViewById(R.id.ll_discounts);
        tvDiscounts = rootView.findViewById(R.id.tv_discounts);
        ivDiscounts = rootView.findViewById(R.id.iv_discounts);
        rvDiscounts = rootView.findViewById(R.id.rv_discounts);

        llSubTotal = rootView.findViewById(R.id.ll_sub_total);
        tvSubTotal = rootView.findViewById(R.id.tv_sub_total);
        llDeliveryCharges = rootView.findViewById(R.id.ll_delivery_charges);
        tvDeliveryCharges = rootView.findViewById(R.id.tv_delivery_charges);
        llFishCoins =  rootView.findViewById(R.id.ll_fish_coins);
        tvFishCoins = rootView.findViewById(R.id.tv_fish_coins);
        llDiscountAmount = rootView.findViewById(R.id.ll_discount_amount);
        tvDiscountAmount = rootView.findViewById(R.id.tv_discount_amount);
        llGrandTotal = rootView.findViewById(R.id.ll_grand_total);
        tvGrandTotal = rootView.findViewById(R.id.tv_grand_total);

        cvThermalBagBar = rootView.findViewById(R.id._cv_thermal_bag_bar);
        llThermalBagBar = rootView.findViewById(R.id.ll_thermal_bag_bar);
        tvThermalMsg = rootView.findViewById(R.id.tv_thermal_msg);
        tvBuyThermalBag = rootView.findViewById(R.id.tv_buy_thermal_bag);

        cvRecommendedProducts = rootView.findViewById(R.id.cv_recommended_products);
        tvRecommendedProducts = rootView.findViewById(R.id.tv_recommended_products);
        rvRecommendedProducts = rootView.findViewById(R.id.rv_recommended_products);

        emptyView = rootView.findViewById(R.id.empty_view);
        animationView = rootView.findViewById(R.id.animation_view);
        btContinueShopping = rootView.findViewById(R.id.bt_continue_shopping);

        connectionManager = new ConnectionManager();

        sessionManager = new SessionManager(getActivity());

        // Built here rather than at the field because it needs sessionManager. The login check is
        // repeated when it fires, since it runs a second after it was posted.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (sessionManager.isLoggedIn()) {
                    CartSyncService.startActionFetchCartFromWeb(getActivity());
                }
            }
        };

        // A swipe calls onRefresh below, which only fetches for logged-in users.
        srlCart.setOnRefreshListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvCart.setLayoutManager(layoutManager);

        btContinueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // The popup's quantity callbacks reuse the same updateCart and deleteCart paths as the
        // cart list, so its changes are stored and synced the same way.
        thermalBagPopup = new ThermalBagPopup(getActivity(), new ThermalBagPopup.OnPopupInteractionListener() {
            @Override
            public void onIncrement(View anchor, int position, SubProduct subProduct, int qty) {
                updateCart(subProduct, qty);
            }

            @Override
            public void onDecrement(View anchor, int position, SubProduct subProduct, int qty) {
                updateCart(subProduct, qty);
            }

            @Override
            public void onDelete(View anchor, int position, SubProduct subProduct) {
                deleteCart(subProduct);
            }

            @Override
            public void onHaveBag(PopupWindow window, int qty) {
                // Setting the flag alone does not change the screen; restarting the loader makes
                // onLoadFinished run again and switch to the red have-bag message.
                haveThermalBag = 1;
                getLoaderManager().restartLoader(CART_LOADER_ID, null, CartFragment.this);
            }

            @Override
            public void onOutOfStock(PopupWindow window, int qty) {
                MessagePopup messagePopup = new MessagePopup(getActivity());
                messagePopup.showPopUpWindow(R.string.popup_thermal_bag_out_of_stock_title, R.string.popup_thermal_bag_out_of_stock_message, true, false);
            }

            @Override
            public void onPopupDone(PopupWindow window, int qty) {

            }

        });

        removeOutOfStockPopup = new RemoveOutOfStockPopup(getActivity(), new RemoveOutOfStockPopup.OnPopupInteractionListener() {
            @Override
            public void onRemoveClick(PopupWindow window) {

                // The removal itself runs in the sync service. onLoadFinished shows this popup
                // again on each load for as long as the adapter still reports an out-of-stock row.
                CartSyncService.startActionRemoveOutOfStock(getActivity());

            }

            @Override
            public void onPopupDone(PopupWindow window) {
            }

        });

        // Once the total reaches the cut-off, the gift prompt lists the cart's deals; the chosen
        // one is applied as the discounts screen applies a deal.
        llComplimentary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks are needed: info supplies the dealsAvailable array, and the total
                // must have reached the cut-off. With a cut-off of 500, a total of 499.5 ignores
                // the tap and 500 opens the list.
                if (info != null && totalAmount >= sessionManager.getComplimentaryCutOffAmount()) {
                    try {
                        new ComplimentaryListDialog(getActivity(), new ComplimentaryListDialog.DialogListener() {
                            @Override
                            public void onItemSelected(int position, JSONObject selected) {
                                // optString gives an empty string when the deal has no value key,
                                // which is the same coupon value the applied-coupon click sends.
                                applyCoupon(selected.optString("value"));
                            }
                        }, 0).showDialog(new JSONObject(info).getJSONArray("dealsAvailable"));
                    } catch (JSONException e) {
                        // Reached when info has no dealsAvailable array; no dialog is shown.
                        e.printStackTrace();
                    }
                }
            }
        });

        tvBuyThermalBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thermalBagPopup.showPopUpWindow();
            }
        });

        llDiscounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (info != null) {
                    // The host receives the whole cart JSON string unparsed.
                    mListener.onApplyDiscounts(info);
                }

            }
        });

        // The adapter is created only once per fragment instance, so it is kept when the view is
        // rebuilt, while the listener and decoration below are set again on each onCreateView.
        if (cartRecyclerAdapter == null) {
            cartRecyclerAdapter = new CartRecyclerAdapter(getActivity());
        }

        // Scrolling is left to the enclosing nested scroll view so the cart list, summary and
        // recommendations scroll as one page.
        rvCart.setNestedScrollingEnabled(false);

        cartRecyclerAdapter.setOnItemClickListener(new CartRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View anchor, int pos) {

            }

            @Override
            public void onIncrement(View anchor, int position, SubProduct subProduct, int qty) {
                updateCart(subProduct, qty);
            }

            @Override
            public void onDecrement(View anchor, int position, SubProduct subProduct, int qty) {
                updateCart(subProduct, qty);
            }

            @Override
            public void onDelete(View anchor, int position, SubProduct subProduct) {
                deleteCart(subProduct);
            }

        });
        rvCart.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvCart.setAdapter(cartRecyclerAdapter);

        // Unlike the cart adapter, this one is recreated on every onCreateView, so its
        // recommendations are reloaded by the fetch further down.
        simpleProductSquareRecycleAdapter = new SimpleProductSquareRecycleAdapter(getActivity(), true);
        rvRecommendedProducts.setAdapter(simpleProductSquareRecycleAdapter);
        rvRecommendedProducts.setNestedScrollingEnabled(false);

        simpleProductSquareRecycleAdapter.setOnItemClickListener(new SimpleProductSquareRecycleAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View anchor, int pos, SubProduct subProduct) {

            }

            @Override
            public void onIncrement(View anchor, int position, SubProduct subProduct, int qty) {
                updateCart(subProduct, qty);
            }

            @Override
            public void onDecrement(View anchor, int position, SubProduct subProduct, int qty) {
                updateCart(subProduct, qty);
            }

            @Override
            public void onDelete(View anchor, int position, SubProduct subProduct) {
                deleteCart(subProduct);
            }

            @Override
            public void onDetailsClick(View anchor, int pos, SubProduct subProduct) {
                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                intent.putExtra(ProductDetailsActivity.ARG_SUB_PRODUCT, subProduct);
                startActivity(intent);
            }

        });

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvRecommendedProducts.setLayoutManager(horizontalLayoutManager);
        rvRecommendedProducts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL));

        // The horizontal strip keeps a fixed size, so item changes don't trigger a full relayout
        // of the strip.
        rvRecommendedProducts.setHasFixedSize(true);

        cartAppliedCouponRecyclerAdapter = new CartAppliedCouponRecyclerAdapter(getActivity(), true);

        rvDiscounts.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvDiscounts.addItemDecoration(new dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        rvDiscounts.setAdapter(cartAppliedCouponRecyclerAdapter);
        cartAppliedCouponRecyclerAdapter.setOnItemClickListener(new CartAppliedCouponRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // Any applied-coupon row click sends an empty coupon value through the same
                // request used to apply a deal; the position is not used.
                applyCoupon("");
            }

        });

        if (sessionManager.isLoggedIn()) {
            // Recommendations are fetched only for logged-in users. The serial executor queues
            // this task behind any other AsyncTask on that executor.
            new getRecommendedProducts().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (sessionManager.isSkipped()) {

        }

        // Pull-to-refresh is disabled for guests because onRefresh would have nothing to fetch for
        // them.
        if(sessionManager.isLoggedIn()){
            srlCart.setEnabled(true);
        }else{
            srlCart.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initLoader reuses an existing loader with this ID, so a recreated view gets the cached
        // cursor through onStartLoading instead of a new query.
        getLoaderManager().initLoader(CART_LOADER_ID, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderArgs) {
        // Each restartLoader creates a fresh instance of this loader, so its cache is empty and
        // the first start always runs a new query.
        return new AsyncTaskLoader<Cursor>(getActivity()) {

            // Holds the last loaded cart cursor
            Cursor mTaskData = null;

            @Override
            protected void onStartLoading() {
                // A started loader with a cached cursor hands it back at once; otherwise forceLoad
                // runs loadInBackground on a worker thread.
                if (mTaskData != null) {
                    deliverResult(mTaskData);
                } else {
                    forceLoad();
                }
            }

            @Override
            public Cursor loadInBackground() {
                try {
                    // Reads every cart row, ordered by _id, with all columns, which onLoadFinished
                    // and the adapter read by name.
                    return getActivity().getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
                            null,
                            null,
                            null,
                            "_id");
                } catch (Exception e) {
                    Log.e("Ex", "Failed to asynchronously load data.");
                    e.printStackTrace();
                    // A null cursor empties the list and makes onLoadFinished skip the map
                    // rebuild.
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
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The adapter's counts and totals used below come from this cursor, so the swap must
        // happen first.
        cartRecyclerAdapter.swapCursor(cursor);

        // Guests have no server summary, so their counts and total come from the adapter's local
        // figures. Logged-in users get theirs through onCartInfoUpdated.
        if (!sessionManager.isLoggedIn()) {
            onCartCountUpdated(cartRecyclerAdapter.getItemCount(), cartRecyclerAdapter.getTotalCount(), cartRecyclerAdapter.getCartTotal());
        }

        if (CartFragment.haveThermalBag == 1) {
            tvThermalMsg.setText(getResources().getString(R.string.have_thermal_message));
            tvThermalMsg.setTextColor(getResources().getColor(R.color.red));
        } else {
            tvThermalMsg.setText(getResources().getString(R.string.thermal_message));
            tvThermalMsg.setTextColor(getResources().getColor(R.color.colorText));
        }

        // When the cart is empty, local counts are pushed even for logged-in users, so the host
        // and header update without waiting for the server.
        if (cartRecyclerAdapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
            nsvCartContent.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            nsvCartContent.setVisibility(View.GONE);

            Log.e("item_count", String.valueOf(cartRecyclerAdapter.getItemCount()));
            Log.e("Total_count", String.valueOf(cartRecyclerAdapter.getTotalCount()));
            Log.e("cart_total", String.valueOf(cartRecyclerAdapter.getCartTotal()));

            onCartCountUpdated(cartRecyclerAdapter.getItemCount(), cartRecyclerAdapter.getTotalCount(), cartRecyclerAdapter.getCartTotal());
        }

        // The map is cleared before refilling. If the cursor is null or closed it stays empty, so
        // the next updateCart takes the insert path.
        mCartMap.clear();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    // If two rows share an entity id, the later row's quantity wins.
                    mCartMap.put(cursor.getInt(cursor.getColumnIndex("entity_id")), cursor.getInt(cursor.getColumnIndex("qty")));
                } while (cursor.moveToNext());
            }
            simpleProductSquareRecycleAdapter.setCartMap(mCartMap);
            simpleProductSquareRecycleAdapter.notifyDataSetChanged();

            //Inform thermal bag popup about current cart map
            thermalBagPopup.setCartMap(mCartMap);
        }

        // Checked on every load, so the popup comes back after each change while any out-of-stock
        // row remains, and closes once none does.
        if (cartRecyclerAdapter.isAnyProductOurOfStock()) {
            removeOutOfStockPopup.showPopUpWindow();
        } else {

            if (removeOutOfStockPopup.isShowing()) {
                removeOutOfStockPopup.dismiss();
            }

        }

        // The summary and recommendations depend on server data, so guests never see them.
        if (sessionManager.isLoggedIn()) {
            cvSummary.setVisibility(View.VISIBLE);

            if (simpleProductSquareRecycleAdapter.getItemCount() > 0) {
                cvRecommendedProducts.setVisibility(View.VISIBLE);
            } else {
                cvRecommendedProducts.setVisibility(View.GONE);
            }
        } else {
            cvSummary.setVisibility(View.GONE);
            cvRecommendedProducts.setVisibility(View.GONE);
        }

    }

    /**
     * Drops the cursor and the map together, so no stale quantities remain once the loader's data
     * is gone.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cartRecyclerAdapter.swapCursor(null);
        mCartMap.clear();
    }

    /**
     * Writes a full cart row for the product at the given quantity and mirrors the change to the
     * server when logged in. For example, with map {42→2} a tap on plus gives qty 3: row 42 is
     * updated and, if one row changed, the update-item sync action runs with "42" and "3". A
     * product 77 that is absent from the map is inserted instead, and the add-item action runs if
     * the insert returns a URI.
     */
    private void updateCart(SubProduct subProduct, int qty) {

        ContentValues cartContentValues = new ContentValues();
        cartContentValues.put("product_name", subProduct.getName());
        cartContentValues.put("sku", subProduct.getSku());
        cartContentValues.put("entity_id", subProduct.getEntityId());
        cartContentValues.put("price", subProduct.getPrice());
        cartContentValues.put("qty", qty);
        cartContentValues.put("parent_id", subProduct.getParentId());
        cartContentValues.put("parent_name", subProduct.getParentName());
        cartContentValues.put("parent_sku", subProduct.getParentSKU());
        cartContentValues.put("is_in_stock", subProduct.getIsInStock());
        cartContentValues.put("stock_qty", subProduct.getStockQty());
        cartContentValues.put("image", subProduct.getSmallImage());

        // A missing entry and a stored quantity of 0 both lead to the insert path; only a positive
        // quantity counts as already in the cart.
        if ((mCartMap != null) && (mCartMap.get(subProduct.getEntityId()) != null) && (mCartMap.get(subProduct.getEntityId()) > 0)) {

            int updatedCount = getActivity().getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI, cartContentValues, "entity_id=?", new String[]{String.valueOf(subProduct.getEntityId())});

            if ((updatedCount != 0) && (sessionManager.isLoggedIn())) {
                CartSyncService.startActionUpdateItemInWeb(getActivity(), String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
            }

        } else {

            Uri itemUri = getActivity().getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, cartContentValues);

            if ((itemUri != null) && (sessionManager.isLoggedIn())) {
                CartSyncService.startActionAddItemToWeb(getActivity(), String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
            }

        }

        // Reloading refreshes the list and rebuilds mCartMap, so the next change picks update or
        // insert correctly.
        getLoaderManager().restartLoader(CART_LOADER_ID, null, CartFragment.this);

        // Removing before posting debounces the full fetch. Three taps within one second lead to a
        // single fetch one second after the last tap.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, REFRESH_HANDLER_INTERVAL);

    }

    Handler mHandler = new Handler();

    Runnable mRunnable;

    private void deleteCart(SubProduct subProduct) {

        // The local row is deleted by entity id. The server removal below runs whenever logged in,
        // whatever the number of rows deleted.
        getActivity().getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI, "entity_id=?", new String[]{String.valueOf(subProduct.getEntityId())});

        if (sessionManager.isLoggedIn()) {
            CartSyncService.startActionRemoveItemFromWeb(getActivity(), String.valueOf(subProduct.getEntityId()));
        }

        getLoaderManager().restartLoader(CART_LOADER_ID, null, CartFragment.this);

        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, REFRESH_HANDLER_INTERVAL);

    }

    /**
     * Ties the swipe spinner to the sync state and reloads the table, since a sync may have
     * changed local rows.
     */
    public void onCartSyncStatusChange(boolean showProgress) {
        showProgress(showProgress);
        getLoaderManager().restartLoader(CART_LOADER_ID, null, CartFragment.this);
    }

    public void onCartInfoUpdated(String info) {

        // Stored before parsing, so the gift and discounts taps get the new string even if a field
        // below fails to parse.
        this.info = info;

        try {

            JSONObject jsonObjectCart = new JSONObject(info);

            //Updating Applied Coupons
            JSONArray appliedCoupons = jsonObjectCart.getJSONArray("appliedCoupons");
            cartAppliedCouponRecyclerAdapter.setItemList(appliedCoupons);

            // Each getDouble throws if its key is missing or not numeric. The catch then skips the
            // remaining fields and onCartCountUpdated, while fields already set keep their new
            // values.
            tvSubTotal.setText(getResources().getString(R.string.format_price, jsonObjectCart.getDouble("subtotal")));

            tvDeliveryCharges.setText(getResources().getString(R.string.format_price, jsonObjectCart.getDouble("shipping_charge")));

            tvGrandTotal.setText(getResources().getString(R.string.format_price, jsonObjectCart.getDouble("grand_total")));

            tvDiscountAmount.setText(getResources().getString(R.string.format_price, jsonObjectCart.getDouble("discount")));

            tvFishCoins.setText(getResources().getString(R.string.format_price, jsonObjectCart.getDouble("appliedFishCoins")));

            // The server's grand_total here becomes totalAmount, which decides whether the gift
            // prompt is active.
            onCartCountUpdated(jsonObjectCart.getInt("totalItems"), jsonObjectCart.getInt("totalQty"), jsonObjectCart.getDouble("grand_total"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the host and the cart header. It also sets the gift prompt and thermal bag bar
     * from session settings. Both guest and server paths use it.
     */
    public void onCartCountUpdated(int totalItems, int totalQty, double grandTotal) {
        
        // mListener is null between onDetach and the next onAttach, so calls from a late sync are
        // not passed on.
        if (mListener != null) {
            mListener.onCartCountUpdated(totalItems, totalQty, grandTotal);
        }
        
        // The header shows total quantity, not distinct products; lines of qty 3 and 1 show 4.
        tvOrderItems.setText(getResources().getString(R.string.format_items_added, totalQty));
        
        totalAmount = grandTotal;

        if (sessionManager.isComplimentaryEnabled()) {

            llComplimentary.setVisibility(View.VISIBLE);

        } else {

            llComplimentary.setVisibility(View.GONE);

        }

        // For guests the compared total is the adapter's local cart total, for logged-in users the
        // server's grand total. With a cut-off of 500, 499 shows the add-more prompt with the
        // inactive icon and 500 shows the view prompt.
        if (totalAmount < sessionManager.getComplimentaryCutOffAmount()) {

            tvComplimentaryPrompt.setText(getResources().getString(R.string.prompt_add_products_to_complimentary, sessionManager.getComplimentaryCutOffAmount()));
            ivComplimentaryIcon.setImageResource(R.drawable.ic_gift_inactive);

        } else {

            tvComplimentaryPrompt.setText(getResources().getString(R.string.prompt_view_complimentary));
            ivComplimentaryIcon.setImageResource(R.drawable.ic_gift_active);

        }

        // The bar's visibility follows the session setting on every count update, whether or not
        // the cart is empty.
        if (sessionManager.isThermalBagEnabled()) {

            cvThermalBagBar.setVisibility(View.VISIBLE);

        } else {

            cvThermalBagBar.setVisibility(View.GONE);

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach rather than later, when
        // counts or discounts are first reported.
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
        // Cleared so callbacks arriving after detach do not reach the old activity.
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // The sync service fetches the whole cart; the spinner is reset through
        // onCartSyncStatusChange.
        if (sessionManager.isLoggedIn()) {
            CartSyncService.startActionFetchCartFromWeb(getActivity());
        }
    }

    /**
     * Callbacks the host must provide: cart counts for its own display and the raw cart JSON when
     * the user opens discounts.
     */
    public interface OnFragmentInteractionListener {
        void onCartCountUpdated(int totalItems, int totalQty, double grandTotal);

        void onApplyDiscounts(String info);
    }

    /**
     * Posts {"entity_id": coupon, "type": "coupon"} to the store's cart endpoint with the swipe
     * spinner showing. A response with a data object triggers a full cart fetch for logged-in
     * users. A failure with no response offers a retry with the same coupon, and status 444 logs
     * the user out.
     */
    private void applyCoupon(final String coupon) {

        showProgress(true);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("entity_id", coupon);
            jsonObject.put("type", "coupon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/cart";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        showProgress(false);

                        try {

                            // Read only as a check: if the response has no data object, the
                            // JSONException skips the cart fetch.
                            response.getJSONObject("data");

                            if (sessionManager.isLoggedIn()) {
                                CartSyncService.startActionFetchCartFromWeb(getActivity());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        showProgress(false);

                        // A null networkResponse means no HTTP reply arrived, as with no
                        // connection or a timeout; only then is the retry dialog offered.
                        if (error.networkResponse == null) {

                            NoInternetDialog dialog = new NoInternetDialog(getActivity(),
                                    new NoInternetDialog.DialogListener() {

                                        @Override
                                        public void onRetryClick() {
                                            applyCoupon(coupon);
                                        }

                                    }, 1);

                            dialog.showDialog();

                        } else {

                            // This is the only status code handled; other error codes just stop
                            // the spinner.
                            if (error.networkResponse.statusCode == 444) {

                                sessionManager.logoutUser();

                            }

                        }

                    }
                }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The session's access code is sent as the token header on each request.
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }

        };

        // Uses the configured timeout and Volley's default retry count. A backoff multiplier of 1
        // keeps the same timeout on each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        // Volley delivers both listeners on the main thread, so they can touch views and start the
        // sync service directly.
        DailyFishSingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    /**
     * The swipe spinner doubles as the progress indicator for sync and coupon requests.
     */
    private void showProgress(boolean showProgress) {
        srlCart.setRefreshing(showProgress);
    }

    /**
     * Background fetch of recommended products. doInBackground reports 0 on success, -2 when the
     * request is unauthorised and -1 on any other exception, and stores the response body in
     * result for onPostExecute to parse on the main thread.
     */
    class getRecommendedProducts extends AsyncTask<Void, Void, Integer> {

        ProgressDialog pg;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Void... params) {

            HashMap<String, String> headers = new HashMap<>();

            try {
                // The header map is empty; the access code is passed as its own argument.
                result = connectionManager.getJSONFromUrl("store/" + sessionManager.getStoreID() + "/recommendedproducts", headers, sessionManager.getAccessCode());
            } catch (UnauthorisedAccessException e) {

                return -2;

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer resultInt) {
            super.onPostExecute(resultInt);

            JSONObject responseObject;
            JSONArray jsonArray;

            // A -1 failure is dropped silently, -2 logs the user out, and 0 parses the stored body
            // if there is one.
            if (resultInt != -1) {

                if (resultInt == -2) {

                    sessionManager.logoutUser();

                } else if (result != null) {
                    try {

                        responseObject = new JSONObject(result);
                        jsonArray = responseObject.getJSONArray("data");

                        // Clearing first keeps a repeated fetch from duplicating the strip.
                        simpleProductSquareRecycleAdapter.clearAll();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            // Each product is parsed in its own try, so one malformed entry is
                            // skipped and the rest are still added.
                            try {

                                JSONObject recommendedProduct = jsonArray.getJSONObject(i);

                                // Every recommendation is built as a simple product, with its
                                // parent fields taken from the response.
                                SubProduct subProduct = new SubProduct(recommendedProduct.getInt("entity_id"),
                                        "simple",
                                        recommendedProduct.getString("sku"),
                                        recommendedProduct.getString("name"),
                                        recommendedProduct.getInt("is_in_stock"),
                                        recommendedProduct.getInt("stock_qty"),
                                        recommendedProduct.getString("thumbnail"),
                                        recommendedProduct.getDouble("price"),
                                        recommendedProduct.getDouble("special_price"),
                                        recommendedProduct.getInt("parent_id"),
                                        recommendedProduct.getString("parent_name"),
                                        recommendedProduct.getString("parent_sku"));

                                simpleProductSquareRecycleAdapter.add(subProduct);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // Visibility is set here as well because onLoadFinished may have run
                        // before this fetch finished and hidden the card while the strip was still
                        // empty.
                        if (simpleProductSquareRecycleAdapter.getItemCount() > 0) {
                            cvRecommendedProducts.setVisibility(View.VISIBLE);
                        } else {
                            cvRecommendedProducts.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

        }

    }

}
