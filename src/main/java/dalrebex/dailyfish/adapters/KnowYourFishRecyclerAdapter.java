/*
 * Binds KnowYourFish entries to the item_know_your_fish layout, putting each entry's main heading
 * and description into two text views and nothing else.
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
import dalrebex.dailyfish.models.KnowYourFish;

import java.util.List;

/**
 * Lists entries as a heading and details. The list passed in is kept by reference, so add and
 * clearAll change the caller's list too.
 */
public class KnowYourFishRecyclerAdapter extends RecyclerView.Adapter<KnowYourFishRecyclerAdapter.MyViewHolder> {
    Activity mActivity;
    String name;
    String address;
    String image;
    private List<KnowYourFish> knowYourFishList;

    /**
     * Appends to the shared list and rebinds every row, so the new entry shows last.
     */
    public void add(KnowYourFish knowYourFish) {
        knowYourFishList.add(knowYourFish);
        notifyDataSetChanged();
    }

    public KnowYourFishRecyclerAdapter(Activity activity, List<KnowYourFish> knowYourFishList) {
        super();

        this.mActivity = activity;


        this.knowYourFishList = knowYourFishList;
    }

    public void clearAll() {
        knowYourFishList.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.item_know_your_fish, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each bind writes both texts, so recycled holders never keep an older entry's text.
        KnowYourFish knowYourFish = knowYourFishList.get(position);
        holder.tv_main_heading.setText(knowYourFish.getMain_heading());
        holder.tv_description.setText(knowYourFish.getDescription());

    }


    @Override
    public int getItemCount() {
        // The count follows the shared list, so it includes items the caller added to it directly.
        return knowYourFishList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_main_heading, tv_description;


        public MyViewHolder(View itemView) {
            super(itemView);
            // The holder fields keep their heading and description names but point at the
            // tv_heading and tv_details views of this layout.
            tv_main_heading = (TextView) itemView.findViewById(R.id.tv_heading);
            tv_description = (TextView) itemView.findViewById(R.id.tv_details);
        }
    }
}
