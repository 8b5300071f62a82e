/*
 * Shows one product from the store server and lets the user change cart quantities for its
 * variants and its related products. onCreate works out the parent product id, binds views and
 * adapters, starts the details request and starts the cart loader. The details response fills the
 * text cards, image, variant list, gallery, nutrients, recipes and related products, and hides
 * cards that have nothing to show. Cart edits go through updateCart and deleteCart into the local
 * cart content provider, are mirrored to the web cart only for logged-in users, and then restart
 * the loader. onLoadFinished rebuilds the entity-id-to-quantity map, hands it to both product
 * adapters and sets the badge count. An increment made with no stored delivery location or city
 * first sends the user to LocationByZipActivity; an address returned from there is posted by
 * setDeliveryLocation, which may switch stores and reload the details.
 */
package dalrebex.dailyfish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import dalrebex.dailyfish.adapters.NutrientRecyclerAdapter;
import dalrebex.dailyfish.adapters.RelatedRecipesAdapter;
import dalrebex.dailyfish.adapters.SimpleProductSquareRecycleAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.models.Nutrients;
import dalrebex.dailyfish.models.Recipe;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.popup.CartReviewPopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.BetterRecyclerView;
import dalrebex.dailyfish.utils.CommonUtils;
import dalrebex.dailyfish.utils.CounterFab;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own loader callback, so the same instance is passed to initLoader and to
 * every restartLoader call, and cart query results come back here.
 */
public class ProductDetailsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Request code for LocationByZipActivity; onActivityResult acts only on this code together
     * with RESULT_OK.
     */
    private static final int REQUEST_CODE_SELECT_LOCATION = 101;
    /**
     * One loader id is shared by initLoader in onCreate and by restartLoader in onResume,
     * updateCart and deleteCart, so every call targets the same cart loader.
     */
    private static final int CART_LOADER_ID = 0;
    /**
     * Int extra holding the parent product id; it is read only when no ARG_SUB_PRODUCT extra is
     * present.
     */
    public static final String ARG_PRODUCT_ID = "product_id";
    public static final String ARG_RELATED_PRODUCT = "related_product";
    /**
     * Parcelable SubProduct extra; when present, its parent id takes priority over ARG_PRODUCT_ID.
     */
    public static final String ARG_SUB_PRODUCT = "sub_product";
    /**
     * The selected variant. It starts from the intent, defaults to the first variant after
     * loading, and is replaced by variant-list callbacks; the title and the gallery click both
     * read it.
     */
    private SubProduct subProduct;

    private ImageView ivProductImage;
    private TextView tvLocalName, tvAbout, tvProductDescription, tvNutrition, tvScientificName, tvHealthBenefits;
    private BetterRecyclerView rvRelatedProducts,rvSubProduct,rvNutrients, rvRelatedRecipe;
    private CardView cvRelatedRecipe, cvAbout, cvRelatedProduct, cvSubProducts, cvDescription, cvScientificName, cvHealthBenefits,
    cvNutrition;
    private ProgressDialog pg;
    private ConnectionManager connectionManager;
    private SessionManager sessionManager;
    private Toolbar mToolbar;

    private CounterFab cfab;
    /**
     * Parent product id used for the details request and for the reload after a store change; it
     * is -1 when neither extra was supplied.
     */
    private int id;
    RelatedRecipesAdapter relatedRecipesAdapter;
    SimpleProductSquareRecycleAdapter relatedProductRecyclerAdapter;
    SimpleProductSquareRecycleAdapter sectionProductRecyclerAdapter;
    NutrientRecyclerAdapter nutrientRecyclerAdapter;
    /**
     * List given to the nutrient adapter when the adapter is built; getProductDetails clears it
     * before adding each fresh set of nutrients.
     */
    List<Nutrients> nutrientsList = new ArrayList<>();

    /**
     * Maps cart entity_id to quantity and is rebuilt on every loader result. The same instance is
     * shared with both product adapters, and updateCart uses it to choose between update and
     * insert.
     */
    private HashMap<Integer, Integer> mCartMap = new HashMap<>();
    /**
     * Last cursor delivered by the loader; it is closed when a different cursor replaces it or
     * when the loader resets.
     */
    Cursor mCursor;
    /**
     * File strings taken from the "gallery" array; tapping the image opens the gallery only when
     * this list is non-empty.
     */
    private ArrayList<String> galleryImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before getProductDetails is called. The Volley response arrives later on
        // the main thread, so the adapters created further down already exist when it is parsed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if( mToolbar != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Resolves the page id. For example, a SubProduct extra with parent id 12 gives 12;
        // otherwise the ARG_PRODUCT_ID extra is used, falling back to -1.
        subProduct = getIntent().getParcelableExtra(ARG_SUB_PRODUCT);
        if(subProduct!=null){
            id = subProduct.getParentId();
        }
        if(subProduct ==null)
            id = getIntent().getIntExtra(ARG_PRODUCT_ID, -1);

        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);

        ivProductImage = findViewById(R.id.iv_product_image);
        tvLocalName = findViewById(R.id.tv_local_name);
        cvSubProducts = findViewById(R.id.cv_sub_products);
        rvSubProduct = findViewById(R.id.rv_sub_product);
        cvDescription = findViewById(R.id.cv_description);
        tvProductDescription = findViewById(R.id.tv_product_description);

        cvAbout = findViewById(R.id.cv_about);
        tvAbout = findViewById(R.id.tv_about);

        cvScientificName = findViewById(R.id.cv_scientific_name);
        tvScientificName = findViewById(R.id.tv_scientific_name);

        cvHealthBenefits = findViewById(R.id.cv_health_benefits);
        tvHealthBenefits = findViewById(R.id.tv_health_benefits);

        cvRelatedProduct = findViewById(R.id.cv_related_product);
        rvRelatedProducts = findViewById(R.id.rv_related_products);

        cvRelatedRecipe = findViewById(R.id.cv_related_recipe);
        rvRelatedRecipe = findViewById(R.id.rv_related_recipe);

        cvNutrition = findViewById(R.id.cv_nutrition);
        rvNutrients = findViewById(R.id.rv_nutrients);
        tvNutrition = findViewById(R.id.tv_nutrition);

        // Starts the asynchronous details request with the resolved id; the progress dialog stays
        // up until either listener hides it.
        getProductDetails(id);

        //Related Recipes Recycler View
        relatedRecipesAdapter = new RelatedRecipesAdapter(ProductDetailsActivity.this);
        // Nested scrolling is turned off so the enclosing scroll container moves the page instead
        // of the inner list.
        rvRelatedRecipe.setNestedScrollingEnabled(false);
        LinearLayoutManager ll = new LinearLayoutManager(ProductDetailsActivity.this, LinearLayoutManager.HORIZONTAL,false);
        rvRelatedRecipe.setLayoutManager(ll);

        rvRelatedRecipe.addItemDecoration(new DividerItemDecoration(this,  DividerItemDecoration.HORIZONTAL));
        rvRelatedRecipe.setHasFixedSize(true);
        rvRelatedRecipe.setAdapter(relatedRecipesAdapter);

        relatedRecipesAdapter.setOnItemClickListener(new RelatedRecipesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Recipe recipe) {
                Intent intent = new Intent(ProductDetailsActivity.this, RecipeDetailsActivity.class);
                // Passes the adapter's item at the clicked position to the recipe screen, not the
                // recipe argument of the callback.
                intent.putExtra(RecipeDetailsActivity.ARG_RECIPE,relatedRecipesAdapter.getItem(position));
                startActivity(intent);
            }
        });

        // Nutrient Recycler View
        nutrientRecyclerAdapter = new NutrientRecyclerAdapter(ProductDetailsActivity.this, nutrientsList);
        rvNutrients.setNestedScrollingEnabled(false);
        LinearLayoutManager llnutrients = new LinearLayoutManager(ProductDetailsActivity.this, LinearLayoutManager.VERTICAL,false);
        rvNutrients.setLayoutManager(llnutrients);

        rvNutrients.setHasFixedSize(true);
        rvNutrients.setAdapter(nutrientRecyclerAdapter);


        // Sets a provisional title from the passed variant's parent name; the server response may
        // replace it later.
        if(subProduct!=null) {
            setTitle(subProduct.getParentName());
            getSupportActionBar().setTitle(subProduct.getParentName());
        }
        // Adapter for related products, built with true; the variant adapter further down is built
        // with false.
        relatedProductRecyclerAdapter = new SimpleProductSquareRecycleAdapter(ProductDetailsActivity.this,true);
        rvRelatedProducts.setAdapter(relatedProductRecyclerAdapter);
        rvRelatedProducts.setNestedScrollingEnabled(false);

        relatedProductRecyclerAdapter.setOnItemClickListener(new SimpleProductSquareRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SubProduct subProduct) {

            }

            @Override
            public void onDetailsClick(View view, int position, SubProduct subProduct) {
                // Opens a new instance of this same activity with the related item as
                // ARG_SUB_PRODUCT, so the item's parent id drives the new page.
                Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                intent.putExtra(ARG_SUB_PRODUCT, subProduct);
                startActivity(intent);
            }

            @Override
            public void onIncrement(View view, int position, SubProduct subProduct, int newQty) {
                // An increment needs both a stored delivery location and a city. Logged-in users
                // get the location screen through startActivity, so no result returns here. Other
                // users get startActivityForResult, and their chosen address reaches
                // onActivityResult. In both branches this tap does not change the quantity.
                if (!CommonUtils.isValidString(sessionManager.getDeliveryLocation()) || !CommonUtils.isValidString(sessionManager.getCity())) {
                    if(sessionManager !=null && sessionManager.isLoggedIn()){
                        Intent intent = new Intent(ProductDetailsActivity.this, LocationByZipActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(ProductDetailsActivity.this, LocationByZipActivity.class);
                        startActivityForResult(intent,REQUEST_CODE_SELECT_LOCATION);
                    }

                } else {
                    updateCart(subProduct, newQty);
                }
            }

            @Override
            public void onDecrement(View view, int position, SubProduct subProduct, int newQty) {
                // Decrement and delete skip the location check and go straight to the cart.
                updateCart(subProduct, newQty);
            }

            @Override
            public void onDelete(View view, int position, SubProduct subProduct) {
                deleteCart(subProduct);
            }
        });

        LinearLayoutManager ll2 = new LinearLayoutManager(ProductDetailsActivity.this, LinearLayoutManager.HORIZONTAL,false);
        rvRelatedProducts.setLayoutManager(ll2);
        rvRelatedProducts.addItemDecoration(new DividerItemDecoration(this,  DividerItemDecoration.HORIZONTAL));
        rvRelatedProducts.setHasFixedSize(true);


        //This is for Sub Products i.e Other type of same product
        sectionProductRecyclerAdapter = new SimpleProductSquareRecycleAdapter(ProductDetailsActivity.this,false);
        rvSubProduct.setAdapter(sectionProductRecyclerAdapter);
        rvSubProduct.setNestedScrollingEnabled(false);

        sectionProductRecyclerAdapter.setOnItemClickListener(new SimpleProductSquareRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SubProduct subProduct) {

            }

            @Override
            public void onDetailsClick(View view, int position, SubProduct subProduct) {
                // Tapping a variant makes it the selected variant and shows its description in the
                // description card, or hides the card when the description is blank.
                ProductDetailsActivity.this.subProduct = subProduct;
                if(CommonUtils.isValidString(subProduct.getDescription())) {
                    tvProductDescription.setText(Html.fromHtml(subProduct.getDescription()+""));
                    cvDescription.setVisibility(View.VISIBLE);
                }
                else
                    cvDescription.setVisibility(View.GONE);
            }

            @Override
            public void onIncrement(View view, int position, SubProduct subProduct, int newQty) {
                ProductDetailsActivity.this.subProduct = subProduct;
                // Unlike the related-products listener, both login states go through
                // startActivityForResult here, and the description card is refreshed whichever
                // branch runs.
                if(CommonUtils.isValidString(sessionManager.getDeliveryLocation()) && CommonUtils.isValidString(sessionManager.getCity()))
                    updateCart(subProduct, newQty);
                else {
                    Intent intent = new Intent(ProductDetailsActivity.this,LocationByZipActivity.class);
                    startActivityForResult(intent,REQUEST_CODE_SELECT_LOCATION);
                }
                if(CommonUtils.isValidString(subProduct.getDescription())) {
                    tvProductDescription.setText(Html.fromHtml(subProduct.getDescription()+""));
                    cvDescription.setVisibility(View.VISIBLE);
                }
                else
                    cvDescription.setVisibility(View.GONE);

            }

            @Override
            public void onDecrement(View view, int position, SubProduct subProduct, int newQty) {
                // Each variant action updates the selection and the description card, in the same
                // way as onDetailsClick.
                ProductDetailsActivity.this.subProduct = subProduct;
                updateCart(subProduct, newQty);
                if(CommonUtils.isValidString(subProduct.getDescription())) {
                    tvProductDescription.setText(Html.fromHtml(subProduct.getDescription()+""));
                    cvDescription.setVisibility(View.VISIBLE);
                }
                else
                    cvDescription.setVisibility(View.GONE);
            }

            @Override
            public void onDelete(View view, int position, SubProduct subProduct) {
                ProductDetailsActivity.this.subProduct = subProduct;
                deleteCart(subProduct);
                if(CommonUtils.isValidString(subProduct.getDescription())) {
                    tvProductDescription.setText(Html.fromHtml(subProduct.getDescription()+""));
                    cvDescription.setVisibility(View.VISIBLE);
                }
                else
                    cvDescription.setVisibility(View.GONE);
            }
        });

        LinearLayoutManager ll3 = new LinearLayoutManager(ProductDetailsActivity.this, LinearLayoutManager.HORIZONTAL,false);
        rvSubProduct.setLayoutManager(ll3);
        rvSubProduct.addItemDecoration(new DividerItemDecoration(this,  DividerItemDecoration.HORIZONTAL));
        rvSubProduct.setHasFixedSize(true);

        // Floating cart button; onLoadFinished sets its count to the number of distinct cart rows,
        // not the total quantity.
        cfab = (CounterFab) findViewById(R.id.fab);

        cfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });

        ivProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only after details have loaded gallery files and a variant is
                // set, and the variant's parent name is used as the title.
                if(subProduct!=null && galleryImages.size()>0){
                    Intent intent = new Intent(ProductDetailsActivity.this, GalleryActivity.class);
                    intent.putExtra(GalleryActivity.ARG_PRODUCT_NAME, subProduct.getParentName());
                    intent.putStringArrayListExtra(GalleryActivity.ARG_PRODUCT_GALLERY, galleryImages);
                    startActivity(intent);
                }
            }
        });

        // Starts the cart loader; onResume restarts it again on every return to the screen.
        getSupportLoaderManager().initLoader(CART_LOADER_ID, null, this);

    }

    /**
     * Builds the URL from the session store id and the product id, for example store 3 and product
     * 12 give BASE_URL + "store/3/sproduct/12", and sends an authenticated GET.
     */
    private void getProductDetails(final int product_id){

        showProgress(true);
        String url = BuildConfig.BASE_URL + "store/"+sessionManager.getStoreID()+"/sproduct/"+product_id;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,url, null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Progress is hidden before parsing, so the dialog closes even if parsing throws.
                showProgress(false);
                JSONObject data = null;
                try {
                    data = response.getJSONObject("data");
                    // getString throws JSONException when a key is missing. That jumps to the
                    // outer catch and leaves every later section as it was.
                    if(CommonUtils.isValidString(data.getString("name"))) {
                        ProductDetailsActivity.this.setTitle(data.getString("name"));
                        getSupportActionBar().setTitle(data.getString("name"));
                    }

                    if(CommonUtils.isValidString(data.getString("localname")))
                        tvLocalName.setText(data.getString("localname"));

                    if(CommonUtils.isValidString(data.getString("description"))){
                        tvAbout.setText(Html.fromHtml(data.getString("description")));
                        cvAbout.setVisibility(View.VISIBLE);
                    }
                    else
                        cvAbout.setVisibility(View.GONE);

                    if(CommonUtils.isValidString(data.getString("short_description"))){
                        tvProductDescription.setText(Html.fromHtml(data.getString("short_description")));
                        cvDescription.setVisibility(View.VISIBLE);
                    }
                    else
                        cvDescription.setVisibility(View.GONE);



                    // RGB_565 decodes at two bytes per pixel instead of four; the product
                    // placeholder drawable is shown while loading and on error.
                    Picasso.with(ProductDetailsActivity.this).load(data.getString("image_url")).config(Bitmap.Config.RGB_565).error(R.drawable.product_ph).placeholder(R.drawable.product_ph)
                            .into(ivProductImage);

                    JSONArray array = data.getJSONArray("sub_products");
                    // The variant list is cleared before refilling, so a reload after a store
                    // change does not duplicate entries.
                    sectionProductRecyclerAdapter.clearAll();

                    for(int i=0;i<array.length();i++) {
                        JSONObject subData = null;
                        try {
                            subData = array.getJSONObject(i);
                            // Each variant takes its parent id, name and sku from the enclosing
                            // data object, so cart rows and titles refer back to this product.
                            SubProduct product = new SubProduct(subData.getInt("entity_id"), subData.getString("type_id"), subData.getString("sku"), subData.getString("name"), subData.getInt("is_in_stock"), subData.getInt("stock_qty"), subData.getString("thumbnail"),subData.getDouble("price"), subData.getDouble("special_price"), data.getInt("entity_id"),data.getString("name"),data.getString("sku"));
                            // The description is optional; a missing key leaves it unset instead
                            // of dropping the variant.
                            try {
                                product.setDescription(subData.getString("description"));
                            }
                            catch (Exception ex){

                            }
                             sectionProductRecyclerAdapter.add(product);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Defaults the selection to the first variant when none was passed in, so the
                    // title and gallery click have a variant to use.
                    if(subProduct == null && sectionProductRecyclerAdapter.getItemCount()>0)
                        subProduct = sectionProductRecyclerAdapter.getItem(0);

                    if(subProduct !=null) {
                        setTitle(subProduct.getParentName());
                        getSupportActionBar().setTitle(subProduct.getParentName());
                    }


                    // The gallery, nutrition and nutrients keys have no try of their own, so a
                    // missing one skips recipes, related products, scientific name and health
                    // benefits.
                    JSONArray gallery = data.getJSONArray("gallery");
                    galleryImages.clear();
                    for(int i=0;i<gallery.length();i++) {
                        JSONObject subData = null;
                        subData = gallery.getJSONObject(i);

                        galleryImages.add(subData.getString("file"));
                    }

                    String nutrition = data.getString("nutrition");
                    tvNutrition.setText(Html.fromHtml(nutrition));

                    JSONArray nutrients = data.getJSONArray("nutrients");
                    nutrientsList.clear();
                    for(int i=0;i<nutrients.length();i++) {
                        JSONObject subData = null;
                        subData = nutrients.getJSONObject(i);
                        Nutrients nutrient = new Nutrients(subData.getString("nutrient"), subData.getString("quantity"), subData.getString("dailyvalue"));
                        nutrientRecyclerAdapter.add(nutrient);
                    }
                    // The nutrition card is shown only when at least one nutrient was added.
                    if(nutrientRecyclerAdapter.getItemCount()>0)
                        cvNutrition.setVisibility(View.VISIBLE);
                    else
                        cvNutrition.setVisibility(View.GONE);

                    // Recipes have their own try, so a missing "recipes" key still lets related
                    // products and the later cards load; a failure partway through keeps the
                    // recipes already added.
                    try {
                        JSONArray recipes = data.getJSONArray("recipes");
                        relatedRecipesAdapter.clearAll();
                        for (int i = 0; i < recipes.length(); i++) {
                            JSONObject subData = null;
                            subData = recipes.getJSONObject(i);

                            Recipe recipe = new Recipe(subData.getInt("recipe_id"), subData.getString("recipe_name"), subData.getString("filename"), subData.getString("created_by"));
                            relatedRecipesAdapter.add(recipe);
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }

                    if (relatedRecipesAdapter.getItemCount() > 0) {
                        cvRelatedRecipe.setVisibility(View.VISIBLE);
                    } else
                        cvRelatedRecipe.setVisibility(View.GONE);

                    try {
                        JSONArray relatedProducts = data.getJSONArray("related_products");
                        relatedProductRecyclerAdapter.clearAll();
                        for (int i = 0; i < relatedProducts.length(); i++) {
                            JSONObject subData = null;
                            subData = relatedProducts.getJSONObject(i);
                            // Unlike the variants, related products read parent id, name and sku
                            // from each item itself, because they belong to other parent products.
                            SubProduct product = new SubProduct(subData.getInt("entity_id"), subData.getString("type_id"), subData.getString("sku"), subData.getString("name"), subData.getInt("is_in_stock"), subData.getInt("stock_qty"), subData.getString("small_image"),subData.getDouble("price"),subData.getDouble("special_price"), subData.getInt("parent_id"), subData.getString("parent_name") ,subData.getString("parent_sku"));
                            relatedProductRecyclerAdapter.add(product);
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }

                    if (relatedProductRecyclerAdapter.getItemCount() > 0) {
                        cvRelatedProduct.setVisibility(View.VISIBLE);
                    } else
                        cvRelatedProduct.setVisibility(View.GONE);

                    // Scientific name and health benefits each show their card only when the value
                    // is a valid string.
                    if(CommonUtils.isValidString(data.getString("scientific_name"))) {
                        cvScientificName.setVisibility(View.VISIBLE);
                        tvScientificName.setText(data.getString("scientific_name"));
                    }
                    else
                        cvScientificName.setVisibility(View.GONE);

                    if(CommonUtils.isValidString(data.getString("health_benefits"))) {
                        cvHealthBenefits.setVisibility(View.VISIBLE);
                        tvHealthBenefits.setText(data.getString("health_benefits"));
                    }
                    else
                        cvHealthBenefits.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // A missing networkResponse means no HTTP reply arrived, so a retry dialog is
                // shown that repeats the request with the same id. A 444 status logs the user out;
                // other statuses only hide the progress dialog.
                if (error.networkResponse == null) {
                    NoInternetDialog noInternetDialog = new NoInternetDialog(ProductDetailsActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            getProductDetails(product_id);
                        }
                    }, 1);
                    noInternetDialog.showDialog();

                } else if(error.networkResponse.statusCode==444){
                    sessionManager.logoutUser();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // Every request carries the session access code in a "token" header.
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };
        // One retry is allowed. With a backoff multiplier of 1.0 the retry's timeout is the
        // current timeout plus itself, so it is doubled.
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1,
                1.0f));
        // Queued on the app-wide request queue singleton.
        DailyFishSingleton.getInstance(ProductDetailsActivity.this).addToRequestQueue(request);
    }

    /**
     * Posts the chosen delivery location. An app Address or a Locations object sends only
     * "addressid". A platform Address sends latitude, longitude, a place name and a city. Any
     * other value, including null, matches no branch and posts an empty JSON object.
     */
    private void setDeliveryLocation(Object location){
        showProgress(true);
        String url = BuildConfig.BASE_URL + "setloc";

        JSONObject jsonObject = new JSONObject();
        try {
            if(location instanceof Address) {
                jsonObject.put("addressid",((Address)location).getId());
            }
            else if(location instanceof Locations){
                jsonObject.put("addressid",((Locations)location).getAddressId());
            }
            else if(location instanceof android.location.Address){
                jsonObject.put("latitude",((android.location.Address)location).getLatitude());
                jsonObject.put("longitude",((android.location.Address)location).getLongitude());
                // Place falls back from sub-locality to locality to an empty string.
                String place="";
                if(((android.location.Address)location).getSubLocality()!=null)
                    place = ((android.location.Address) location).getSubLocality();
                else if(((android.location.Address)location).getLocality()!=null)
                    place = ((android.location.Address) location).getLocality();
                jsonObject.put("location",place);
                jsonObject.put("city",((android.location.Address) location).getSubAdminArea());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,url,jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    // The response's data.store object gives the city, location and storeId, which
                    // are saved in the session.
                    JSONObject store = response.getJSONObject("data").getJSONObject("store");
                    sessionManager.setCity(store.getString("city"));
                    Log.d("HHHH","location: "+store.getString("location"));
                    sessionManager.setDeliveryLocation(store.getString("location"));

                    // The previous store id is read before it is overwritten, so a change of store
                    // can be detected.
                    int prevStoreId = sessionManager.getStoreID();
                    sessionManager.setStoreID(store.getInt("storeId"));

                    // When the store changes, a non-empty cart triggers a review popup and a web
                    // cart refresh. The details are reloaded in every case, because the details
                    // URL includes the store id.
                    if(prevStoreId!=store.getInt("storeId")){
                        if(cfab.getCount()>0) {
                            CartReviewPopup cartReview = new CartReviewPopup(ProductDetailsActivity.this,new CartReviewPopup.OnPopupInteractionListener() {
                                @Override
                                public void onPopupDone(PopupWindow popupWindow) {

                                }

                                @Override
                                public void onChangeAddress(PopupWindow popupWindow) {
                                    // The change-address action opens the cart screen by
                                    // simulating a tap on the cart button.
                                    cfab.performClick();
                                }
                            });
                            cartReview.showPopUpWindow();
                            CartSyncService.startActionRefreshWebCart(ProductDetailsActivity.this);
                        }
                        getProductDetails(id);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // Every failure shows the toast; only a 444 reply also logs out, and a null
                // networkResponse is checked first.
                Toast.makeText(ProductDetailsActivity.this,"Unable to deliver at this location",Toast.LENGTH_LONG).show();
                if(error.networkResponse!=null && error.networkResponse.statusCode==444){
                    sessionManager.logoutUser();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("token", sessionManager.getAccessCode());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1,
                1.0f));
        DailyFishSingleton.getInstance(ProductDetailsActivity.this).addToRequestQueue(request);
    }

    /**
     * Creates one dialog lazily and reuses it. Hiding relies on an earlier show call having
     * created pg.
     */
    private void showProgress(boolean isProgress){
        if(isProgress){
            if(pg==null)
                pg = new ProgressDialog(ProductDetailsActivity.this);
            pg.show();
        }
        else {
            pg.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the location screen is handled; its address extra is
        // passed on as is, so a missing extra becomes a null location.
        if(requestCode==REQUEST_CODE_SELECT_LOCATION && resultCode == Activity.RESULT_OK) {
            Address address = data.getParcelableExtra(LocationByZipActivity.RESULT_ADDRESS);
            LatLng latLng = data.getParcelableExtra(LocationByZipActivity.RESULT_LAT_LONG);
            setDeliveryLocation(address);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on resume re-queries the cart table, so quantities changed while this screen
        // was hidden, for example in the cart screen, show up here.
        getSupportLoaderManager().restartLoader(CART_LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader keeps its last cursor in mTaskData. onStartLoading redelivers that cursor
        // without querying and forces a query only when nothing is cached.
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
                    // Queries the whole cart table ordered by _id. Any exception returns null, and
                    // onLoadFinished then clears the map without touching the adapters or the
                    // badge.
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

            @Override
            public void deliverResult(Cursor data) {
                mTaskData = data;
                super.deliverResult(data);
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The old cursor is closed only when it is a different object, because the cached cursor
        // can be delivered again.
        if (mCursor != null && mCursor != data) mCursor.close();
        this.mCursor = data;
        mCartMap.clear();
        // Rebuilds the map from every row; for example, rows (501, 2) and (502, 1) give {501=2,
        // 502=1} and a badge of 2. Duplicate entity_id rows keep the later quantity.
        if(mCursor!=null && !mCursor.isClosed()){
            if (mCursor.moveToFirst()) {
                do {
                    mCartMap.put(mCursor.getInt(mCursor.getColumnIndex("entity_id")), mCursor.getInt(mCursor.getColumnIndex("qty")));
                } while (mCursor.moveToNext());
            }
            cfab.setCount(mCartMap.size());
            // Both adapters receive the same map instance and are redrawn so their quantity
            // controls match the cart.
            sectionProductRecyclerAdapter.setCartMap(mCartMap);
            relatedProductRecyclerAdapter.setCartMap(mCartMap);
            relatedProductRecyclerAdapter.notifyDataSetChanged();
            sectionProductRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // On reset the cursor is closed and the map emptied, so no stale quantities remain.
        if (mCursor != null) mCursor.close();
        mCursor = null;
        mCartMap.clear();
    }

    /**
     * Builds a full cart row from the product and passes qty through unchanged. The local write
     * happens first, and the web cart is told only when the user is logged in and the local write
     * took effect.
     */
    private void updateCart(SubProduct product, int qty){
        ContentValues values = new ContentValues();
        values.put("product_name", product.getName());
        values.put("sku", product.getSku());
        values.put("entity_id", product.getEntityId());
        values.put("price", product.getPrice());
        values.put("qty", qty);
        values.put("parent_id", product.getParentId());
        values.put("parent_name", product.getParentName());
        values.put("parent_sku", product.getParentSKU());
        values.put("is_in_stock", product.getIsInStock());
        values.put("stock_qty", product.getStockQty());
        values.put("image", product.getSmallImage());

        // The map picks the operation: for example, entity 501 held at quantity 2 and incremented
        // to 3 updates its row, while an entity missing from the map or at 0 is inserted as a new
        // row.
        if(mCartMap!=null && mCartMap.get(product.getEntityId())!=null && mCartMap.get(product.getEntityId())>0){
            int count = getContentResolver().update(DailyfishContract.CartEntry.CONTENT_URI, values, "entity_id=?", new String[]{String.valueOf(product.getEntityId())});
            if(count!=0){
                if(sessionManager.isLoggedIn())
                    CartSyncService.startActionUpdateItemInWeb(ProductDetailsActivity.this, String.valueOf(product.getEntityId()), String.valueOf(qty));
            }
        }
        else {
            Uri uri = ProductDetailsActivity.this.getContentResolver().insert(DailyfishContract.CartEntry.CONTENT_URI, values);
            if(uri!=null){
                if(sessionManager.isLoggedIn())
                    CartSyncService.startActionAddItemToWeb(ProductDetailsActivity.this, String.valueOf(product.getEntityId()), String.valueOf(qty));
            }
        }
        // Restarting the loader refreshes mCartMap and the badge. Without it the next change to
        // the same item would see a stale map and could insert instead of update.
        getSupportLoaderManager().restartLoader(CART_LOADER_ID,null, ProductDetailsActivity.this);
    }

    /**
     * Deletes every cart row with this entity_id, asks for web removal whenever the user is logged
     * in, and then reloads the cart so the adapters and badge reflect the deletion.
     */
    private void deleteCart(SubProduct product){
        getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI, "entity_id=?", new String[]{String.valueOf(product.getEntityId())});
        if(sessionManager.isLoggedIn())
            CartSyncService.startActionRemoveItemFromWeb(ProductDetailsActivity.this, String.valueOf(product.getEntityId()));
        getSupportLoaderManager().restartLoader(CART_LOADER_ID,null, ProductDetailsActivity.this);
    }
}
