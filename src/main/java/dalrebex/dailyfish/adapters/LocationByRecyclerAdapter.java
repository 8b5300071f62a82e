/*
 * Shows a filterable list of addresses and lets the user confirm one through a dialog. Rows bind
 * from addressListFiltered, which getFilter replaces on the UI thread with either the full list or
 * a new list of matches for the query. Tapping a row opens a confirmation dialog only when a
 * LocationSelectionCallBack has been set, and confirming passes that row's Address to it. add and
 * clearAll edit the full list, and they also edit the shown list when filtering has made it a
 * separate object.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.callback.LocationSelectionCallBack;
import dalrebex.dailyfish.models.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists addresses with a text filter. addressList holds every item, while addressListFiltered holds
 * what is shown and starts as the same list object.
 */
public class LocationByRecyclerAdapter extends RecyclerView.Adapter<LocationByRecyclerAdapter.MyViewHolder> implements Filterable {
    Activity mActivity;
    private List<Address> addressList;
    private List<Address> addressListFiltered;
    String name;
    String address;
    String image;

    public void add(Address location) {
        addressList.add(location);
        // Both fields may point to the same list; avoid adding the item twice.
        if (addressListFiltered != addressList) {
            addressListFiltered.add(location);
        }
        notifyDataSetChanged();
    }

    public LocationByRecyclerAdapter(Activity activity, List<Address> addressList) {
        super();

        this.mActivity = activity;


        this.addressList = addressList;
        this.addressListFiltered = addressList;
    }

    /**
     * When both fields hold the same list, the second clear finds it already empty. After a
     * filter, it also empties the separate match list.
     */
    public void clearAll() {
        addressList.clear();
        addressListFiltered.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.item_content_locations, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // The position indexes the shown list, not addressList, so after filtering it counts only
        // matches.
        final Address location = addressListFiltered.get(position);
        if (location != null) {
            // An empty location or city leaves the text view as it was, so a recycled row may keep
            // text from the address it showed before.
            if (!TextUtils.isEmpty(location.getLocations()))
                holder.tv_main_heading.setText(location.getLocations());

            if (!TextUtils.isEmpty(location.getCity()))
                holder.tv_description.setText(location.getCity());

            // A new listener is set on each bind, so the tap always carries the address bound to
            // this row.
            holder.llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no callback set, the tap does nothing.
                    if (callBack != null){
                        showDialog(mActivity, location, callBack);
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return addressListFiltered.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on a worker thread (Filter API), and the constraint must not be null. An
                // empty query restores the full list object itself, not a copy. The shown list is
                // left alone here: publishResults swaps it on the UI thread.
                String charString = constraint.toString();
                List<Address> resultList;
                Log.d("HHHH", "charString: " + charString);
                if (charString.isEmpty()) {
                    resultList = addressList;
                } else {
                    Log.d("HHHHH", "----------------1---------------: ");
                    List<Address> filteredList = new ArrayList<>();
                    for (Address row : addressList) {

                        // match on location name or city
                        if (row.getLocations().toLowerCase().contains(charString.toLowerCase()) || row.getCity().contains(constraint)) {
                            Log.d("HHHHH", "----------------2---------------: ");
                            filteredList.add(row);
                        }
                    }
                    Log.d("HHHHH", "----------------3---------------: ");
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list reference. An empty query makes it addressList again,
                // the same object.
                addressListFiltered = (ArrayList<Address>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_main_heading, tv_description;
        LinearLayout llRoot;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_main_heading = (TextView) itemView.findViewById(R.id.tv_main_heading);
            tv_description = (TextView) itemView.findViewById(R.id.tv_short_desc);
            llRoot = (LinearLayout) itemView.findViewById(R.id.llRoot);
        }
    }

    /**
     * Null until setCallBack is called, and row taps do nothing while it stays null.
     */
    private LocationSelectionCallBack callBack;

    public void setCallBack(LocationSelectionCallBack callBack){
        this.callBack = callBack;
    }

    private void showDialog(Activity context, final Address address, final LocationSelectionCallBack callBack) {

        String msg = context.getResources().getString(R.string.confirm_location_message);
        AlertDialog.Builder d = new AlertDialog.Builder(context);
        d.setTitle(R.string.confirm_location_title);
        d.setMessage(msg);
        // The button set as negative, labelled confirm, hands the address to the callback. The
        // positive one, labelled edit, only dismisses the dialog.
        d.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callBack.onLocationSelected(address);
            }
        });
        d.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        d.show();
    }
}
