/*
 * Binds Nutrients entries to the item_nutrients layout, one row each, with the nutrient name, its
 * quantity and its daily value, all taken as text from the model.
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
import dalrebex.dailyfish.models.Nutrients;

import java.util.List;

/**
 * Lists nutrient rows with quantity and daily value. The list passed in is kept by reference, so
 * add changes the caller's list too.
 */
public class NutrientRecyclerAdapter extends RecyclerView.Adapter<NutrientRecyclerAdapter.MyViewHolder> {
    Activity mActivity;
    private List<Nutrients> nutrientList;

    /**
     * Appends to the shared list and rebinds every row, so the new nutrient shows last.
     */
    public void add(Nutrients nutrient) {
        nutrientList.add(nutrient);
        notifyDataSetChanged();
    }

    public NutrientRecyclerAdapter(Activity activity, List<Nutrients> nutrientList) {
        super();

        this.mActivity = activity;


        this.nutrientList = nutrientList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.item_nutrients, parent, false);

        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // The position indexes the kept list directly. If the caller changes that list without
        // going through add, it must notify the adapter before the change shows up.
        final Nutrients nutrient = nutrientList.get(position);
        holder.tv_nutrient.setText(nutrient.getNutrient());
        holder.tv_quantity.setText(nutrient.getQuantity());
        // All three texts are written on every bind, so a recycled row never shows values from an
        // earlier nutrient.
        holder.tv_dailyvalue.setText(nutrient.getDailyvalue());

    }


    @Override
    public int getItemCount() {
        // The count follows the shared list at each layout pass.
        return nutrientList.size();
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
