/*
 * Shows each DeliverySlots entry as a text row holding the slot's value. add and clearAll work
 * directly on the list given to the constructor and rebind every row after each change.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.DeliverySlots;

import java.util.List;

public class DeliverySlotsRecyclerAdapter extends RecyclerView.Adapter<DeliverySlotsRecyclerAdapter.MyViewHolder> {

    Activity mActivity;
    String image, name, address;
    /**
     * This is the caller's list itself, so clearAll empties it for the caller as well.
     */
    private List<DeliverySlots> slotList;

    /**
     * Appends at the end, then rebinds every row rather than only the new one.
     */
    public void add(DeliverySlots slot) {
        slotList.add(slot);
        notifyDataSetChanged();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder  {
        private TextView tvSlots;


        public MyViewHolder(View itemView) {
            super(itemView);

            tvSlots = (TextView) itemView.findViewById(R.id.tv_slots);

        }
    }


    public DeliverySlotsRecyclerAdapter(Activity a, List<DeliverySlots> slotList) {
        mActivity = a;
        this.slotList = slotList;
    }


    public void clearAll() {
        slotList.clear();
        notifyDataSetChanged();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_delivery_slots, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DeliverySlots slot = slotList.get(position);
        // Rows have no click handling, and binding only sets the slot's text.
        holder.tvSlots.setText(slot.getValue());
    }

    @Override
    public int getItemCount() {
        return slotList.size();
    }

}
