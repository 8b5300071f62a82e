/*
 * Shows a referral points history, one row per ReferralLog with its formatted date, its source and
 * its points amount. The amount is formatted with the format_referral_points_log string resource.
 * The list passed to the constructor is kept as is, so the mutators below change the caller's own
 * list and then call notifyDataSetChanged to rebind every row. Rows have no click handling.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.ReferralLog;

import java.util.List;

public class ReferralPointsLogRecyclerAdapter extends RecyclerView.Adapter<ReferralPointsLogRecyclerAdapter.VersionViewHolder> {

    List<ReferralLog> mItems;
    Activity mActivity;

    public ReferralPointsLogRecyclerAdapter(final Activity a, List<ReferralLog> logs) {
        mActivity = a;
        // Must not be null: getItemCount calls size() on it with no check, and this is the only
        // constructor.
        mItems = logs;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_referral_points_log, parent, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {

        holder.tvDate.setText(mItems.get(position).getFormattedAddedDate());
        holder.tvCameFrom.setText(mItems.get(position).getComeFrom());
        // The points value is the format argument of format_referral_points_log, so the resource
        // decides the text around the number.
        holder.tvAmount.setText(mActivity.getResources().getString(R.string.format_referral_points_log, mItems.get(position).getPointsAdded()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public ReferralLog getItem(int position) {
        return mItems.get(position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder
    {
        private TextView tvDate;
        private TextView tvPlCameFrom;
        private TextView tvCameFrom;
        private TextView tvAmount;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvPlCameFrom = (TextView) itemView.findViewById(R.id.tv_pl_came_from);
            tvCameFrom = (TextView) itemView.findViewById(R.id.tv_came_from);
            tvAmount = (TextView) itemView.findViewById(R.id.tv_amount);
        }
    }

    public void clearAll(){
        mItems.clear();
        this.notifyDataSetChanged();
    }

    public void add(ReferralLog pl){
        mItems.add(pl);
        this.notifyDataSetChanged();
    }

    /**
     * position must be in 0..size, or List.add throws IndexOutOfBoundsException.
     */
    public void add(ReferralLog pl, int position){
        mItems.add(position, pl);
        this.notifyDataSetChanged();
    }

    public void remove(int position){
        mItems.remove(position);
        this.notifyDataSetChanged();
    }

    public void addAll(List<ReferralLog> pl){
        mItems.addAll(pl);
        this.notifyDataSetChanged();
    }

    /**
     * Fills the constructor's list in place, so the caller holding that list sees the new entries
     * too.
     */
    public void setItemList(List<ReferralLog> pl){
        mItems.clear();
        mItems.addAll(pl);
        this.notifyDataSetChanged();
    }

    /**
     * Returns input unchanged when it is null, blank or no longer than length. Otherwise it ends
     * the text in "..."; with ifSpaceOnly the cut is at the first space from length-3 on, so "one
     * two three" at length 6 gives "one...".
     */
    public static String trimString(String input, int length, boolean ifSpaceOnly){
        String result = "";
        if(input != null && !input.trim().isEmpty()){
            StringBuffer sb = new StringBuffer(input);
            if(sb.length() > length){
                if(ifSpaceOnly){
                    int sp = sb.indexOf(" ", length-3);
                    if(sp == -1) sp = length-3;
                    result = sb.insert(sp, "...").substring(0, sp+3);
                }
                else {
                    result = sb.insert(length-3, "...").substring(0, length);
                }
            }
            else {
                result = input;
            }
        }
        else{
            result = input;
        }
        return result;
    }

    /**
     * Ids equal row positions, so an entry's id changes when rows are added or removed above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
