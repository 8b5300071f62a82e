/*
 * Shows the products of one order, held as a JSONArray of JSON objects, in a RecyclerView and
 * reports row taps to an OnItemClickListener. Each bound row loads the entry's image from base_url
 * plus the entry's image path with Picasso, then fills name, sku, ordered quantity and row total
 * from the same entry. setItemList and clearAll replace or drop the array as a whole, and a null
 * array counts as no rows.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProductsRecyclerAdapter extends RecyclerView.Adapter<OrderProductsRecyclerAdapter.VersionViewHolder> {
    /**
     * Null after the one-argument constructor and after clearAll; getItemCount reports zero rows
     * then, so onBindViewHolder is not reached.
     */
    JSONArray mItems = null;
    Activity mActivity = null;
    OnItemClickListener clickListener;
    /**
     * Prefix joined to each entry's image path at bind time, so setBaseURL should be called before
     * the rows are bound.
     */
    String base_url;

    public OrderProductsRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public OrderProductsRecyclerAdapter(Activity mActivity, JSONArray mItems) {
        this.mActivity = mActivity;
        this.mItems = mItems;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_order, parent, false);

        return new VersionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // The fields are read one after another inside a single try, so a missing key or wrong
        // type stops at that field and leaves the later views showing what the recycled row last
        // held.
        try {
            // RGB_565 uses half the memory of ARGB_8888 and has no alpha; navigation_ph shows
            // while loading and when the load fails.
            Picasso.with(mActivity)
                    .load(base_url + mItems.getJSONObject(position).getString("image"))
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.navigation_ph)
                    .placeholder(R.drawable.navigation_ph)
                    .into(holder.ivImage);
            holder.tvParentName.setText(mItems.getJSONObject(position).getString("name"));
            holder.tvProductName.setText(mItems.getJSONObject(position).getString("sku"));
            // org.json's getInt and getDouble also accept numbers sent as strings, so qty_ordered
            // and row_total may arrive as text.
            holder.tvQuantity.setText(mActivity.getResources().getString(R.string.format_quantity,
                    mItems.getJSONObject(position).getInt("qty_ordered")));
            holder.tvRate.setText(mActivity.getResources().getString(R.string.format_price,
                    mItems.getJSONObject(position).getDouble("row_total")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.length();
    }

    /**
     * Throws JSONException when the position holds no object, and NullPointerException when no
     * array is set.
     */
    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout llBackground;
        private ImageView ivImage;
        private TextView tvParentName;
        private TextView tvProductName;
        private TextView tvQuantity;
        private TextView tvRate;

        public VersionViewHolder(View view) {
            super(view);

            llBackground = (LinearLayout)view.findViewById(R.id.ll_background);
            ivImage = (ImageView)view.findViewById(R.id.iv_image);
            tvParentName = (TextView)view.findViewById(R.id.tv_parent_name);
            tvProductName = (TextView)view.findViewById(R.id.tv_product_name);
            tvQuantity = (TextView)view.findViewById(R.id.tv_quantity);
            tvRate = (TextView)view.findViewById(R.id.tv_rate);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        /**
         * Exceptions from the listener, including one from a listener that was never set, are
         * printed and swallowed.
         */
        @Override
        public void onClick(View view) {
            try {
                clickListener.onItemClick(view, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String url) {
        base_url = url;
    }

    /**
     * Drops the reference instead of emptying the array, so the caller's JSONArray keeps its
     * contents.
     */
    public void clearAll() {
        mItems = null;
        notifyDataSetChanged();
    }

    /**
     * Stores the caller's array itself; later changes to that array appear only after another
     * notify call.
     */
    public void setItemList(JSONArray itemList) {
        mItems = itemList;
        notifyDataSetChanged();
    }

    /**
     * Shortens text with a trailing "..." and returns null, blank or short-enough input unchanged.
     * Character mode cuts to exactly maxChar, so "Fresh tuna steak" with 10 gives "Fresh t...".
     * Word mode cuts at the first space at or after maxChar - 3: with 8 the space at index 5 is
     * found and the result is "Fresh...", though a space further on can make the result longer
     * than maxChar.
     */
    public static String trimString(String strSrc, int maxChar, boolean isWord) {
        String strReturn = strSrc;
        if(strSrc == null || strSrc.trim().isEmpty()) {
            return strReturn;
        } else {
            StringBuffer strBuf = new StringBuffer(strSrc);
            if(strBuf.length() > maxChar) {
                if(isWord) {
                    int nAt = strBuf.indexOf(" ", maxChar - 3);
                    if(nAt == -1) nAt = maxChar - 3;
                    strReturn = strBuf.insert(nAt, "...").substring(0, nAt + 3);
                } else
                    strReturn = strBuf.insert(maxChar - 3, "...").substring(0, maxChar);
            }
        }
        return strReturn;
    }
}
