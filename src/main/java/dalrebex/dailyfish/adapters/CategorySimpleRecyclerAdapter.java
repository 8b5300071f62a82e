/*
 * Shows Category objects as grid or list items with a Picasso-loaded image and a name, and
 * forwards taps to a listener with the adapter position. The constructor's List is kept by
 * reference. The add, remove, clear and replace methods edit it in place and then rebind all rows,
 * while getItemList exposes it directly.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Category;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CategorySimpleRecyclerAdapter extends RecyclerView.Adapter<CategorySimpleRecyclerAdapter.VersionViewHolder> {

    /**
     * Null until setOnItemClickListener is called; onClick catches and prints the failure from a
     * tap made earlier.
     */
    OnItemClickListener clickListener;
    Activity mActivity;
    /**
     * Shared with the caller and with anyone holding getItemList's result, so any edit through
     * those references is visible here.
     */
    List<Category> mItems;

    public CategorySimpleRecyclerAdapter(Activity mActivity, List<Category> mItems) {
        this.mActivity = mActivity;
        this.mItems = mItems;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_categories, parent, false);

        VersionViewHolder holder = new VersionViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // category_ph shows during loading and after a failed load.
        Picasso.with(mActivity)
                .load(mItems.get(position).getImage())
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.category_ph)
                .placeholder(R.drawable.category_ph)
                .into(holder.ivCatImage);

        holder.tvCatName.setText(mItems.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Category getItem(int position) {
        return mItems.get(position);
    }

    public List<Category> getItemList() {
        // Returns the live list, not a copy. Edits made through it are not announced to the
        // RecyclerView, so the caller must notify the adapter itself.
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across inserts or removals.
        return position;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void add(Category category) {
        mItems.add(category);
        notifyDataSetChanged();
    }

    /**
     * position must be in 0..size, or List.add throws IndexOutOfBoundsException.
     */
    public void add(Category category, int position) {
        mItems.add(position, category);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addAll(List<Category> categorys) {
        mItems.addAll(categorys);
        notifyDataSetChanged();
    }

    /**
     * Clears first, so passing the list from getItemList ends with an empty adapter.
     */
    public void setItemList(List<Category> categoryList) {
        mItems.clear();
        mItems.addAll(categoryList);
        notifyDataSetChanged();
    }

    /**
     * Null or blank input is returned unchanged. With LIMIT 10, "abcdefghijkl" becomes
     * "abcdefg...". In preview mode, a missing space at or after LIMIT - 3 leaves the cut there.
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
                        // Example with LIMIT 8: in "tiger prawns" the first space at or after
                        // index 5 is at 5. The text is cut there to "tiger...", 8 characters.
                        data = buffer.insert(index, "...").substring(0, index + 3);
                    } else {
                        // The first LIMIT - 3 characters are kept, so LIMIT below 3 makes insert
                        // throw.
                        data = buffer.insert(LIMIT - 3, "...").substring(0, LIMIT);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Binds one category item and treats a tap anywhere on it as a click.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatImageView ivCatImage;
        private TextView tvCatName;


        public VersionViewHolder(View itemView) {
            super(itemView);
            ivCatImage = (AppCompatImageView) itemView.findViewById(R.id.iv_cat_image);
            tvCatName = (TextView) itemView.findViewById(R.id.tv_cat_name);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The current adapter position is used, which is -1 (NO_POSITION) if the item was
                // removed before the tap was handled.
                clickListener.onItemClick(v, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
