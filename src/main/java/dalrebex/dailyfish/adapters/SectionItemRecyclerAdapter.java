/*
 * Shows a JSON array of section entries in a RecyclerView, picking one of four row layouts from
 * each entry's "type" string and filling the row from that entry's "parameter" object. Product
 * rows show price, stock state and the cart quantity held in a map passed in through setCartMap.
 * Taps on a product's controls reach the OnItemClickListener as increment, decrement, delete or
 * details events. After a product tap, two position fields mark the row whose count popup is
 * shown, and a Handler clears them 3000 ms after the last tap and rebinds every row. A static
 * trimString helper shortens text with a trailing "...".
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.SubProduct;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity mActivity;
    OnItemClickListener clickListener;
    /**
     * Each element is an entry object with a "type" string and a "parameter" object; null is
     * allowed and reads as an empty list in getItemCount.
     */
    JSONArray mItems = null;
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the three switches must stay in step.
     */
    private final static int VIEW_TYPE_PRODUCT = 1;
    private final static int VIEW_TYPE_RECIPE = 2;
    private final static int VIEW_TYPE_RESTAURANT = 3;
    private final static int VIEW_TYPE_ADVERTISEMENT = 4;
    /**
     * Values of an entry's "type" field, compared ignoring case, so "Product" and "PRODUCT" both
     * give a product row.
     */
    private final static String TYPE_PRODUCT = "product";
    private final static String TYPE_RECIPE = "recipe";
    private final static String TYPE_RESTAURANT = "restaurant";
    private final static String TYPE_ADVERTISEMENT = "advertisement";
    /**
     * When true, product rows show the ivMore button; when false it is GONE and takes no space.
     */
    private boolean showMore;
    /**
     * Adapter position of the product row whose count popup is visible, or -1 for none; set in
     * ProductViewHolder.onClick and read when binding.
     */
    private int mCurrentItemId = -1;
    /**
     * Position whose cart count was just raised; when it equals mCurrentItemId the popup bulges
     * instead of fading in.
     */
    private int mCurrentValueChangedItemId = -1;
    /**
     * Maps a product's entity_id to its cart quantity. The adapter only reads it, so shown counts
     * change only when the map changes and rows are rebound.
     */
    private HashMap<Integer, Integer> mCartMap = null;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the adapter.
     */
    Handler mHandler = new Handler();
    Runnable mRunnable;

    public SectionItemRecyclerAdapter(Activity activity, JSONArray itemList, boolean showMore) {
        mActivity = activity;
        mItems = itemList;
        this.showMore = showMore;
        // Timed reset for the count popup: with both ids at -1, the rebind hides every popup.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mCurrentItemId = -1;
                mCurrentValueChangedItemId = -1;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Inflates one of four layouts and wraps it in the matching holder class, so each view type
     * always gets the holder type that onBindViewHolder later casts to.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_PRODUCT:
                View viewProduct = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_item_product, parent, false);
                holder = new ProductViewHolder(viewProduct);
                break;
            case VIEW_TYPE_RECIPE:
                View viewRecipe = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_item_recipe, parent, false);
                holder = new RecipeViewHolder(viewRecipe);
                break;
            case VIEW_TYPE_RESTAURANT:
                View viewRestaurant = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_item_restaurant, parent, false);
                holder = new RestaurantViewHolder(viewRestaurant);
                break;
            case VIEW_TYPE_ADVERTISEMENT:
                View viewAdvertisement = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_item_advertisement, parent, false);
                holder = new AdvertisementViewHolder(viewAdvertisement);
                break;


            // Any other id gets the advertisement layout, the same fallback getItemViewType uses.
            default:
                View viewEmpty = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_item_advertisement, parent, false);
                holder = new AdvertisementViewHolder(viewEmpty);
                break;

        }
        return holder;
    }

    /**
     * Sends each holder to the configure method for its view type. The casts hold because
     * onCreateViewHolder pairs each view type with one holder class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        switch (viewHolder.getItemViewType()) {
            case VIEW_TYPE_PRODUCT:
                configureProductViewHolder((ProductViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_RECIPE:
                configureRecipeViewHolder((RecipeViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_RESTAURANT:
                configureRestaurantViewHolder((RestaurantViewHolder) viewHolder, position);
                break;
            case VIEW_TYPE_ADVERTISEMENT:
                configureAdvertisementViewHolder((AdvertisementViewHolder) viewHolder, position);
                break;

            default:
                configureAdvertisementViewHolder((AdvertisementViewHolder) viewHolder, position);
                break;

        }
    }


    /**
     * Advertisement rows show only the image from parameter.image_url.
     */
    private void configureAdvertisementViewHolder(RecyclerView.ViewHolder viewAdvertisement, int position) {

        try {
            AdvertisementViewHolder holderAdvertisement = (AdvertisementViewHolder) viewAdvertisement;

            // Any missing key or non-object value throws here; the catch only logs it, so the row
            // keeps whatever the recycled views last showed.
            JSONObject jsonObject = mItems.getJSONObject(position).getJSONObject("parameter");
            // RGB_565 stores two bytes per pixel and no alpha. The product_ph drawable shows while
            // loading and if the load fails.
            Picasso.with(mActivity).load(jsonObject.getString("image_url")).config(Bitmap.Config.RGB_565).error(R.drawable.product_ph).placeholder(R.drawable.product_ph).into(holderAdvertisement.ivImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whole-row tap target for advertisement entries; it reports the full entry object, not just
     * its "parameter".
     */
    class AdvertisementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivImage;
        private FrameLayout flGroupItem;

        public AdvertisementViewHolder(View view) {
            super(view);
            flGroupItem = (FrameLayout) view.findViewById(R.id.fl_group_item);
            ivImage = (ImageView) view.findViewById(R.id.iv_image);
            itemView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition gives -1 when the holder is no longer bound; getJSONObject(-1) then
         * throws JSONException, which is logged and no callback is made.
         */
        @Override
        public void onClick(View view) {
            try {
                clickListener.onItemClick(view, getAdapterPosition(), mItems.getJSONObject(getAdapterPosition()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Recipe rows show the image, the "title" and the "created_by" text from the entry's parameter
     * object.
     */
    private void configureRecipeViewHolder(RecyclerView.ViewHolder viewRecipe, int position) {

        try {
            RecipeViewHolder holderRecipe = (RecipeViewHolder) viewRecipe;

            JSONObject jsonObject = mItems.getJSONObject(position).getJSONObject("parameter");
            Picasso.with(mActivity).load(jsonObject.getString("image_url")).config(Bitmap.Config.RGB_565).error(R.drawable.product_ph).placeholder(R.drawable.product_ph).into(holderRecipe.ivImage);

            holderRecipe.tvRecipeName.setText(jsonObject.getString("title"));
            holderRecipe.tvRecipeBy.setText(jsonObject.getString("created_by"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class RecipeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivImage;
        private TextView tvRecipeName;
        private TextView tvRecipeBy;
        private FrameLayout flGroupItem;
        private LinearLayout llName;


        public RecipeViewHolder(View view) {
            super(view);
            flGroupItem = (FrameLayout) view.findViewById(R.id.fl_group_item);
            ivImage = (ImageView) view.findViewById(R.id.iv_image);
            llName = (LinearLayout) view.findViewById(R.id.ll_name);
            tvRecipeName = (TextView) view.findViewById(R.id.tv_recipe_name);
            tvRecipeBy = (TextView) view.findViewById(R.id.tv_recipe_by);
            itemView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                clickListener.onItemClick(view, getAdapterPosition(), mItems.getJSONObject(getAdapterPosition()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restaurant rows show the image, the "title" and the "address" text, the address going into
     * the location view.
     */
    private void configureRestaurantViewHolder(RecyclerView.ViewHolder viewRestaurant, int position) {


        try {
            RestaurantViewHolder holderRestaurant = (RestaurantViewHolder) viewRestaurant;

            JSONObject jsonObject = mItems.getJSONObject(position).getJSONObject("parameter");
            Picasso.with(mActivity).load(jsonObject.getString("image_url")).config(Bitmap.Config.RGB_565).error(R.drawable.product_ph).placeholder(R.drawable.product_ph).into(holderRestaurant.ivImage);

            holderRestaurant.tvTitle.setText(jsonObject.getString("title"));
            holderRestaurant.tvLocation.setText(jsonObject.getString("address"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class RestaurantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivImage;
        private TextView tvTitle;
        private TextView tvLocation;
        private FrameLayout flGroupItem;
        private LinearLayout llName;

        public RestaurantViewHolder(View view) {
            super(view);
            flGroupItem = (FrameLayout) view.findViewById(R.id.fl_group_item);
            ivImage = (ImageView) view.findViewById(R.id.iv_image);
            llName = (LinearLayout) view.findViewById(R.id.ll_name);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvLocation = (TextView) view.findViewById(R.id.tv_location);
            itemView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                clickListener.onItemClick(view, getAdapterPosition(), mItems.getJSONObject(getAdapterPosition()));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Product rows combine stock, cart count, the showMore flag and the popup fields; every
     * visibility is set on both branches because recycled holders keep the state of their previous
     * row.
     */
    private void configureProductViewHolder(RecyclerView.ViewHolder viewProduct, int position) {

        try {
            ProductViewHolder holderProduct = (ProductViewHolder) viewProduct;
            JSONObject jsonObject = mItems.getJSONObject(position).getJSONObject("parameter");

            Picasso.with(mActivity).load(jsonObject.getString("image_url")).config(Bitmap.Config.RGB_565).error(R.drawable.product_ph).placeholder(R.drawable.product_ph).into(holderProduct.ivImage);

            // Title joins parent_name and name with one space, e.g. "Salmon" and "Fillet 500g"
            // give "Salmon Fillet 500g".
            holderProduct.tvTitle.setText(jsonObject.getString("parent_name") + " " + jsonObject.getString("name"));
            // special_price is the shown price, passed as a double to the format_price string
            // resource.
            holderProduct.tvRate.setText(mActivity.getResources().getString(R.string.format_price, jsonObject.getDouble("special_price")));
            // Buyable only when both is_in_stock and stock_qty are above zero; a flag of 1 with a
            // quantity of 0 still shows out of stock.
            if (jsonObject.getInt("is_in_stock") > 0 && jsonObject.getInt("stock_qty") > 0) {
                holderProduct.tvOutOfStock.setVisibility(View.INVISIBLE);
                holderProduct.tvRate.setVisibility(View.VISIBLE);
                // A product shows its count box only if its entity_id maps to a count above zero;
                // missing or zero counts show the add button and "0".
                if (mCartMap != null && mCartMap.get(jsonObject.getInt("entity_id")) != null && mCartMap.get(jsonObject.getInt("entity_id")) > 0) {
                    holderProduct.llAdd.setVisibility(View.INVISIBLE);
                    holderProduct.flCount.setVisibility(View.VISIBLE);
                    holderProduct.tvCountPopup.setText("" + String.valueOf(mCartMap.get(jsonObject.getInt("entity_id"))));
                    holderProduct.tvCount.setText("" + String.valueOf(mCartMap.get(jsonObject.getInt("entity_id"))));

                } else {
                    holderProduct.llAdd.setVisibility(View.VISIBLE);
                    holderProduct.flCount.setVisibility(View.INVISIBLE);
                    holderProduct.tvCountPopup.setText("0");
                    holderProduct.tvCount.setText("0");

                }

            } else {
                // Out of stock hides price, add button and count, so no cart control is visible on
                // this row.
                holderProduct.tvOutOfStock.setVisibility(View.VISIBLE);
                holderProduct.flCount.setVisibility(View.INVISIBLE);
                holderProduct.llAdd.setVisibility(View.INVISIBLE);
                holderProduct.tvRate.setVisibility(View.INVISIBLE);

            }


            if (showMore) {
                holderProduct.ivMore.setVisibility(View.VISIBLE);
            } else {
                holderProduct.ivMore.setVisibility(View.GONE);

            }

            // Only the row last tapped within the 3000 ms window shows the popup; every other row
            // hides it.
            if (mCurrentItemId == position) {

                // Increments set both ids to this position and get the bulge; a decrement sets
                // only mCurrentItemId and gets the fade-in.
                if (mCurrentValueChangedItemId == position) {
                    Animation animBulge = AnimationUtils.loadAnimation(mActivity, R.anim.bulge);
                    holderProduct.tvCountPopup.startAnimation(animBulge);
                } else {
                    Animation animFadein = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                    holderProduct.tvCountPopup.startAnimation(animFadein);

                }
                holderProduct.llCountPopup.setVisibility(View.VISIBLE);

            } else {
                holderProduct.llCountPopup.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ids are just positions, so an item's id changes when rows before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Null list counts as empty, which is how clearAll empties the view.
     */
    @Override
    public int getItemCount() {

        if (mItems == null) {
            return 0;
        }
        return mItems.length();
    }

    /**
     * Reads the "type" string up to four times, in the order product, advertisement, recipe,
     * restaurant.
     */
    @Override
    public int getItemViewType(int position) {

        try {
            if (mItems.getJSONObject(position).getString("type").equalsIgnoreCase(TYPE_PRODUCT)) {
                return SectionItemRecyclerAdapter.VIEW_TYPE_PRODUCT;
            } else if (mItems.getJSONObject(position).getString("type").equalsIgnoreCase(TYPE_ADVERTISEMENT)) {
                return SectionItemRecyclerAdapter.VIEW_TYPE_ADVERTISEMENT;
            } else if (mItems.getJSONObject(position).getString("type").equalsIgnoreCase(TYPE_RECIPE)) {
                return SectionItemRecyclerAdapter.VIEW_TYPE_RECIPE;
            } else if (mItems.getJSONObject(position).getString("type").equalsIgnoreCase(TYPE_RESTAURANT)) {
                return SectionItemRecyclerAdapter.VIEW_TYPE_RESTAURANT;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unknown types and entries whose "type" is missing both end here and show as
        // advertisement rows.
        return SectionItemRecyclerAdapter.VIEW_TYPE_ADVERTISEMENT;
    }

    /**
     * Returns the whole entry, not its "parameter" object; a bad position throws JSONException to
     * the caller.
     */
    public JSONObject getJSONItem(int position) throws JSONException {
        return mItems.getJSONObject(position);

    }

    /**
     * Builds a SubProduct from twelve fields of the entry's parameter object; if any is missing or
     * mistyped the exception is logged and null returned, which onClick checks before using it.
     */
    public SubProduct getProductItem(int position) {
        try {
            JSONObject jsonObject = mItems.getJSONObject(position).getJSONObject("parameter");
            return new SubProduct(jsonObject.getInt("entity_id"), jsonObject.getString("type_id"), jsonObject.getString("sku"), jsonObject.getString("name"), jsonObject.getInt("is_in_stock"), jsonObject.getInt("stock_qty"), jsonObject.getString("image_url"), jsonObject.getDouble("price"), jsonObject.getDouble("special_price"), jsonObject.getInt("parent_id"), jsonObject.getString("parent_name"), jsonObject.getString("parent_sku"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the given map by reference and rebinds all rows so counts and add buttons match it.
     */
    public void setCartMap(HashMap<Integer, Integer> cartMap) {
        mCartMap = cartMap;
        notifyDataSetChanged();
    }


    /**
     * Holder for product rows; separate controls on the row map to add, remove, details and delete
     * actions through one click and one long-click handler.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView ivImage;
        private TextView tvTitle;
        private TextView tvRate;
        private ImageView ivMore;
        private TextView tvOutOfStock;
        private LinearLayout llAdd;
        private LinearLayout llCountPopup;
        private LinearLayout llNameCount;
        private TextView tvCountPopup;
        private ImageView ivRemove;
        private ImageView ivAdd;
        private FrameLayout flCount;
        private TextView tvCount;
        private FrameLayout flRateCount;
        private FrameLayout flGroupItem;

        public ProductViewHolder(View view) {
            super(view);
            flGroupItem = (FrameLayout) view.findViewById(R.id.fl_group_item);
            ivImage = (ImageView) view.findViewById(R.id.iv_image);
            llNameCount = (LinearLayout) view.findViewById(R.id.ll_name_count);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            flRateCount = (FrameLayout) view.findViewById(R.id.fl_rate_count);
            tvRate = (TextView) view.findViewById(R.id.tv_rate);
            llAdd = (LinearLayout) view.findViewById(R.id.ll_add);
            flCount = (FrameLayout) view.findViewById(R.id.fl_count);
            tvCount = (TextView) view.findViewById(R.id.tv_count);
            tvOutOfStock = (TextView) view.findViewById(R.id.tv_out_of_stock);
            ivMore = (ImageView) view.findViewById(R.id.iv_more);
            llCountPopup = (LinearLayout) view.findViewById(R.id.ll_count_popup);
            tvCountPopup = (TextView) view.findViewById(R.id.tv_count_popup);
            ivRemove = (ImageView) view.findViewById(R.id.iv_remove);
            ivAdd = (ImageView) view.findViewById(R.id.iv_add);

            // Seven views share this holder's onClick, which tells them apart by view id.
            ivImage.setClickable(true);
            ivImage.setOnClickListener(this);

            tvCountPopup.setClickable(true);
            tvCountPopup.setOnClickListener(this);

            ivMore.setClickable(true);
            ivMore.setOnClickListener(this);

            ivRemove.setClickable(true);
            ivRemove.setOnClickListener(this);

            ivAdd.setClickable(true);
            ivAdd.setOnClickListener(this);

            llAdd.setClickable(true);
            llAdd.setOnClickListener(this);

            llNameCount.setClickable(true);
            llNameCount.setOnClickListener(this);

            // Long press on the name area or the count popup removes the product from the cart.
            llNameCount.setLongClickable(true);
            llNameCount.setOnLongClickListener(this);

            tvCountPopup.setLongClickable(true);
            tvCountPopup.setOnLongClickListener(this);

        }

        /**
         * Handles every product control tap: restarts the popup timer, works out the new count
         * from mCartMap, calls the matching listener method, then rebinds all rows so the popup
         * shows or hides.
         */
        @Override
        public void onClick(View view) {
            try {

                int itemPosition = getAdapterPosition();
                try {
                    // Removing first means rapid taps keep pushing the reset back; the popup hides
                    // 3000 ms after the last tap, not the first.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared first so a tap that matches no case, or an out-of-stock product, leaves
                // no popup.
                mCurrentItemId = -1;
                mCurrentValueChangedItemId = -1;

                // getProductItem parses the JSON again on each call; a null result or no stock
                // skips all actions but still rebinds below.
                if (getProductItem(itemPosition) != null && getProductItem(itemPosition).getIsInStock() > 0 && getProductItem(itemPosition).getStockQty() > 0) {

                    int itemCount = 0;
                    // itemCount stays 0 when the product is not in the map or maps to 0.
                    if (mCartMap != null && mCartMap.get(getProductItem(itemPosition).getEntityId()) != null && mCartMap.get(getProductItem(itemPosition).getEntityId()) > 0) {
                        itemCount = mCartMap.get(getProductItem(itemPosition).getEntityId());
                    }
                    switch (view.getId()) {

                        // A count of 2 becomes 1 and goes to onDecrement. A count of 1 becomes 0,
                        // hides the popup and goes to onDelete. A product not in the cart becomes
                        // -1 and no callback is made.
                        case R.id.iv_remove:
                            mCurrentItemId = itemPosition;
                            mCurrentValueChangedItemId = -1;
                            itemCount--;
                            // Popup is cleared because a deleted item has no count left to show.
                            if (itemCount == 0) {
                                mCurrentItemId = -1;

                                clickListener.onDelete(view, itemPosition, getProductItem(itemPosition));
                            } else if (itemCount > 0) {
                                clickListener.onDecrement(view, itemPosition, getProductItem(itemPosition), itemCount);
                            }
                            break;

                        // Tapping the popup itself counts as another add.
                        case R.id.iv_add:
                        case R.id.tv_count_popup:
                            mCurrentItemId = itemPosition;
                            mCurrentValueChangedItemId = itemPosition;
                            itemCount++;
                            // New count may not exceed stock_qty: with stock 3 and 3 in the cart,
                            // the count 4 is refused, yet the popup still bulges.
                            if (getProductItem(itemPosition).getStockQty() >= itemCount) {
                                clickListener.onIncrement(view, itemPosition, getProductItem(itemPosition), itemCount);
                            }
                            break;

                        // Name area and add button only put a first unit in the cart: with 0 in
                        // the cart the new count 1 is sent; with 2 already, the count 3 fails the
                        // itemCount == 1 test and only the popup shows.
                        case R.id.ll_name_count:
                        case R.id.ll_add:
                            mCurrentItemId = itemPosition;
                            mCurrentValueChangedItemId = itemPosition;
                            itemCount++;
                            // Stock check is kept here too; it only fails when stock_qty is 0,
                            // which the stock test above already excludes.
                            if (getProductItem(itemPosition).getStockQty() >= itemCount && itemCount == 1) {
                                clickListener.onIncrement(view, itemPosition, getProductItem(itemPosition), itemCount);
                            }
                            break;

                        // Image and more button open details; mCurrentItemId is cleared again
                        // after the callback so no popup shows.
                        case R.id.iv_image:
                        case R.id.iv_more:
                            clickListener.onDetailsClick(view, itemPosition, getProductItem(itemPosition));
                            mCurrentItemId = -1;
                            break;
                        default:
                            break;
                    }
                }

                // Rebinds every row, not just this one, since the popup may move from another row
                // to this one.
                notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Any long press sends onDelete for the row whatever its count, and clears the popup ids.
         * No rebind happens here, so the popup stays until the next rebind.
         */
        @Override
        public boolean onLongClick(View view) {
            try {
                int itemPosition = getAdapterPosition();
                mCurrentItemId = -1;
                mCurrentValueChangedItemId = -1;
                clickListener.onDelete(view, itemPosition, getProductItem(itemPosition));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Consumed, so lifting the finger does not also click the view (an add on the count).
            return true;
        }
    }

    /**
     * getItemCount then reports 0; setItemList must supply a new array before remove is used
     * again.
     */
    public void clearAll() {
        mItems = null;
        notifyDataSetChanged();
    }

    /**
     * Later entries shift down one place, so positions held in the popup fields may now point to a
     * different row.
     */
    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the list by reference and rebinds every row.
     */
    public void setItemList(JSONArray jsonArray) {
        mItems = jsonArray;
        notifyDataSetChanged();
    }


    public interface OnItemClickListener {
        void onItemClick(View v, int position, JSONObject jsonObject);

        void onIncrement(View v, int position, SubProduct subProduct, int itemCount);

        void onDecrement(View v, int position, SubProduct subProduct, int itemCount);

        void onDelete(View v, int position, SubProduct subProduct);

        void onDetailsClick(View v, int position, SubProduct subProduct);

    }

    /**
     * Every row type's taps go to this listener; rows tapped before it is set have no listener to
     * call.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;

    }

    // Cuts the text down to the threshold and ends it with "..."; with breakOnSpace the cut is made at the next space
    public static String trimString(String message, int threshold, boolean breakOnSpace) {

        // Null, empty or all-space text is returned unchanged.
        if (message == null || message.trim().isEmpty()) {
            return message;
        }

        // StringBuffer allows insert in place before the substring cut.
        StringBuffer str = new StringBuffer(message);

        // Any text longer than threshold is cut. With threshold 10, an 8-character string comes
        // back whole.
        if (str.length() > threshold) {
            int lastSpaceIdx = -1;

            // Without breakOnSpace, or with no space at or after index threshold - 3, "..." goes
            // in at threshold - 3 and the text is cut to threshold. With threshold 10, "hello
            // wonderful world" gives "hello w...". A threshold below 3 makes the insert offset
            // negative, and StringBuffer throws.
            if (!breakOnSpace || (lastSpaceIdx = str.indexOf(" ", (threshold - "...".length()))) == -1) {
                return str.insert((threshold - "...".length()), "...").substring(0, (threshold));
            }


            // With breakOnSpace the cut ends at the first space at or after threshold - 3, so the
            // result can run past threshold: threshold 10 on "hello wonderful world" finds the
            // space at 15 and gives "hello wonderful...", 18 characters.
            return str.insert(lastSpaceIdx, "...").substring(0, (lastSpaceIdx + "...".length()));


        }
        return message;
    }

}
