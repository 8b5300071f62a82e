/*
 * Shows a numbered list of direction strings in which each row can carry a delete icon. The
 * numbers come from positions, so they run 1, 2, 3 in list order, and setDeleteButtonEnabled shows
 * or hides the icon on every row at once. Only the delete icon is clickable, and its taps go to a
 * single OnItemClickListener. The add, remove and set methods change the caller's list in place
 * and then rebind all rows.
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

import java.util.List;

public class DirectionSimpleRecyclerAdapter extends RecyclerView.Adapter<
        DirectionSimpleRecyclerAdapter.VersionViewHolder> {

    Activity mActivity;
    List<String> mItems;
    OnItemClickListener clickListener;

    /**
     * Defaults to showing the icon. It is read during each bind, so a change shows only after the
     * rebind in setDeleteButtonEnabled.
     */
    boolean showDelete = true;

    public DirectionSimpleRecyclerAdapter(Activity a, List<String> list) {
        mActivity = a;
        mItems = list;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_directions, parent, false);

        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // The number is position + 1 and is not stored with the text. Removing the second of three
        // rows leaves the remaining rows numbered 1 and 2 after the rebind.
        holder.tvId.setText((position + 1) + "");
        holder.tvDirection.setText(mItems.get(position));
        if (showDelete) {
            holder.ivDelete.setVisibility(View.VISIBLE);
        } else {
            holder.ivDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift as rows are added or removed.
        return position;
    }

    public String getItem(int position) {
        return mItems.get(position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private TextView tvId;
        private TextView tvDirection;
        private ImageView ivDelete;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvId = (TextView) itemView.findViewById(R.id.tv_id);
            tvDirection = (TextView) itemView.findViewById(R.id.tv_direction);
            ivDelete = (ImageView) itemView.findViewById(R.id.iv_delete);
            // Only the icon gets a listener, so taps elsewhere on the row do nothing and
            // onItemClick always receives the icon view.
            ivDelete.setClickable(true);
            ivDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // An exception from this call, including one from an unset listener, is printed
                // and the tap is dropped.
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
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(String r) {
        mItems.add(r);
        notifyDataSetChanged();
    }

    public void add(String r, int position) {
        // position must lie between 0 and the current size inclusive, or a standard List throws
        // IndexOutOfBoundsException.
        mItems.add(position, r);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<String> list) {
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void setItemList(List<String> list) {
        // The method copies the elements into the existing list rather than keeping the argument.
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * There is no per-row setting, so the flag applies to every row on the rebind.
     */
    public void setDeleteButtonEnabled(boolean isDelete) {
        this.showDelete = isDelete;
        notifyDataSetChanged();
    }

    /**
     * Null or blank input, or input no longer than maxChars, comes back unchanged. With isWhole,
     * the cut moves to the first space at or after maxChars - 3, if there is one. For example,
     * "the quick fox" with 6 and isWhole true gives "the...".
     */
    public static String trimString(String s, int maxChars, boolean isWhole) {
        if (s != null && !s.trim().isEmpty()) {
            // Spaces in s are kept in the result, because only the emptiness check trims.
            StringBuffer sb = new StringBuffer(s);
            if (sb.length() > maxChars) {
                if (isWhole) {
                    int insertPosition = sb.indexOf(" ", maxChars - 3);
                    if (insertPosition == -1) insertPosition = maxChars - 3;
                    sb = sb.insert(insertPosition, "...");
                    // The result is the text before the cut plus the dots. "fishmonger market"
                    // with 8 finds the space at 10 and gives "fishmonger...", which is longer than
                    // 8.
                    s = sb.substring(0, insertPosition + 3);
                } else {
                    // The result is exactly maxChars long: "abcdefghij" with 7 gives "abcd...". A
                    // maxChars below 3 makes insert throw StringIndexOutOfBoundsException.
                    sb = sb.insert(maxChars - 3, "...");
                    s = sb.substring(0, maxChars);
                }
            }
        }
        return s;
    }

}
