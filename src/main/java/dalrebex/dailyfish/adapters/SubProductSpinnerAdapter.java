/*
 * Feeds a spinner with SubProduct names. getView builds the closed view and getDropDownView builds
 * each entry of the open list, both as new black TextViews; the drop-down uses larger text and
 * centres it vertically. getItem returns the SubProduct itself, and positions serve as ids.
 */
package dalrebex.dailyfish.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import dalrebex.dailyfish.models.SubProduct;

import java.util.ArrayList;

public class SubProductSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    /**
     * The caller's list is used directly, so getCount and getItem reflect any later changes the
     * caller makes to it.
     */
    private ArrayList<SubProduct> subProducts;

    public SubProductSpinnerAdapter(Context context, ArrayList<SubProduct> subProducts) {
        this.subProducts = subProducts;
        this.context = context;
    }

    public int getCount() {
        return subProducts.size();
    }

    public Object getItem(int i) {
        return subProducts.get(i);
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {

        // The passed convert view is ignored, so a fresh TextView is created on every call.
        TextView tv = new TextView(context);
        // Padding is given in pixels, while setTextSize takes scaled pixels.
        tv.setPadding(16, 16, 16, 16);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        tv.setText(subProducts.get(position).getName());
        //Set Colors
        tv.setTextColor(Color.parseColor("#000000"));

        return tv;
    }


    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        TextView txt = new TextView(context);
        txt.setGravity(Gravity.LEFT);

        txt.setPadding(16, 16, 16, 16);
        txt.setTextSize(16);
        txt.setText(subProducts.get(i).getName());
        //Set Colors
        txt.setTextColor(Color.parseColor("#000000"));
        return txt;
    }

}
