/*
 * Shows a read-only list of coin log entries. Each row gives the entry's id and amount through
 * formatted string resources, plus its formatted date and its comment. Rows have no click
 * handling. The list methods edit the caller's list in place and rebind every row.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.FishCoinLog;

import java.util.List;

public class FishCoinLogRecyclerAdapter extends RecyclerView.Adapter<
        FishCoinLogRecyclerAdapter.VersionViewHolder> {

    Activity mActivity;
    /**
     * This is the caller's list itself, so clearAll, add and remove change the list the caller
     * holds.
     */
    List<FishCoinLog> mItems;

    public FishCoinLogRecyclerAdapter(Activity a, List<FishCoinLog> list) {
        mActivity = a;
        mItems = list;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_fish_coins_log, parent, false);

        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // The id and the amount are passed as format arguments to string resources, so how they
        // read is set by format_fish_coin_id and format_fish_coin_log rather than by this code.
        holder.tvId.setText(mActivity.getResources().getString(R.string.format_fish_coin_id, mItems.get(position).gettID()));
        holder.tvDate.setText(mItems.get(position).getFormattedAddedDate());
        holder.tvAmount.setText(mActivity.getResources().getString(R.string.format_fish_coin_log, mItems.get(position).getAmount()));
        holder.tvComment.setText(mItems.get(position).getComment());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes when entries are added or removed ahead of
        // it.
        return position;
    }

    public FishCoinLog getItem(int position) {
        return mItems.get(position);
    }


    class VersionViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate;
        private TextView tvId;
        private TextView tvAmount;
        private TextView tvComment;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvId = (TextView) itemView.findViewById(R.id.tv_id);
            tvAmount = (TextView) itemView.findViewById(R.id.tv_amount);
            tvComment = (TextView) itemView.findViewById(R.id.tv_comment);
        }

    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(FishCoinLog r) {
        mItems.add(r);
        notifyDataSetChanged();
    }

    public void add(FishCoinLog r, int position) {
        // position must lie between 0 and the current size inclusive, or a standard List throws
        // IndexOutOfBoundsException.
        mItems.add(position, r);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<FishCoinLog> list) {
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void setItemList(List<FishCoinLog> list) {
        // Clears and refills mItems rather than keeping the argument, so later changes to the
        // argument are not seen.
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Null or blank input, or input no longer than maxChars, comes back unchanged. With isWhole,
     * the cut moves to the first space at or after maxChars - 3, if there is one. For example,
     * "hello world" with 8 and isWhole false gives "hello...".
     */
    public static String trimString(String s, int maxChars, boolean isWhole) {
        if (s != null && !s.trim().isEmpty()) {
            // The result keeps the spaces of s, because the trim serves only the emptiness check.
            StringBuffer sb = new StringBuffer(s);
            if (sb.length() > maxChars) {
                if (isWhole) {
                    int insertPosition = sb.indexOf(" ", maxChars - 3);
                    if (insertPosition == -1) insertPosition = maxChars - 3;
                    sb = sb.insert(insertPosition, "...");
                    // The text before the cut plus the three dots: "one two three" with 6 gives
                    // "one...".
                    s = sb.substring(0, insertPosition + 3);
                } else {
                    // The result is exactly maxChars long: "abcdefghij" with 7 inserts at 4 and
                    // keeps "abcd...". A maxChars below 3 makes insert throw
                    // StringIndexOutOfBoundsException.
                    sb = sb.insert(maxChars - 3, "...");
                    s = sb.substring(0, maxChars);
                }
            }
        }
        return s;
    }

}
