/*
 * Shows restaurants in a RecyclerView from a list the adapter owns, each row with an image, name,
 * location, a call button and a navigation button. The list changes only through add, addAll,
 * remove, clearAll and setItemList, each followed by notifyDataSetChanged. Each holder handles
 * clicks for its row and both buttons, and onClick picks one of the three listener callbacks by
 * the tapped view's id. onClick calls the listener from setOnItemClickListener directly, so it has
 * to be set before rows can be tapped.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Restaurant;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RestaurantRecyclerAdapter extends RecyclerView.Adapter<RestaurantRecyclerAdapter.VersionViewHolder> {

    /**
     * Row data; adapter positions index into this list.
     */
    List<Restaurant> mItems = new ArrayList<>();
    Activity mActivity;

    public RestaurantRecyclerAdapter(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public RestaurantRecyclerAdapter.VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant, parent, false);
        return new VersionViewHolder(v);
    }

    public void onBindViewHolder(RestaurantRecyclerAdapter.VersionViewHolder holder, int position) {
        try {
            // Picasso loads the image later, showing the placeholder meanwhile and the same
            // drawable on failure, so the catch covers only exceptions thrown while the request is
            // set up. RGB_565 uses two bytes per pixel and no alpha.
            Picasso.with(mActivity)
                    .load(mItems.get(position).getImage())
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(holder.ivRestaurant);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both texts are set on every bind, as a reused holder still shows its last restaurant.
        holder.tvName.setText(mItems.get(position).getTitle());
        holder.tvLocation.setText(mItems.get(position).getLocation());
    }

    @Override
    public int getItemCount() {
        return this.mItems.size();
    }

    public Restaurant getItem(int position) {
        return  this.mItems.get(position);
    }

    /**
     * Returns the list itself, not a copy; edits made through it are not followed by
     * notifyDataSetChanged.
     */
    public List<Restaurant> getItemList() {
        return mItems;
    }

    public void clearAll() {
        this.mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Restaurant item) {
        this.mItems.add(item);
        notifyDataSetChanged();
    }

    public void add(Restaurant item, int position) {
        // position may run from 0 to the list size; anything outside that range throws
        // IndexOutOfBoundsException.
        this.mItems.add(position, item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        this.mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<Restaurant> items) {
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemList(List<Restaurant> items) {
        // Clears before copying, so passing getItemList() leaves the list empty.
        this.mItems.clear();
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Cuts the string with "..." once it is longer than length. A null or blank string is
     * returned as is. With breakOnSpace false, "Harbour Grill" and 8 give "Harbo...". With breakOnSpace true, the cut
     * moves to the first space at or after index length - 3, giving "Harbour...", which is longer
     * than length; with no such space, it stays at length - 3.
     */
    public static String trimString(String string,
                                    int length, boolean breakOnSpace) {
        if ((string == null) || string.trim().isEmpty())
            return string;

        StringBuffer output = new StringBuffer(string);
        int position;
        if (output.length() > length) {
            if (!breakOnSpace) {
                position = length - 3;
                output = output.insert(position, "...");
                return output.substring(0, position + 3);
            } else {
                position = output.indexOf(" ", length - 3);
                if (position == -1) position = length - 3;
                output = output.insert(position, "...");
                return output.substring(0, position + 3);
            }
        } else
            return string;

    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id shifts when earlier rows are added or removed.
        return position;
    }

    OnItemClickListener clickListener;

    /**
     * One callback per tap target: the row, the call button and the navigation button.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position, Restaurant model);
        void onCallClick(View v, int position, Restaurant model);
        void onNavigateClick(View v, int position, Restaurant model);
    }

    public void setOnItemClickListener(RestaurantRecyclerAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private int mCurrentItemId = -1;
    private int mCurrentValueChangedItemId = -1;

    /**
     * An inner class, not static, so onClick can use the adapter's mItems and clickListener.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private AppCompatImageView ivRestaurant;
        private TextView tvName;
        private TextView tvLocation;
        private AppCompatButton btCall;
        private AppCompatButton btNavigation;


        public VersionViewHolder(View itemView) {
            super(itemView);

            this.ivRestaurant = itemView.findViewById(R.id.iv_restaurant);
            this.tvName = itemView.findViewById(R.id.tv_name);
            this.tvLocation = itemView.findViewById(R.id.tv_location);
            this.btCall = itemView.findViewById(R.id.bt_call);
            this.btNavigation = itemView.findViewById(R.id.bt_navigation);

            // for call button
            btCall.setClickable(true);
            // A tap on a clickable button is handled by the button, so the row's own listener does
            // not also fire.
            btCall.setOnClickListener(this);

            // for navigation button
            btNavigation.setClickable(true);
            btNavigation.setOnClickListener(this);

            // for container
            itemView.setClickable(true);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Between a change to the list and the next layout the row has no position; such a
            // tap is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The call and navigation button ids select their own callbacks; any other view, such
            // as the row itself, ends in default and reports onItemClick.
            switch (id) {
                case R.id.bt_call:
                    // Each callback gets the tapped view, the current position and the restaurant
                    // at that index in mItems.
                    clickListener.onCallClick(v, getAdapterPosition(), mItems.get(getAdapterPosition()));
                    break;
                case R.id.bt_navigation:
                    clickListener.onNavigateClick(v, getAdapterPosition(), mItems.get(getAdapterPosition()));
                    break;
                default:
                    clickListener.onItemClick(v, getAdapterPosition(), mItems.get(getAdapterPosition()));
                    break;
            }
        }
    }
}
