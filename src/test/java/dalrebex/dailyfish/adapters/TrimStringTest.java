/*
 * Method references to each adapter's static trimString are passed as Trim values to
 * assertPlainCut, which calls each one twice on the same text with a limit of 10 and compares the
 * two results. The adapters are split over two tests, each holding one list of references. A
 * failing assertEquals carries no message, so the report shows the two cuts but not which adapter
 * produced them.
 */
package dalrebex.dailyfish.adapters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each adapter's trimString: with no space at or after the cut, the word-boundary cut is the plain one. */
public class TrimStringTest {
    /** Longer than 10, with no space from index 7 on. */
    private static final String TEXT = "Fresh kingfish";

    /**
     * Mirrors the signature every listed trimString must accept for the method references below to
     * compile, so changing that signature in one adapter breaks this file.
     */
    private interface Trim {
        String trim(String text, int max, boolean atSpace);
    }

    private static void assertPlainCut(Trim... copies) {
        for (Trim copy : copies) {
            // The plain cut is the expected value, so a failure reports what the word-boundary cut
            // returned instead; the loop stops at the first adapter that differs.
            assertEquals(copy.trim(TEXT, 10, false), copy.trim(TEXT, 10, true));
        }
    }

    @Test
    public void theAdaptersFromAddressToOrderCutPlainly() {
        // An adapter with its own trimString is checked only once its reference is added to one of
        // these two lists.
        assertPlainCut(AddressListAdapter::trimString, AvailableCouponsRecyclerAdapter::trimString,
                BasicAddressListAdapter::trimString, CartAppliedCouponRecyclerAdapter::trimString,
                CartCouponRecyclerAdapter::trimString, CartDealsRecyclerAdapter::trimString,
                CartRecyclerAdapter::trimString, CategoryNavgationAdapter::trimString,
                CategorySimpleRecyclerAdapter::trimString, CheckoutAddressRecyclerAdapter::trimString,
                CheckoutProductsRecyclerAdapter::trimString, ConfigurableProductRecyclerAdapter::trimString,
                DeliveryHoursListingAdapter::trimString, DirectionSimpleRecyclerAdapter::trimString,
                FishCoinLogRecyclerAdapter::trimString, GalleryAdapter::trimString,
                IngredientSimpleRecyclerAdapter::trimString, NotificationSimpleRecyclerAdapter::trimString,
                OrderHistoryRecyclerAdapter::trimString, OrderProductsRecyclerAdapter::trimString);
    }

    @Test
    public void theAdaptersFromPaymentToSlotCutPlainly() {
        assertPlainCut(PaymentMethodsRecyclerAdapter::trimString, PlacesSuggestionsRecyclerAdapter::trimString,
                RecipeFilterCategoryRecyclerAdapter::trimString, RecipeFilterSubCategoryRecyclerAdapter::trimString,
                RecipeRecyclerAdapter::trimString, ReferralPointsLogRecyclerAdapter::trimString,
                RelatedRecipesAdapter::trimString, RestaurantRecyclerAdapter::trimString,
                SectionRecyclerAdapter::trimString, SimpleProductRecyclerAdapter::trimString,
                SimpleProductSquareRecycleAdapter::trimString, SlotDateJSONRecyclerAdapter::trimString,
                SlotTimingJSONRecyclerAdapter::trimString);
    }
}
