/*
 * Shows a list of Orders in a RecyclerView, one row each with date, status, order number and
 * total, and passes taps back to one OnItemClickListener. onCreateViewHolder inflates a row, and
 * VersionViewHolder makes the row and its cancel, refund and reorder views report to its own
 * onClick, which routes each tap by view id to the listener along with the row's adapter position.
 * onBindViewHolder colours the status and picks which action views are visible from the order's
 * status and its canCancel and canRefund results. The list methods change mItems in place and then
 * call notifyDataSetChanged, so every visible row is bound again.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Orders;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryRecyclerAdapter extends RecyclerView.Adapter<OrderHistoryRecyclerAdapter.VersionViewHolder> {
    /**
     * getItemCount and onBindViewHolder read this without a null check, so it must not be null;
     * only a null list passed to the second constructor makes it so.
     */
    List<Orders> mItems = null;
    Activity mActivity = null;
    /**
     * Stays null until setOnItemClickListener is called; a tap before then throws inside onClick,
     * where the exception is only printed.
     */
    OnItemClickListener clickListener;

    /**
     * Starts with an empty list, so getItemCount is 0 until items are added.
     */
    public OrderHistoryRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        mItems = new ArrayList<Orders>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later add, remove and clear calls
     * change that same list.
     */
    public OrderHistoryRecyclerAdapter(Activity mActivity, List<Orders> mItems) {
        this.mActivity = mActivity;
        this.mItems = mItems;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_history, parent, false);

        return new VersionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        holder.tvDate.setText(mItems.get(position).getFormattedCreatedDate());

        holder.tvStatus.setText(mItems.get(position).getStatus());
        holder.tvOrderId.setText(mActivity.getResources().getString(R.string.format_order_id, mItems.get(position).getIncrementId()));
        holder.tvAmount.setText(mActivity.getResources().getString(R.string.format_price, mItems.get(position).getGrandTotal()));

        // Rows are recycled, so the action views are reset before the checks below; otherwise a
        // row reused from another order would keep that order's buttons.
        holder.tvCancel.setVisibility(View.GONE);
        holder.tvReOrder.setVisibility(View.GONE);

        // Status is matched ignoring case: complete is green and shows reorder, pending uses the
        // primary colour, canceled is red, and any other value is blue.
        if (mItems.get(position).getStatus().equalsIgnoreCase("complete")){
            holder.tvStatus.setTextColor(mActivity.getResources().getColor(R.color.green));
            holder.tvReOrder.setVisibility(View.VISIBLE);
        } else if (mItems.get(position).getStatus().equalsIgnoreCase("pending")) {
            holder.tvStatus.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
            holder.tvReOrder.setVisibility(View.GONE);
        } else if (mItems.get(position).getStatus().equalsIgnoreCase("canceled")) {
            holder.tvStatus.setTextColor(mActivity.getResources().getColor(R.color.red));
            holder.tvReOrder.setVisibility(View.GONE);
        } else {
            holder.tvReOrder.setVisibility(View.GONE);
            holder.tvStatus.setTextColor(mActivity.getResources().getColor(R.color.blue));
        }

        // canCancel is checked before canRefund, so an order that allows both shows only the
        // cancel view, and cancel and refund are never visible together.
        if (mItems.get(position).canCancel()) {
            holder.tvCancel.setVisibility(View.VISIBLE);
            holder.tvRefund.setVisibility(View.GONE);
            holder.tvReOrder.setVisibility(View.GONE);
        } else if (mItems.get(position).canRefund()) {
            holder.tvCancel.setVisibility(View.GONE);
            holder.tvRefund.setVisibility(View.VISIBLE);
            holder.tvReOrder.setVisibility(View.GONE);
        } else {
            holder.tvCancel.setVisibility(View.GONE);
            holder.tvRefund.setVisibility(View.GONE);
        }

        holder.tvReOrder.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1, as List.get
     * does.
     */
    public Orders getItem(int position) {
        return mItems.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Row taps go to onItemClick and taps on the three action views go to their own methods, each
     * with the row's adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onCancel(View view, int position);
        void onRefund(View view, int position);
        void onReorder(View view, int position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvDate;
        private TextView tvStatus;
        private TextView tvOrderId;
        private TextView tvAmount;
        private TextView tvReOrder;
        private TextView tvCancel;
        private TextView tvRefund;

        public VersionViewHolder(View view) {
            super(view);

            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvStatus = (TextView) view.findViewById(R.id.tv_status);
            tvOrderId = (TextView) view.findViewById(R.id.tv_order_id);
            tvAmount = (TextView) view.findViewById(R.id.tv_amount);
            tvReOrder = (TextView) view.findViewById(R.id.tv_re_order);
            tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
            tvRefund = (TextView) view.findViewById(R.id.tv_refund);

            tvRefund.setClickable(true);
            tvRefund.setOnClickListener(this);

            tvReOrder.setClickable(true);
            tvReOrder.setOnClickListener(this);

            tvCancel.setClickable(true);
            tvCancel.setOnClickListener(this);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        /**
         * Taps on any view other than the three action views, such as the row itself, reach
         * onItemClick through default. getAdapterPosition can be RecyclerView.NO_POSITION (-1)
         * while the row is being removed, and that value is passed on unchanged. Any exception,
         * including one from a null listener, is printed and swallowed.
         */
        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.tv_cancel:
                        clickListener.onCancel(view, getAdapterPosition());
                        break;
                    case R.id.tv_refund:
                        clickListener.onRefund(view, getAdapterPosition());
                        break;
                    case R.id.tv_re_order:
                        clickListener.onReorder(view, getAdapterPosition());
                        break;
                    default:
                        clickListener.onItemClick(view, getAdapterPosition());
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The id is the position itself, so an order's id shifts when items are inserted or removed
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A bad index throws IndexOutOfBoundsException from the list before any notification is sent.
     */
    public void remove(int position) {
        mItems.remove(position);
        // notifyDataSetChanged rebinds every visible row instead of animating the single removal.
        notifyDataSetChanged();
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Orders item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * at_position may range from 0 to the current size; the item at that index and those after it
     * move down by one.
     */
    public void add(Orders item, int at_position) {
        mItems.add(at_position, item);
        notifyDataSetChanged();
    }

    public void addAll(List<Orders> itemList) {
        mItems.addAll(itemList);
        notifyDataSetChanged();
    }

    /**
     * Clears and then copies, so mItems keeps its identity; passing mItems itself would clear it
     * first and leave it empty.
     */
    public void setItemList(List<Orders> itemList) {
        mItems.clear();
        mItems.addAll(itemList);
        notifyDataSetChanged();
    }

    /**
     * Returns null or blank input unchanged, as well as anything no longer than maxChar.
     * Without isWord, "Hello wonderful" with maxChar 10 gives "Hello w...". With isWord it cuts at
     * the first space at or after maxChar - 3: "The quick brown fox" with maxChar 10 gives "The
     * quick...".
     */
    public static String trimString(String strSrc, int maxChar, boolean isWord) {
        String strReturn = strSrc;
        if(strSrc == null || strSrc.trim().isEmpty()) {
            return strReturn;
        } else {
            StringBuffer strBuf = new StringBuffer(strSrc);
            if(strBuf.length() > maxChar) {
                if(isWord) {
                    // Searching from maxChar - 3 keeps the dots at or after the plain cut point;
                    // with no space left it falls back to that index, so "Swordfish" with maxChar
                    // 8 gives "Sword...".
                    int nAt = strBuf.indexOf(" ", maxChar - 3);
                    if(nAt == -1) nAt = maxChar - 3;
                    // The word-mode result is nAt + 3 characters long, so it can exceed maxChar:
                    // the documented example returns 12 characters for maxChar 10.
                    strReturn = strBuf.insert(nAt, "...").substring(0, nAt + 3);
                } else
                    strReturn = strBuf.insert(maxChar - 3, "...").substring(0, maxChar);
            }
        }
        return strReturn;
    }
}
