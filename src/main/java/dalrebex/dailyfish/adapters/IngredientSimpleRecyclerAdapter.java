/*
 * Feeds a RecyclerView with ingredient rows, each showing a name, a quantity and a delete icon on
 * alternating background colours. The adapter keeps the list it was given by reference, so every
 * add, remove, clear or replace edits the caller's list and then calls notifyDataSetChanged to
 * rebind all rows. Taps on a row's delete icon reach the listener registered through
 * setOnItemClickListener with the row's current adapter position. setDeleteButtonEnabled shows or
 * hides that icon on every row.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Ingredient;

import java.util.List;

public class IngredientSimpleRecyclerAdapter extends RecyclerView.Adapter<IngredientSimpleRecyclerAdapter.VersionViewHolder> {
    Activity mActivity;
    List<Ingredient> mItems;
    /**
     * Read on each bind and true by default, so delete icons show until
     * setDeleteButtonEnabled(false) is called.
     */
    boolean showDelete = true;

    OnItemClickListener clickListener;

    public IngredientSimpleRecyclerAdapter(Activity mActivity, List<Ingredient> mItems) {
        super();

        this.mActivity = mActivity;

        this.mItems = mItems;

    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.item_ingredient, parent, false);

        VersionViewHolder viewHolder = new VersionViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        holder.tvIngredientName.setText(mItems.get(position).getIngredient());
        holder.tvIngredientQuantity.setText(mItems.get(position).getQuantity());

        // Stripes by index: even positions such as 0 and 2 get bg_list_alternate_1, and odd ones
        // get background. Because every change rebinds all rows, the stripes stay in step after
        // inserts or removals.
        if (position % 2 == 0){
            holder.llBackground.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_list_alternate_1));

        } else
            holder.llBackground.setBackgroundColor(mActivity.getResources().getColor(R.color.background));

        // Both branches set visibility because recycled holders keep the state from their last
        // bind.
        if(showDelete){
            holder.ivDelete.setVisibility(View.VISIBLE);
        } else {
            holder.ivDelete.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Ingredient getItem(int position) {
        return mItems.get(position);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the index, so it changes when items shift.
        return position;
    }

    /**
     * indexRemove must be a valid index of the list, as List.remove(int) throws otherwise.
     */
    public void remove(int indexRemove) {
        mItems.remove(indexRemove);
        notifyDataSetChanged();
    }
    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Ingredient r) {
        mItems.add(r);
        notifyDataSetChanged();
    }

    public void add(Ingredient r, int position) {
        mItems.add(position, r);
        notifyDataSetChanged();
    }

    public void addAll(List<Ingredient> ingredients) {
        mItems.addAll(ingredients);
        notifyDataSetChanged();
    }

    /**
     * Copies the given items into the kept list rather than replacing the reference, so the caller
     * who owns the list sees the new contents.
     */
    public void setItemList(List<Ingredient> ingredients) {
        mItems.clear();
        mItems.addAll(ingredients);
        notifyDataSetChanged();
    }

    // Shortens str to maxChars ending in "..."; with noBreak the cut is made at the next space.
    public static String trimString(String str, int maxChars, boolean noBreak) {
        // A null or blank str, or one no longer than maxChars, comes back unchanged.
        if ((str != null) && !str.trim().isEmpty()) {

            StringBuffer buffer = new StringBuffer(str);
            // maxChars must be at least 3, since this cut index is maxChars - 3. Example without
            // noBreak: "Hello wonderful world" with maxChars 10 cuts at 7 and gives "Hello w...".
            int leng = maxChars - 3;

            if (buffer.length() > maxChars) {
                if (!noBreak)
                    str = buffer.insert(leng, "...").substring(0, leng + 3);
                else {
                    // The first space at or after the cut wins. In the same example it is at 15,
                    // giving "Hello wonderful...", which is 18 chars, so the result can exceed
                    // maxChars. With no space, the cut falls back to maxChars - 3.
                    int i = buffer.indexOf(" ", leng);
                    if (i == -1) i = leng;
                    str = buffer.insert(i, "...").substring(0, i + 3);
                }
            }
        }
        return str;
    }


    public void setDeleteButtonEnabled(boolean isEnabled){
        showDelete = isEnabled;
        notifyDataSetChanged();
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivDelete;
        private TextView tvIngredientName, tvIngredientQuantity;
        private LinearLayout llBackground;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvIngredientName =  itemView.findViewById(R.id.tv_ingredient_name);
            tvIngredientQuantity =  itemView.findViewById(R.id.tv_ingredient_quantity);
            llBackground =  itemView.findViewById(R.id.ll_background);
            ivDelete =  itemView.findViewById(R.id.iv_delete);
            // Only the delete icon is wired for clicks, so taps elsewhere on the row reach no
            // listener here.
            ivDelete.setClickable(true);
            ivDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The position is read at tap time, so it follows earlier removals. Any exception
                // from the call, including a NullPointerException when no listener was set, is
                // caught and printed instead of propagating.
                clickListener.onItemClick(v, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
