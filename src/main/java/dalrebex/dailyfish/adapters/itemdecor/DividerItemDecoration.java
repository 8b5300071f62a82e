package dalrebex.dailyfish.adapters.itemdecor;

import android.content.Context;

/**
 * Draws the theme's list divider (android.R.attr.listDivider) between items. orientation 0 is
 * for a horizontal list, 1 for a vertical one. Holds no per-list state, so one instance can
 * serve several lists.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
