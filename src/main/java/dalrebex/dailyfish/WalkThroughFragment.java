/*
 * Shows whichever layout resource it was created with: newInstance stores the id in the argument
 * bundle under LAYOUT_ID, and onCreateView inflates it.
 */
package dalrebex.dailyfish;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WalkThroughFragment extends Fragment {

    static final String LAYOUT_ID = "layoutid";

    public static WalkThroughFragment newInstance(int layoutResId) {
        WalkThroughFragment fragment = new WalkThroughFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attach set to false, so the pager, not this method, adds the view to the
        // container.
        ViewGroup root = (ViewGroup)inflater.inflate(getArguments().getInt(LAYOUT_ID, -1), container, false);

        return root;
    }
}
