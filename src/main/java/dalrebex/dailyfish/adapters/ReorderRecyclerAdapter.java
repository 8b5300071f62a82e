/*
 * Shows reorder entries in a RecyclerView. Each row has the item's title, ordered quantity and
 * image, plus either its price with a checked box or an out-of-stock label. The list comes from
 * the two-argument constructor and is kept by reference; add appends to it and rebinds every row.
 * Rows have no click handling here.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Reorder;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ReorderRecyclerAdapter extends RecyclerView.Adapter<ReorderRecyclerAdapter.MyViewHolder> {
    /**
     * The caller's list, not a copy; null after the one-argument constructor.
     */
    private List<Reorder> reorderList;

    Activity mActivity;

    /**
     * Needs the list from the two-argument constructor. The one-argument constructor leaves
     * reorderList null.
     */
    public void add(Reorder reorder) {
        reorderList.add(reorder);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, price_stock, tv_ordered_qty;
        ImageView iv_image;
        CheckBox cb_availability;
        public MyViewHolder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            price_stock = (TextView) view.findViewById(R.id.tv_price_stock);
            iv_image = (ImageView) view.findViewById(R.id.iv_image);
            tv_ordered_qty = (TextView) view.findViewById(R.id.tv_ordered_qty);
            cb_availability = (CheckBox) view.findViewById(R.id.cb_availability);
        }
    }

    public ReorderRecyclerAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public ReorderRecyclerAdapter(Activity activity, List<Reorder> reorderList) {
        this.mActivity = activity;
        this.reorderList = reorderList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false; RecyclerView attaches the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reorder, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Taken once for the title and quantity; the stock branch below reads the list again by
        // the same position.
        Reorder reorder = reorderList.get(position);
        holder.tv_name.setText(reorder.getTitle());
        // The label and value are joined with no space, so a quantity of 3 shows "Ordered
        // Quantity:3".
        holder.tv_ordered_qty.setText("Ordered Quantity:" + reorder.getOrdered_qty());

        // is_in_stock must be an integer string. Any value above zero shows the price in the
        // layout's colour and a checked, clickable checkbox. Zero or less shows a red "Out of
        // Stock" label and hides the checkbox. Both branches set both, as holders are reused.
        if (Integer.parseInt(reorderList.get(position).getIs_in_stock())> 0) {
            holder.price_stock.setText(reorderList.get(position).getPrice());
            holder.price_stock.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
            holder.cb_availability.setVisibility(View.VISIBLE);
            holder.cb_availability.setClickable(true);
            holder.cb_availability.setChecked(true);
        } else {
            holder.price_stock.setText("Out of Stock ");
            holder.price_stock.setTextColor(Color.RED);
            holder.cb_availability.setVisibility(View.GONE);
        }

        // The image loads later, with the placeholder shown meanwhile and the same drawable on
        // failure. RGB_565 halves memory against ARGB_8888 by dropping alpha.
        Picasso.with(mActivity)
                .load(reorderList.get(position).getImage_url())
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.product_ph)
                .placeholder(R.drawable.product_ph)
                .into(holder.iv_image);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read it.
        if (reorderList == null) {
            return 0;
        } else {
            return reorderList.size();
        }

    }
}
