/*
 * Feeds a ViewPager with one page per BannerAds entry and turns a tap on a banner into navigation.
 * instantiateItem inflates a page, loads the banner image with Picasso and attaches a click
 * listener that reads the banner at that position when tapped and hands its title, pathTo and
 * params to handleClick. handleClick picks a target from pathTo: an app screen with params parsed
 * as an id, the dialer, an email chooser, an external viewer or a Custom Tab. The page root must
 * be a RelativeLayout, because isViewFromObject and destroyItem cast to it.
 */
package dalrebex.dailyfish.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dalrebex.dailyfish.BuildConfig;
import dalrebex.dailyfish.ProductDetailsActivity;
import dalrebex.dailyfish.ProductListActivity;
import dalrebex.dailyfish.R;
import dalrebex.dailyfish.RecipeDetailsActivity;
import dalrebex.dailyfish.RestaurantDetailsActivity;
import dalrebex.dailyfish.models.BannerAds;
import dalrebex.dailyfish.models.Category;

import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;

public class PagerImageAdapter extends PagerAdapter {

    private Activity _activity;
    /**
     * The caller's list itself; getCount and every tap read it directly.
     */
    private ArrayList<BannerAds> _banners;
    private LayoutInflater inflater;

    public PagerImageAdapter(Activity activity, ArrayList<BannerAds> banners) {
        this._activity = activity;
        this._banners = banners;
    }

    @Override
    public int getCount() {
        return this._banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is the page view returned by instantiateItem, so an identity check is enough;
        // the cast needs the layout root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the page is added to the pager explicitly below.
        View viewLayout = inflater.inflate(R.layout.layout_pager_image, container, false);

        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
        Log.d("Banner", _banners.get(position).getImage());
        Picasso.with(_activity)
                .load(_banners.get(position).getImage())
                .config(Bitmap.Config.RGB_565)
                .error(R.drawable.banner_ph)
                .placeholder(R.drawable.banner_ph)
                .into(imgDisplay);

        // Only position is captured, so the banner is looked up in the list again when the tap
        // happens.
        imgDisplay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.d(_banners.get(position).getTitle(), _banners.get(position).getPathTo() + " " + _banners.get(position).getParams());
                handleClick(_banners.get(position).getTitle(),
                        _banners.get(position).getPathTo(),
                        _banners.get(position).getParams());
            }
        });

        ((ViewPager) container).addView(viewLayout);

        // This view comes back as object in isViewFromObject and destroyItem.
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }

    /**
     * Any exception, such as non-numeric params where an id is expected, a null pathTo or no app
     * able to handle a view intent, is printed and nothing opens. A pathTo matching no case is
     * ignored.
     */
    private void handleClick(String name, String pathTo, String params) {
        try {
            switch (pathTo) {
                case "product":
                    // intent is declared in this first case and only assigned in the later ones,
                    // since a switch body shares one scope, so the later cases depend on this
                    // declaration.
                    Intent intent = new Intent(_activity, ProductDetailsActivity.class);
                    intent.putExtra(ProductDetailsActivity.ARG_PRODUCT_ID, Integer.parseInt(params));
                    _activity.startActivity(intent);
                    break;
                case "category":
                    // A category banner builds its Category from the banner title and the parsed
                    // id.
                    Category category = new Category(name, Integer.parseInt(params));
                    intent = new Intent(_activity, ProductListActivity.class);
                    intent.putExtra(ProductListActivity.ARG_CATEGORY, category);
                    _activity.startActivity(intent);
                    break;
                case "chat":
                    intent = new Intent(_activity, ZopimChatActivity.class);
                    _activity.startActivity(intent);
                    break;
                case "callus":
                    // ACTION_DIAL opens the dialer with params filled in as the number but does
                    // not place the call.
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + params));
                    _activity.startActivity(intent);
                    break;
                case "email":
                    sendEmail(params);
                    break;
                case "restaurant":
                    intent = new Intent(_activity, RestaurantDetailsActivity.class);
                    intent.putExtra(RestaurantDetailsActivity.ARG_RESTAURANT_ID, Integer.parseInt(params));
                    _activity.startActivity(intent);
                    break;
                case "recipe":
                    intent = new Intent(_activity, RecipeDetailsActivity.class);
                    intent.putExtra(RecipeDetailsActivity.ARG_RECIPE_ID, Integer.parseInt(params));
                    _activity.startActivity(intent);
                    break;
                case "video":
                    // params is used as the whole URI and handed to whichever app handles it.
                    _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params)));
                    break;
                case "weblink":
                    CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().build();
                    tabsIntent.launchUrl(_activity, Uri.parse(params));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Addresses the single recipient in str through a chooser, with a fixed subject and a body
     * footer carrying the app's version name. If startActivity throws ActivityNotFoundException, a
     * toast reports that no email client is installed.
     */
    protected void sendEmail(String str) {
        String[] TO = {str};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Dailyfish] Customer Feedback ");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\nSent from Dailyfish on Android " + BuildConfig.VERSION_NAME);

        try {
            _activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(_activity, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
