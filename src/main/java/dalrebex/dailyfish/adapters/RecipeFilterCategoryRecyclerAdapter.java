/*
 * Lists recipe filter categories held in a JSONArray, one row per object showing its "name", and
 * keeps one row highlighted as the current choice. selected_pos starts at 0, so the first row is
 * highlighted before any tap. A tap stores the tapped position, tells the listener, then calls
 * notifyDataSetChanged so every row rebinds and the highlight colours move. getSelectedJSON
 * returns the object at selected_pos for the caller to read after a tap. The array is null when
 * built with the one-argument constructor or after clearAll, and getItemCount then reports 0 rows.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeFilterCategoryRecyclerAdapter extends RecyclerView.Adapter<RecipeFilterCategoryRecyclerAdapter.VersionViewHolder> {

    /**
     * Stored by reference as passed in; null means no rows.
     */
    JSONArray mItems = null;
    Activity mActivity;
    String base_url;

    public RecipeFilterCategoryRecyclerAdapter(final Activity a) {
        mActivity = a;
    }

    public RecipeFilterCategoryRecyclerAdapter(final Activity a, JSONArray jsonArray) {
        mActivity = a;
        mItems = jsonArray;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_filter_category, parent, false);
        return new VersionViewHolder(v);
    }

    /**
     * Index of the highlighted row in mItems. setItemList and clearAll do not reset it, so after
     * new data the row at the same index stays highlighted, or no row is highlighted if the array
     * is shorter.
     */
    int selected_pos = 0;
    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        try {
            // If the object has no "name", a JSONException is printed, and the row keeps the text
            // and colours from its previous bind.
            holder.tvCategory.setText(""+mItems.getJSONObject(position).getString("name"));
            // Both branches set both colours because holders are reused; setting only the
            // highlighted case would leave a recycled row looking selected.
            if(selected_pos == position){
                holder.tvCategory.setTextColor(mActivity.getResources().getColor(R.color.colorAccent));
                holder.llBackground.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
            }
            else {
                holder.tvCategory.setTextColor(mActivity.getResources().getColor(R.color.colorText));
                holder.llBackground.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_text_input));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if(mItems == null){
            return 0;
        }
        return mItems.length();
    }

    /**
     * Throws JSONException when position is out of range or the entry is not an object.
     */
    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    OnItemClickListener clickListener;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String base_url) {
        this.base_url = base_url;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView tvCategory;
        private LinearLayout llBackground;

        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            tvCategory = (TextView) itemView.findViewById(R.id.tv_category);


            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Stored before the listener runs, so a listener that calls getSelectedJSON
                // already sees the tapped row. If the listener throws, the catch skips
                // notifyDataSetChanged, and the highlight stays on the old row until the next
                // rebind.
                selected_pos = getAdapterPosition();
                clickListener.onItemClick(v, selected_pos);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the reference instead of emptying the array, so the array last passed in is left
     * intact.
     */
    public void clearAll(){
        mItems = null;
        this.notifyDataSetChanged();
    }
    
    public void setItemList(JSONArray arr){
        mItems = arr;
        this.notifyDataSetChanged();
    }

    /**
     * Returns null when selected_pos is past the end, for example selected_pos 3 after setItemList
     * with a two-element array.
     */
    public JSONObject getSelectedJSON(){
        try {
            return mItems.getJSONObject(selected_pos);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Cuts input to end in "..." when it is longer than length; "abcdefghijkl" at length 10 gives
     * "abcdefg...". Input no longer than length, null input or blank input is returned as given.
     * length must be at least 3, or the insert offset goes negative and StringBuffer.insert
     * throws.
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
     * Ids equal positions, so an id names a slot and not a category object.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
