/*
 * Lists delivery-hour strings, one TextView per row, and reports row taps to a single
 * OnItemClickListener with the tapped view and its adapter position. The list can start empty, be
 * swapped as a whole by setItemList or be reset by clearAll, and each of these is followed by a
 * full rebind.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import java.util.ArrayList;

public class DeliveryHoursListingAdapter extends RecyclerView.Adapter<
        DeliveryHoursListingAdapter.VersionViewHolder> {

    Activity mActivity;
    /**
     * Starts as an empty list, so the one-argument constructor gives zero rows rather than a null
     * list.
     */
    ArrayList<String> mItems = new ArrayList<>();

    private boolean onBind;
    OnItemClickListener clickListener;

    public DeliveryHoursListingAdapter(Activity a) {
        mActivity = a;
    }

    public DeliveryHoursListingAdapter(Activity a, ArrayList<String> list) {
        mActivity = a;
        mItems = list;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_delivery_hours_listing, parent, false);

        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, final int position) {

        onBind = true;

        holder.tvSlots.setText(mItems.get(position));

        onBind = false;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when the list is replaced or reordered.
        return position;
    }

    public String getItem(int position) {
        return mItems.get(position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private TextView tvSlots;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvSlots = (TextView) itemView.findViewById(R.id.tv_slots);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // Any exception from this call, such as from a listener that was never set, is
                // printed and the tap is dropped.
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
        // Swaps in a new empty list instead of clearing the old one, so a list passed earlier to
        // setItemList or to the constructor keeps its contents.
        mItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setItemList(ArrayList<String> delivery_hours_listing) {
        // Keeps the caller's list by reference, so later changes the caller makes to it show only
        // after another notify call.
        mItems = delivery_hours_listing;
        notifyDataSetChanged();
    }

    /**
     * Null or blank input, or input no longer than maxChars, comes back unchanged. With isWhole,
     * the cut moves to the first space at or after maxChars - 3, if there is one. For example,
     * "hello world" with 8 and isWhole false gives "hello...".
     */
    public static String trimString(String s, int maxChars, boolean isWhole) {
        if (s != null && !s.trim().isEmpty()) {
            // The text returned keeps the spaces of s, because only the emptiness check trims.
            StringBuffer sb = new StringBuffer(s);
            if (sb.length() > maxChars) {
                if (isWhole) {
                    int insertPosition = sb.indexOf(" ", maxChars - 3);
                    if (insertPosition == -1) insertPosition = maxChars - 3;
                    sb = sb.insert(insertPosition, "...");
                    // Keeping up to insertPosition + 3 takes the text before the cut plus the
                    // dots. "one two three" with 6 finds the space at 3 and gives "one...".
                    s = sb.substring(0, insertPosition + 3);
                } else {
                    // The result is exactly maxChars long: "abcdefghij" with 7 inserts at 4 and
                    // gives "abcd...". A maxChars below 3 makes insert throw
                    // StringIndexOutOfBoundsException.
                    sb = sb.insert(maxChars - 3, "...");
                    s = sb.substring(0, maxChars);
                }
            }
        }
        return s;
    }

}
