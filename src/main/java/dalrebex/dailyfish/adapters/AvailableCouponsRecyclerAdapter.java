/*
 * Shows a JSONArray of coupon objects as radio-button rows and passes row taps to a listener. The
 * array may be null: the adapter then reports no rows, and getSelectedJSON returns null.
 * setItemList and clearAll replace the array and ask the RecyclerView to rebind all rows.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableCouponsRecyclerAdapter extends RecyclerView.Adapter<AvailableCouponsRecyclerAdapter.VersionViewHolder> {
    Activity mActivity;
    String base_url;
    OnItemClickListener clickListener;
    JSONArray mItems = null;
    int selected_id = -1;
    int selected_pos = -1;

    public AvailableCouponsRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public AvailableCouponsRecyclerAdapter(Activity mActivity, JSONArray mItems_) {
        this.mActivity = mActivity;
        mItems = mItems_;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_available_coupons, viewGroup, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VersionViewHolder pViewHolder, int pPosition) {

        // If "name" is missing, the JSONException is logged before any text is set, so a recycled
        // row keeps its previous label.
        try {
            pViewHolder.rbCoupons.setText(mItems.getJSONObject(pPosition).getString("name") + "");
            pViewHolder.rbCoupons.setText(mItems.getJSONObject(pPosition).getString("code") + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // A null array, either from the single-argument constructor or after clearAll, counts as
        // zero rows.
        if (mItems == null)
            return 0;
        else
            return mItems.length();
    }

    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Throws JSONException when the position is outside the array or holds no object.
     */
    public JSONObject getItem(int ppos) throws JSONException {
        return mItems.getJSONObject(ppos);
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String base_url) {
        this.base_url = base_url;

    }

    public void clearAll() {
        // Drops the array instead of emptying it. Until setItemList is called again, getItem
        // throws NullPointerException and getSelectedJSON returns null.
        mItems = null;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray list) {
        mItems = list;
        notifyDataSetChanged();
    }

    /**
     * Any failure, including a null array or a position of -1, is swallowed and gives null.
     */
    public JSONObject getSelectedJSON() {
        try {
            return mItems.getJSONObject(selected_pos);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Uses the same shortening rule as AddressListAdapter.trimString.
     */
    public static String trimString(String ptext, int pmaxChars, boolean pcleanBoundary) {
        int index;
        String text = ptext;
        if (ptext != null) {
            if (!ptext.trim().isEmpty()) {
                StringBuffer mBuf = new StringBuffer(ptext);
                if (mBuf.length() > pmaxChars) {
                    if (pcleanBoundary) {
                        index = mBuf.indexOf(" ", pmaxChars - 3);
                        if (index == -1) index = pmaxChars - 3;
                        text = mBuf.insert(index, "...").substring(0, index + 3);
                    } else {
                        text = mBuf.insert(pmaxChars - 3, "...").substring(0, pmaxChars);
                    }
                }
            }
        }
        return text;
    }


    @Override
    public long getItemId(int ppos) {
        // Uses the position as the id, so ids are only stable while the array stays the same.
        return ppos;
    }

    public interface OnItemClickListener {
        public void onItemClick(View pView, int pPosition);


    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RadioButton rbCoupons;

        public VersionViewHolder(View itemView) {
            super(itemView);
            rbCoupons = (RadioButton) itemView.findViewById(R.id.rb_coupon);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            try {
                // Exceptions thrown by the listener are caught and logged, including the
                // NullPointerException raised when no listener has been set.
                clickListener.onItemClick(v, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
