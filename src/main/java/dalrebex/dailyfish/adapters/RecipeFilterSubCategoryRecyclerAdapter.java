/*
 * Lists the sub-categories of a recipe filter category as checkbox rows and keeps a list of chosen
 * category ids in step with the checkboxes. The rows come from a JSONArray, set directly or read
 * by setItem from a category's "sub_category" array. The chosen ids come from the caller through
 * setSelectedCategories. Binding ticks a row when its "category_id" is in that list; ticking or
 * unticking adds or removes the id in that same list, reports the row to the listener and rebinds
 * all rows. The onBind flag separates checkbox changes made while binding from ones made by the
 * user, so a bind does not start another full refresh.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeFilterSubCategoryRecyclerAdapter extends RecyclerView.Adapter<RecipeFilterSubCategoryRecyclerAdapter.VersionViewHolder> {

    JSONArray mItems = null;
    Activity mActivity;

    public RecipeFilterSubCategoryRecyclerAdapter(final Activity a) {
        mActivity = a;
    }

    public RecipeFilterSubCategoryRecyclerAdapter(final Activity a, JSONArray jsonArray) {
        mActivity = a;
        mItems = jsonArray;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_filter_sub_category, parent, false);
        return new VersionViewHolder(v);
    }

    /**
     * Held by reference: onCheckedChanged adds and removes ids in the caller's own list, and
     * getSelectedCategories returns that same object, so the caller sees each change.
     */
    private ArrayList<Integer> selectedCategories;
    // true while binding, so checkbox changes made by the bind do not trigger a refresh
    private boolean onBind;
    /**
     * Set to the row of the latest checkbox change, including a change made by setChecked during a
     * bind. getSelectedJSON therefore reports that row, which may be one just bound rather than
     * one the user touched.
     */
    int selected_pos = 0;
    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        onBind = true;
        try {
            holder.tvSubCategory.setText(""+mItems.getJSONObject(position).getString("name"));
            // A missing or empty selection list shows every row unticked.
            if(selectedCategories == null || selectedCategories.size() <= 0){
                holder.cbSelected.setChecked(false);
            }
            else {
                // setChecked calls onCheckedChanged when the value differs from the recycled
                // holder's last state. That handler then re-applies the same id, which the
                // contains checks make a no-op, and onBind keeps it from calling
                // notifyDataSetChanged.
                holder.cbSelected.setChecked(selectedCategories.contains(mItems.getJSONObject(position).getInt("category_id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so the flag is cleared even when this row's JSON was bad.
        onBind = false;
    }

    @Override
    public int getItemCount() {
        if(mItems == null){
            return 0;
        }
        return mItems.length();
    }

    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    OnItemClickListener clickListener;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        private TextView tvSubCategory;
        private FrameLayout llBackground;
        private CheckBox cbSelected;

        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (FrameLayout) itemView.findViewById(R.id.ll_background);
            tvSubCategory = (TextView) itemView.findViewById(R.id.tv_sub_category);
            cbSelected = (CheckBox) itemView.findViewById(R.id.cb_selected);
            // Listens on the box itself: a tap on the box changes the selection, while a tap
            // elsewhere on the row only calls onItemClick.
            cbSelected.setOnCheckedChangeListener(this);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                clickListener.onItemClick(v, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            selected_pos = getAdapterPosition();
            try {
                if(isChecked){
                    // The contains checks keep each id in the list at most once.
                    if(!selectedCategories.contains(mItems.getJSONObject(selected_pos).getInt("category_id"))){
                        selectedCategories.add(mItems.getJSONObject(selected_pos).getInt("category_id"));
                    }
                }
                else {
                    if(selectedCategories.contains(mItems.getJSONObject(selected_pos).getInt("category_id"))){
                        // Integer.valueOf selects ArrayList.remove(Object), which removes the id
                        // value. With a plain int, remove would treat it as an index, so id 5
                        // would drop whatever sits at index 5.
                        selectedCategories.remove(Integer.valueOf(mItems.getJSONObject(selected_pos).getInt("category_id")));
                    }
                }
                // Runs after the selection list is updated, so the listener sees the new ids; the
                // checkbox, not the row, is passed as the view.
                clickListener.onItemClick(buttonView, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onBindViewHolder runs while RecyclerView computes a layout, and RecyclerView rejects
            // notifyDataSetChanged at that time; the flag keeps this call to user changes.
            if(!onBind) {
                notifyDataSetChanged();
            }
        }
    }

    public void clearAll(){
        mItems = null;
        this.notifyDataSetChanged();
    }

    public void setItem(JSONObject jsonObject){
        try {
            // If "sub_category" is missing or not an array, the exception is printed, mItems keeps
            // its previous array, and the rows are still rebound.
            mItems = jsonObject.getJSONArray("sub_category");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    public void setItemList(JSONArray arr){
        mItems = arr;
        this.notifyDataSetChanged();
    }

    public void setSelectedCategories(ArrayList<Integer> arr){
        selectedCategories = arr;
        this.notifyDataSetChanged();
    }

    public ArrayList<Integer> getSelectedCategories(){
        return selectedCategories;
    }

    /**
     * Returns null when selected_pos is out of range for the current array.
     */
    public JSONObject getSelectedJSON(){
        try {
            return mItems.getJSONObject(selected_pos);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * With ifSpaceOnly, the cut goes at the first space from length-3 on, so the result can be
     * longer than length. "abcdefgh ij" at length 6 gives "abcdefgh...". Null or blank input is
     * returned unchanged.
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
     * Ids equal positions, so they follow the slot and not the sub-category.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
