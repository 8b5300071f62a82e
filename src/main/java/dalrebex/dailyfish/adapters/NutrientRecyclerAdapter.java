package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.Nutrients;

import java.util.List;

/**
 * Lists nutrient rows with quantity and daily value. The list passed in is kept by reference, so
 * addOrder changes the caller's list too.
 */
public class NutrientRecyclerAdapter extends RecyclerView.Adapter<NutrientRecyclerAdapter.MyViewHolder> {
    Activity mActivity;
    private List<Nutrients> moviesList;

    /**
     * Appends at the end and rebinds every row rather than only the new one.
     */
    public void addOrder(Nutrients order) {
        moviesList.add(order);
        notifyDataSetChanged();
    }

    public NutrientRecyclerAdapter(Activity activity, List<Nutrients> moviesList) {
        super();

        this.mActivity = activity;


        this.moviesList = moviesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View contactView = inflater.inflate(R.layout.item_nutrients, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(contactView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        final Nutrients orderDetail = moviesList.get(position);
        holder.tv_nutrient.setText(orderDetail.getNutrient());
        holder.tv_quantity.setText(orderDetail.getQuantity());
        holder.tv_dailyvalue.setText(orderDetail.getDailyvalue());

    }


    @Override
    public int getItemCount() {
        return moviesList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_nutrient, tv_quantity, tv_dailyvalue;


        public MyViewHolder(View itemView) {
            super(itemView);
            tv_nutrient = (TextView) itemView.findViewById(R.id.tv_nutrient);
            tv_quantity = (TextView) itemView.findViewById(R.id.tv_quantity);
            tv_dailyvalue = (TextView) itemView.findViewById(R.id.tv_dailyvalue);
        }
    }
}
