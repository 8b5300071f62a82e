/*
 * Feeds a RecyclerView of Address rows and turns a row back into a JSON object. addItem and
 * setItemList sort the list with Address.DefaultShippingComparator and reset the selection to -1.
 * onBindViewHolder then takes the first bound address flagged as default shipping as the
 * selection, so getSelectedAddressJSON only has a real position once such a row has been bound.
 * Row, edit and delete taps all reach one OnItemClickListener, with delete confirmed in a dialog
 * first.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.VersionViewHolder> {
    Activity mActivity;
    String base_url;
    OnItemClickListener clickListener;
    List<Address> mItems = new ArrayList<Address>();
    /**
     * -1 means no address is selected. Both fields are filled during binding, not by the caller.
     */
    int selected_id = -1;
    int selected_pos = -1;
    /**
     * True only while onBindViewHolder is running.
     */
    private boolean onBind;

    public AddressListAdapter(Activity mActivity) {
        this.mActivity = mActivity;
        if (mItems == null)
            mItems = new ArrayList<>();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, and does not sort it, unlike
     * setItemList. A null list is replaced by an empty one.
     */
    public AddressListAdapter(Activity mActivity, List<Address> mItems) {
        this.mActivity = mActivity;
        this.mItems = mItems;
        if (mItems == null)
            this.mItems = new ArrayList<>();
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_address, viewGroup, false);
        return new VersionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final VersionViewHolder pViewHolder, int pPosition) {
        onBind = true;
        // After a reset, only the first default-shipping row to be bound claims the selection.
        // Rows bound later are skipped because selected_id is no longer -1.
        if (selected_id == -1 && mItems.get(pPosition).getIsDefaultShippingBool()) {
            selected_id = mItems.get(pPosition).getId();
            selected_pos = pPosition;
        }

        // Each text field is set only when CommonUtils.isValidString accepts it. Otherwise the
        // view is cleared, so a recycled row keeps no text of the address it showed before.
        if (CommonUtils.isValidString(mItems.get(pPosition).getName())) {
            pViewHolder.tvAddressName.setText(mItems.get(pPosition).getName());
        } else {
            pViewHolder.tvAddressName.setText("");
        }
        if (CommonUtils.isValidString(mItems.get(pPosition).getStreetString())) {
            pViewHolder.tvAddressStreet.setText(mItems.get(pPosition).getStreetString());
        } else {
            pViewHolder.tvAddressStreet.setText("");
        }
        if (CommonUtils.isValidString(mItems.get(pPosition).getCity())) {
            pViewHolder.tvAddressCity.setText(mItems.get(pPosition).getCity() + "");
        } else {
            pViewHolder.tvAddressCity.setText("");
        }

        if (CommonUtils.isValidString(mItems.get(pPosition).getRegion())) {
            pViewHolder.tvAddressRegion.setText(mItems.get(pPosition).getRegion() + "");
        } else {
            pViewHolder.tvAddressRegion.setText("");
        }

        if (CommonUtils.isValidString(mItems.get(pPosition).getPostcode())) {
            pViewHolder.tvAddressPincode.setText(mItems.get(pPosition).getPostcode() + "");
        } else {
            pViewHolder.tvAddressPincode.setText("");
        }
        if (CommonUtils.isValidString(mItems.get(pPosition).getLandmark())) {
            pViewHolder.tvAddressLandmark.setText(mItems.get(pPosition).getLandmark() + "");
        } else {
            pViewHolder.tvAddressLandmark.setText("");
        }
        if (CommonUtils.isValidString(mItems.get(pPosition).getLocations())) {
            pViewHolder.tvAddressLocations.setText(mItems.get(pPosition).getLocations() + "");
        } else {
            pViewHolder.tvAddressLocations.setText("");
        }
        if (CommonUtils.isValidString(mItems.get(pPosition).getTelephone())) {
            pViewHolder.tvAddressTelephone.setText(mItems.get(pPosition).getTelephone() + "");
        } else {
            pViewHolder.tvAddressTelephone.setText("");
        }
        // The type icon follows isCommercialAddress: office for commercial addresses, home for all
        // others.
        if (mItems.get(pPosition).isCommercialAddress()) {
            pViewHolder.ivAddressType.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_office_address));
        } else {
            pViewHolder.ivAddressType.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_home_address));
        }

        onBind = false;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Reads straight from the list, so a position outside 0 to size - 1 throws
     * IndexOutOfBoundsException.
     */
    public Address getItem(int ppos) {
        return mItems.get(ppos);
    }

    public JSONObject getAddress(int ppos) {
        return getAddressJSON(ppos);
    }

    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public String getBaseURL() {
        return base_url;
    }

    public void setBaseURL(String base_url) {
        this.base_url = base_url;

    }

    public void clearAll() {
        mItems.clear();
        selected_id = selected_pos = -1;
        notifyDataSetChanged();
    }

    /**
     * Re-sorts the whole list after each add, so the new item can end up at any position. Clearing
     * the selection lets the next bind choose it again.
     */
    public void addItem(Address item) {
        mItems.add(item);
        selected_id = selected_pos = -1;
        Collections.sort(mItems, new Address.DefaultShippingComparator());
        notifyDataSetChanged();
    }

    /**
     * Stores the caller's list and sorts it in place, so the caller sees the new order.
     */
    public void setItemList(List<Address> list) {
        mItems = list;
        Collections.sort(mItems, new Address.DefaultShippingComparator());
        selected_id = selected_pos = -1;
        notifyDataSetChanged();
    }

    public JSONObject getSelectedAddressJSON() {
        // While no row is selected, getItem(-1) throws inside getAddressJSON's try block, so this
        // returns an empty JSONObject rather than failing.
        return getAddressJSON(selected_pos);

    }

    /**
     * Builds the request-style address object key by key. If any step throws, the object built so
     * far is returned, with the keys after the failing step missing.
     */
    private JSONObject getAddressJSON(int pos) {
        JSONObject address = new JSONObject();
        try {
            address.put("city", getItem(pos).getCity());
            // An id of -1 leaves entity_id out of the object entirely.
            if (getItem(pos).getId() != -1)
                address.put("entity_id", getItem(pos).getId());
            address.put("firstname", getItem(pos).getFirstName());
            address.put("lastname", getItem(pos).getLastname());
            JSONArray array = new JSONArray();
            // Copies each street line into a JSON array, in list order.
            for (int i = 0; i < getItem(pos).getStreetArray().size(); i++) {
                CommonUtils.isValidString(getItem(pos).getStreetArray().get(i));
                array.put(getItem(pos).getStreetArray().get(i));
            }
            address.put("street", array);
            address.put("middlename", "");
            address.put("region", getItem(pos).getRegion());
            address.put("postcode", getItem(pos).getPostcode());
            address.put("landmark", getItem(pos).getLandmark());
            address.put("country_id", getItem(pos).getCountry_id());
            address.put("is_default_shipping", getItem(pos).getIs_default_shipping());
            address.put("is_default_billing", getItem(pos).getIs_default_billing());
            address.put("latitude", getItem(pos).getLatLng().latitude);
            address.put("longitude", getItem(pos).getLatLng().longitude);
            address.put("residentialcommercial", getItem(pos).getResidentialCommercial());
            address.put("locations", getItem(pos).getLocations());
            address.put("telephone", getItem(pos).getTelephone());
            address.put("region_id", getItem(pos).getRegionId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Shortens text and appends "...". Null, blank text, or text no longer than pmaxChars comes
     * back unchanged. With pmaxChars 10 and no clean boundary, "Hello wonderful world" gives
     * "Hello w...". With a clean boundary, the cut moves to the next space at or after index 7,
     * giving "Hello wonderful...", which can be longer than pmaxChars. With no such space, the cut
     * stays at index 7.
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
                        // Inserts "..." at the cut and keeps everything up to and including it,
                        // dropping the text that followed.
                        text = mBuf.insert(index, "...").substring(0, index + 3);
                    } else {
                        // A pmaxChars below 3 makes this insert index negative, which throws
                        // StringIndexOutOfBoundsException.
                        text = mBuf.insert(pmaxChars - 3, "...").substring(0, pmaxChars);
                    }
                }
            }
        }
        return text;
    }


    @Override
    public long getItemId(int ppos) {
        // Uses the position as the id, so ids change whenever addItem or setItemList re-sorts the
        // list.
        return ppos;
    }

    public interface OnItemClickListener {
        public void onItemClick(View pView, int pPosition);

        public void onEditClick(View pView, int pPosition);

        public void onDeleteClick(View pView, int pPosition);

    }

    /**
     * One handler serves the whole row and the edit and delete labels, telling them apart by view
     * id.
     */
    class VersionViewHolder extends RecyclerView.ViewHolder implements TextView.OnClickListener {

        private LinearLayout llBackground;
        private TextView tvAddressName;
        private TextView tvAddressStreet;
        private TextView tvAddressLandmark;
        private TextView tvAddressLocations;
        private TextView tvAddressCity;
        private TextView tvAddressRegion;
        private TextView tvAddressPincode;
        private TextView tvAddressTelephone;
        private ImageView ivAddressType;
        private TextView tvDelete;
        private TextView tvEdit;

        public VersionViewHolder(View itemView) {
            super(itemView);
            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            tvAddressName = (TextView) itemView.findViewById(R.id.tv_address_name);
            tvAddressStreet = (TextView) itemView.findViewById(R.id.tv_address_street);
            tvAddressLandmark = (TextView) itemView.findViewById(R.id.tv_address_landmark);
            tvAddressLocations = (TextView) itemView.findViewById(R.id.tv_address_locations);
            tvAddressCity = (TextView) itemView.findViewById(R.id.tv_address_city);
            tvAddressRegion = (TextView) itemView.findViewById(R.id.tv_address_region);
            tvAddressPincode = (TextView) itemView.findViewById(R.id.tv_address_pincode);
            tvAddressTelephone = (TextView) itemView.findViewById(R.id.tv_address_telephone);
            ivAddressType = (ImageView) itemView.findViewById(R.id.iv_address_type);
            tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
            tvEdit = (TextView) itemView.findViewById(R.id.tv_edit);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            tvEdit.setClickable(true);
            tvEdit.setOnClickListener(this);
            tvDelete.setClickable(true);
            tvDelete.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_edit) {
                clickListener.onEditClick(v, getAdapterPosition());
            } else if (id == R.id.tv_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AppTheme_Dialog_Alert);
                builder.setTitle("Confirm Delete");
                builder.setMessage("Press OK to delete address from your address book");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when OK is pressed, not when delete was tapped. If
                        // the row is unbound by then, getAdapterPosition returns
                        // RecyclerView.NO_POSITION.
                        clickListener.onDeleteClick(v, getAdapterPosition());
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                // Covers taps on the row itself, which has no edit or delete id.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
