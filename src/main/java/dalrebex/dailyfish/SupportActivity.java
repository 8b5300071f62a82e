package dalrebex.dailyfish;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * "About us": the company, team, join-us and contact-us pages as tabs, in the order of the
 * "about" static pages they load (values 0 to 3).
 */
public class SupportActivity extends AppCompatActivity {

    private static final int[] TITLES = {R.string.tab_company, R.string.tab_team, R.string.tab_join_us, R.string.tab_contact_us};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new SupportPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    private class SupportPagerAdapter extends FragmentPagerAdapter {

        SupportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return SupportCompanyFragment.newInstance();
                case 1:
                    return SupportTeamFragment.newInstance();
                case 2:
                    return SupportJoinUsFragment.newInstance();
                default:
                    return SupportContactUsFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }
    }
}
