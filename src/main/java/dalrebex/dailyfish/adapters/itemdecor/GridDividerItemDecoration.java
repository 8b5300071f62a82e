/*
 * Lays out and draws spacing for a grid of mGridSize columns. getItemOffsets leaves the first row
 * with no top gap and spreads the horizontal gap so the outer columns sit flush with the parent
 * edges. onDrawOver then paints the divider drawable below and to the right of each visible child,
 * on top of the items. The offset for a middle column depends on mNeedLeftSpacing, which the
 * previous item's call leaves behind, so its result depends on the order in which items are
 * measured.
 */
package dalrebex.dailyfish.adapters.itemdecor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable mDivider;
    /**
     * Gap between neighbouring items, in pixels, used both between columns and between rows.
     */
    private int mSizeGridSpacingPx;
    private int mGridSize;

    /**
     * Set by a first-column item and cleared by the next one, so the item after a first column
     * gets the matching left offset.
     */
    private boolean mNeedLeftSpacing = false;

    /**
     * drawable is a drawable resource id, loaded once here and reused for every bar drawn.
     */
    public GridDividerItemDecoration(Context context, int gridSpacingPx, int gridSize,int drawable) {
        mSizeGridSpacingPx = gridSpacingPx;
        mGridSize = gridSize;

       mDivider=context.getResources().getDrawable(drawable);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
        drawHorizontal(c, parent);
    }

    /**
     * For each visible child, draws a full-width bar as tall as the drawable's intrinsic height
     * just below the child; children in the same row repeat the same bar.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * For each visible child, draws a bar spanning the parent's padded height, as wide as the
     * drawable's intrinsic width, just right of the child.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Width each item keeps once the gaps are removed. With width 1080, spacing 30 and 3
        // columns, this is (1080 - 60) / 3 = 340, and spacingRight is 360 - 340 = 20.
        float sizeSpacingRight = (parent.getWidth() - ((float) mSizeGridSpacingPx * (mGridSize - 1))) / mGridSize;
        // Total horizontal offset each item gives up, so that all columns end equally wide.
        int spacingRight = parent.getWidth() / mGridSize - (int) (sizeSpacingRight);

        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        // Items in the first row get no top gap; every later row gets one full spacing above it.
        if (position < mGridSize) {
            outRect.top = 0;
        } else {
            outRect.top = mSizeGridSpacingPx;
        }

        // A first column is flush left. In the 1080-wide example it gets left 0 and right 20,
        // matching the last column's left 20 and right 0.
        if (position % mGridSize == 0) {
            outRect.left = 0;
            outRect.right = spacingRight;
            mNeedLeftSpacing = true;
        } else if ((position + 1) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.right = 0;
            outRect.left = spacingRight;
        } else if (mNeedLeftSpacing) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx - spacingRight;

            if ((position + 2) % mGridSize == 0) {
                outRect.right = mSizeGridSpacingPx - spacingRight;
            } else {
                outRect.right = mSizeGridSpacingPx / 2;
            }
        } else if ((position + 2) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx - spacingRight;
        } else {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx / 2;
        }

        outRect.bottom = 0;
    }
}
