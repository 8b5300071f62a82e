/*
 * Shows delivery dates from a JSONArray whose objects carry a "date" string in dd-MM-yyyy form.
 * Each row shows the day of month, the short weekday and the full month name, and falls back to
 * the raw string when parsing fails. One row at a time is highlighted. A tap moves the highlight,
 * rebinds all rows and reports the position to the listener. The selected entry can be read back
 * as JSON or as a yyyy-MM-dd string.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotDateJSONRecyclerAdapter extends RecyclerView.Adapter<SlotDateJSONRecyclerAdapter.VersionViewHolder> {

    /**
     * Null is allowed and means no rows.
     */
    JSONArray mItems = null;
    Activity mActivity;

    OnItemClickListener clickListener;
    /**
     * Index of the highlighted row. It starts at 0, so the first date is selected before any tap.
     * Loading or clearing the list does not reset it.
     */
    int selected_pos = 0;
    /**
     * True only while a row is being bound. Notifying RecyclerView of changes during a bind pass
     * throws, so onClick skips the refresh while this is set.
     */
    private boolean onBind;


    public SlotDateJSONRecyclerAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public SlotDateJSONRecyclerAdapter(Activity mActivity, JSONArray mItems) {
        this.mActivity = mActivity;
        this.mItems = mItems;
    }


    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_slot_date_json, parent, false);
        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        onBind = true;
        try {
            // The raw string is read first so the parse fallback can still display it. A missing
            // "date" key throws JSONException, and the row keeps whatever its recycled views
            // showed.
            String date = mItems.getJSONObject(position).getString("date");

            try {
                // Visibility is restored here because a recycled holder may still carry INVISIBLE
                // views from an earlier failed parse.
                holder.tvDate.setVisibility(View.VISIBLE);
                holder.tvDay.setVisibility(View.VISIBLE);
                holder.tvMonth.setVisibility(View.VISIBLE);

                // The formatters use the default locale, so weekday and month names follow the
                // device language. "dd" keeps the leading zero, so the 5th shows as "05".
                Date parsedDate = new SimpleDateFormat("dd-MM-yyyy").parse(mItems.getJSONObject(position).getString("date"));
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM");
                SimpleDateFormat formatterDay = new SimpleDateFormat("dd");
                SimpleDateFormat formatterEEE = new SimpleDateFormat("EEE");

                holder.tvDate.setText(formatterDay.format(parsedDate));
                holder.tvDay.setText(formatterEEE.format(parsedDate));
                holder.tvMonth.setText(formatter.format(parsedDate));
            } catch (ParseException e) {
                holder.tvDate.setVisibility(View.VISIBLE);
                holder.tvDay.setVisibility(View.INVISIBLE);
                holder.tvMonth.setVisibility(View.INVISIBLE);

                holder.tvDate.setText(date);
            }


            if (selected_pos == position) {
                holder.ivSelector.setVisibility(View.VISIBLE);
                holder.tvDate.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
                holder.tvDay.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
                holder.tvMonth.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.ivSelector.setVisibility(View.INVISIBLE);
                holder.tvDate.setTextColor(mActivity.getResources().getColor(R.color.colorTextComment));
                holder.tvDay.setTextColor(mActivity.getResources().getColor(R.color.colorTextComment));
                holder.tvMonth.setTextColor(mActivity.getResources().getColor(R.color.colorTextComment));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onBind = false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return (null == mItems ? 0 : mItems.length());
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvDay;
        private TextView tvDate;
        private TextView tvMonth;
        private View ivSelector;


        public VersionViewHolder(View itemView) {
            super(itemView);

            tvDay = (TextView) itemView.findViewById(R.id.tv_day);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
            tvMonth = (TextView) itemView.findViewById(R.id.tv_month);
            ivSelector = itemView.findViewById(R.id.iv_selector);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The selection is stored before the rebind so the new row is highlighted. An
                // unbound holder yields -1, which highlights nothing and makes the getters below
                // return null.
                selected_pos = getAdapterPosition();
                if (!onBind) {
                    notifyDataSetChanged();
                }
                // The listener is called after the refresh is requested. If none is set, the
                // exception is swallowed but the selection has already moved.
                clickListener.onItemClick(v, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }


    public void clearAll() {

        // Nulling the array instead of emptying it makes getItemCount return 0 and the selected
        // getters return null through their catch blocks.
        mItems = null;
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray items) {
        // The array is kept by reference, and the old selected index is kept too, so it may now
        // point at a different date or past the end.
        mItems = items;
        notifyDataSetChanged();
    }

    public JSONObject getSelectedJSON() {
        try {
            return mItems.getJSONObject(selected_pos);
        } catch (Exception e) {
            return null;
        }
    }

    public String getSelectedDate() {
        try {
            // Reformats the selected dd-MM-yyyy value to yyyy-MM-dd. It returns null when there is
            // no list, the index is out of range, the key is missing or the text does not parse.
            Date parsedDate = new SimpleDateFormat("dd-MM-yyyy").parse(mItems.getJSONObject(selected_pos).getString("date"));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            return formatter.format(parsedDate);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Does the same cut as SimpleProductSquareRecycleAdapter.trimString: len-3 characters plus
     * "...", or up to the next space when roundedRight is set. Null or blank text is returned
     * unchanged.
     */
    public static String trimString(String text, int len, boolean roundedRight) {
        String title = text;

        if (text != null && !text.trim().isEmpty()) {
            StringBuffer sb = new StringBuffer(text);
            if (sb.length() > len) {
                if (!roundedRight) {
                    int end = len - 3;
                    sb.insert(end, "...");
                    title = sb.substring(0, end + "...".length());
                } else {
                    int end = sb.indexOf(" ", len - 3);
                    if (end == -1) end = len - 3;
                    sb.insert(end, "...");
                    title = sb.substring(0, end + "...".length());
                }
            }
        }
        return title;
    }


}
