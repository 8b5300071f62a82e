/*
 * Binds JoinUs sections to the item_content_company row layout, one row per list entry in list
 * order. Each row shows the main heading and description only when the main heading is non-empty,
 * always shows the sub heading and sub description, and keeps the short description hidden.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.JoinUs;

import java.util.List;

/**
 * Lists join-us sections. The list passed in is kept by reference, so add and clearAll change
 * the caller's list.
 */
public class JoinUsRecyclerAdapter extends RecyclerView.Adapter<JoinUsRecyclerAdapter.MyViewHolder> {
    Activity mActivity;
    String name;
    String address;
    String image;
    private List<JoinUs> joinUsList;

    public void add(JoinUs joinUs) {
        joinUsList.add(joinUs);
        notifyDataSetChanged();
    }

    public JoinUsRecyclerAdapter(Activity activity, List<JoinUs> joinUsList) {
        super();

        this.mActivity = activity;


        this.joinUsList = joinUsList;
    }

    public void clearAll() {
        joinUsList.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.item_content_company, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rows come straight from the kept list, so callers who change it outside add or clearAll
        // must notify the adapter themselves.
        JoinUs joinUs = joinUsList.get(position);


        // getMain_heading must not be null here. An empty heading hides the heading and its
        // description together. Both branches set visibility because holders are reused across
        // rows.
        if (joinUs.getMain_heading().equalsIgnoreCase("")){
            holder.tv_main_heading.setVisibility(View.GONE);
            holder.tv_description.setVisibility(View.GONE);
        } else {
            holder.tv_main_heading.setVisibility(View.VISIBLE);
            holder.tv_description.setVisibility(View.VISIBLE);
        }

        // The short-description view in this layout is hidden on every bind and never given text.
        holder.tv_short_desc.setVisibility(View.GONE);
        holder.tv_main_heading.setText(joinUs.getMain_heading());
        holder.tv_description.setText(joinUs.getDescription());
        // The sub heading and sub description are set regardless of the main heading, so a row
        // without one still shows them.
        holder.tv_sub_heading.setText(joinUs.getSub_heading());
        holder.tv_sub_description.setText(joinUs.getSub_description());

    }


    @Override
    public int getItemCount() {
        return joinUsList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_main_heading, tv_description;
        TextView tv_sub_heading, tv_sub_description;
        TextView tv_short_desc;


        public MyViewHolder(View itemView) {
            super(itemView);
            tv_main_heading = (TextView) itemView.findViewById(R.id.tv_main_heading);
            tv_description = (TextView) itemView.findViewById(R.id.tv_description);
            tv_sub_heading = (TextView) itemView.findViewById(R.id.tv_sub_heading);
            tv_sub_description = (TextView) itemView.findViewById(R.id.tv_sub_description);
            tv_short_desc = (TextView) itemView.findViewById(R.id.tv_short_desc);
        }
    }
}
