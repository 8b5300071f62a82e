/*
 * Shows time slots from a JSONArray as a selectable list, each object giving a "value" label and
 * an int "status" that decides whether the row is available. setItemList swaps in a new array and
 * preselects a slot. A click on an available row moves selected_pos there, redraws and calls the
 * registered listener. getSelectedJSON hands the chosen object back to the caller. The array,
 * selected_pos and the onBind flag are shared between binding, clicks and these calls.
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

public class SlotTimingJSONRecyclerAdapter extends RecyclerView.Adapter<SlotTimingJSONRecyclerAdapter.VersionViewHolder> {

    /**
     * Used during binding to look up the drawables and colours for each row.
     */
    Activity mActivity;

    /**
     * Only stored and returned by the accessors; nothing in this adapter reads it otherwise.
     */
    String base_url;
    OnItemClickListener clickListener;
    /**
     * Stays null until a list is given; getItemCount reports 0 while it is null.
     */
    JSONArray mItems = null;
    /**
     * Index into mItems of the chosen slot, or -1 for none; written by setItemList and by clicks.
     */
    int selected_pos = -1;
    /**
     * True only while onBindViewHolder runs; onClick checks it to skip its immediate
     * notifyDataSetChanged.
     */
    private boolean onBind;

    public SlotTimingJSONRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public SlotTimingJSONRecyclerAdapter(Activity mActivity, JSONArray items) {
        this.mActivity = mActivity;
        mItems = items;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_slot_timing_json, parent, false);
        return new VersionViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, final int position) {

        onBind = true;

        try {

            // A missing "value" or "status" key throws here, and the rest of this row's binding is
            // skipped because the exception is ignored.
            JSONObject maindata = mItems.getJSONObject(position);
            holder.tvSlot.setText(maindata.getString("value"));

            // Only status exactly 1 is drawn as available, and only that row's icon shows as
            // selected when it equals selected_pos.
            if (maindata.getInt("status") == 1) {
                holder.ivSelection.setImageDrawable(mActivity.getResources().getDrawable(position == selected_pos ? R.drawable.ic_address_selected : R.drawable.ic_address_unselected_green));
                holder.tvSlot.setTextColor(mActivity.getResources().getColor(R.color.colorText));
            } else {
                holder.ivSelection.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_address_unselected));
                holder.tvSlot.setTextColor(mActivity.getResources().getColor(R.color.colorTextHint));
            }

        } catch (JSONException e) {
        }
        onBind = false;
    }

    @Override
    public int getItemCount() {
        if (mItems == null)
            return 0;
        else
            return mItems.length();
    }

    /**
     * Throws JSONException when no object is at that index, and NullPointerException while no list
     * is set.
     */
    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the index rather than the slot.
        return position;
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

    /**
     * selected_pos is left unchanged here.
     */
    public void clearAll() {
        mItems = null;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray items) {
        mItems = items;
        // Reset before scanning so a selection from the previous list does not carry over.
        selected_pos = -1;
        try {
            for (int i = 0; i < mItems.length(); i++) {
                // Keeps the first index whose status is nonzero; later ones are skipped once
                // selected_pos is set, so statuses [0, 0, 1, 1] give selected_pos 2. A null array
                // or an entry without an int status ends the scan through the catch, while the
                // redraw below still runs.
                if (selected_pos == -1)
                    if (mItems.getJSONObject(i).getInt("status") != 0)
                        selected_pos = i;
            }
        } catch (Exception e) {
        }

        notifyDataSetChanged();
    }

    /**
     * With selected_pos at -1 the lookup throws JSONException, so this returns null when nothing
     * is selected; likewise with no list, after clearAll or before setItemList.
     */
    public JSONObject getSelectedJSON() {
        try {
            return mItems.getJSONObject(selected_pos);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null or blank input comes back unchanged. Example: "Fresh pomfret fillet" with length 10
     * gives "Fresh p...". With isMiddleSpaceOk it cuts at the next space and gives "Fresh
     * pomfret...", which can be longer than length; with no space there, it cuts as without it.
     */
    public static String trimString(String str, int length, boolean isMiddleSpaceOk) {
        if (str == null || str.trim().isEmpty()) {
            return str;
        }
        StringBuffer buff = new StringBuffer(str);
        //leave space for last 3 "..." dots
        length -= 3;
        if (buff.length() > length + 3) {
            if (!isMiddleSpaceOk) {
                // Inserting the dots at length and then cutting at length + 3 keeps the first
                // length characters followed by "...".
                return buff.insert(length, "...").substring(0, length + 3);
            } else {
                //cut at the next space so the text does not end in the middle of a word
                int indexspace = buff.indexOf(" ", length);
                if (indexspace == -1) indexspace = length;
                return buff.insert(indexspace, "...").substring(0, indexspace + 3);
            }
        }
        return str;
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvSlot;
        private ImageView ivSelection;

        public VersionViewHolder(View itemView) {
            super(itemView);
            ivSelection = itemView.findViewById(R.id.iv_selection);
            tvSlot = itemView.findViewById(R.id.tv_slot);

            itemView.setClickable(true);
            // Makes the whole row react to taps, not just its inner views.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // Rows whose status is not 1 ignore the tap apart from the posted refresh. A
                // position of NO_POSITION makes this lookup throw, and the exception is swallowed.
                if (mItems.getJSONObject(getAdapterPosition()).getInt("status") == 1) {
                    selected_pos = getAdapterPosition();
                    if (!onBind)
                        notifyDataSetChanged();

                    // With no listener set, the NullPointerException is swallowed after
                    // selected_pos has already changed.
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            } catch (Exception e) {
            }
            // Runs on every tap, whatever the status or exception, so the list is redrawn once the
            // current event has finished.
            view.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
