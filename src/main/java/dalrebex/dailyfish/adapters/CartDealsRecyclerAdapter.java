/*
 * Lists the deals on offer in the cart, binding each JSON object's image, title, description and
 * type into a row with an apply button. Tapping apply stores the row's position, passes it to the
 * listener and rebinds all rows; getSelectedCode then returns the selected deal's "value" field.
 * The array comes from a constructor or setItemList, and clearAll drops it along with the
 * selection. A static trimString helper shortens text with an ellipsis.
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

public class CartDealsRecyclerAdapter extends RecyclerView.Adapter<CartDealsRecyclerAdapter.VersionViewHolder> {
    /**
     * The caller's array itself, not a copy; null means no rows.
     */
    JSONArray mItems = null;
    Activity mActivity;
    OnItemClickListener clickListener;
    /**
     * Position of the deal whose apply button was tapped last, or -1 for none.
     */
    int selected_pos = -1;
    private boolean onBind;
    String base_url;

    /**
     * Starts without data; rows appear only after setItemList.
     */
    public CartDealsRecyclerAdapter(Activity context) {
        mActivity = context;
    }

    public CartDealsRecyclerAdapter(Activity context, JSONArray feedItems) {
        mActivity = context;
        mItems = feedItems;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_deals, viewGroup, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder versionViewHolder, int i) {
        onBind = true;
        try {
            // The image is requested first, so a missing "image" key throws before any text is set
            // and the recycled row keeps all of its old texts.
            Picasso.with(mActivity)
                    .load(mItems.getJSONObject(i).getString("image"))
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(versionViewHolder.ivImage);
            versionViewHolder.tvTitle.setText("" + mItems.getJSONObject(i).getString("title"));
            versionViewHolder.tvDescription.setText("" + mItems.getJSONObject(i).getString("description"));
            // Binding stops at the first missing key among these, leaving the later views with the
            // reused holder's previous values.
            versionViewHolder.tvType.setText("" + mItems.getJSONObject(i).getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onBind = false;
    }

    @Override
    public int getItemCount() {
        return (null == mItems ? 0 : mItems.length());
    }

    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public String getSelectedCode() {
        if (selected_pos == -1)
            return null;
        try {
            // Deals are identified by their "value" key, and a missing key yields null.
            return mItems.getJSONObject(selected_pos).getString("value");
        } catch (JSONException e) {
            return null;
        }
    }

    public void removeSelection() {
        selected_pos = -1;
        // The listener receives -1 as the signal that nothing is selected, so one must be
        // registered before this runs.
        clickListener.onItemClick(selected_pos);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout llBackground;
        private ImageView ivImage;
        private TextView tvTitle;
        private TextView tvType;
        private TextView tvDescription;
        private TextView tvApply;

        public VersionViewHolder(View v) {
            super(v);
            llBackground = v.findViewById(R.id.ll_background);
            ivImage = v.findViewById(R.id.iv_image);
            tvTitle = v.findViewById(R.id.tv_title);
            tvDescription = v.findViewById(R.id.tv_description);
            tvType = v.findViewById(R.id.tv_type);
            tvApply = v.findViewById(R.id.tv_apply);

            tvApply.setClickable(true);
            // Only the apply text has a click handler, so taps elsewhere on the row are not
            // handled here.
            tvApply.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            try {
                // -1 (RecyclerView.NO_POSITION) comes back while the holder has no position, and
                // it is stored as no selection.
                selected_pos = getAdapterPosition();
                clickListener.onItemClick(selected_pos);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String url) {
        base_url = url;
    }

    public void clearAll() {
        mItems = null;
        // Also resets the selection, which setItemList does not.
        selected_pos = -1;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray items) {
        // selected_pos carries over, so it now indexes into the new array.
        mItems = items;
        notifyDataSetChanged();
    }

    public JSONObject getSelectedJSON() {
        try {
            // Throws for a -1 selection or a null array, and the catch returns null instead.
            return mItems.getJSONObject(selected_pos);
        } catch (Exception e) {
            return null;
        }
    }

    // Shortens the text and appends "...", optionally cutting at the next space.
    public static String trimString(String str, int limit, boolean breakAtWordBoundary) {
        // Null or blank text comes back as given. With limit 10, "Fresh salmon fillet" becomes
        // "Fresh s...", exactly 10 chars. With breakAtWordBoundary it becomes "Fresh salmon...",
        // cut at the first space from index 7, or at index 7 if there is none.
        if (str == null || str.trim().isEmpty())
            return str;

        StringBuffer sb = new StringBuffer(str);
        if (sb.length() > limit) {
            if (breakAtWordBoundary) {
                // With limit 10 the search starts at index 7; a space at index 5 is skipped, and
                // the cut goes to the next space or to 7 if there is none.
                int index = sb.indexOf(" ", limit - 3);
                if (index == -1) index = limit - 3;
                sb.insert(index, "...");
                // index + 3 covers the kept text plus the three inserted dots.
                return sb.substring(0, index + 3);
            } else {
                sb.insert(limit - 3, "...");
                return sb.substring(0, limit);
            }
        }
        return str;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change when earlier items are added or removed.
        return position;
    }
}
