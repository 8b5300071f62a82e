/*
 * Shows a list of SubProduct objects as product cards with an image, a name, a price, the stock
 * state and a quantity stepper. The stepper reads the current quantity from a cart map keyed by
 * entity id and reports the wanted new quantity through OnItemClickListener. The adapter never
 * writes to the map, so counts change on screen only after the caller passes an updated map to
 * setCartMap. Two position fields record the last stepped row and whether it went up, and the next
 * bind of that row picks an animation from them. Mutation methods change the list given to the
 * constructor and then redraw every row.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.ProductDetailsActivity;
import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.SubProduct;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public class SimpleProductRecyclerAdapter extends RecyclerView.Adapter<SimpleProductRecyclerAdapter.VersionViewHolder> {

    Activity mActivity;

    OnItemClickListener clickListener;

    /**
     * Row last stepped up or down, or -1; decides which row animates when bound.
     */
    private int mCurrentItemId = -1;
    /**
     * Equals mCurrentItemId only when that row was stepped up, which selects the bulge animation
     * over the fade.
     */
    private int mCurrentValueChangedItemId = -1;

    /**
     * Entity id to cart quantity; while it is null, every in-stock row shows the add button.
     */
    private HashMap<Integer,Integer> mCartMap = null;

    /**
     * Held by reference, so the add, remove and clear methods also change the list the caller
     * passed in.
     */
    List<SubProduct> mItems;

    public SimpleProductRecyclerAdapter(Activity activity, List<SubProduct> items) {
        mActivity = activity;
        mItems = items;
    }
    

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_simple, parent, false);
        return new VersionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, final int position) {

        //Set background image
        Picasso.with(mActivity)
                .load(mItems.get(position).getSmallImage())
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.product_ph)
                .placeholder(R.drawable.product_ph)
                .into(holder.ivImage);

        holder.tvProductName.setText(mItems.get(position).getName());
        holder.tvRate.setText(mActivity.getResources().getString(R.string.format_price, mItems.get(position).getSpecialPrice()));

     // The stock flag and the stock quantity must both be positive for a row to be orderable;
     // otherwise only the out-of-stock label shows.
     if(mItems.get(position).getIsInStock() > 0 && mItems.get(position).getStockQty() > 0) {
            holder.tvOutOfStock.setVisibility(View.INVISIBLE);
            holder.tvRate.setVisibility(View.VISIBLE);

            // A quantity of zero and an id absent from the map both show the add button instead of
            // the counter.
            if (mCartMap != null
                    && mCartMap.get(mItems.get(position).getEntityId()) != null
                    && mCartMap.get(mItems.get(position).getEntityId()) > 0) {

                holder.llAdd.setVisibility(View.INVISIBLE);
                holder.flCount.setVisibility(View.VISIBLE);
                holder.tvCount.setText("" + String.valueOf(mCartMap.get(mItems.get(position).getEntityId())));

            } else {
                holder.llAdd.setVisibility(View.VISIBLE);
                holder.flCount.setVisibility(View.INVISIBLE);
                holder.tvCount.setText("" + 0);
            }
        } else {
            holder.tvOutOfStock.setVisibility(View.VISIBLE);
            holder.flCount.setVisibility(View.INVISIBLE);
            holder.llAdd.setVisibility(View.INVISIBLE);
            holder.tvRate.setVisibility(View.INVISIBLE);
        }

        // Example: after add is tapped on row 2, both fields are 2, so row 2 bulges; after a
        // reduce, mCurrentValueChangedItemId is -1 and the row fades in. The fields stay set after
        // binding, so a later rebind of that row animates again until another click.
        if (mCurrentItemId == position) {
            if (mCurrentValueChangedItemId == position) {
                Animation animBulge = AnimationUtils.loadAnimation(mActivity, R.anim.bulge);
                holder.tvCount.startAnimation(animBulge);
            } else {
                Animation animFadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                holder.tvCount.startAnimation(animFadeIn);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift after an insert at an index or a remove.
        return position;
    }

    public SubProduct getItem(int position){
        return mItems.get(position);
    }

    public List<SubProduct> getItemList() {
        return mItems;
    }

    /**
     * Rebinds all rows so the counters and add buttons reflect the new map.
     */
    public void setCartMap(HashMap<Integer,Integer> mCartMap){
        this.mCartMap = mCartMap;
        notifyDataSetChanged();
    }


    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Receives the quantity the user asked for; the cart itself is updated by whoever owns the
     * listener.
     */
    public interface OnItemClickListener {
        void onIncrement(View v, int position,SubProduct product, int quantity);
        void onDecrement(View v, int position,SubProduct product, int quantity);
        void onDelete(View v, int position,SubProduct product);
    }

    public void clearAll(){
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(SubProduct product){
        mItems.add(product);
        notifyDataSetChanged();
    }

    /**
     * additionalIndex must lie between 0 and the current size, or the list throws
     * IndexOutOfBoundsException.
     */
    public void add(SubProduct product,int additionalIndex){
        mItems.add(additionalIndex,product);
        notifyDataSetChanged();
    }

    public void remove(int position){
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<SubProduct> products){
        mItems.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * products must not be the list returned by getItemList, because clear runs first and would
     * empty it before addAll.
     */
    public void setItemList(List<SubProduct> products){
        mItems.clear();
        mItems.addAll(products);
        notifyDataSetChanged();
    }





    /**
     * Same rules as SectionRecyclerAdapter.trimString: maxSize - 3 characters plus "...", or up to
     * the next space when wholeWord is true; null or blank input is returned as it is.
     */
    public static String trimString(String yourString, int maxSize, boolean wholeWord) {
        if(yourString==null || yourString.trim().isEmpty()){
            return yourString;
        }

        StringBuffer string = new StringBuffer(yourString);

        String ELLIPSIS = "...";

        if (string.length() > maxSize) {
            if (wholeWord) {
                // Cut at the first space at or after the limit
                int cutIndex = string.indexOf(" ", maxSize - ELLIPSIS.length());
                if (cutIndex == -1) cutIndex = maxSize - ELLIPSIS.length();
                return string.insert(cutIndex, ELLIPSIS).substring(0, cutIndex + ELLIPSIS.length());
            } else {
                return string.insert(maxSize - ELLIPSIS.length(), ELLIPSIS).substring(0, maxSize);
            }
        } else {
            return yourString;
        }
    }

    /**
     * One product card; the image, the name, the add button and both stepper buttons share the
     * onClick below.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivImage;
        private TextView tvProductName;
        private TextView tvRate;
        private TextView tvOutOfStock;
        private LinearLayout llAdd;
        private LinearLayout flCount;
        private ImageView ivReduce;
        private TextView tvCount;
        private ImageView ivAdd;

        public VersionViewHolder(View itemView) {
            super(itemView);


            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            tvProductName = (TextView) itemView.findViewById(R.id.tv_product_name);
            tvRate = (TextView) itemView.findViewById(R.id.tv_rate);
            llAdd = (LinearLayout) itemView.findViewById(R.id.ll_add);
            flCount = (LinearLayout) itemView.findViewById(R.id.fl_count);
            ivReduce = (ImageView) itemView.findViewById(R.id.iv_reduce);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
            tvOutOfStock = (TextView) itemView.findViewById(R.id.tv_out_of_stock);
            ivAdd = (ImageView) itemView.findViewById(R.id.iv_add);


            ivImage.setClickable(true);
            ivImage.setOnClickListener(this);
            tvProductName.setClickable(true);
            tvProductName.setOnClickListener(this);
            llAdd.setClickable(true);
            llAdd.setOnClickListener(this);
            ivReduce.setClickable(true);
            ivReduce.setOnClickListener(this);
            ivAdd.setClickable(true);
            ivAdd.setOnClickListener(this);

        }

        @Override
        public void onClick(final View v) {

            try {

                int position = getAdapterPosition();
                // Current cart quantity, or 0 when the map is null or holds no positive entry for
                // this product.
                int count = 0;
                if(mCartMap!=null
                        && mCartMap.get(mItems.get(position).getEntityId())!=null
                        && mCartMap.get(mItems.get(position).getEntityId())>0){
                    count = mCartMap.get(mItems.get(position).getEntityId());

                }
                // Taps on the product name match no case and only lead to the rebind below.
                switch (v.getId()) {
                    case R.id.iv_reduce:

                        mCurrentItemId = position;
                        mCurrentValueChangedItemId = -1 ;

                        // Example: quantity 1 becomes 0 and reports onDelete; quantity 3 becomes 2
                        // and reports onDecrement; with no quantity the count becomes -1 and
                        // nothing is reported.
                        count--;

                        //Direct call for reducing quantity from cart
                        if (count==0) {
                            // Clearing the row id means no animation plays when the row rebinds
                            // after a delete.
                            mCurrentItemId = -1;
                            clickListener.onDelete(v,position,mItems.get(position));

                        }else if(count>0) {
                            clickListener.onDecrement(v, position, mItems.get(position), count);
                        }

                        break;
                    case R.id.ll_add:
                    // ll_add is shown while the quantity is 0 and iv_add sits beside the counter;
                    // both add one to the current quantity.
                    case R.id.iv_add:

                        mCurrentItemId = position;


                        mCurrentValueChangedItemId = position ;
                        count++;
                        // Example: with stock 3 and quantity 3, count becomes 4 and no increment
                        // is reported, though the row is still marked for the bulge animation.
                        if(mItems.get(position).getStockQty() >= count) {

                            clickListener.onIncrement(v, position, mItems.get(position), count);

                        }
                        break;

                    case R.id.iv_image:
                        // The tapped product is sent as the ProductDetailsActivity.ARG_SUB_PRODUCT
                        // extra.
                        Intent intent = new Intent(mActivity, ProductDetailsActivity.class);
                        intent.putExtra(ProductDetailsActivity.ARG_SUB_PRODUCT, getItem(position));
                        mActivity.startActivity(intent);
                    break;

                }



                // Rebinds every row so the marked row plays its animation; the counts change only
                // once the listener's owner calls setCartMap.
                notifyDataSetChanged();


            }catch (Exception e){
                // A failure, such as NO_POSITION (-1) from getAdapterPosition making mItems.get
                // throw, is caught here and only logged.
                e.printStackTrace();
            }

        }
    }
}
