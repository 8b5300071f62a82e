/*
 * Shows a list of products in which each row holds its own nested list of sub-products, built from
 * that product's children. Binding a row loads the product image through Picasso, fills the two
 * name fields and gives the inner RecyclerView a new SimpleProductRecyclerAdapter that shares the
 * map given to setCartMap. Increment, decrement and delete events from any inner row are passed
 * with the same arguments to the one OnItemClickListener, and so are taps on a row. A tap on the
 * name area also opens ProductDetailsActivity for that product. The list methods work directly on
 * the list handed to the constructor.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.ProductDetailsActivity;
import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.models.Product;
import dalrebex.dailyfish.models.SubProduct;
import dalrebex.dailyfish.utils.CommonUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigurableProductRecyclerAdapter extends
        RecyclerView.Adapter<ConfigurableProductRecyclerAdapter.VersionViewHolder> {

    Activity mActivity;
    /**
     * This is the caller's list itself, not a copy, so clearAll, add, remove and setItemList also
     * change the list the caller holds.
     */
    List<Product> mItems;
    OnItemClickListener clickListener;
    /**
     * Stays null until setCartMap is called, and each inner adapter is handed this same reference
     * when its row is bound.
     */
    private HashMap<Integer, Integer> mCartMap = null;

    /**
     * Overwritten on every bind, so it refers only to the inner adapter of the row bound most
     * recently.
     */
    SimpleProductRecyclerAdapter simpleProductRecyclerAdapter;
    /**
     * One decoration instance is shared by all inner lists, which lets onBindViewHolder remove it
     * by reference before adding it again.
     */
    DividerItemDecoration dividerItemDecoration;

    public ConfigurableProductRecyclerAdapter(Activity activity, List<Product> list) {
        mActivity = activity;
        mItems = list;
        dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_product_configurable, parent, false);

        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, final int position) {
        // RGB_565 decodes at two bytes per pixel instead of four, which halves the bitmap memory.
        // The same drawable shows while the image loads and after a failed load.
        Picasso.with(mActivity).load(mItems.get(position).getImageUrl()).config(Bitmap.Config.RGB_565)
                .error(R.drawable.prd_large_ph)
                .placeholder(R.drawable.prd_large_ph).into(holder.ivImage);
        // An invalid name leaves the TextView's current text as it is, and the same holds for the
        // local name below.
        if (CommonUtils.isValidString(mItems.get(position).getName()))
            holder.tvProductName.setText(mItems.get(position).getName());
        if (CommonUtils.isValidString(mItems.get(position).getLocalName()))
            holder.tvProductNameLocal.setText(mItems.get(position).getLocalName());

        // A new inner adapter is created on every bind, including the rebinds caused by
        // setCartMap, so each one gets the current cart map and the current children.
        simpleProductRecyclerAdapter = new SimpleProductRecyclerAdapter(mActivity, mItems.get(position).getChildren());
        simpleProductRecyclerAdapter.setCartMap(mCartMap);
        // The child positions passed up count within the inner list, not this adapter's rows.
        // clickListener is read only when an event fires, so setOnItemClickListener has to be
        // called before any inner event.
        simpleProductRecyclerAdapter.setOnItemClickListener(new SimpleProductRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onIncrement(View view, int child_position, SubProduct product, int value) {
                clickListener.onIncrement(view, child_position, product, value);

            }

            @Override
            public void onDecrement(View view, int child_position, SubProduct product, int value) {
                clickListener.onDecrement(view, child_position, product, value);
            }

            @Override
            public void onDelete(View view, int child_position, SubProduct product) {
                clickListener.onDelete(view, child_position, product);

            }
        });
        holder.rvSubProduct.setAdapter(simpleProductRecyclerAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        holder.rvSubProduct.setLayoutManager(llm);
        // A recycled row's inner list may already carry the decoration from an earlier bind.
        // Removing it first keeps at most one copy, and adding alone would stack another divider
        // on every rebind.
        holder.rvSubProduct.removeItemDecoration(dividerItemDecoration);
        holder.rvSubProduct.addItemDecoration(dividerItemDecoration);

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever items are inserted or removed
        // ahead of it.
        return position;
    }

    public Product getItem(int position) {
        return mItems.get(position);
    }

    public List<Product> getItemList() {
        return mItems;
    }

    /**
     * notifyDataSetChanged rebinds every row, and that rebuilds each inner adapter with the new
     * map.
     */
    public void setCartMap(HashMap<Integer, Integer> cartMap) {
        this.mCartMap = cartMap;
        notifyDataSetChanged();
    }

    /**
     * Taps on the name area and on the rest of the row reach the same onClick, which tells them
     * apart by view id.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private LinearLayout llBackground;
        private ImageView ivImage;
        private LinearLayout llProductName;
        private TextView tvProductName;
        private TextView tvProductNameLocal;
        private RecyclerView rvSubProduct;

        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            llProductName = (LinearLayout) itemView.findViewById(R.id.ll_product_name);
            tvProductName = (TextView) itemView.findViewById(R.id.tv_product_name);
            tvProductNameLocal = (TextView) itemView.findViewById(R.id.tv_product_name_local);
            rvSubProduct = (RecyclerView) itemView.findViewById(R.id.rv_sub_product);

            // The name area has its own listener and takes taps inside it, so those taps arrive
            // with ll_product_name as the view rather than the row.
            llProductName.setClickable(true);
            llProductName.setOnClickListener(this);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no
                // position. getItem(-1) then throws, the catch below logs it and no activity
                // starts.
                if (view.getId() == R.id.ll_product_name) {
                    Intent intent = new Intent(mActivity, ProductDetailsActivity.class);
                    intent.putExtra(ProductDetailsActivity.ARG_PRODUCT_ID, getItem(getAdapterPosition()).getEntityId());
                    mActivity.startActivity(intent);
                }
                // Also runs after a name-area tap has started the details screen. An exception
                // here, such as from a listener that was never set, is only printed.
                clickListener.onItemClick(view, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onIncrement(View view, int position, SubProduct product, int qty);

        public void onDecrement(View view, int position, SubProduct product, int qty);

        public void onDelete(View view, int position, SubProduct product);
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Product r) {
        mItems.add(r);
        List<Integer> q_list = new ArrayList<>();
        for (int i = 0; i < r.getChildren().size(); i++) {
            q_list.add(0);
        }
        notifyDataSetChanged();
    }

    public void add(Product r, int position) {
        // position must lie between 0 and the current size inclusive, or a standard List throws
        // IndexOutOfBoundsException.
        mItems.add(position, r);
        List<Integer> q_list = new ArrayList<>();
        for (int i = 0; i < r.getChildren().size(); i++) {
            q_list.add(0);
        }
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<Product> list) {
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void setItemList(List<Product> list) {
        // The method copies the argument's elements into mItems rather than keeping the argument,
        // so later changes to the argument are not seen.
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Shortens s to about maxChars, ending with "...". Null or blank input, or input no longer
     * than maxChars, comes back unchanged.
     * With isWhole, the cut comes at the first space at or after maxChars - 3, so the result can
     * be longer than maxChars. For example, "the quick fox" with 6 gives "the...", and "hello
     * world" with 8 and isWhole false gives "hello...".
     */
    public static String trimString(String s, int maxChars, boolean isWhole) {
        if (s != null && !s.trim().isEmpty()) {
            // Only the emptiness check uses a trimmed copy, so the returned text keeps any leading
            // or trailing spaces of s.
            StringBuffer sb = new StringBuffer(s);
            if (sb.length() > maxChars) {
                if (isWhole) {
                    // With no space at or after this index, the cut stays at it, as without
                    // isWhole.
                    int insertPosition = sb.indexOf(" ", maxChars - 3);
                    if (insertPosition == -1) insertPosition = maxChars - 3;
                    sb = sb.insert(insertPosition, "...");
                    // The result is the text before the cut plus the three dots. "one two three"
                    // with 6 finds the space at 3 and gives "one...". A space far past the limit
                    // keeps more: "fishmonger market" with 8 finds the space at 10 and gives
                    // "fishmonger...".
                    s = sb.substring(0, insertPosition + 3);
                } else {
                    // This branch always returns exactly maxChars characters, the last three being
                    // dots. A maxChars below 3 gives a negative index, and insert throws
                    // StringIndexOutOfBoundsException.
                    sb = sb.insert(maxChars - 3, "...");
                    s = sb.substring(0, maxChars);
                }
            }
        }
        return s;
    }

}
