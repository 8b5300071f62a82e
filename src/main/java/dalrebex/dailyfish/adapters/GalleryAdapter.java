/*
 * Shows image thumbnails loaded by URL through Picasso and marks one of them as selected with a
 * selector view. The selected index is held in the position field, starts at 0 and is changed only
 * by setPosition, which rebinds every row so the marker moves. Taps on any thumbnail go to a
 * single OnItemClickListener together with the adapter position. The add, remove and set methods
 * edit the list and rebind all rows.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.R;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<
        GalleryAdapter.VersionViewHolder> {

    Activity mActivity;
    List<String> mItems;
    OnItemClickListener clickListener;

    /**
     * The selected index, so the first image is marked until setPosition is called. add and remove
     * leave it unchanged, so it keeps pointing at an index rather than at a particular image.
     */
    int position = 0;

    public GalleryAdapter(Activity a) {
        mActivity = a;
        // The one-argument constructor gives the adapter a list of its own, so add and addAll work
        // before any list is supplied.
        mItems = new ArrayList<>();
    }

    public GalleryAdapter(Activity a, List<String> list) {
        mActivity = a;
        mItems = list;
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_gallery, parent, false);

        return new VersionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        // RGB_565 decodes at two bytes per pixel instead of four. The same drawable shows while
        // the image loads and after a failed load.
        Picasso.with(mActivity).load(mItems.get(position)).config(Bitmap.Config.RGB_565)
                .error(R.drawable.product_ph)
                .placeholder(R.drawable.product_ph).into(holder.ivImage);
        // The parameter hides the field, so this.position is the selected index. With a selection
        // of 2, only the third thumbnail shows the marker.
        if (this.position == position) {
            holder.ivSelector.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelector.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItem(int position) {
        return mItems.get(position);
    }

    class VersionViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private ImageView ivImage;
        private View ivSelector;

        public VersionViewHolder(View itemView) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            // Not cast to a narrower type, because only its visibility is changed.
            ivSelector = itemView.findViewById(R.id.iv_selector);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // An exception from this call, such as from a listener that was never set, is
                // printed and the tap is dropped.
                clickListener.onItemClick(view, getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.clickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Any value is accepted. An index outside 0 to size - 1 matches no row, so no marker shows.
     */
    public void setPosition(int selectedPosition) {
        this.position = selectedPosition;
        notifyDataSetChanged();
    }

    public void add(String imageUrl) {
        mItems.add(imageUrl);
        notifyDataSetChanged();
    }

    public void add(String imageUrl, int position) {
        // position must lie between 0 and the current size inclusive, or a standard List throws
        // IndexOutOfBoundsException.
        mItems.add(position, imageUrl);
        notifyDataSetChanged();
    }

    public void addAll(List<String> product_gallery_list) {
        mItems.addAll(product_gallery_list);
        notifyDataSetChanged();
    }

    public void setItemList(List<String> product_gallery_list) {
        // Clears and refills mItems rather than keeping the argument, so later changes to the
        // argument are not seen.
        mItems.clear();
        mItems.addAll(product_gallery_list);
        notifyDataSetChanged();
    }

    /**
     * Null or blank input, or input no longer than maxChars, comes back unchanged. With isWhole,
     * the cut moves to the first space at or after maxChars - 3, if there is one. For example,
     * "hello big world" with 8 and isWhole true gives "hello...".
     */
    public static String trimString(String s, int maxChars, boolean isWhole) {
        if (s != null && !s.trim().isEmpty()) {
            // The spaces of s are kept in the result, because only the emptiness check trims.
            StringBuffer sb = new StringBuffer(s);
            if (sb.length() > maxChars) {
                if (isWhole) {
                    int insertPosition = sb.indexOf(" ", maxChars - 3);
                    if (insertPosition == -1) insertPosition = maxChars - 3;
                    sb = sb.insert(insertPosition, "...");
                    // The text before the cut plus the dots. "fishmonger market" with 8 finds the
                    // space at 10 and returns "fishmonger...", which is longer than maxChars.
                    s = sb.substring(0, insertPosition + 3);
                } else {
                    // The result is exactly maxChars long: "abcdefghij" with 7 gives "abcd...". A
                    // maxChars below 3 makes insert throw StringIndexOutOfBoundsException.
                    sb = sb.insert(maxChars - 3, "...");
                    s = sb.substring(0, maxChars);
                }
            }
        }
        return s;
    }

}
