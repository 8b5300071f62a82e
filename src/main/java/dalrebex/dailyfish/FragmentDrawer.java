/*
 * Builds and drives the app's navigation drawer: a list of product categories from
 * CategoryNavgationAdapter plus fixed rows that open other screens, dial a number, start a chat,
 * send an email or log the user out. onCreateView inflates the layout, looks up the views and
 * attaches every click handler, while setUp, which the host activity must call, supplies the
 * DrawerLayout and the container view those handlers close. Most handlers close the drawer before
 * starting the next screen. onResume refreshes the header and the rows shown for guests or
 * signed-in users from SessionManager, and addCategories swaps in the category list once the host
 * has it.
 */
package dalrebex.dailyfish;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.CategoryNavgationAdapter;
import dalrebex.dailyfish.data.DailyfishContract;
import dalrebex.dailyfish.models.Category;
import dalrebex.dailyfish.utils.BetterRecyclerView;
import dalrebex.dailyfish.utils.SessionManager;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends Fragment {

    private static String TAG = FragmentDrawer.class.getSimpleName();
    CategoryNavgationAdapter adapter;
    /**
     * Starts empty and is handed to the adapter only when the adapter is first created; later
     * lists arrive through addCategories.
     */
    ArrayList<Category> categories = new ArrayList<>();
    /**
     * Created in onCreateView and read by setUserData and the login, logout and account handlers,
     * so none of them may run before the view exists.
     */
    SessionManager sessionManager;
    private ImageView ivSideArrow;
    private ImageView ivDownArrow;
    private ImageView ivHelpSideArrow;
    private ImageView ivHelpDownArrow;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private FrameLayout navHeaderContainer;
    private LinearLayout navHeaderUserDetails;
    private TextView tvUserName;
    private TextView tvUserEmail;
    /**
     * The drawer's own view, found in setUp; every closeDrawer call passes it, so handlers fail if
     * setUp has not run.
     */
    private View containerView;
    private ImageView ivUserImage;
    private BetterRecyclerView rvCategories;
    private LinearLayout llFoodTruck;
    private LinearLayout llRestaurant;
    private LinearLayout llRecipe;
    private LinearLayout llUploadRecipe;
    private LinearLayout llLogIn;
    private LinearLayout llMyAccount;
    private LinearLayout llSupport;
    private LinearLayout llSupportView;
    private TextView tvEmail;
    private TextView tvCall;
    private TextView tvChat;
    private LinearLayout llHelp;
    private LinearLayout llHelpView;
    private TextView tvFaq;
    private TextView tvAboutUs;
    private TextView tvPrivacyPolicy;
    private TextView tvKnowYourFish;
    private TextView tvDeliveryLocations;
    private LinearLayout llSettings;
    private LinearLayout llLogOut;
    private FragmentDrawerListener drawerListener;

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    public interface FragmentDrawerListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Same view id as rvCategories below; this reference is the one given the layout manager
        // and adapter.
        RecyclerView rv = (RecyclerView) layout.findViewById(R.id.rv_categories);
        sessionManager = new SessionManager(getActivity());

        navHeaderContainer = (FrameLayout) layout.findViewById(R.id.nav_header_container);
        navHeaderUserDetails = (LinearLayout) layout.findViewById(R.id.nav_header_user_details);
        ivUserImage = (ImageView) layout.findViewById(R.id.iv_user_image);
        tvUserName = (TextView) layout.findViewById(R.id.tv_user_name);
        tvUserEmail = (TextView) layout.findViewById(R.id.tv_user_email);
        rvCategories = (BetterRecyclerView) layout.findViewById(R.id.rv_categories);
        llFoodTruck = (LinearLayout) layout.findViewById(R.id.ll_food_truck);
        llRestaurant = (LinearLayout) layout.findViewById(R.id.ll_restaurant);
        llRecipe = (LinearLayout) layout.findViewById(R.id.ll_recipe);
        llUploadRecipe = (LinearLayout) layout.findViewById(R.id.ll_upload_recipe);
        llMyAccount = (LinearLayout) layout.findViewById(R.id.ll_my_account);
        llSupport = (LinearLayout) layout.findViewById(R.id.ll_support);
        ivSideArrow = (ImageView) layout.findViewById(R.id.iv_side_arrow);
        ivDownArrow = (ImageView) layout.findViewById(R.id.iv_down_arrow);
        llSupportView = (LinearLayout) layout.findViewById(R.id.ll_support_view);
        tvEmail = (TextView) layout.findViewById(R.id.tv_email);
        tvCall = (TextView) layout.findViewById(R.id.tv_call);
        tvChat = (TextView) layout.findViewById(R.id.tv_chat);
        llHelp = (LinearLayout) layout.findViewById(R.id.ll_help);
        ivHelpSideArrow = (ImageView) layout.findViewById(R.id.iv_help_side_arrow);
        ivHelpDownArrow = (ImageView) layout.findViewById(R.id.iv_help_down_arrow);
        llHelpView = (LinearLayout) layout.findViewById(R.id.Ll_help_view);
        tvFaq = (TextView) layout.findViewById(R.id.tv_faq);
        tvAboutUs = (TextView) layout.findViewById(R.id.tv_about_us);
        tvPrivacyPolicy = (TextView) layout.findViewById(R.id.tv_privacy_policy);
        tvKnowYourFish = (TextView) layout.findViewById(R.id.tv_know_your_fish);
        tvDeliveryLocations = (TextView) layout.findViewById(R.id.tv_delivery_locations);
        llSettings = (LinearLayout) layout.findViewById(R.id.ll_settings);
        llLogOut = (LinearLayout) layout.findViewById(R.id.ll_log_out);
        llLogIn = (LinearLayout) layout.findViewById(R.id.ll_log_in);

        // Vertical, non-reversed list so categories stack top to bottom.
        rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rv.setHasFixedSize(true);

        // The adapter is kept when the view is rebuilt on the same fragment instance, so a
        // category list set earlier through addCategories survives.
        if (adapter == null) {
            adapter = new CategoryNavgationAdapter(getActivity(), categories);
        }

        // Clicked categories open one of two screens depending on whether they have subcategories,
        // and the chosen Category goes along under the same extra key in both cases.
        adapter.setOnItemClickListener(new CategoryNavgationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mDrawerLayout.closeDrawer(containerView, true);
                // A category with, say, three children opens the tabbed list; one with zero
                // children opens the plain product list.
                if (adapter.getItem(position).getChildren().size() > 0) {
                    Intent intent = new Intent(getActivity(), ProductTabbedListActivity.class);
                    intent.putExtra(ProductListActivity.ARG_CATEGORY, adapter.getItem(position));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ProductListActivity.class);
                    intent.putExtra(ProductListActivity.ARG_CATEGORY, adapter.getItem(position));
                    startActivity(intent);
                }
            }
        });

        llRestaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), RestaurantListActivity.class);
                startActivity(intent);
            }
        });

        llFoodTruck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), FoodTruckActivity.class);
                startActivity(intent);
            }
        });
        llRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), RecipeListActivity.class);
                startActivity(intent);
            }
        });
        llUploadRecipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), RecipeEditActivity.class);
                startActivity(intent);

            }
        });
        // Tapping the header name only does anything for a signed-in user; for a guest the drawer
        // stays open and no screen starts.
        tvUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionManager.isLoggedIn()) {
                    mDrawerLayout.closeDrawer(containerView, true);
                    Intent intent = new Intent(getActivity(), MyAccountActivity.class);
                    startActivity(intent);
                }
            }
        });
        llMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), MyAccountActivity.class);
                startActivity(intent);
            }
        });
        tvChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                startActivity(new Intent(getActivity(), ZopimChatActivity.class));
            }
        });
        // Opens the dialer with the number filled in rather than placing the call, so no call
        // permission is used; any exception while starting it is caught.
        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                try {
                    String uri = "tel:" + "5550100000";
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    getActivity().startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        // Delegates to sendEmail, which shows a chooser of mail apps or a toast when none exists.
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                sendEmail();
            }
        });
        tvDeliveryLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), LocationByZipActivity.class);
                startActivity(intent);
            }
        });
        tvKnowYourFish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), KnowYourFishActivity.class);
                startActivity(intent);
            }
        });
        tvAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), SupportActivity.class);
                startActivity(intent);
            }
        });
        // Expands or collapses the support sub-menu. Which arrow is visible is the state: side
        // arrow means collapsed, down arrow means expanded. If neither arrow is visible, a click
        // changes nothing.
        llSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivSideArrow.getVisibility() == View.VISIBLE) {
                    ivSideArrow.setVisibility(View.GONE);
                    llSupportView.setVisibility(View.VISIBLE);
                    ivDownArrow.setVisibility(View.VISIBLE);
                } else if (ivDownArrow.getVisibility() == View.VISIBLE) {
                    ivSideArrow.setVisibility(View.VISIBLE);
                    llSupportView.setVisibility(View.GONE);
                    ivDownArrow.setVisibility(View.GONE);
                }
            }
        });
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
        // Opens the page in a Custom Tab, which uses the device browser without leaving the app's
        // task.
        tvFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.freshcatch.example/faq/"));
            }
        });
        // Same expand/collapse scheme as the support row, using the help arrows and the help
        // sub-view.
        llHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivHelpSideArrow.getVisibility() == View.VISIBLE) {
                    ivHelpSideArrow.setVisibility(View.GONE);
                    llHelpView.setVisibility(View.VISIBLE);
                    ivHelpDownArrow.setVisibility(View.VISIBLE);
                } else if (ivHelpDownArrow.getVisibility() == View.VISIBLE) {
                    ivHelpSideArrow.setVisibility(View.VISIBLE);
                    llHelpView.setVisibility(View.GONE);
                    ivHelpDownArrow.setVisibility(View.GONE);
                }
            }
        });
        llSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
            }
        });
        // Clears the local cart before ending the session: the delete uses no selection, so it
        // removes every row behind the cart URI.
        llLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getContentResolver().delete(DailyfishContract.CartEntry.CONTENT_URI, null, null);
                mDrawerLayout.closeDrawer(containerView, true);
                sessionManager.logoutUser();
            }
        });
        // Closes the drawer and passes control to SessionManager.logoutUser; what screen follows
        // is decided there.
        llLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(containerView, true);
                sessionManager.logoutUser();
            }
        });
        // Set last, after the item click listener is in place, so the list never shows rows
        // without a handler.
        rv.setAdapter(adapter);

        return layout;
    }

    /**
     * Refreshing here rather than once at creation keeps the header and rows current after the
     * user signs in or out on another screen and returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUserData();
    }

    /**
     * Two independent checks. The skipped flag decides which rows show: a user who skipped sign-in
     * sees only Log In, anyone else sees Upload Recipe, My Account and Log Out. The logged-in flag
     * decides the header: name and email from the session, or the guest greeting with an empty
     * email.
     */
    public void setUserData() {
        if (sessionManager.isSkipped()) {
            llUploadRecipe.setVisibility(View.GONE);
            llMyAccount.setVisibility(View.GONE);
            llLogOut.setVisibility(View.GONE);
            llLogIn.setVisibility(View.VISIBLE);
        }else {
            llUploadRecipe.setVisibility(View.VISIBLE);
            llMyAccount.setVisibility(View.VISIBLE);
            llLogOut.setVisibility(View.VISIBLE);
            llLogIn.setVisibility(View.GONE);
        }
        if (sessionManager.isLoggedIn()) {
            tvUserEmail.setText(sessionManager.getEmail());
            tvUserName.setText(sessionManager.getName());
        } else {
            tvUserEmail.setText("");
            tvUserName.setText(getActivity().getResources().getString(R.string.welcome_guest));
        }
    }

    /**
     * Replaces the adapter's items; it must be called after onCreateView, because the adapter is
     * created there.
     */
    public void addCategories(List<Category> list) {
        adapter.setItemList(list);
    }

    /**
     * Must be called by the host activity after the fragment's view exists. It finds the drawer
     * container by the fragment's id, stores the DrawerLayout that all click handlers close, and
     * wires the toolbar's hamburger toggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu so the host can show different items when the drawer
                // is open.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 (closed) to 1 (open), so the toolbar fades from alpha 1
                // to 0.5; half open gives 1 - 0.5/2 = 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the current UI pass, once the drawer layout has
        // settled whether the drawer is open, and the toggle icon matches that state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * Builds a send intent addressed to the support inbox with a fixed subject, and a body of
     * blank lines followed by the app's version name so replies show which build sent them.
     */
    protected void sendEmail() {
        String to = "care@freshcatch.example";
        String[] to_arr = {to};
        String[] cc = {""};
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setData(Uri.parse("mailto:"));
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, to_arr);
        email.putExtra(Intent.EXTRA_SUBJECT, "[FreshCatch] Customer Feedback ");

        String messageBody = "\n\n\n\nSent from FreshCatch on Android " + BuildConfig.VERSION_NAME;
        email.putExtra(Intent.EXTRA_TEXT, messageBody);

        // Wrapped in a chooser so the user picks the mail app; if no app can take the intent, a
        // short toast is shown instead.
        try {
            getActivity().startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback for RecyclerTouchListener: a tap reports onClick and a long press reports
     * onLongClick, each with the touched row view and its adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on a RecyclerView into row taps and long presses using a GestureDetector,
     * without consuming the touch events.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the
                    // finger-up of a single tap, which is the signal onInterceptTouchEvent uses to
                    // fire onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long press is mapped to the row under the press point; a press on empty
                    // space between rows finds no child and reports nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }
    }
}
