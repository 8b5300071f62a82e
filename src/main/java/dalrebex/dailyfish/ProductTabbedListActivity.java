package dalrebex.dailyfish;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import dalrebex.dailyfish.models.Category;

/**
 * A parent category (the "category" extra, with children) in tabs, one product list per child.
 * The cart badge, the location picker, setloc and the reload on a store change are
 * ProductListActivity's; a store change reloads every tab's list.
 */
public class ProductTabbedListActivity extends ProductListActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_product_tabbed_list;
    }

    @Override
    protected void showProducts(Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ProductListFragment.newInstance(child(position));
            }

            @Override
            public int getCount() {
                return category.getChildren().size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return child(position).getName();
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    private Category child(int position) {
        return category.getChildren().get(position);
    }

    @Override
    protected void reloadProducts() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProductListFragment) {
                ((ProductListFragment) fragment).onProductReload();
            }
        }
    }
}
