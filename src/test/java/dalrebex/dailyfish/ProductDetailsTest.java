/*
 * Opens a product page the way home's first banner does, and checks what it shows: title and local
 * name, three nutrients, two related products, one related recipe, and a gallery of three images.
 * In the second test a guest with no location taps add on a variant, answers the location picker
 * with an address served by store 2, and checks that the page reloads for that store, with the
 * second variant out of stock and still three nutrients.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.utils.SessionManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A product's page from a home banner, its gallery, and its cart buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset backend and a guest session past the first run.
        Backend.fresh();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        session.skipLogin();
        session.setFirstRun(false);
    }

    /** Home's first banner is the seer fish: its page as the banner opens it. */
    private static ProductDetailsActivity openFromBanner() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager banners = home.findViewById(R.id.vp_banners);
        // Waits for banner page views and not just the count, because the click below targets an
        // image inside child 0.
        Backend.idleUntil(() -> banners.getAdapter().getCount() > 0 && banners.getChildCount() > 0);
        banners.getChildAt(0).findViewById(R.id.imgDisplay).performClick();
        // The product page is built from the intent the banner click started.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView variants = details.findViewById(R.id.rv_sub_product);
        // Two laid-out variant rows mark the page as loaded.
        Backend.idleUntil(() -> variants.getChildCount() == 2);
        return details;
    }

    /**
     * Counts the adapter items of the RecyclerView with the given id.
     */
    private static int count(ProductDetailsActivity details, int list) {
        return ((RecyclerView) details.findViewById(list)).getAdapter().getItemCount();
    }

    @Test
    public void detailsShowVariantsNutrientsRelatedAndTheGallery() throws Exception {
        ProductDetailsActivity details = openFromBanner();
        assertEquals("Seer fish", details.getTitle().toString());
        assertEquals("Neymeen", ((TextView) details.findViewById(R.id.tv_local_name)).getText().toString());
        assertEquals(3, count(details, R.id.rv_nutrients));
        assertEquals(2, count(details, R.id.rv_related_products));
        assertEquals(1, count(details, R.id.rv_related_recipe));

        details.findViewById(R.id.iv_product_image).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> images = intent.getStringArrayListExtra("product_gallery");
        // The product's image, then its two gallery pictures.
        assertEquals(3, images.size());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        assertEquals("Seer fish", gallery.getTitle().toString());
        RecyclerView thumbnails = gallery.findViewById(R.id.rv_gallery);
        // One thumbnail for each of the three images passed in.
        assertEquals(3, thumbnails.getAdapter().getItemCount());
    }

    @Test
    public void aStoreChangeReloadsThePageWithoutDoublingItsNutrients() throws Exception {
        ProductDetailsActivity details = openFromBanner();
        RecyclerView variants = details.findViewById(R.id.rv_sub_product);
        // A guest without a location: adding opens the picker.
        variants.getChildAt(0).findViewById(R.id.ll_add).performClick();
        // The add button starts the picker for a result, which is the intent answered below.
        ShadowActivity.IntentForResult picker = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(LocationByZipActivity.class.getName(), picker.intent.getComponent().getClassName());

        // Pattom is served by the second store, where the 1 kg steaks are sold out.
        Intent result = new Intent().putExtra("address",
                new Address(5005, "695004", "Thiruvananthapuram", "8.5241", "76.9366", "TVM-1", "", "PTM", ""));
        // Answers the picker with the Pattom address; the wait then checks that the session moved
        // to store 2 and that the variants were redrawn.
        shadowOf(details).receiveResult(picker.intent, RESULT_OK, result);
        Backend.idleUntil(() -> session.getStoreID() == 2 && variants.getChildCount() == 2
                && variants.getChildAt(1).findViewById(R.id.tv_out_of_stock).getVisibility() == View.VISIBLE);
        // Still three nutrients after the reload, so reloading replaces the list instead of adding
        // to it.
        assertEquals(3, count(details, R.id.rv_nutrients));
    }
}
