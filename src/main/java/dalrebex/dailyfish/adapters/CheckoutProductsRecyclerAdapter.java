/*
 * Lists checkout products from a JSONArray of objects. Each row shows an image loaded with
 * Picasso, plus the name, sku, quantity and price taken from that object's keys. The array comes
 * from the constructor or from setItemList and is kept by reference; clearAll drops it to null,
 * which getItemCount reports as zero rows. setBaseURL has to be called before rows bind, because
 * each image URL is base_url followed by the object's image value. A tap on a row passes its
 * position to the OnItemClickListener and redraws every row.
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

public class CheckoutProductsRecyclerAdapter extends RecyclerView.Adapter<CheckoutProductsRecyclerAdapter.VersionViewHolder> {

    Activity mActivity;
    OnItemClickListener clickListener;
    /**
     * Null means no rows. getItem and binding assume it is non-null, which holds whenever
     * getItemCount is above zero.
     */
    JSONArray mItems = null;
    String base_url;
    private boolean onBind;

    public CheckoutProductsRecyclerAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public CheckoutProductsRecyclerAdapter(Activity activity, JSONArray mItems) {
        this.mActivity = activity;
        this.mItems = mItems;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_checkout, parent, false); // Inflating the layout

        VersionViewHolder vh = new VersionViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {

        onBind = true;

        // A missing or mistyped key throws at that field, so the fields after it keep the text of
        // whatever row this view showed before.
        try {
            // If base_url was never set, Java string concatenation makes the URL start with
            // "null". RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving
            // bitmap memory; navigation_ph is shown both while loading and on failure.
            Picasso.with(mActivity).load(base_url + mItems.getJSONObject(position).getString("image")).config(Bitmap.Config.RGB_565).error(R.drawable.navigation_ph).placeholder(R.drawable.navigation_ph).into(holder.ivImage);

            holder.tvParentName.setText("" + mItems.getJSONObject(position).getString("name"));
            holder.tvProductName.setText("" + mItems.getJSONObject(position).getString("sku"));
            holder.tvQuantity.setText(mActivity.getResources().getString(R.string.format_quantity, mItems.getJSONObject(position).getInt("qty")));
            holder.tvRate.setText(mActivity.getResources().getString(R.string.format_price, mItems.getJSONObject(position).getDouble("price")));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        onBind = false;
    }

    @Override
    public int getItemCount() {
        return mItems == null? 0: mItems.length();
    }

    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String base_url) {
        this.base_url = base_url;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Drops the reference instead of clearing the array, so the caller's JSONArray keeps its
     * contents.
     */
    public void clearAll() {
        mItems = null;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray mItems) {
        this.mItems = mItems;
        notifyDataSetChanged();
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivImage;
        TextView tvParentName, tvProductName, tvQuantity, tvRate;
        private LinearLayout llBackground;

        public VersionViewHolder(View itemView) {
            super(itemView);

            llBackground = itemView.findViewById(R.id.ll_background);

            ivImage = itemView.findViewById(R.id.iv_image);
            tvParentName = itemView.findViewById(R.id.tv_parent_name);
            tvProductName = itemView.findViewById(R.id.tv_product_name);
            tvQuantity = itemView.findViewById(R.id.tv_quantity);
            tvRate = itemView.findViewById(R.id.tv_rate);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            try {
                // An exception from the listener, or a missing listener, is printed and swallowed.
                // No refresh follows then, because notifyDataSetChanged sits inside the same try.
                clickListener.onItemClick(getAdapterPosition());
                notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Without trimFromWord the result is exactly length characters: "abcdefghij" with length 6
     * gives "abc...". With it, "hello big world" with length 12 searches from index 9, finds the
     * space there and gives "hello big...". A word cut can run longer than length when the next
     * space lies further on.
     */
    public static String trimString(String str, int length, boolean trimFromWord) {
        if (str != null && !str.trim().isEmpty()) {
            StringBuffer sb = new StringBuffer(str);
            int index = length - 3;
            if (sb.length() > length) {
                if (trimFromWord) {
                    int spaceIndex = sb.indexOf(" ", index);
                    if (spaceIndex == -1) spaceIndex = index;
                    str = sb.insert(spaceIndex, "...").substring(0, spaceIndex + 3);
                } else
                    str = sb.insert(index, "...").substring(0, index + 3);
            }
        }
        return str;
    }
}
