/*
 * Binds SupportTeam entries to rows of the item_content_support_team layout. Each row shows the
 * name and details as text. The image is loaded with Picasso from the entry's base URL joined to
 * its image path and cut to a circle by CircleTransform. Both add and clearAll change teamList and
 * then redraw every row.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.SupportTeam;
import dalrebex.dailyfish.utils.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists support team members with name, details and a circular image. The list given to the
 * constructor is kept as is, so add and clearAll also change the caller's list.
 */
public class TeamRecyclerAdapter extends RecyclerView.Adapter<TeamRecyclerAdapter.MyViewHolder> {

    String name, address, image;

    /**
     * Context for Picasso image loads.
     */
    Activity mActivity;

    /**
     * Appends to the end of the list and redraws all rows, not only the new one.
     */
    public void add(SupportTeam supportTeam) {
        teamList.add(supportTeam);
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_details;
        ImageView iv_image;

        public MyViewHolder(View view) {
            super(view);
            tv_name = view.findViewById(R.id.tv_name);
            tv_details = view.findViewById(R.id.tv_description);
            iv_image = view.findViewById(R.id.iv_image);
        }
    }

    /**
     * teamList must not be null, since getItemCount and onBindViewHolder call it directly.
     */
    public TeamRecyclerAdapter(Activity mActivity, List<SupportTeam> teamList) {
        this.mActivity = mActivity;
        this.teamList = teamList;
    }

    public void clearAll() {
        teamList.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_content_support_team, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SupportTeam support_team = teamList.get(position);
        holder.tv_name.setText(support_team.getName());
        holder.tv_details.setText(support_team.getDetails());

        // Base URL and image are joined with no separator added, so a base of "img/" and an image
        // of "a.png" give "img/a.png".
        Picasso.with(mActivity).load(support_team.getBase_url() + support_team.getImage()).transform(new CircleTransform()).into(holder.iv_image);


    }

    @Override
    public int getItemCount() {
        return teamList.size();
    }

    /**
     * Declared last, but assigned in the constructor before any method can read it.
     */
    private List<SupportTeam> teamList;
}
