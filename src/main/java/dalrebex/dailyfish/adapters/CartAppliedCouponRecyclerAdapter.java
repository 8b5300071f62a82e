/*
 * Shows the coupons already applied to the cart, one row per object in a JSONArray, each with its
 * name, description and a delete icon that the constructor flag shows or hides. Tapping the icon
 * stores that row's position as the selection, passes it to the registered listener and redraws
 * every row. Callers then read the chosen coupon through getSelectedCode or getSelectedJSON. The
 * array arrives through a constructor or setItemList, and clearAll drops it together with the
 * selection; a static trimString helper shortens text with an ellipsis.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAppliedCouponRecyclerAdapter extends RecyclerView.Adapter<CartAppliedCouponRecyclerAdapter.VersionViewHolder> {
    /**
     * Kept as the caller's own array rather than a copy, so rows reflect its contents as of the
     * last notify call; null means zero rows.
     */
    JSONArray mItems = null;
    Activity mActivity;
    CartAppliedCouponRecyclerAdapter.OnItemClickListener clickListener;
    /**
     * Row index of the last tapped delete icon, or -1 when nothing is selected.
     */
    int selected_pos = -1;
    private boolean onBind;
    String base_url;
    boolean deleteEnabled = false;

    public CartAppliedCouponRecyclerAdapter(Activity context, JSONArray feedItems, boolean deleteEnabled) {
        mActivity = context;
        mItems = feedItems;
        this.deleteEnabled = deleteEnabled;
    }

    /**
     * Leaves mItems null, so the list stays empty until setItemList supplies data.
     */
    public CartAppliedCouponRecyclerAdapter(Activity context, boolean deleteEnabled) {
        mActivity = context;
        this.deleteEnabled = deleteEnabled;
    }

    @Override
    public CartAppliedCouponRecyclerAdapter.VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the row's XML layout params apply, while attachToRoot false
        // leaves attaching the row to RecyclerView.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_applied_coupon, viewGroup, false);
        return new CartAppliedCouponRecyclerAdapter.VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CartAppliedCouponRecyclerAdapter.VersionViewHolder versionViewHolder, int i) {
        onBind = true;
        try {
            // getString throws JSONException on a missing key; the catch then skips the remaining
            // fields, so a reused holder keeps the previous row's values for them.
            versionViewHolder.tvTitle.setText("" + mItems.getJSONObject(i).getString("name"));
            versionViewHolder.tvDescription.setText("" + mItems.getJSONObject(i).getString("description"));
            // INVISIBLE rather than GONE keeps the icon's space, so the text lines up the same
            // whether deleting is allowed or not.
            if (deleteEnabled)
                versionViewHolder.ivDelete.setVisibility(View.VISIBLE);
            else
                versionViewHolder.ivDelete.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onBind = false;
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero rows, so binding is never attempted without data.
        return (null == mItems ? 0 : mItems.length());
    }

    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public String getSelectedCode() {
        // -1 means no selection; a row without a "code" key also gives null through the catch.
        if (selected_pos == -1)
            return null;
        try {
            return mItems.getJSONObject(selected_pos).getString("code");
        } catch (JSONException e) {
            return null;
        }
    }

    public void removeSelection() {
        selected_pos = -1;
        // The listener gets -1 to learn that the selection was cleared, so a listener must be set
        // before this is called.
        clickListener.onItemClick(selected_pos);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(CartAppliedCouponRecyclerAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout llBackground;
        private TextView tvTitle;
        private TextView tvStatus;
        private TextView tvDescription;
        private ImageView ivDelete;

        public VersionViewHolder(View v) {
            super(v);
            llBackground = v.findViewById(R.id.ll_background);
            tvTitle = v.findViewById(R.id.tv_title);
            tvStatus = v.findViewById(R.id.tv_status);
            tvDescription = v.findViewById(R.id.tv_description);
            ivDelete = v.findViewById(R.id.iv_delete);

            ivDelete.setClickable(true);
            ivDelete.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            try {
                // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) while the holder has no
                // current position, which downstream reads the same as no selection.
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
        // Unlike setItemList, this also resets the selection to -1.
        selected_pos = -1;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray items) {
        // selected_pos is left as it was, so an earlier selection now points into the new array.
        mItems = items;
        notifyDataSetChanged();
    }

    public JSONObject getSelectedJSON() {
        try {
            // With selected_pos at -1 or a null array the lookup throws, and the catch turns that
            // into null.
            return mItems.getJSONObject(selected_pos);
        } catch (Exception e) {
            return null;
        }
    }

    // Shortens the text and appends "...", optionally cutting at the next space.
    public static String trimString(String str, int limit, boolean breakAtWordBoundary) {
        // Null or blank text comes back as given. Anything longer than limit is cut: "Fresh
        // salmon fillet" with limit 10 gives "Fresh s...". With breakAtWordBoundary it gives
        // "Fresh salmon...", cut at the first space at or after index 7, or at index 7 if none.
        if (str == null || str.trim().isEmpty())
            return str;

        // Callers need limit of at least 3 so that limit - 3 is a valid insert position; text of
        // exactly limit characters comes back unchanged because the check is strictly greater.
        StringBuffer sb = new StringBuffer(str);
        if (sb.length() > limit) {
            if (breakAtWordBoundary) {
                int index = sb.indexOf(" ", limit - 3);
                if (index == -1) index = limit - 3;
                sb.insert(index, "...");
                // index + 3 keeps the text before the cut plus the three dots and drops everything
                // after them.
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
        // Ids equal positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }
}
