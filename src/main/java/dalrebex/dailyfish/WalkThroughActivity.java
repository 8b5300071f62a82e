/*
 * Runs a five-page swipe tutorial. A ViewPager gets its pages from ScreenSlidePagerAdapter, a row
 * of dot indicators shows progress, and skip, next and done buttons move the user along. Each page
 * change updates the dots and swaps which buttons are visible. Selecting the last page finishes
 * the activity, so that page only serves as the exit swipe. Dragging from the fourth page toward
 * it clears the pager background, and isOpaque keeps the colour from being set again on every
 * scroll callback. buildCircles must run before any page change, because setIndicator reads the
 * circles container it fills.
 */
package dalrebex.dailyfish;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class WalkThroughActivity extends AppCompatActivity {
    /**
     * The number of pages (wizard steps) to show.
     */
    static final int NUM_PAGES = 5;
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    ViewPager pager;
    /**
     * Holds NUM_PAGES - 1 dots, one for each page except the last. setIndicator reads them back by
     * child index.
     */
    LinearLayout circles;
    ImageButton next;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    PagerAdapter pagerAdapter;
    Button skip;
    Button done;
    /**
     * True while the pager shows its light primary colour. onPageScrolled changes the background
     * only when this flag flips, not on every scroll frame.
     */
    boolean isOpaque = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the status bar translucent so the tutorial layout can draw beneath it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_walk_through);

        skip = (Button) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                endTutorial();

            }
        });

        next = (ImageButton) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves forward one page with a smooth scroll. This button is hidden from position
                // 3 on, so it only advances pages 0 to 2.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);

            }
        });

        done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                endTutorial();

            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setIndicator(position);

                // With NUM_PAGES at 5, position 3 is the last real slide and shows done in place
                // of skip and next. Positions 0 to 2 show skip and next. Position 4 ends the
                // tutorial as soon as it is selected.
                if (position == NUM_PAGES - 2) {
                    skip.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                    done.setVisibility(View.VISIBLE);
                } else if (position < NUM_PAGES - 2) {
                    skip.setVisibility(View.VISIBLE);
                    next.setVisibility(View.VISIBLE);
                    done.setVisibility(View.GONE);
                } else if (position == NUM_PAGES - 1) {
                    endTutorial();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // The position passed here is the page on the left of the scroll. Position 3 with
                // an offset above 0 means the user is dragging from the last slide toward the exit
                // page, so the pager stops painting its own background. The literal 3 equals
                // NUM_PAGES - 2.
                if (position == 3 && positionOffset > 0) {
                    if (isOpaque) {
                        pager.setBackgroundColor(Color.TRANSPARENT);
                        isOpaque = false;
                    }
                } else {
                    if (!isOpaque) {
                        // Every other scroll state restores the colour, once per change, guarded
                        // by isOpaque.
                        pager.setBackgroundColor(getResources().getColor(
                                R.color.primary_material_light));
                        isOpaque = true;
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        buildCircles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pager != null) {
            // Detaches the page listener so no scroll or selection callback reaches this activity
            // after it is destroyed.
            pager.clearOnPageChangeListeners();
        }
    }

    private void buildCircles() {
        circles = (LinearLayout) findViewById(R.id.circles);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to whole pixels, rounding to nearest. At density 2.0 this gives (int) 10.5
        // = 10. At density 1.5 it gives (int) 8.0 = 8.
        int padding = (int) (5 * scale + 0.5f);

        for (int i = 0; i < NUM_PAGES - 1; i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.unselected_dot);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            circles.addView(circle);
        }

        // Highlights the first dot, since the pager opens on page 0.
        setIndicator(0);
    }

    private void setIndicator(int index) {
        // Index 4 passes this check but matches no dot, so all four dots take the dark filter. The
        // selected dot takes the accent colour.
        if (index < NUM_PAGES) {
            for (int i = 0; i < NUM_PAGES - 1; i++) {
                ImageView circle = (ImageView) circles.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(R.color.colorAccent));
                } else {
                    circle.setColorFilter(getResources().getColor(android.R.color.background_dark));
                }
            }
        }
    }

    private void endTutorial() {
        finish();
        // Must follow finish so that the close uses a fade in place of the default transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    @Override
    public void onBackPressed() {
        // On the first page, back leaves as usual. On any other page it steps back one page and
        // stays in the tutorial.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * A simple pager adapter that represents 5 WalkThroughFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 show the four slide layouts, and position 4 shows the generic
            // layout that acts as the exit page. The null branch only fires for positions outside
            // getCount.
            switch (position) {
                case 0:
                    return WalkThroughFragment.newInstance(R.layout.fragment_walkthrough_slide1);
                case 1:
                    return WalkThroughFragment.newInstance(R.layout.fragment_walkthrough_slide2);
                case 2:
                    return WalkThroughFragment.newInstance(R.layout.fragment_walkthrough_slide3);
                case 3:
                    return WalkThroughFragment.newInstance(R.layout.fragment_walkthrough_slide4);
                case 4:
                    return WalkThroughFragment.newInstance(R.layout.fragment_walkthrough_generic);
                default:
                    break;
            }
            return null;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
