/*
 * Shows one recipe's details, passed in as a Parcelable argument, with its sub-products and
 * alternate products in two horizontal lists where the user can change cart quantities and rate
 * the recipe. Cart state lives in a content provider. A loader queries it off the main thread, and
 * onLoadFinished turns the rows into an entity-id-to-quantity map that both adapters share. Each
 * cart edit writes to the provider, asks CartSyncService to mirror the change when the user is
 * logged in, then restarts the loader so both lists redraw. A rating is posted with Volley and the
 * rating bar is refreshed from the average the server returns.
 */
package dalrebex.dailyfish;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.SimpleProductSquareRecycleAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.models.Recipe;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.popup.RecipeRatingPopup;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecipeInfoFragment} RecipeInfoFragment, get the recipe object as the instance argument.
 * Use the {@link RecipeInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecipeInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key written by newInstance and read back in onCreate, so the two must stay the same.
     */
    private static final String ARG_RECIPE = "recipe";

    /**
     * The same id is used by initLoader and every restartLoader, so a restart replaces the one
     * cart loader instead of adding a second.
     */
    private static final int CART_LOADER_ID = 0;

    /**
     * Header and detail text views, each filled once from the recipe in onViewCreated.
     */
    private TextView tvTitle, tvDescription, tvDate, tvCreatedBy, tvRecipeTypeOfCooking, tvRecipePreparationTime, tvRecipeCookingTime, tvRecipeTotalTime, tvRecipeName, tvRecipeSeafoodUsed, tvRecipeCut, tvRecipeCuisine;
    private LinearLayout llRating;
    private RatingBar rbRating;

    private CardView cvSubProduct, cvAlternateProducts;
    private TextView tvProductName;

    private RecyclerView rvSubProduct, rvAlternateProducts;

    private Recipe recipe;

    private OnFragmentInteractionListener mListener;

    /**
     * One adapter per list. Both get the same cart map and the same cart handlers, except the
     * alternate list also checks the delivery location before an increment.
     */
    SimpleProductSquareRecycleAdapter subProductRecyclerAdapter, alternateProductRecyclerAdapter;

    /**
     * Created lazily on the first showProgress(true) and reused for later ratings.
     */
    private ProgressDialog pg;

    private SessionManager sessionManager;

    private ConnectionManager connectionManager;

    /**
     * Built in onViewCreated and opened by tapping the rating row. Its onRatingDone hands the
     * chosen value to rateRecipe.
     */
    private RecipeRatingPopup recipeRatingPopup;

    /**
     * The cursor from the last load. This fragment owns it and closes it when a different cursor
     * arrives or the loader resets.
     */
    Cursor mCursor;

    /**
     * Maps entity_id to qty and is rebuilt from scratch on every load. The same instance is handed
     * to both adapters, so clearing or refilling it changes what they see on their next redraw.
     */
    private HashMap<Integer, Integer> mCartMap = new HashMap<>();

    public RecipeInfoFragment() { }

    /**
     * Factory method to create instance of this fragment
     * @return A new instance of fragment RecipeInfoFragment.
     */
    public static RecipeInfoFragment newInstance(Recipe recipe) {
        // The recipe goes into the arguments bundle rather than a field, so the platform can
        // restore it when it recreates the fragment.
        RecipeInfoFragment fragment = new RecipeInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RECIPE, recipe);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, recipe stays null and onViewCreated would fail on its first
            // recipe access.
            recipe = getArguments().getParcelable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recipe_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sessionManager = new SessionManager(getActivity());

        connectionManager = new ConnectionManager();

        tvTitle = view.findViewById(R.id.tv_title);
        tvDate = view.findViewById(R.id.tv_date);
        tvCreatedBy = view.findViewById(R.id.tv_created_by);
        llRating = view.findViewById(R.id.ll_rating);
        rbRating = view.findViewById(R.id.rb_rating);

        tvDescription = view.findViewById(R.id.tv_description);
        tvRecipeName = view.findViewById(R.id.tv_recipe_name);
        tvRecipeSeafoodUsed = view.findViewById(R.id.tv_recipe_seafood_used);
        tvRecipeCut = view.findViewById(R.id.tv_recipe_cut);
        tvRecipeCuisine = view.findViewById(R.id.tv_recipe_cuisine);
        tvRecipeTypeOfCooking = view.findViewById(R.id.tv_recipe_type_of_cooking);
        tvRecipePreparationTime = view.findViewById(R.id.tv_recipe_preparation_time);
        tvRecipeCookingTime = view.findViewById(R.id.tv_recipe_cooking_time);
        tvRecipeTotalTime = view.findViewById(R.id.tv_recipe_total_time);

        cvSubProduct = view.findViewById(R.id.cv_sub_product);
        tvProductName = view.findViewById(R.id.tv_product_name);
        rvSubProduct = view.findViewById(R.id.rv_sub_product);

        cvAlternateProducts = view.findViewById(R.id.cv_alternate_products);
        rvAlternateProducts = view.findViewById(R.id.rv_alternate_products);

        // The title fills both the header and the recipe-name row.
        tvTitle.setText(recipe.getTitle());
        tvDate.setText(recipe.getFormattedCreatedTime());
        tvCreatedBy.setText(recipe.getCreatedBy());
        rbRating.setRating(recipe.getRating());

        tvDescription.setText(recipe.getDescription());
        tvRecipeName.setText(recipe.getTitle());
        tvRecipeCut.setText(recipe.getCutType());
        tvRecipeCuisine.setText(recipe.getCuisine());
        tvRecipeTypeOfCooking.setText(recipe.getCookingType());
        tvRecipePreparationTime.setText(recipe.getPreparationTime());
        tvRecipeCookingTime.setText(recipe.getCookingTime());
        tvRecipeTotalTime.setText(recipe.getTotalTime());

        subProductRecyclerAdapter = new SimpleProductSquareRecycleAdapter(getActivity(), true);
        rvSubProduct.setAdapter(subProductRecyclerAdapter);
        rvSubProduct.setNestedScrollingEnabled(false);
        // Sub-product clicks open the product screen, and quantity changes go straight to
        // updateCart with no location check.
        subProductRecyclerAdapter.setOnItemClickListener(new SimpleProductSquareRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SubProduct subProduct) {

            }

            @Override
            public void onDetailsClick(View view, int position, SubProduct subProduct) {
                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                intent.putExtra(ProductDetailsActivity.ARG_SUB_PRODUCT, subProduct);
                startActivity(intent);
            }

            @Override
            public void onIncrement(View view, int position, SubProduct subProduct, int quantity) {
                updateCart(subProduct, quantity);
            }

            @Override
            public void onDecrement(View view, int position, SubProduct subProduct, int quantity) {
                updateCart(subProduct, quantity);
            }

            @Override
            public void onDelete(View view, int position, SubProduct subProduct) {
                deleteCart(subProduct);
            }
        });

        alternateProductRecyclerAdapter = new SimpleProductSquareRecycleAdapter(getActivity(), true);
        rvAlternateProducts.setAdapter(alternateProductRecyclerAdapter);
        rvAlternateProducts.setNestedScrollingEnabled(false);
        alternateProductRecyclerAdapter.setOnItemClickListener(new SimpleProductSquareRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SubProduct subProduct) {

            }

            @Override
            public void onDetailsClick(View view, int position, SubProduct subProduct) {
                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                intent.putExtra(ProductDetailsActivity.ARG_SUB_PRODUCT, subProduct);
                startActivity(intent);
            }

            @Override
            public void onIncrement(View view, int position, SubProduct subProduct, int quantity) {
                // An increment from the alternate list needs both a delivery location and a city
                // in the session. Without them the host is told through onLocationNotSelected and
                // the cart is left unchanged.
                if (CommonUtils.isValidString(sessionManager.getDeliveryLocation()) && CommonUtils.isValidString(sessionManager.getCity())) {
                    updateCart(subProduct, quantity);
                } else {
                    mListener.onLocationNotSelected();
                }
            }

            @Override
            public void onDecrement(View view, int position, SubProduct subProduct, int quantity) {
                // A decrement skips the location check, so quantities can still be lowered or
                // changed without a location.
                updateCart(subProduct, quantity);
            }

            @Override
            public void onDelete(View view, int position, SubProduct subProduct) {
                deleteCart(subProduct);
            }
        });

        LinearLayoutManager subProductLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvSubProduct.setLayoutManager(subProductLayoutManager);
        rvSubProduct.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL));
        rvSubProduct.setHasFixedSize(true);
        // The header product name comes from the first sub-product's parent. With an empty list,
        // get(0) throws, the catch logs it, and the text stays as inflated.
        subProductRecyclerAdapter.setItemList(recipe.getSubProducts());
        try {
            tvProductName.setText(recipe.getSubProducts().get(0).getParentName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayoutManager alternateProductLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvAlternateProducts.setLayoutManager(alternateProductLayoutManager);
        rvAlternateProducts.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL));
        rvAlternateProducts.setHasFixedSize(true);
        alternateProductRecyclerAdapter.setItemList(recipe.getAlternateProducts());

        // The prompt text is the format_rate_recipe string with the recipe title inserted.
        recipeRatingPopup = new RecipeRatingPopup(getActivity(), getString(R.string.format_rate_recipe, recipe.getTitle()), new RecipeRatingPopup.OnPopupInteractionListener() {
            @Override
            public void onPopupDone(PopupWindow popupWindow, int action) { }

            @Override
            public void onRatingDone(View view, int itemId, double rating) {
                rateRecipe(rating);
            }
        });

        llRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recipeRatingPopup.showPopUpWindow();
            }
        });

        // Each card is shown only when its adapter reports at least one item. The seafood-used row
        // reads element 0 only inside this guard.
        if (subProductRecyclerAdapter.getItemCount() > 0) {
            cvSubProduct.setVisibility(View.VISIBLE);
            tvRecipeSeafoodUsed.setText(recipe.getSubProducts().get(0).getParentName());
        } else {
            cvSubProduct.setVisibility(View.GONE);
        }

        if (alternateProductRecyclerAdapter.getItemCount() > 0) {
            cvAlternateProducts.setVisibility(View.VISIBLE);
        } else {
            cvAlternateProducts.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Recreates the session manager before starting the cart loader, so it exists for the
        // later callbacks.
        sessionManager = new SessionManager(getActivity());
        getLoaderManager().initLoader(CART_LOADER_ID, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume runs a fresh cart query, so quantities changed on other screens show up
        // here. restartLoader builds a new loader whose cache starts empty.
        getLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        // mTaskData caches the last delivered cursor. onStartLoading hands it straight back when
        // present, for example when the loader restarts after a configuration change, and
        // otherwise forces a background query.
        return new AsyncTaskLoader<Cursor>(getActivity()) {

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
                    // Reads every cart row sorted by _id. Any exception is logged and yields a
                    // null cursor, which onLoadFinished treats as nothing to show.
                    return getActivity().getContentResolver().query(DailyfishContract.CartEntry.CONTENT_URI,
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

            @Override
            public void deliverResult(@Nullable Cursor data) {
                // The cursor is cached before delivery so the next onStartLoading can reuse it
                // without querying again.
                mTaskData = data;
                super.deliverResult(data);
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The old cursor is closed only when a different one arrives, so the cursor just delivered
        // is never closed.
        if (mCursor != null && mCursor != cursor) mCursor.close();
        mCursor = cursor;
        mCartMap.clear();
        // A null or closed cursor leaves the map empty and leaves the adapters and the cart count
        // untouched.
        if (mCursor != null && !mCursor.isClosed()) {
            if (mCursor.moveToFirst()) {
                do {
                    // Rows (entity_id 12, qty 2) and (entity_id 15, qty 1) give {12=2, 15=1}. Two
                    // rows with the same entity_id keep only the later qty.
                    mCartMap.put(mCursor.getInt(mCursor.getColumnIndex("entity_id")), mCursor.getInt(mCursor.getColumnIndex("qty")));
                } while (mCursor.moveToNext());
            }
            // The count reported is the map size, meaning distinct products rather than total
            // quantity. The map above reports 2.
            onCartCountUpdated(mCartMap.size());
            subProductRecyclerAdapter.setCartMap(mCartMap);
            subProductRecyclerAdapter.notifyDataSetChanged();

            alternateProductRecyclerAdapter.setCartMap(mCartMap);
            alternateProductRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader no longer owns the data, so the cursor is closed here and the map emptied.
        if (mCursor != null) mCursor.close();
        mCursor = null;
        mCartMap.clear();
    }

    // To add or update cart item
    private void updateCart(SubProduct subProduct, int qty) {
        // Copies the product fields into a cart row. Quantity is the only value taken from the
        // click rather than from the product.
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

        // Chooses update or insert from the map as last loaded. With {12=2}, raising product 12 to
        // 3 updates its row. Product 15, which is absent or has qty 0, gets a new row inserted.
        if (mCartMap != null && mCartMap.get(subProduct.getEntityId()) != null && mCartMap.get(subProduct.getEntityId()) > 0) {
            int result = getActivity().getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI, values, "entity_id=?", new String[]{String.valueOf(subProduct.getEntityId())});
            // The server is told only when the local write touched a row and the user is logged
            // in.
            if (result != 0) {
                if (sessionManager.isLoggedIn()) {
                    CartSyncService.startActionUpdateItemInWeb(getActivity(), String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
                }
            }
        } else {
            Uri result = getActivity().getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, values);
            if (result != null) {
                if (sessionManager.isLoggedIn()) {
                    CartSyncService.startActionAddItemToWeb(getActivity(), String.valueOf(subProduct.getEntityId()), String.valueOf(qty));
                }
            }
        }

        // Reloads the cart so the map and both adapters reflect this write before the next click
        // decides between update and insert.
        getLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    // To delete cart item
    private void deleteCart(SubProduct subProduct) {
        // Removes every cart row for this entity_id, then asks the sync service to remove it on
        // the server when the user is logged in, and reloads.
        getActivity().getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI,
                "entity_id=?",
                new String[]{String.valueOf(subProduct.getEntityId())});
        if (sessionManager.isLoggedIn()) {
            CartSyncService.startActionRemoveItemFromWeb(getActivity(), String.valueOf(subProduct.getEntityId()));
        }
        getLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    /**
     * Sends the chosen rating and the recipe's web id as a JSON POST. A JSONException while
     * building the body is only logged, and the request still goes out.
     */
    private void rateRecipe(double rating) {
        showProgress(true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rating", rating);
            jsonObject.put("recipe_id", recipe.getWebId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, BuildConfig.BASE_URL + "rating", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            // On success the server's average_rating is stored on the recipe as a
                            // string and shown on the bar as a float, and its Message text appears
                            // in a snackbar. A missing field is logged and the bar keeps its old
                            // value.
                            JSONObject data = response.getJSONObject("data");
                            recipe.setRating(data.getString("average_rating"));
                            rbRating.setRating((float) data.getDouble("average_rating"));
                            Snackbar.make(rbRating, data.getString("Message"), Snackbar.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        // Any failure dismisses the progress dialog. Only a response with status
                        // 444 also logs the user out.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 444) {
                            sessionManager.logoutUser();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Authenticates with the session's access code in a token header.
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };

        // Allows one retry. The backoff multiplier of 1 makes Volley add the current timeout
        // again, so the retry waits twice NETWORK_TIMEOUT.
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0F));

        // Queued on the app-wide request queue from DailyFishSingleton, so the request does not
        // depend on this fragment's lifecycle.
        DailyFishSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void showProgress(boolean b) {
        if (b) {
            if (pg == null) {
                pg = new ProgressDialog(getActivity());
            }
            pg.show();
        } else {
            pg.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Any other context fails attach with a
        // RuntimeException naming it.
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
        // Cleared so the cart-count callbacks are dropped while the fragment is detached.
        mListener = null;
    }

    /**
     * Receives the distinct-product count from each cart load and hands it to the host for its
     * cart badge, as ProductListFragment does. Dropped while detached.
     */
    public void onCartCountUpdated(int cartCount) {
        if (mListener != null) {
            mListener.onCartCountUpdated(cartCount);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Receives the map size after each load with a usable cursor.
         */
        void onCartCountUpdated(int cartCount);

        /**
         * Called only when an alternate product is incremented without a valid delivery location
         * and city.
         */
        void onLocationNotSelected();
    }
}
