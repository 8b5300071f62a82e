/*
 * Shows saved addresses as a checkout list with one address marked as chosen, and turns any
 * address into a flat JSONObject. The choice is held twice: selected_id decides which row draws
 * the selected icon, and selected_pos is what getSelectedAddress and getSelectedAddressJSON read.
 * The list constructor and setItemList take the caller's list and pick a starting choice, and
 * setItemList also sorts that list. A tap on a row or on its edit label moves the choice, tells
 * the OnItemClickListener, then redraws every row.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckoutAddressRecyclerAdapter extends RecyclerView.Adapter<CheckoutAddressRecyclerAdapter.VersionViewHolder> {

    /**
     * Rows come from this list in order. The list constructor and setItemList keep the caller's
     * list itself, so changes made through it, or through clearAll, are shared with the caller.
     */
    List<Address> mItems = new ArrayList<>();
    /**
     * -1 in both means no choice. selected_id survives reordering because rows are matched by id,
     * while selected_pos must be kept in step with it for the getSelected methods to return the
     * same address.
     */
    int selected_id = -1, selected_pos = -1;

    Activity mActivity;
    OnItemClickListener clickListener;
    String base_url;
    /**
     * True only while onBindViewHolder runs; onClick skips its full refresh then, since
     * RecyclerView rejects change notifications while it is laying out rows.
     */
    private boolean onBind;

    public CheckoutAddressRecyclerAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public CheckoutAddressRecyclerAdapter(Activity activity, List<Address> mItems) {
        this.mActivity = activity;
        this.mItems = mItems;
        // Picks the first default-shipping address, or else the first address, as the starting
        // choice; unlike setItemList, this constructor does not sort the list.
        setSelectedDefaultValue();
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_checkout, parent, false); // Inflating the layout

        VersionViewHolder vh = new VersionViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {

        onBind = true;

        // Picks a choice lazily when none exists yet. If several rows are default-shipping,
        // whichever of them is bound first wins.
        if(selected_id == -1 && mItems.get(position).getIsDefaultShippingBool()) {
            selected_id = mItems.get(position).getId();
            selected_pos = position;
        }

        // Compared by id, not by position, so the icon stays on the same address after sorting;
        // two addresses sharing an id would both show as selected.
        holder.ivSelection.setImageDrawable(mActivity.getResources().getDrawable(
                (mItems.get(position).getId() == selected_id) ? R.drawable.ic_address_selected: R.drawable.ic_address_unselected));


        // A field that fails isValidString is cleared, so a recycled row keeps none of the text
        // it showed before.
        if (CommonUtils.isValidString(mItems.get(position).getName()))
            holder.tvAddressName.setText(mItems.get(position).getName());
        else
            holder.tvAddressName.setText("");

        if (CommonUtils.isValidString(mItems.get(position).getStreetString()))
            holder.tvAddressStreet.setText(mItems.get(position).getStreetString());
        else
            holder.tvAddressStreet.setText("");

        if (CommonUtils.isValidString(mItems.get(position).getCity()))
            holder.tvAddressCity.setText("" + mItems.get(position).getCity());
        else
            holder.tvAddressCity.setText("");

        if(CommonUtils.isValidString(mItems.get(position).getRegion()))
            holder.tvAddressRegion.setText("" + mItems.get(position).getRegion());
        else
            holder.tvAddressRegion.setText("");

        if(CommonUtils.isValidString(mItems.get(position).getPostcode()))
            holder.tvAddressPincode.setText("" + mItems.get(position).getPostcode());
        else
            holder.tvAddressPincode.setText("");

        if(CommonUtils.isValidString(mItems.get(position).getLandmark()))
            holder.tvAddressLandmark.setText("" + mItems.get(position).getLandmark());
        else
            holder.tvAddressLandmark.setText("");

        if(CommonUtils.isValidString(mItems.get(position).getLocations()))
            holder.tvAddressLocations.setText("" + mItems.get(position).getLocations());
        else
            holder.tvAddressLocations.setText("");

        if(CommonUtils.isValidString(mItems.get(position).getTelephone()))
            holder.tvAddressTelephone.setText("" + mItems.get(position).getTelephone());
        else
            holder.tvAddressTelephone.setText("");

        // A two-way choice: when isCommercialAddress is false the row gets the home icon.
        holder.ivAddressType.setImageDrawable(mActivity.getResources().getDrawable(
                mItems.get(position).isCommercialAddress() ? R.drawable.ic_office_address : R.drawable.ic_home_address));

        onBind = false;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Address getItem(int position) {
        return mItems.get(position);
    }

    public JSONObject getAddress(int position) {
        return getAddressJSON(position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String base_url) {
        this.base_url = base_url;
    }

    /**
     * Empties the list in place, so a list passed in by the caller is emptied too; selected_id and
     * selected_pos keep their old values.
     */
    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is stored by reference and sorted in place, so the caller's list is reordered too.
     * An existing selection is kept, selected_pos following its address to its new index; a
     * default is chosen only when nothing is selected or the selected address is gone.
     */
    public void setItemList(List<Address> mItems) {
        this.mItems = mItems;
        Collections.sort(mItems, new Address.DefaultShippingComparator());
        selected_pos = -1;
        for (int i = 0; i < mItems.size(); i++)
            if (mItems.get(i).getId() == selected_id)
                selected_pos = i;
        if (selected_pos == -1)
            selected_id = -1;
        setSelectedDefaultValue();
        notifyDataSetChanged();
    }

    /**
     * Does nothing when a choice exists. Otherwise the first default-shipping address wins, with
     * index 0 as the fallback: [id 7, id 9 default, id 12 default] gives selected_id 9 and
     * selected_pos 1, and [id 7, id 9] with no default gives 7 and 0. An empty list leaves both at
     * -1.
     */
    private void setSelectedDefaultValue() {
        if(mItems != null && selected_id == -1) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getIsDefaultShippingBool()) {
                    selected_id = mItems.get(i).getId();
                    selected_pos = i;
                    break;
                }
            }
        }

        if (selected_id == -1 && mItems.size() > 0) {
            selected_id = mItems.get(0).getId();
            selected_pos = 0;
        }
    }

    /**
     * Reads selected_pos. With no choice (-1) getItem throws inside getAddressJSON's try, and its
     * catch returns an empty object.
     */
    public JSONObject getSelectedAddressJSON() { return getAddressJSON(selected_pos); }

    /**
     * Nothing catches here, so with no choice (-1) the list lookup throws to the caller.
     */
    public Address getSelectedAddress() { return getItem(selected_pos); }

    /**
     * Maps the address at pos to a flat JSONObject. entity_id is left out when the id is -1,
     * middlename is always empty, street becomes a JSONArray, and latitude and longitude come from
     * getLatLng. Any exception is printed and the object built so far is returned, so a failure
     * part-way through yields only the keys put before it.
     */
    private JSONObject getAddressJSON(int pos) {
        JSONObject addressObj = new JSONObject();
        try {
            addressObj.put("city", getItem(pos).getCity());

            if (getItem(pos).getId() != -1)
                addressObj.put("entity_id", getItem(pos).getId());

            addressObj.put("firstname", getItem(pos).getFirstName());
            addressObj.put("lastname", getItem(pos).getLastname());

            JSONArray streetArray = new JSONArray();
            // Copies every street line in list order.
            for (int i = 0; i < getItem(pos).getStreetArray().size(); i++) {
                CommonUtils.isValidString(getItem(pos).getStreetArray().get(i));
                streetArray.put(getItem(pos).getStreetArray().get(i));
            }

            addressObj.put("street", streetArray);
            addressObj.put("middlename", "");
            addressObj.put("region", getItem(pos).getRegion());
            addressObj.put("postcode", getItem(pos).getPostcode());
            addressObj.put("landmark", getItem(pos).getLandmark());
            addressObj.put("country_id", getItem(pos).getCountry_id());
            addressObj.put("is_default_shipping", getItem(pos).getIs_default_shipping());
            addressObj.put("is_default_billing", getItem(pos).getIs_default_billing());
            addressObj.put("latitude", getItem(pos).getLatLng().latitude);
            addressObj.put("longitude", getItem(pos).getLatLng().longitude);
            addressObj.put("residentialcommercial", getItem(pos).getResidentialCommercial());
            addressObj.put("locations", getItem(pos).getLocations());
            addressObj.put("telephone", getItem(pos).getTelephone());
            addressObj.put("region_id", getItem(pos).getRegionId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return addressObj;
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the item id, so ids shift whenever setItemList re-sorts the list.
        return position;
    }

    /**
     * The row and its edit label share this one listener, so either tap first makes this address
     * the choice.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvAddressName, tvAddressStreet, tvAddressLandmark, tvAddressLocations, tvAddressCity, tvAddressRegion, tvAddressPincode, tvAddressTelephone, tvEdit;
        private ImageView ivSelection, ivAddressType;
        private LinearLayout llBackground;

        public VersionViewHolder(View itemView) {
            super(itemView);

            llBackground = itemView.findViewById(R.id.ll_background);

            tvAddressName = itemView.findViewById(R.id.tv_address_name);
            tvAddressStreet = itemView.findViewById(R.id.tv_address_street);
            tvAddressLandmark = itemView.findViewById(R.id.tv_address_landmark);
            tvAddressLocations = itemView.findViewById(R.id.tv_address_locations);
            tvAddressCity = itemView.findViewById(R.id.tv_address_city);
            tvAddressRegion = itemView.findViewById(R.id.tv_address_region);
            tvAddressPincode = itemView.findViewById(R.id.tv_address_pincode);
            tvAddressTelephone = itemView.findViewById(R.id.tv_address_telephone);

            ivSelection = itemView.findViewById(R.id.iv_selection);
            ivAddressType = itemView.findViewById(R.id.iv_address_type);

            tvEdit = itemView.findViewById(R.id.tv_edit);
            tvEdit.setClickable(true);
            tvEdit.setOnClickListener(this);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            try {
                // If getAdapterPosition gives no valid index, the lookup throws, is caught, and
                // the choice stays as it was; the listener below is still called with that
                // position.
                selected_id = mItems.get(getAdapterPosition()).getId();
                selected_pos = getAdapterPosition();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The edit label routes to onEditClick; a tap anywhere else on the row goes to
            // onItemClick.
            if(v.getId() == R.id.tv_edit)
                clickListener.onEditClick(v, getAdapterPosition());
            else
                clickListener.onItemClick(v, getAdapterPosition());

            // Redraws all rows so that the old and the new selection icons both update.
            if (!onBind)
                notifyDataSetChanged();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onEditClick(View view, int position);
    }

    /**
     * length includes the three dots. Example: "abcdefghij" with length 8 gives index 5, then
     * "abcde...". With trimFromWord, the cut moves to the first space at or after index: "hello
     * big world" with length 8 gives "hello...". If there is no such space, the cut stays at
     * index. A null or blank string, or one no longer than length, is returned unchanged.
     */
    public static String trimString(String str, int length, boolean trimFromWord) {
        if (str != null && !str.trim().isEmpty()) {
            StringBuffer sb = new StringBuffer(str);
            int index = length - 3;
            if (sb.length() > length) {
                if (trimFromWord) {
                    // The search starts at index, so a space before index is never used; a word
                    // cut can only move the cut later, never earlier.
                    int spaceIndex = sb.indexOf(" ", index);
                    if (spaceIndex == -1) spaceIndex = index;
                    str = sb.insert(spaceIndex, "...").substring(0, spaceIndex + 3);
                } else
                    str = sb.insert(index, "...").substring(0, index + 3);
            }
        }
        return str;
    }
}
