/*
 * Lists payment methods from a JSONArray as rows with a label and a selection icon, keeping at
 * most one selected index in selected_pos. A tap or selectCOD sets selected_pos, tells the
 * OnItemClickListener the index and then calls notifyDataSetChanged so every row redraws its icon.
 * onBindViewHolder chooses the selected or unselected drawable by comparing each position with
 * selected_pos. getSelectedJSON returns the entry at that index, and setItemList resets the
 * selection to none.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsRecyclerAdapter extends RecyclerView.Adapter<PaymentMethodsRecyclerAdapter.VersionViewHolder> {
    JSONArray mItems = null;
    Activity mActivity = null;
    /**
     * Must be set before a tap or selectCOD: both call it without a null check and only catch the
     * resulting exception, by which point selected_pos has already changed.
     */
    OnItemClickListener clickListener;
    String base_url;
    /**
     * -1 means nothing is selected; it indexes mItems and is reset by setItemList but not by
     * clearAll.
     */
    int selected_pos = -1;

    // true while a view is being bound, so no data-change notification is sent mid-layout
    private boolean onBind;

    public PaymentMethodsRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public PaymentMethodsRecyclerAdapter(Activity mActivity, JSONArray mItems) {
        this.mActivity = mActivity;
        this.mItems = mItems;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_methords, parent, false);

        return new VersionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        onBind = true;
        try {
            holder.tvPaymentMethod.setText("" + mItems.getJSONObject(position).getString("label"));
            // Only the row equal to selected_pos gets the selected icon, so a change of selection
            // needs every row rebound, which is why the click paths notify the whole set.
            holder.ivSelection.setImageDrawable(mActivity.getResources().getDrawable((position == selected_pos)?R.drawable.ic_address_selected:R.drawable.ic_address_unselected_green));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onBind = false;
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
     * list is set.
     */
    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivSelection;
        private TextView tvPaymentMethod;

        public VersionViewHolder(View view) {
            super(view);

            ivSelection = (ImageView)view.findViewById(R.id.iv_selection);
            tvPaymentMethod = (TextView) view.findViewById(R.id.tv_payment_method);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        /**
         * selected_pos is set before the listener runs, so the listener can already call
         * getSelectedJSON; if the listener throws, the redraw is skipped although the selection
         * has changed. getAdapterPosition can be NO_POSITION (-1), which clears the selection.
         */
        @Override
        public void onClick(View view) {
            try {
                selected_pos = getAdapterPosition();
                clickListener.onItemClick(selected_pos);
                if (!onBind)
                    notifyDataSetChanged();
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
     * Drops the list but keeps selected_pos; getSelectedJSON still returns null while no list is
     * set.
     */
    public void clearAll() {
        mItems = null;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray itemList) {
        mItems = itemList;
        // An index into the old list means nothing in the new one.
        selected_pos = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected, because getJSONObject(-1) throws a JSONException that
     * is swallowed here, and when there is no list, after clearAll or before setItemList.
     */
    public JSONObject getSelectedJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = mItems.getJSONObject(selected_pos);
        } catch (Exception e) {}
        return jsonObject;
    }

    /**
     * Selects the first entry whose "key" is cashondelivery, ignoring case, and notifies the
     * listener as a tap would. If none matches, or there is no list, the selection and listener
     * are untouched. An entry without "key" stops the search.
     */
    public void selectCOD() {
        try {
            for (int i=0; i<mItems.length(); i++) {
                if (mItems.getJSONObject(i).getString("key").equalsIgnoreCase("cashondelivery")) {
                    selected_pos = i;
                    clickListener.onItemClick(i);
                    if (!onBind)
                        notifyDataSetChanged();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shortens text with a trailing "..." and returns null, blank or short-enough input unchanged.
     * For "Cash on delivery" with maxChar 6, character mode gives "Cas...", exactly 6 long, while
     * word mode searches for a space from index 3, finds one at 4 and gives "Cash...", 7 long.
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
                    // With no space at or after maxChar - 3 the word cut falls back to that index,
                    // giving the same result as character mode.
                    if(nAt == -1) nAt = maxChar - 3;
                    strReturn = strBuf.insert(nAt, "...").substring(0, nAt + 3);
                } else
                    strReturn = strBuf.insert(maxChar - 3, "...").substring(0, maxChar);
            }
        }
        return strReturn;
    }
}
