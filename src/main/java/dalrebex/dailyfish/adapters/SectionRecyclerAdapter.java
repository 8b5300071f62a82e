/*
 * Renders a JSON array of home sections as a vertical list, where each entry's "type" field picks
 * one of two row layouts: a banner showing one image, or a titled row holding its own horizontal
 * RecyclerView of products. Each titled row gets a SectionItemRecyclerAdapter built from the
 * section's "items" array and cached by position, so a rebind reuses it. The cart map given to
 * setCartMap is passed down to every cached and newly built inner adapter. Product events from the
 * inner adapters are forwarded unchanged to the single OnItemClickListener set here. Replacing or
 * removing sections drops the cache, because its keys are positions.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.models.SubProduct;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Values of a section's "type" field, compared ignoring case, and the view type codes they map
     * to.
     */
    private static final String TYPE_GENERAL = "general";
    private static final String TYPE_BANNER = "banner";
    private static final int VIEW_TYPE_GENERAL = 1;
    private static final int VIEW_TYPE_BANNER = 2;

    Activity mActivity;

    /**
     * Receives section taps and forwarded product events; it must be set before any tap or inner
     * event, as every forwarder calls it without a null check.
     */
    OnItemClickListener clickListener;

    /**
     * Each element is a section object; null means no sections, which getItemCount reports as
     * zero.
     */
    JSONArray mItems = null;

    /**
     * Product entity id to cart quantity, handed to the inner adapters; null until setCartMap is
     * called.
     */
    private HashMap<Integer,Integer> mCartMap = null;

    /**
     * One decoration instance is shared by every inner list, which lets configureGeneralViewHolder
     * remove it before adding it again.
     */
    DividerItemDecoration dividerItemDecoration;
    /**
     * Inner adapters keyed by section position; only general sections are stored, and only once
     * they have been bound.
     */
    private HashMap<Integer,SectionItemRecyclerAdapter> recyclerAdapterHashMap = new HashMap<>();

    public SectionRecyclerAdapter(Activity activity) {
        mActivity = activity;
        dividerItemDecoration = new DividerItemDecoration(mActivity, DividerItemDecoration.HORIZONTAL);

    }

    public SectionRecyclerAdapter(Activity activity, JSONArray items) {
        mActivity = activity;
        mItems = items;
        dividerItemDecoration = new DividerItemDecoration(mActivity, DividerItemDecoration.HORIZONTAL);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Any code other than the banner code, including VIEW_TYPE_GENERAL, builds a general row.
        switch (viewType){
            case VIEW_TYPE_BANNER:
                View viewBanner = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_banner, parent, false);
                viewHolder = new BannerViewHolder(viewBanner);
                break;
            case VIEW_TYPE_GENERAL:
            default:
                View viewGeneral = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_general, parent, false);
                viewHolder = new GeneralViewHolder(viewGeneral);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
       // The cast follows the view type, which matches the holder built by onCreateViewHolder for
       // the same code.
       if(holder.getItemViewType() != VIEW_TYPE_BANNER){
           configureGeneralViewHolder((GeneralViewHolder)holder,position);
       }else {
           configureBannerViewHolder((BannerViewHolder)holder,position);
       }
    }

    private void configureBannerViewHolder(BannerViewHolder holder, final int position) {
        try {

            // A banner uses only the first element of its section's "items" array; a missing key
            // or an empty array throws JSONException, which is caught below, and no image load is
            // started.
            JSONObject item = mItems.getJSONObject(position).getJSONArray("items").getJSONObject(0);
            String image_url = item.getJSONObject("parameter").getString("image_url");

            //Set background image
            Picasso.with(mActivity)
                    .load(image_url)
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.product_ph)
                    .placeholder(R.drawable.product_ph)
                    .into(holder.ivImage);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void configureGeneralViewHolder(GeneralViewHolder holder,final int position) {
        try {
            holder.tvSectionName.setText(mItems.getJSONObject(position).getString("title"));
            // Reuse the inner adapter built on an earlier bind of this position; it is built once
            // from the section's "items" and stored.
            SectionItemRecyclerAdapter adapter = recyclerAdapterHashMap.get(position);
            if(adapter==null){
                adapter = new SectionItemRecyclerAdapter(mActivity,mItems.getJSONObject(position).getJSONArray("items"),true);
                recyclerAdapterHashMap.put(position,adapter);
            }
            // Set on every bind so that a cached adapter also gets a map assigned after it was
            // built.
            adapter.setCartMap(mCartMap);
            // A new forwarder replaces the previous one on each bind; events carry the inner
            // list's position, not the section position.
            adapter.setOnItemClickListener(new SectionItemRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position,final JSONObject product) {
                    clickListener.onItemClick(view,position,product);
                }

                @Override
                public void onDetailsClick(View view, int position, final SubProduct product) {
                    clickListener.onDetailsClick(view,position,product);
                }

                @Override
                public void onIncrement(View v, int position, SubProduct product, final int quantity) {
                    clickListener.onIncrement(v,position,product,quantity);
                }

                @Override
                public void onDecrement(View v, int position, SubProduct product, int quantity) {
                    clickListener.onDecrement(v,position,product,quantity);
                }

                @Override
                public void onDelete(View v, int position, SubProduct product) {
                    clickListener.onDelete(v,position,product);
                }
            });
            holder.rvSectionProduct.setAdapter(adapter);
            // Layout and settings are reapplied on every bind because a recycled holder may have
            // shown another section.
            LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity,LinearLayoutManager.HORIZONTAL,false);
            holder.rvSectionProduct.setLayoutManager(layoutManager);
            holder.rvSectionProduct.setNestedScrollingEnabled(false);
            holder.rvSectionProduct.setHasFixedSize(true);
            // Removing first keeps a recycled holder from collecting the same decoration twice,
            // which would apply it twice.
            holder.rvSectionProduct.removeItemDecoration(dividerItemDecoration);
            holder.rvSectionProduct.addItemDecoration(dividerItemDecoration);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.length();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a section's id changes when an earlier section is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A missing "type" key throws and an unknown value falls through; both end as
            // VIEW_TYPE_GENERAL. Example: "Banner" maps to VIEW_TYPE_BANNER because the match
            // ignores case.
            if (mItems.getJSONObject(position).getString("type").equalsIgnoreCase(TYPE_GENERAL)) {
                return VIEW_TYPE_GENERAL;
            } else if (mItems.getJSONObject(position).getString("type").equalsIgnoreCase(TYPE_BANNER)) {
                return VIEW_TYPE_BANNER;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return VIEW_TYPE_GENERAL;
    }

    /**
     * Throws JSONException for a position outside the array.
     */
    public JSONObject getItem(int position) throws JSONException {
        return mItems.getJSONObject(position);
    }

    public JSONArray getItems(){
        return mItems;
    }

    /**
     * Updates the cached inner adapters at once; sections not yet bound get the map in
     * configureGeneralViewHolder. This adapter itself is not notified.
     */
    public void setCartMap(HashMap<Integer,Integer> mCartMap){
        this.mCartMap = mCartMap;
        for (Map.Entry<Integer,SectionItemRecyclerAdapter> entry : recyclerAdapterHashMap.entrySet()) {
            entry.getValue().setCartMap(this.mCartMap);
        }
    }


    public void setOnItemClickListener(final OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * onSectionItemClick comes from a tap on a general row; the rest mirror
     * SectionItemRecyclerAdapter events, and banner taps also arrive as onItemClick.
     */
    public interface OnItemClickListener {
        void onSectionItemClick(View view, int position);
        void onItemClick(View view, int position,JSONObject product);
        void onDetailsClick(View view, int position,SubProduct product);
        void onIncrement(View v, int position, SubProduct product, int quantity);
        void onDecrement(View v, int position, SubProduct product, int quantity);
        void onDelete(View v, int position, SubProduct product);
    }

    /**
     * getItemCount treats null as empty, so no rows remain after the notify.
     */
    public void clearAll(){
        mItems = null;
        notifyDataSetChanged();
    }


    public void remove(int position){
        // Later sections move up a position, so the adapters cached by position are dropped.
        recyclerAdapterHashMap.clear();
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void setItemList(JSONArray items){
        // Cleared because the cached adapters hold the old array's sections under positions that
        // now belong to other sections.
        recyclerAdapterHashMap.clear();
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Worked example with maxSize 10 and wholeWord false: "Hello wonderful world" is longer than
     * 10 characters, so it becomes "Hello w...". With wholeWord true the cut moves to the next
     * space at or after index 7, giving "Hello wonderful...", which is 18 characters, or stays at
     * index 7 if there is none. A string at most maxSize long comes back unchanged.
     */
    public static String trimString(String yourString, int maxSize, boolean wholeWord) {
        // Null and blank strings come back as they are.
        if(yourString==null || yourString.trim().isEmpty()){
            return yourString;
        }

        StringBuffer string = new StringBuffer(yourString);

        // With maxSize below 3 the offset maxSize - 3 is negative, and insert throws
        // StringIndexOutOfBoundsException whenever that offset is used as the cut.
        String ELLIPSIS = "...";

        if (string.length() > maxSize) {
            if (wholeWord) {
                // Cut at the first space at or after the limit
                int cutIndex = string.indexOf(" ", maxSize - ELLIPSIS.length());
                if (cutIndex == -1) cutIndex = maxSize - ELLIPSIS.length();
                // Unlike the other branch, the result can be longer than maxSize, because the cut
                // follows the end of the word.
                return string.insert(cutIndex, ELLIPSIS).substring(0, cutIndex + ELLIPSIS.length());
            } else {
                // Inserting and then truncating keeps exactly maxSize - 3 original characters,
                // followed by the ellipsis.
                return string.insert(maxSize - ELLIPSIS.length(), ELLIPSIS).substring(0, maxSize);
            }
        } else {
            return yourString;
        }
    }

    /**
     * A tap anywhere on a banner reports its section's first item as the product.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivImage;
        private LinearLayout llBackground;

        public BannerViewHolder(View itemView) {
            super(itemView);

            llBackground = (LinearLayout) itemView.findViewById(R.id.ll_background);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(final View v) {

            try {

                // getAdapterPosition returns NO_POSITION (-1) while the holder is being removed;
                // getJSONObject then throws, and the tap is only logged.
                clickListener.onItemClick(v,getAdapterPosition(),mItems.getJSONObject(getAdapterPosition()).getJSONArray("items").getJSONObject(0));

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Reports a tap on the section row together with the section's position.
     */
    class GeneralViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RecyclerView rvSectionProduct;
        private TextView tvSectionName;

        public GeneralViewHolder(View itemView) {
            super(itemView);

            tvSectionName = (TextView) itemView.findViewById(R.id.tv_section_name);
            rvSectionProduct = (RecyclerView) itemView.findViewById(R.id.rv_section_product);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(final View v) {

            try {

                clickListener.onSectionItemClick(v,getAdapterPosition());

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
