/*
 * Lists Locations rows showing a city and a location text, and passes row taps to an
 * OnItemClickListener. The adapter owns its list. setItemList copies the caller's items into it,
 * so later changes to the caller's list do not reach the adapter. Every change method rebinds all
 * rows through notifyDataSetChanged.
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
import dalrebex.dailyfish.models.Locations;
import dalrebex.dailyfish.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class BasicAddressListAdapter extends RecyclerView.Adapter<BasicAddressListAdapter.VersionViewHolder> {
    Activity mActivity;
    OnItemClickListener clickListener;
    /**
     * Created in the constructor and never reassigned, only changed in place, so it is never null.
     */
    List<Locations> mItems;

    public BasicAddressListAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_basic_address, viewGroup, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VersionViewHolder pViewHolder, int pPosition) {
            // Each field is set only when CommonUtils.isValidString accepts it. Otherwise it is
            // cleared, so the recycled view keeps none of its earlier text.
            if (CommonUtils.isValidString(mItems.get(pPosition).getCity())) {
                pViewHolder.tvAddressCity.setText(mItems.get(pPosition).getCity());
            } else {
                pViewHolder.tvAddressCity.setText("");
            }
            if (CommonUtils.isValidString(mItems.get(pPosition).getLocation())) {
                pViewHolder.tvAddressLocations.setText(mItems.get(pPosition).getLocation());
            } else {
                pViewHolder.tvAddressLocations.setText("");
            }
    }

    @Override
    public int getItemCount() {
        // Both branches return the list size, so an empty list reports 0.
        if (mItems.size() > 0) {
            return mItems.size();
        } else {
            return 0;
        }
    }

    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public void addLocations(Locations item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Locations get(int position) {
        return mItems.get(position);
    }

    /**
     * The position must be between 0 and size inclusive. Items at or after it shift right by one.
     */
    public void add(Locations item, int pos) {
        mItems.add(pos, item);
        notifyDataSetChanged();
    }

    public void addAll(List<Locations> itemList) {

        // Appends after the existing items. A null list throws NullPointerException.
        mItems.addAll(itemList);
        notifyDataSetChanged();
    }

    public void setItemList(List<Locations> itemList) {
        // Clears first so the list ends up holding only the new items, in their given order.
        mItems.clear();
        mItems.addAll(itemList);
        notifyDataSetChanged();
    }

    /**
     * Uses the same shortening rule as AddressListAdapter.trimString.
     */
    public static String trimString(String ptext, int pmaxChars, boolean pcleanBoundary) {
        int index;
        String text = ptext;
        if (ptext != null) {
            if (!ptext.trim().isEmpty()) {
                StringBuffer mBuf = new StringBuffer(ptext);
                if (mBuf.length() > pmaxChars) {
                    if (pcleanBoundary) {
                        index = mBuf.indexOf(" ", pmaxChars - 3);
                        if (index == -1) index = pmaxChars - 3;
                        text = mBuf.insert(index, "...").substring(0, index + 3);
                    } else {
                        text = mBuf.insert(pmaxChars - 3, "...").substring(0, pmaxChars);
                    }
                }
            }
        }
        return text;
    }

    public interface OnItemClickListener {
        public void onItemClick(View pView, int pPosition);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout llBackground;
        private TextView tvAddressCity;
        private TextView tvAddressLocations;
        LinearLayout Ll_basic_address_list;
        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            tvAddressLocations = (TextView) itemView.findViewById(R.id.tv_address_locations);
            tvAddressCity = (TextView) itemView.findViewById(R.id.tv_address_city);


            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
                    // A listener must be set before the first tap, because clickListener is called
                    // without a null check.
                    clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
