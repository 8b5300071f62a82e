/*
 * Shows recipes in a RecyclerView from a list the adapter owns, filling each inflated row with the
 * recipe's image, title and author. Each of add, addAll, remove, clearAll and setItemList changes
 * that list and then calls notifyDataSetChanged, so every row is rebound. A tap anywhere on a row
 * goes through the holder's onClick to the listener given to setOnItemClickListener. onClick calls
 * that listener directly, so it has to be set before rows can be tapped.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Recipe;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RelatedRecipesAdapter  extends RecyclerView.Adapter<RelatedRecipesAdapter.VersionViewHolder> {

    /**
     * The only copy of the rows' data; adapter positions are indexes into this list.
     */
    List<Recipe> mItems = new ArrayList<>();
    /**
     * Context handed to Picasso for loading row images.
     */
    Activity mActivity;

    public RelatedRecipesAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public RelatedRecipesAdapter.VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout's own layout parameters apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_recipes, parent, false);
        return new RelatedRecipesAdapter.VersionViewHolder(v);
    }

    public void onBindViewHolder(RelatedRecipesAdapter.VersionViewHolder holder, int position) {
        try {
            // Picasso loads the image later, showing the placeholder meanwhile and the same
            // drawable if the load fails, so the catch only covers exceptions thrown while the
            // request is built. RGB_565 stores two bytes per pixel and no alpha, half the memory
            // of ARGB_8888.
            Picasso.with(mActivity)
                    .load(mItems.get(position).getImage())
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(holder.ivImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both texts are set on every bind because a reused holder still shows its last recipe.
        holder.tvRecipeName.setText(mItems.get(position).getTitle());
        holder.tvRecipeBy.setText(mItems.get(position).getCreatedBy());
    }

    @Override
    public int getItemCount() {
        return this.mItems.size();
    }

    public Recipe getItem(int position) {
        return  this.mItems.get(position);
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public List<Recipe> getItemList() {
        return mItems;
    }

    public void clearAll() {
        this.mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Recipe item) {
        this.mItems.add(item);
        notifyDataSetChanged();
    }

    public void add(Recipe item, int position) {
        // position may run from 0 to the list size; size appends, and anything outside that range
        // throws IndexOutOfBoundsException.
        this.mItems.add(position, item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // Removes by index, so every later item moves down one place.
        this.mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<Recipe> items) {
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemList(List<Recipe> items) {
        // Clearing first makes this a replace. Passing getItemList() itself leaves the list empty,
        // since items is then the same list that was just cleared.
        this.mItems.clear();
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Cuts the string with "..." once it is longer than length. A null or blank string is
     * returned as is. With breakOnSpace false, "abcdefghijklmn" and 10 give "abcdefg...". With breakOnSpace true, the
     * cut moves forward to the first space at or after index length - 3, so "fresh tuna steak" and
     * 10 give "fresh tuna...", which can run past length; with no such space, it stays there.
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
        // The id is just the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position, Recipe model);
    }

    public void setOnItemClickListener(RelatedRecipesAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * An inner class, not static, so onClick can read the adapter's mItems and clickListener.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView ivImage;
        private TextView tvRecipeName;
        private TextView tvRecipeBy;
        private LinearLayout llName;
        private FrameLayout flGroupItem;


        public VersionViewHolder(View itemView) {
            super(itemView);

            this.flGroupItem = itemView.findViewById(R.id.fl_group_item);
            this.ivImage = itemView.findViewById(R.id.iv_image);
            this.llName = itemView.findViewById(R.id.ll_name);
            this.tvRecipeName = itemView.findViewById(R.id.tv_recipe_name);
            this.tvRecipeBy = itemView.findViewById(R.id.tv_recipe_by);

            // for container
            itemView.setClickable(true);
            // The whole row is the click target, with this holder as its handler.
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Between a change to the list and the next layout the row has no position; such a
            // tap is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Every tap reaches the default branch, which hands the listener the current position
            // and the recipe at that index in mItems.
            switch (id) {
                default:
                    clickListener.onItemClick(v, getAdapterPosition(), mItems.get(getAdapterPosition()));
                    break;
            }
        }
    }
}
