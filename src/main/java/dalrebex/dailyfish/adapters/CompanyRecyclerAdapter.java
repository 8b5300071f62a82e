/*
 * Shows one item_content_company row per SupportCompany, filling five TextViews from the company's
 * headings and descriptions. The main heading and its description are hidden together for a
 * company whose main heading is empty. add appends to the shared list and clearAll empties it, and
 * each is followed by a full redraw.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.models.SupportCompany;

import java.util.List;

public class CompanyRecyclerAdapter extends RecyclerView.Adapter<CompanyRecyclerAdapter.MyViewHolder> {

    Activity mActivity;
    /**
     * This is the caller's list, not a copy; add and clearAll change it directly.
     */
    private List<SupportCompany> companyList;
    String name, address, image;


    /**
     * Redraws every row rather than only the new one. The list handed to the constructor has to
     * accept additions, since this call writes to it directly.
     */
    public void add(SupportCompany company) {
        companyList.add(company);
        notifyDataSetChanged();
    }

    public CompanyRecyclerAdapter(Activity activity, List<SupportCompany> companyList) {
        this.mActivity = activity;
        this.companyList = companyList;
    }

    public void clearAll() {
        companyList.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_content_company, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        SupportCompany company = companyList.get(position);


        // Only an exactly empty main heading hides the pair: "" hides both the heading and the
        // description, while " " keeps them visible. The else branch is needed because a recycled
        // row may arrive still hidden from an earlier company with an empty heading.
        if(company.getMain_heading().equalsIgnoreCase("")) {
            holder.tv_main_heading.setVisibility(View.GONE);
            holder.tv_description.setVisibility(View.GONE);
        } else {
            holder.tv_main_heading.setVisibility(View.VISIBLE);
            holder.tv_description.setVisibility(View.VISIBLE);
        }

        holder.tv_main_heading.setText(company.getMain_heading());
        holder.tv_description.setText(company.getDescription());
        holder.tv_sub_heading.setText(company.getSub_heading());
        holder.tv_sub_description.setText(company.getSub_description());
        holder.tv_short_desc.setText(company.getShort_description());
    }

    @Override
    public int getItemCount() {
        return companyList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_main_heading, tv_description, tv_sub_heading, tv_sub_description, tv_short_desc;

        public MyViewHolder(View view) {

            super(view);

            tv_main_heading = view.findViewById(R.id.tv_main_heading);
            tv_description  = view.findViewById(R.id.tv_description);
            tv_sub_heading     = view.findViewById(R.id.tv_sub_heading);
            tv_sub_description    = view.findViewById(R.id.tv_sub_description);
            tv_short_desc        = view.findViewById(R.id.tv_short_desc);
        }
    }


}
