/*
 * Feeds a RecyclerView with notification rows that show a title and a message from the
 * item_notification layout. The caller's list is kept by reference, so each add, clear or replace
 * edits it and then rebinds every row through notifyDataSetChanged. A tap anywhere on a row goes
 * to the listener set with setOnItemClickListener, along with the row's current adapter position.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Notification;

import java.util.List;

public class NotificationSimpleRecyclerAdapter extends RecyclerView.Adapter<NotificationSimpleRecyclerAdapter.VersionViewHolder> {
    Activity mActivity;
    LayoutInflater mInflater;
    List<Notification> mItems;
    OnItemClickListener clickListener;

    public NotificationSimpleRecyclerAdapter(Activity mActivity, List<Notification> mItems) {
        super();

        this.mActivity = mActivity;

        this.mItems = mItems;

    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.item_notification, parent, false);

        VersionViewHolder viewHolder = new VersionViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // Both texts are written on every bind, so recycled holders never show stale values.
        holder.tvTitle.setText(mItems.get(position).getTitle());
        holder.tvMessage.setText(mItems.get(position).getMessage());

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Notification getItem(int position) {
        return mItems.get(position);
    }

    public int getNotificationCount() {
        return mItems.size();
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // The id is the index, so it moves with inserts and removals.
        return position;
    }

    /**
     * A plain holder that looks up the same two views. It does not extend RecyclerView.ViewHolder,
     * so the adapter binds through VersionViewHolder instead.
     */
    protected class ViewHolder {
        private TextView tvTitle;
        private TextView tvMessage;

        public ViewHolder(View v) {
            tvTitle = (TextView) v.findViewById(R.id.tv_title);
            tvMessage = (TextView) v.findViewById(R.id.tv_message);

        }
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addNotification(Notification r) {
        mItems.add(r);
        notifyDataSetChanged();
    }

    /**
     * position may range from 0 to the current size, because List.add(int, E) throws outside that
     * range.
     */
    public void add(Notification r, int position) {
        mItems.add(position, r);
        notifyDataSetChanged();
    }

    public void addAll(List<Notification> notifications) {
        mItems.addAll(notifications);
        notifyDataSetChanged();
    }

    /**
     * Empties the kept list and copies the new items in, keeping the same list object the caller
     * passed to the constructor.
     */
    public void setItemList(List<Notification> notifications) {
        mItems.clear();
        mItems.addAll(notifications);
        notifyDataSetChanged();
    }

    // Shortens str to maxChars ending in "..."; with noBreak the cut is made at the next space.
    public static String trimString(String str, int maxChars, boolean noBreak) {
        // A null or blank str, or one no longer than maxChars, is returned as is. Otherwise
        // maxChars must be at least 3, because the cut index is maxChars - 3.
        if ((str != null) && !str.trim().isEmpty()) {

            StringBuffer buffer = new StringBuffer(str);
            int leng = maxChars - 3;

            if (buffer.length() > maxChars) {
                if (!noBreak)
                    str = buffer.insert(leng, "...").substring(0, leng + 3);
                else {
                    // Example with noBreak: "Fresh catch today" with maxChars 8 gives a cut index
                    // of 5 and finds the space at 5, so the result is "Fresh...".
                    int i = buffer.indexOf(" ", leng);
                    if (i == -1) i = leng;
                    str = buffer.insert(i, "...").substring(0, i + 3);
                }
            }
        }
        return str;
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvTitle, tvMessage;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvTitle =  itemView.findViewById(R.id.tv_title);
            tvMessage =  itemView.findViewById(R.id.tv_message);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // There is no null check here, so setOnItemClickListener must be called before rows
            // can be tapped.
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
