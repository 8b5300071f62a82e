/*
 * Shows cart rows read from a database Cursor in a RecyclerView and turns taps on a row's remove,
 * minus and plus controls into listener callbacks. The adapter owns the Cursor: swapCursor closes
 * the previous one and rebinds every row. Binding, item ids, the total and count sums, the stock
 * check and click handling all move the same Cursor, so each one positions it before reading a
 * row. Click handling reads the row's qty and stock_qty to choose between the delete, decrement
 * and increment callbacks, and passes a SubProduct built from that row.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.SubProduct;

import com.squareup.picasso.Picasso;

public class CartRecyclerAdapter extends RecyclerView.Adapter<CartRecyclerAdapter.VersionViewHolder> {

    /**
     * Receives the row callbacks. It stays null until setOnItemClickListener is called; a tap
     * before that throws inside onClick, where the exception is caught and printed.
     */
    OnItemClickListener clickListener;
    /**
     * Single cursor shared by every method here. Each reads whatever row it currently sits on, so
     * any code that reads columns must move it first. It is null until the first swapCursor.
     */
    Cursor mCursor;
    /**
     * Used as the Picasso context and to resolve the price format string.
     */
    Activity mActivity;

    public CartRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_cart, parent, false);

        VersionViewHolder holder = new VersionViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // If the cursor is open but cannot reach this position, nothing is bound and the recycled
        // holder keeps its previous row's content.
        if (!mCursor.isClosed() && !mCursor.moveToPosition(position)) {
            return;
        }
        // A closed cursor skips all text and image binding, and the stock check below then falls
        // into the out-of-stock branch.
        if (!mCursor.isClosed()) {
            Log.d("dsf " + position, "" + mCursor.getString(mCursor.getColumnIndex("image")));
            // RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha. product_ph
            // shows while loading and when the load fails.
            Picasso.with(mActivity)
                    .load(mCursor.getString(mCursor.getColumnIndex("image")))
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(holder.ivImage);

            holder.tvParentName.setText(mCursor.getString(mCursor.getColumnIndex("parent_name")));
            holder.tvProductName.setText(mCursor.getString(mCursor.getColumnIndex("product_name")));
            // The row's double price is formatted through the format_price string resource.
            holder.tvRate.setText(mActivity.getResources().getString(R.string.format_price, mCursor.getDouble(mCursor.getColumnIndex("price"))));
            holder.tvCount.setText("" + mCursor.getInt(mCursor.getColumnIndex("qty")));
        }

        // Only is_in_stock decides this layout; stock_qty is checked instead in
        // isAnyProductOurOfStock and in the plus handler. INVISIBLE keeps the hidden views' space,
        // so row height stays the same in both states.
        if (!mCursor.isClosed() && mCursor.getInt(mCursor.getColumnIndex("is_in_stock")) > 0) {
            holder.llOutOfStock.setVisibility(View.INVISIBLE);
            holder.flCount.setVisibility(View.VISIBLE);
            holder.tvRate.setVisibility(View.VISIBLE);
        } else {
            holder.llOutOfStock.setVisibility(View.VISIBLE);
            holder.flCount.setVisibility(View.INVISIBLE);
            holder.tvRate.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor reports zero rows, so no row is bound before the first swapCursor.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Uses the same positioning rule as binding, but an unreachable position throws instead of
        // being skipped. The id comes from the entity_id column.
        if (!mCursor.isClosed() && !mCursor.moveToPosition(position)) {
            throw new IndexOutOfBoundsException("Unable to move cursor to position " + position);
        }
        return mCursor.getInt(mCursor.getColumnIndex("entity_id"));
    }

    /**
     * The old cursor is closed before the new one is stored, so callers must not use it
     * afterwards. Passing null clears the reference, and the list shows no rows.
     */
    public void swapCursor(Cursor data) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = data;
        // Rebinds every row, because the new cursor's rows need not line up with the old ones.
        notifyDataSetChanged();
    }

    /**
     * Sums price times qty over all rows. For example, rows (2.5, qty 2) and (4.0, qty 1) give
     * 9.0. A null, closed or empty cursor gives 0.0. The loop leaves the cursor past the last row,
     * which is harmless because readers reposition it.
     */
    public double getCartTotal() {
        double total = 0.0d;
        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
            do {
                total += (mCursor.getDouble(mCursor.getColumnIndex("price"))
                        * mCursor.getInt(mCursor.getColumnIndex("qty")));
            } while (mCursor.moveToNext());
        }
        return total;
    }

    /**
     * Sums qty over all rows, so it counts units rather than rows: qty 2 and qty 1 give 3. A null,
     * closed or empty cursor gives 0.
     */
    public int getTotalCount() {
        int total = 0;
        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
            do {
                total += mCursor.getInt(mCursor.getColumnIndex("qty"));
            } while (mCursor.moveToNext());
        }
        return total;
    }

    /**
     * Returns true at the first failing row without reading the rest. A null or empty cursor gives
     * false.
     */
    public boolean isAnyProductOurOfStock() {
        if (mCursor != null && mCursor.getCount() > 0 && !mCursor.isClosed() && mCursor.moveToFirst()) {
            do {
                // a row counts as out of stock when not flagged in stock or when no stock quantity is left
                if (!(mCursor.getInt(mCursor.getColumnIndex("is_in_stock")) > 0 && mCursor.getInt(mCursor.getColumnIndex("stock_qty")) > 0)) {
                    return true;
                }
            } while (mCursor.moveToNext());
        }
        return false;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    /**
     * Callbacks from a cart row. Delete, decrement and increment receive a SubProduct built from
     * the tapped row, and decrement and increment also get the new quantity.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onDelete(View view, int position, SubProduct subProduct);

        void onDecrement(View view, int position, SubProduct subProduct, int count);

        void onIncrement(View view, int position, SubProduct subProduct, int count);
    }

    /**
     * Null or blank input is returned unchanged. With LIMIT 10, "abcdefghijkl" becomes
     * "abcdefg...". Any length above LIMIT is cut, so a 10-character string with LIMIT 10 comes
     * back whole. In preview mode, if no space exists at or after LIMIT - 3, the cut stays at
     * LIMIT - 3.
     */
    public static String trimString(String data, int LIMIT, boolean previewMode) {
        if (data != null) {
            if (!data.trim().isEmpty()) {
                StringBuffer buffer = new StringBuffer(data);
                if (buffer.length() > LIMIT) {
                    if (previewMode) {
                        // cut at the first space after the limit
                        int index = buffer.indexOf(" ", LIMIT - 3);
                        if (index == -1) index = LIMIT - 3;
                        // Example with LIMIT 10: in "hello big world" the first space at or after
                        // index 7 is at index 9. "..." goes in there, and the first 12 characters
                        // give "hello big...". The result is index + 3 characters long, which can
                        // be more than LIMIT.
                        data = buffer.insert(index, "...").substring(0, index + 3);
                    } else {
                        // This branch needs LIMIT of at least 3, since inserting at a negative
                        // offset throws StringIndexOutOfBoundsException. The result is exactly
                        // LIMIT characters long.
                        data = buffer.insert(LIMIT - 3, "...").substring(0, LIMIT);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Holds one cart row's views and handles taps on its image, remove, minus and plus views.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout llBackground;
        private ImageView ivImage;
        private ImageView ivRemove;
        private TextView tvParentName;
        private TextView tvProductName;
        private TextView tvRate;
        private LinearLayout llOutOfStock;
        private LinearLayout flCount;
        private ImageView ivReduce;
        private TextView tvCount;
        private ImageView ivAdd;


        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            ivRemove = (ImageView) itemView.findViewById(R.id.iv_remove);
            tvParentName = (TextView) itemView.findViewById(R.id.tv_parent_name);
            tvProductName = (TextView) itemView.findViewById(R.id.tv_product_name);
            tvRate = (TextView) itemView.findViewById(R.id.tv_rate);
            llOutOfStock = (LinearLayout) itemView.findViewById(R.id.ll_out_of_stock);
            flCount = (LinearLayout) itemView.findViewById(R.id.fl_count);
            ivReduce = (ImageView) itemView.findViewById(R.id.iv_reduce);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
            ivAdd = (ImageView) itemView.findViewById(R.id.iv_add);

            ivImage.setClickable(true);
            ivImage.setOnClickListener(this);
            ivRemove.setClickable(true);
            ivRemove.setOnClickListener(this);
            ivReduce.setClickable(true);
            ivReduce.setOnClickListener(this);
            ivAdd.setClickable(true);
            ivAdd.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The position is read at tap time, so a row moved by earlier changes reports its
                // current index.
                int position = getAdapterPosition();
                mCursor.moveToPosition(position);
                // The tapped row's qty is the starting value for both the minus and the plus case.
                int count = mCursor.getInt(mCursor.getColumnIndex("qty"));
                switch (v.getId()) {
                    case R.id.iv_remove:
                        clickListener.onDelete(v, position, getSubProductFromCursor(mCursor, position));
                        break;
                    case R.id.iv_reduce:
                        // Minus: qty 1 becomes 0 and fires onDelete, while qty 3 becomes 2 and
                        // fires onDecrement with 2. A qty of 0 or less fires neither callback.
                        if ((--count) == 0) {
                            clickListener.onDelete(v, position, getSubProductFromCursor(mCursor, position));
                        }
                        if (count > 0) {
                            clickListener.onDecrement(v, position, getSubProductFromCursor(mCursor, position), count);
                        }
                        break;
                    case R.id.iv_add:
                        // Plus fires only while the new count stays within stock_qty. With
                        // stock_qty 5, qty 4 fires onIncrement with 5, while qty 5 would need 6
                        // and fires nothing.
                        if (mCursor.getInt(mCursor.getColumnIndex("stock_qty")) >= (++count)) {
                            clickListener.onIncrement(v, position, getSubProductFromCursor(mCursor, position), count);
                        }
                        break;
                }
                // Runs after every tap, including the image tap, which has no case above and so
                // only rebinds.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a SubProduct from row pos and moves the cursor there itself. The price column fills
     * two consecutive constructor arguments, and the second argument is an empty string.
     */
    private SubProduct getSubProductFromCursor(Cursor singleCursor, int pos) {
        singleCursor.moveToPosition(pos);
        return new SubProduct(singleCursor.getInt(singleCursor.getColumnIndex("entity_id")),
                "",
                singleCursor.getString(singleCursor.getColumnIndex("sku")),
                singleCursor.getString(singleCursor.getColumnIndex("product_name")),
                singleCursor.getInt(singleCursor.getColumnIndex("is_in_stock")),
                singleCursor.getInt(singleCursor.getColumnIndex("stock_qty")),
                singleCursor.getString(singleCursor.getColumnIndex("image")),
                singleCursor.getDouble(singleCursor.getColumnIndex("price")),
                singleCursor.getDouble(singleCursor.getColumnIndex("price")),
                singleCursor.getInt(singleCursor.getColumnIndex("parent_id")),
                singleCursor.getString(singleCursor.getColumnIndex("parent_name")),
                singleCursor.getString(singleCursor.getColumnIndex("parent_sku"))
        );
    }
}
