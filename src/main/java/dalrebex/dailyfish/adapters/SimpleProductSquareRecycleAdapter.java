/*
 * Binds a list of products to square grid cells that show an image, a title, a price, the stock
 * state and the quantity already in the cart, and turns taps into cart requests for a listener.
 * Quantities are read from a cart map keyed by entity id that the caller supplies through
 * setCartMap. The adapter never changes that map itself, so a new count appears only after the
 * caller updates it and the rows are rebound. Each tap also restarts a 3-second timer. The row's
 * count popup stays visible while the timer runs and is hidden when it fires.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.SubProduct;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimpleProductSquareRecycleAdapter extends RecyclerView.Adapter<SimpleProductSquareRecycleAdapter.VersionViewHolder> {

    List<SubProduct> mItems;
    Activity mActivity;
    OnItemClickListener clickListener;

    /**
     * Position whose count popup is visible, or -1 for none. It is set by clicks and cleared by
     * the timer runnable.
     */
    private int mCurrentItemId = -1;
    /**
     * Position whose quantity was just raised. It picks the bulge animation over fade-in on the
     * next bind, and -1 means no raise is pending.
     */
    private int mCurrentValueChangedItemId = -1;
    /**
     * Cart quantities keyed by product entity id. Null means an empty cart, and the map is kept by
     * reference, not copied.
     */
    private HashMap<Integer, Integer> mCartMap = null;
    /**
     * A no-argument Handler posts to the looper of the thread that constructs the adapter, so the
     * runnable runs on that thread.
     */
    Handler mHandler = new Handler();
    Runnable mRunnable;
    /**
     * Controls both the parent-name prefix on the title and the visibility of the details icon.
     */
    private boolean showMore;

    public SimpleProductSquareRecycleAdapter(Activity activity, boolean showMore) {
        this.mActivity = activity;
        mItems = new ArrayList<>();
        this.showMore = showMore;
        // Hides the count popup again after a period without clicks
        mRunnable = new Runnable() {

            @Override
            public void run() {
                mCurrentItemId = -1;
                mCurrentValueChangedItemId = -1;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_simple_product_square, parent, false);
        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap memory for
        // these thumbnails. The same placeholder is shown while loading and on failure.
        Picasso.with(mActivity)
                .load(mItems.get(position).getSmallImage())
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.product_ph)
                .placeholder(R.drawable.product_ph)
                .into(holder.ivImage);

        if (showMore) {
            holder.tvTitle.setText(mItems.get(position).getParentName() + " " + mItems.get(position).getName());
        } else {
            holder.tvTitle.setText(mItems.get(position).getName());
        }

        holder.tvRate.setText(mActivity.getResources().getString(R.string.format_price, mItems.get(position).getSpecialPrice()));

        // Both the stock flag and the stock quantity must be positive. Either one at zero shows
        // the row as out of stock.
        if (mItems.get(position).getIsInStock() > 0 && mItems.get(position).getStockQty() > 0) {
            holder.tvOutOfStock.setVisibility(View.INVISIBLE);
            holder.tvRate.setVisibility(View.VISIBLE);
            // The count block replaces the add button only when the map holds a positive quantity
            // for this entity id. A missing key or 0 falls back to the add button.
            if (mCartMap != null && mCartMap.get(mItems.get(position).getEntityId()) != null
                    && mCartMap.get(mItems.get(position).getEntityId()) > 0) {
                holder.llAdd.setVisibility(View.INVISIBLE);
                holder.flCount.setVisibility(View.VISIBLE);
                holder.tvCountPopup.setText("" + String.valueOf(mCartMap.get(mItems.get(position).getEntityId())));
                holder.tvCount.setText("" + String.valueOf(mCartMap.get(mItems.get(position).getEntityId())));
            } else {
                holder.llAdd.setVisibility(View.VISIBLE);
                holder.flCount.setVisibility(View.INVISIBLE);
                holder.tvCountPopup.setText("0");
                holder.tvCount.setText("0");
            }
        } else {
            // Out-of-stock rows hide the price and both cart controls, so only the image and title
            // remain usable.
            holder.tvOutOfStock.setVisibility(View.VISIBLE);
            holder.flCount.setVisibility(View.INVISIBLE);
            holder.llAdd.setVisibility(View.INVISIBLE);
            holder.tvRate.setVisibility(View.INVISIBLE);
        }


        if (showMore) {
            holder.ivMore.setVisibility(View.VISIBLE);
        } else {
            holder.ivMore.setVisibility(View.GONE);
        }

        // Every notifyDataSetChanged rebinds the active row, so its animation restarts on each
        // click. A raise bulges the popup, and any other click fades it in.
        if (mCurrentItemId == position) {
            if (mCurrentValueChangedItemId == position) {
                holder.tvCountPopup.startAnimation(AnimationUtils
                        .loadAnimation(mActivity, R.anim.bulge));
            } else {
                holder.tvCountPopup.startAnimation(AnimationUtils
                        .loadAnimation(mActivity, R.anim.fade_in));
            }

            holder.llCountPopup.setVisibility(View.VISIBLE);
        } else {
            holder.llCountPopup.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private FrameLayout flGroupItem;
        private ImageView ivImage;
        private LinearLayout llNameCount;
        private TextView tvTitle;
        private TextView tvRate;
        private LinearLayout llAdd;
        private TextView tvOutOfStock;
        private FrameLayout flCount;
        private TextView tvCount;
        private ImageView ivMore;
        private LinearLayout llCountPopup;
        private TextView tvCountPopup;
        private FrameLayout flRateCount;
        private ImageView ivRemove;
        private ImageView ivAdd;

        public VersionViewHolder(View itemView) {
            super(itemView);

            flGroupItem = (FrameLayout) itemView.findViewById(R.id.fl_group_item);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            llNameCount = (LinearLayout) itemView.findViewById(R.id.ll_name_count);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            flRateCount = (FrameLayout) itemView.findViewById(R.id.fl_rate_count);
            tvRate = (TextView) itemView.findViewById(R.id.tv_rate);
            llAdd = (LinearLayout) itemView.findViewById(R.id.ll_add);
            flCount = (FrameLayout) itemView.findViewById(R.id.fl_count);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
            tvOutOfStock = (TextView) itemView.findViewById(R.id.tv_out_of_stock);
            ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
            llCountPopup = (LinearLayout) itemView.findViewById(R.id.ll_count_popup);
            tvCountPopup = (TextView) itemView.findViewById(R.id.tv_count_popup);
            ivRemove = (ImageView) itemView.findViewById(R.id.iv_remove);
            ivAdd = (ImageView) itemView.findViewById(R.id.iv_add);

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
            llNameCount.setLongClickable(true);
            llNameCount.setOnLongClickListener(this);

            tvCountPopup.setLongClickable(true);
            tvCountPopup.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                int productQty = 0;
                int oldQty = 0;
                // A holder that is no longer bound returns -1 here, the list lookup then throws,
                // and the outer catch swallows the click.
                final int pos = getAdapterPosition();

                try {
                    // Removing the pending runnable before posting restarts the 3-second window on
                    // every tap. Without this, an earlier post would hide the popup while the user
                    // is still tapping.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Resetting first means any click that reaches no case below, such as one on an
                // out-of-stock row, hides the popup.
                mCurrentItemId = -1;
                mCurrentValueChangedItemId = -1;
                if (getProductItem(pos) != null && getProductItem(pos).getIsInStock() > 0 && getProductItem(pos).getStockQty() > 0) {
                    if (mCartMap != null && mCartMap.get(getProductItem(pos).getEntityId()) != null
                            && mCartMap.get(getProductItem(pos).getEntityId()) > 0) {
                        // productQty is the current cart quantity, or 0 when the item is not in
                        // the cart.
                        productQty = mCartMap.get(getProductItem(pos).getEntityId());
                    }
                    switch (v.getId()) {
                        case R.id.tv_count_popup:
                        case R.id.iv_add:
                            mCurrentItemId = pos;
                            mCurrentValueChangedItemId = pos;
                            // The pre-increment yields the requested quantity. With 2 in the cart
                            // and stock 5, onIncrement gets 3. With 5 in the cart and stock 5, 6
                            // exceeds stock, so no callback is made, but the popup still bulges.
                            if (getProductItem(pos).getStockQty() >= ++productQty) {
                                clickListener.onIncrement(v, pos, getProductItem(pos), productQty);
                            }
                            break;

                        case R.id.iv_more:
                        case R.id.iv_image:
                            // Opening details clears the active position, so the popup closes on
                            // the rebind.
                            clickListener.onDetailsClick(v, pos, getProductItem(pos));
                            mCurrentItemId = -1;
                            break;

                        case R.id.iv_remove:
                            mCurrentItemId = pos;
                            mCurrentValueChangedItemId = -1;
                            // With 1 in the cart the result is 0 and onDelete is called. With 3 in
                            // the cart, onDecrement gets 2. With nothing in the cart it reaches -1
                            // and neither callback fires.
                            productQty--;
                            if (productQty == 0) {
                                mCurrentItemId = -1;
                                clickListener.onDelete(v, pos, getProductItem(pos));
                            } else if (productQty > 0) {
                                clickListener.onDecrement(v, pos, getProductItem(pos), productQty);
                            }
                            break;

                        case R.id.ll_name_count:
                        case R.id.ll_add:
                            mCurrentItemId = pos;
                            mCurrentValueChangedItemId = pos;
                            // The post-increment keeps the old value. Only an item not yet in the
                            // cart, where oldQty is 0, sends onIncrement with 1. With 2 in the
                            // cart, this tap only opens the popup.
                            oldQty = productQty++;
                            if (getProductItem(pos).getStockQty() >= productQty) {
                                if (oldQty == 0) {
                                    clickListener.onIncrement(v, pos, getProductItem(pos), productQty);
                                }
                            }
                            break;
                    }
                }
                // Rebinding every row shows or hides the popup and starts its animation. The shown
                // counts still come from the cart map.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                // A long press removes the item entirely through onDelete, whatever its quantity,
                // and skips the stock check that clicks apply.
                int pos = getAdapterPosition();
                mCurrentItemId = -1;
                mCurrentValueChangedItemId = -1;
                // Returning true consumes the press, so the view's click listener (an add on the
                // count) does not also run when the finger lifts.
                clickListener.onDelete(v, pos, getProductItem(pos));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // False is returned only if something above threw, which leaves the press unconsumed.
            return false;
        }
    }

    public SubProduct getItem(int position) {
        return mItems.get(position);
    }

    public List<SubProduct> getItemList() {
        // Returns the backing list itself, so edits made through it are not followed by
        // notifyDataSetChanged.
        return mItems;
    }

    public SubProduct getProductItem(int position) {
        return mItems.get(position);
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Rows pick up later changes to the same map only when something triggers a rebind.
     */
    public void setCartMap(HashMap<Integer, Integer> cartMap) {
        mCartMap = cartMap;
        notifyDataSetChanged();
    }

    public void add(SubProduct item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void add(SubProduct item, int position) {
        // Position must be between 0 and the current size inclusive, or ArrayList throws
        // IndexOutOfBoundsException.
        mItems.add(position, item);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    public void addAll(List<SubProduct> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemList(List<SubProduct> items) {
        // The items are copied into the adapter's own list. Passing the list returned by
        // getItemList clears it before the copy, which leaves the adapter empty.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Quantities passed to onIncrement and onDecrement are the new totals, and onDecrement always
     * gets at least 1. onDelete covers both a drop to zero and a long press.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position, SubProduct subProduct);

        public void onIncrement(View view, int position, SubProduct subProduct, int valueQty);

        public void onDetailsClick(View view, int position, SubProduct subProduct);

        public void onDecrement(View view, int position, SubProduct subProduct, int valueQty);

        public void onDelete(View view, int position, SubProduct subProduct);
    }

    /**
     * Cuts text to len-3 characters plus "...". With len 10, "Fresh Salmon Fillet" becomes "Fresh
     * S...". A text of at most len characters comes back whole. With roundedRight the cut moves
     * to the first space at or after len-3, if any, so "Fresh Salmon..." can exceed len. Null or
     * blank text is returned unchanged.
     */
    public static String trimString(String text, int len, boolean roundedRight) {
        String title = text;

        if (text != null && !text.trim().isEmpty()) {
            StringBuffer sb = new StringBuffer(text);
            if (sb.length() > len) {
                if (!roundedRight) {
                    int end = len - 3;
                    // Inserting the dots at end and then cutting at end+3 keeps exactly the first
                    // end characters followed by "...". A len below 3 makes end negative, and
                    // insert then throws.
                    sb.insert(end, "...");
                    title = sb.substring(0, end + "...".length());
                } else {
                    int end = sb.indexOf(" ", len - 3);
                    if (end == -1) end = len - 3;
                    sb.insert(end, "...");
                    title = sb.substring(0, end + "...".length());
                }
            }
        }
        return title;
    }
}
