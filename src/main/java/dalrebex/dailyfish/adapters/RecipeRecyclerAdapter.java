/*
 * Shows Recipe items as rows with an image, title, creation date, author and star rating, and
 * passes a tapped row's position and Recipe to a listener. The adapter owns an ArrayList created
 * in its constructor. The mutators change that list and then call notifyDataSetChanged, so all
 * rows rebind. Picasso fetches each row's image into its ImageView, while the text fields and
 * rating are set directly from the Recipe getters. getItemList returns the adapter's own list, so
 * a caller that changes it must notify the adapter for the rows to follow.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Recipe;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RecipeRecyclerAdapter extends RecyclerView.Adapter<RecipeRecyclerAdapter.VersionViewHolder> {

    List<Recipe> mItems;
    Activity mActivity;

    public RecipeRecyclerAdapter(final Activity a) {
        mActivity = a;
        mItems = new ArrayList<Recipe>();
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe, parent, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        try {
            // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888.
            // product_ph shows while the image loads and stays if the load fails. Picasso cancels
            // any earlier request for the same ImageView, so a recycled row does not receive the
            // previous recipe's image.
            Picasso.with(mActivity).load(mItems.get(position).getImage()).config(Bitmap.Config.RGB_565).error(R.drawable.product_ph).placeholder(R.drawable.product_ph).into(holder.ivImage);
        } catch (Exception e) {
            // Any exception from building the request is only printed, so the text fields below
            // are still bound.
            e.printStackTrace();
        }
        holder.tvRecipeName.setText(mItems.get(position).getTitle());
        // The date text comes ready-formatted from the Recipe, so how the date is shown is decided
        // in getFormattedCreatedTime, not here.
        holder.tvDate.setText(mItems.get(position).getFormattedCreatedTime());
        holder.tvCreatedBy.setText(mItems.get(position).getCreatedBy());
        holder.rbRecipeRating.setRating(mItems.get(position).getRating());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Recipe getItem(int position) {
        return mItems.get(position);
    }

    public List<Recipe> getItemList() {
        return mItems;
    }

    OnItemClickListener clickListener;
    private int mCurrentItemId = -1;
    private int mCurrentValueChangedItemId = -1;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int position, Recipe item);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private LinearLayout llBackground;
        private RatingBar rbRecipeRating;
        private ImageView ivImage;
        private TextView tvRecipeName;
        private TextView tvDate;
        private TextView tvCreatedBy;

        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            tvRecipeName = (TextView) itemView.findViewById(R.id.tv_recipe_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvCreatedBy = (TextView) itemView.findViewById(R.id.tv_created_by);
            rbRecipeRating = (RatingBar) itemView.findViewById(R.id.rb_recipe_rating);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Between a change to the list and the next layout the row has no position; such a
            // tap is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The Recipe is looked up with the same position that is reported, so the listener
            // needs no separate getItem call.
            clickListener.onItemClick(v, getAdapterPosition(), mItems.get(getAdapterPosition()));
        }
    }

    public void clearAll(){
        mItems.clear();
        this.notifyDataSetChanged();
    }

    public void add(Recipe pl){
        mItems.add(pl);
        this.notifyDataSetChanged();
    }

    /**
     * position must be in 0..size, or ArrayList.add throws IndexOutOfBoundsException.
     */
    public void add(Recipe pl, int position){
        mItems.add(position, pl);
        this.notifyDataSetChanged();
    }

    public void remove(int position){
        mItems.remove(position);
        this.notifyDataSetChanged();
    }

    public void addAll(List<Recipe> pl){
        mItems.addAll(pl);
        this.notifyDataSetChanged();
    }

    /**
     * Copies pl's elements into the adapter's own list rather than keeping pl, so later changes to
     * pl do not reach the adapter.
     */
    public void setItemList(List<Recipe> pl){
        mItems.clear();
        mItems.addAll(pl);
        this.notifyDataSetChanged();
    }

    /**
     * length must be at least 3, or the insert offset goes negative and StringBuffer.insert
     * throws. With ifSpaceOnly and no space from length-3 on, the cut falls back to length-3, so
     * "abcdefghijkl" at 10 gives "abcdefg..." either way.
     */
    public static String trimString(String input, int length, boolean ifSpaceOnly){
        String result = "";
        if(input != null && !input.trim().isEmpty()){
            StringBuffer sb = new StringBuffer(input);
            if(sb.length() > length){
                if(ifSpaceOnly){
                    int sp = sb.indexOf(" ", length-3);
                    if(sp == -1) sp = length-3;
                    result = sb.insert(sp, "...").substring(0, sp+3);
                }
                else {
                    result = sb.insert(length-3, "...").substring(0, length);
                }
            }
            else {
                result = input;
            }
        }
        else{
            result = input;
        }
        return result;
    }

    /**
     * Ids equal positions, so an id names a slot and not a Recipe; inserting above a row changes
     * its id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
