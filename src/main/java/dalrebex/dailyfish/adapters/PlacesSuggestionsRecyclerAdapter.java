/*
 * Shows PlacesSuggestion entries in a RecyclerView, one row per entry with its name and address,
 * and reports row taps to a listener. The adapter owns an ArrayList created in its constructor.
 * The mutators below change that list and then call notifyDataSetChanged, so every row is rebound
 * after each change. Rows are inflated from item_places_suggestion, filled by position in
 * onBindViewHolder, and each holder forwards a tap with its adapter position to the listener set
 * by setOnItemClickListener.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.PlacesSuggestion;

import java.util.ArrayList;
import java.util.List;

public class PlacesSuggestionsRecyclerAdapter extends RecyclerView.Adapter<PlacesSuggestionsRecyclerAdapter.VersionViewHolder> {

    /**
     * The constructor creates this list and nothing reassigns it, so getItemCount, getItem and the
     * bind always read this same list.
     */
    List<PlacesSuggestion> mItems;
    Activity mActivity;

    public PlacesSuggestionsRecyclerAdapter(final Activity a) {
        mActivity = a;
        mItems = new ArrayList<PlacesSuggestion>();
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be built for it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_places_suggestion, parent, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {

        holder.tvLocationAddress.setText(mItems.get(position).getAddress());
        holder.tvLocationName.setText(mItems.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1, as List.get does.
     */
    public PlacesSuggestion getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Stays null until setOnItemClickListener is called; a tap before then throws inside onClick's
     * try and is only printed.
     */
    OnItemClickListener clickListener;

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView tvLocationName;
        private TextView tvLocationAddress;

        public VersionViewHolder(View itemView) {
            super(itemView);
            tvLocationName = (TextView) itemView.findViewById(R.id.tv_location_name);
            tvLocationAddress = (TextView) itemView.findViewById(R.id.tv_location_address);


            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The position is read at tap time, so it matches the current list. Right after a
                // data change it can be RecyclerView.NO_POSITION (-1), and it is passed on as is.
                clickListener.onItemClick(v, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void clearAll(){
        mItems.clear();
        this.notifyDataSetChanged();
    }

    public void add(PlacesSuggestion pl){
        mItems.add(pl);
        this.notifyDataSetChanged();
    }

    /**
     * Later items shift down one place; position must be in 0..size or List.add throws.
     */
    public void add(PlacesSuggestion pl, int position){
        mItems.add(position, pl);
        this.notifyDataSetChanged();
    }

    public void remove(int position){
        mItems.remove(position);
        this.notifyDataSetChanged();
    }

    public void addAll(List<PlacesSuggestion> pl){
        mItems.addAll(pl);
        this.notifyDataSetChanged();
    }

    /**
     * Refills the same list in place rather than keeping pl, so later changes to pl do not reach
     * the adapter.
     */
    public void setItemList(List<PlacesSuggestion> pl){
        mItems.clear();
        mItems.addAll(pl);
        this.notifyDataSetChanged();
    }

    /**
     * Cuts input to at most length characters ending in "...". For example, length 10 turns
     * "abcdefghijkl" into "abcdefg...". Input of length characters or fewer, null or blank comes
     * back unchanged.
     */
    public static String trimString(String input, int length, boolean ifSpaceOnly){
        String result = "";
        if(input != null && !input.trim().isEmpty()){
            StringBuffer sb = new StringBuffer(input);
            if(sb.length() > length){
                // With ifSpaceOnly the cut moves to the first space at or after length-3, so
                // "hello big world" at length 8 becomes "hello..."; with none, it stays at length-3.
                if(ifSpaceOnly){
                    int sp = sb.indexOf(" ", length-3);
                    if(sp == -1) sp = length-3;
                    // The first space can lie well past length, so the result can be longer than
                    // length: "abcdefgh ij" at length 6 finds the space at index 8 and gives
                    // "abcdefgh...".
                    result = sb.insert(sp, "...").substring(0, sp+3);
                }
                else {
                    // length must be at least 3; a smaller value makes the insert offset negative,
                    // and StringBuffer.insert throws.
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
     * Ids equal row indexes, so an id names a slot and not a suggestion; after an insert above it,
     * the same PlacesSuggestion gets a new id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
