/*
 * Robolectric tests that take CheckoutActivity through its steps against the ShopServer that
 * Backend.fresh returns, and through the screens it hands off to: address picker and form, web
 * payment page, Razorpay callbacks and the order result. logIn prepares server and session state
 * directly through ConnectionManager calls. The helpers then drive the pager: openCheckout waits
 * for addresses, toPayment moves to page 1 and picks a payment row, and placeOrder goes to page 2
 * and confirms. Outcomes are checked on screen and on the server, through lastOrder.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.adapters.CheckoutAddressRecyclerAdapter;
import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CustomViewPager;
import dalrebex.dailyfish.utils.SessionManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.razorpay.PaymentData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/** Checkout from the cart: address, phone, slot, wallet, payment, review, and each way to pay. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private ShopServer server;
    private SessionManager session;
    /**
     * Direct calls to the server, sent with the session's access code, let tests set up or read
     * server state without a screen.
     */
    private final ConnectionManager api = new ConnectionManager();

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server; the reference is kept so tests can read the OTPs it
        // issued.
        server = Backend.fresh();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    /** Logs in and picks a Kochi delivery location as LoginActivity and LocationByZipActivity do; two packs of tuna in the web cart. */
    private void logIn(String user) throws Exception {
        JSONObject data = Backend.logIn(user);
        // The login answer's quote id goes into the session, which the checkout resets to "0" once
        // an order is placed.
        session.setQuoteId(data.getString("quoteId"));
        // setloc for address 5001 answers with the store that serves it; its id, city and location
        // are copied into the session so the screens treat the user as already located.
        JSONObject store = call("setloc", new JSONObject().put("addressid", 5001)).getJSONObject("store");
        session.setStoreID(store.getInt("storeId"));
        session.setCity(store.getString("city"));
        session.setDeliveryLocation(store.getString("location"));
        // Two of product 111 in store 1's web cart; the tests' totals start from this cart.
        call("store/1/newcart", new JSONObject().put("entity_id", 111).put("qty", 2));
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        // Sends body to path with the session's access code and returns the answer's data object;
        // an answer without data throws a JSONException.
        return new JSONObject(api.getJSONFromUrl(path, body, session.getAccessCode())).getJSONObject("data");
    }

    private JSONObject lastOrder() throws Exception {
        // Takes the first entry of the customer's order list, which the tests treat as the order
        // just placed, then fetches that order's details by its entity_id; an empty list throws.
        int id = new JSONObject(api.getJSONFromUrl("customer/orders", new HashMap<String, String>(), session.getAccessCode()))
                .getJSONArray("data").getJSONObject(0).getInt("entity_id");
        return new JSONObject(api.getJSONFromUrl("customer/order/" + id, new HashMap<String, String>(), session.getAccessCode()))
                .getJSONObject("data");
    }

    /** Started as CartActivity starts it; waits for the address list. */
    private static CheckoutActivity openCheckout() throws Exception {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        // rv_address may not exist until the address step is inflated, so the wait checks for it
        // before counting rows.
        Backend.idleUntil(() -> checkout.findViewById(R.id.rv_address) != null && list(checkout, R.id.rv_address).getChildCount() > 0);
        // The screen must still be open once its addresses have loaded.
        assertFalse(checkout.isFinishing());
        return checkout;
    }

    private static RecyclerView list(CheckoutActivity checkout, int id) {
        return checkout.findViewById(id);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CustomViewPager pager(CheckoutActivity checkout) {
        return checkout.findViewById(R.id.vp_checkout);
    }

    /** The popups show 100 ms late: the latest one once it shows. */
    private static PopupWindow popup() throws Exception {
        // A one-element array lets the lambda hand back the window it found, since captured locals
        // must be effectively final.
        PopupWindow[] found = new PopupWindow[1];
        Backend.idleUntil(() -> {
            // Each check idles 200 ms of main-looper time, past the 100 ms delay, before asking
            // for the latest popup window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            found[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return found[0] != null && found[0].isShowing();
        });
        return found[0];
    }

    /** Continue on the address step (unless past it); pick the payment method at row {@code payment}. */
    private static void toPayment(CheckoutActivity checkout, int payment) throws Exception {
        // Continue is clicked only on page 0, so a caller already on page 1 is not taken further.
        if (pager(checkout).getCurrentItem() == 0) {
            checkout.findViewById(R.id.tv_checkout).performClick();
        }
        // Waits until the payment list has more than payment rows, so getChildAt(payment) exists.
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 1 && list(checkout, R.id.rv_payments).getChildCount() > payment);
        list(checkout, R.id.rv_payments).getChildAt(payment).performClick();
        // Picking a payment loads the product summary; waiting for it makes the next Continue act
        // on a loaded step.
        Backend.idleUntil(() -> list(checkout, R.id.rv_products).getAdapter().getItemCount() > 0);
    }

    /** Through the steps with the first open slot, then Place order: the screen that opens. */
    private static Intent placeOrder(CheckoutActivity checkout, int payment) throws Exception {
        toPayment(checkout, payment);
        checkout.findViewById(R.id.tv_checkout).performClick();
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 2);
        // Continue with a payment picked leads to page 2, the review, whose button then reads
        // Place order.
        assertEquals("Place order", text(checkout, R.id.tv_checkout));
        // Earlier started activities are cleared so the intent picked up after the click is the
        // order's own hand-off.
        shadowOf(checkout).clearNextStartedActivities();
        checkout.findViewById(R.id.tv_checkout).performClick();
        Intent[] next = new Intent[1];
        // Which screen opens depends on the payment row: OrderSuccessActivity for rows that end at
        // once, PaymentWebviewActivity or the Razorpay activity for gateways.
        Backend.idleUntil(() -> (next[0] = shadowOf(checkout).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertResult(Intent result, boolean paid) {
        assertEquals(OrderSuccessActivity.class.getName(), result.getComponent().getClassName());
        // The default for the missing extra is !paid, so an intent without ARG_ORDER_STATUS fails
        // the check whichever result is expected.
        assertEquals(paid, result.getBooleanExtra(OrderSuccessActivity.ARG_ORDER_STATUS, !paid));
    }

    /** Checkout closes on the order result; the server holds the order in that state. */
    private void assertOrderResult(CheckoutActivity checkout, boolean paid, String status) throws Exception {
        // The checkout finishes first; only then are the started result screen and the server's
        // order status checked.
        Backend.idleUntil(checkout::isFinishing);
        assertResult(shadowOf(checkout).getNextStartedActivity(), paid);
        assertEquals(status, lastOrder().getString("status"));
    }

    @Test
    public void cashOnDeliveryWithTheChosenSlotPlacesTheOrderAndEmptiesTheCart() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        // The total of the cart that logIn filled.
        assertEquals("Total ₹520.00", text(checkout, R.id.tv_total));
        checkout.findViewById(R.id.tv_checkout).performClick();
        // Continue from page 0 moves to the slot step, which shows 4 slots.
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 1 && list(checkout, R.id.rv_slots).getChildCount() == 4);
        // No payment method yet: the slot step refuses to go on.
        checkout.findViewById(R.id.tv_checkout).performClick();
        assertEquals("Please select a payment method.", ((TextView) popup().getContentView().findViewById(R.id.tv_message)).getText().toString());
        // popup() is called again here; it returns the same latest window, which is still showing.
        popup().dismiss();

        // The second date row and then its third slot; the slot's text is kept to compare with the
        // review page and the server.
        list(checkout, R.id.rv_dates).getChildAt(1).performClick();
        Backend.idleUntil(() -> list(checkout, R.id.rv_slots).getChildCount() == 4);
        list(checkout, R.id.rv_slots).getChildAt(2).performClick();
        String slot = ((TextView) list(checkout, R.id.rv_slots).getChildAt(2).findViewById(R.id.tv_slot)).getText().toString();
        list(checkout, R.id.rv_payments).getChildAt(0).performClick();
        Backend.idleUntil(() -> list(checkout, R.id.rv_products).getAdapter().getItemCount() > 0);
        checkout.findViewById(R.id.tv_checkout).performClick();
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 2
                && text(checkout, R.id.tv_delivery_slot).equals("Delivery slot: " + slot));
        assertEquals("Cash on delivery", text(checkout, R.id.tv_payment_method));

        checkout.findViewById(R.id.tv_checkout).performClick();
        Backend.idleUntil(checkout::isFinishing);
        Intent result = shadowOf(checkout).getNextStartedActivity();
        assertResult(result, true);
        JSONObject order = lastOrder();
        assertEquals(result.getStringExtra(OrderSuccessActivity.ARG_ORDER_ID), order.getString("increment_id"));
        // Date row 1 arrives on the server as today plus two days, with the chosen slot's text.
        assertEquals(java.time.LocalDate.now().plusDays(2).toString(), order.getString("shipping_arrival_date"));
        assertEquals(slot, order.getString("shipping_arrival_slot"));
        // The placed order empties the web cart, and the session's quote id is reset to "0".
        assertEquals(0, call("store/1/mycart", new JSONObject()).getJSONArray("items").length());
        assertEquals("0", session.getQuoteId());
    }

    @Test
    public void paytmEndsUnpaidAsTheServerSays() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        // Payment row 2 ends with no payment on the result screen and a canceled order on the
        // server.
        Intent result = placeOrder(checkout, 2);
        assertResult(result, false);
        assertEquals("canceled", lastOrder().getString("status"));
    }

    /** PayU: the transaction page the server names, and a result per callback URL. */
    private PaymentWebviewActivity openPayU(CheckoutActivity checkout) throws Exception {
        // Row 3 hands off to PaymentWebviewActivity with the transaction, success and cancel URLs
        // in its extras.
        Intent web = placeOrder(checkout, 3);
        assertEquals(PaymentWebviewActivity.class.getName(), web.getComponent().getClassName());
        PaymentWebviewActivity payu = Robolectric.buildActivity(PaymentWebviewActivity.class, web).setup().get();
        WebView view = payu.findViewById(R.id.wv_payment);
        String page = web.getStringExtra(PaymentWebviewActivity.ARG_TRANSACTION_URL);
        // The WebView's first load is the transaction page.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Fetching that page from the server checks that it names the success callback URL, so the
        // page itself can lead there.
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(web.getStringExtra(PaymentWebviewActivity.ARG_CALLBACK_SUCCESS_URL)));
        }
        return payu;
    }

    /** As the gateway's page leads the WebView to a URL: the WebView fetches it and reports it loaded. */
    private static void navigate(PaymentWebviewActivity payu, String url) throws Exception {
        WebView view = payu.findViewById(R.id.wv_payment);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The WebView loads it (once): the client leaves it to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, url));
        // The last loaded URL is still the transaction page, which confirms that the screen
        // started no load of its own for the callback.
        assertEquals(payu.getIntent().getStringExtra(PaymentWebviewActivity.ARG_TRANSACTION_URL), shadowOf(view).getLastLoadedUrl());
        // The test fetches the URL itself, so the server sees the callback request before the
        // client hears of it.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
        // Reported in the order a WebView uses, started then finished; the screen reacts to the
        // callback URL here and finishes with its result.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
    }

    @Test
    public void payUPaidOnItsPageShowsThePaidOrder() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        PaymentWebviewActivity payu = openPayU(checkout);
        navigate(payu, payu.getIntent().getStringExtra(PaymentWebviewActivity.ARG_CALLBACK_SUCCESS_URL));
        assertTrue(payu.isFinishing());
        assertEquals(RESULT_OK, shadowOf(payu).getResultCode());
        // The payment screen's result intent goes to checkout for the request that started it;
        // checkout then finishes on an order that is processing.
        shadowOf(checkout).receiveResult(payu.getIntent(), RESULT_OK, shadowOf(payu).getResultIntent());
        assertOrderResult(checkout, true, "processing");
    }

    @Test
    public void payUCancelledAsksTheServerAndShowsTheUnpaidOrder() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        PaymentWebviewActivity payu = openPayU(checkout);
        navigate(payu, payu.getIntent().getStringExtra(PaymentWebviewActivity.ARG_CALLBACK_CANCEL_URL));
        // A cancel URL gives RESULT_CANCELED; checkout then shows the unpaid result and the
        // server's order is canceled.
        assertEquals(RESULT_CANCELED, shadowOf(payu).getResultCode());
        shadowOf(checkout).receiveResult(payu.getIntent(), RESULT_CANCELED, shadowOf(payu).getResultIntent());
        assertOrderResult(checkout, false, "canceled");
    }

    /** Razorpay's own screen opens with the order the server made for it: the gateway's reference. */
    private String openRazorpay(CheckoutActivity checkout) throws Exception {
        Intent gateway = placeOrder(checkout, 4);
        // Only the intent for the gateway's activity is checked; that activity is not built.
        assertEquals("com.razorpay.CheckoutActivity", gateway.getComponent().getClassName());
        // The reference is gw_ followed by the newest order's increment_id; the callbacks below
        // pass it as the order id.
        return "gw_" + lastOrder().getString("increment_id");
    }

    /** The gateway's answer as its callback carries it. */
    private static PaymentData answer(String paymentId, String orderId, String signature) {
        // Fixed answers for the callback; any of them may be null, as the failure test passes for
        // the payment id and the signature.
        return new PaymentData() {
            @Override
            public String getPaymentId() {
                return paymentId;
            }

            @Override
            public String getOrderId() {
                return orderId;
            }

            @Override
            public String getSignature() {
                return signature;
            }
        };
    }

    @Test
    public void razorpayPaidIsConfirmedByTheServer() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        String ref = openRazorpay(checkout);
        // Called directly, as the gateway's success callback would be; the order ends as
        // processing.
        checkout.onPaymentSuccess("pay_1", answer("pay_1", ref, "sig"));
        assertOrderResult(checkout, true, "processing");
    }

    @Test
    public void razorpayFailedShowsTheUnpaidOrder() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        String ref = openRazorpay(checkout);
        // Error code 0 with no payment id or signature; the order ends canceled and the result
        // screen shows it unpaid.
        checkout.onPaymentError(0, "Payment Cancelled", answer(null, ref, null));
        assertOrderResult(checkout, false, "canceled");
    }

    @Test
    public void anUnverifiedPhoneIsVerifiedByOtpBeforeTheAddressStep() throws Exception {
        // This account's phone needs an OTP, so Continue opens the OTP popup instead of moving on.
        logIn("ravi.nair@example.com");
        CheckoutActivity checkout = openCheckout();
        checkout.findViewById(R.id.tv_checkout).performClick();
        PopupWindow otp = popup();
        // The server records the OTP it sent for each number; the wait covers the request the
        // popup starts.
        Backend.idleUntil(() -> server.lastOtp("9847012345") != null);
        String code = server.lastOtp("9847012345");
        TextView entry = otp.getContentView().findViewById(R.id.et_otp);
        assertEquals("Verify your mobile number",
                ((TextView) otp.getContentView().findViewById(R.id.tv_title)).getText().toString());

        // The wrong code always differs from the real one: "0000", or "1111" when the real code is
        // "0000".
        entry.setText(code.equals("0000") ? "1111" : "0000");
        otp.getContentView().findViewById(R.id.tv_verify).performClick();
        Backend.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("The OTP is not valid", ShadowToast.getTextOfLatestToast());
        // A wrong code shows exactly one toast and leaves the popup open.
        assertTrue(otp.isShowing());

        entry.setText(code);
        otp.getContentView().findViewById(R.id.tv_verify).performClick();
        Backend.idleUntil(() -> !otp.isShowing());
        // The right code closes the popup and shows a second toast; Continue then reaches page 1.
        assertEquals(2, ShadowToast.shownToastCount());
        checkout.findViewById(R.id.tv_checkout).performClick();
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 1);
    }

    @Test
    public void theIceBagAnswerAndCardOnDeliveryGoWithTheOrder() throws Exception {
        logIn(Backend.EMAIL);
        // Product 901 added to the web cart with quantity 1.
        call("store/1/newcart", new JSONObject().put("entity_id", 901).put("qty", 1));
        // The cart's thermal-bag figures reach the session as the app's cart sync keeps them.
        CartSyncService.startActionFetchCartFromWeb(RuntimeEnvironment.getApplication());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) hands the intent to the service through onStartCommand; the wait that
        // follows covers its work reaching the session.
        Robolectric.buildIntentService(CartSyncService.class, sync).create().startCommand(0, 1);
        Backend.idleUntil(() -> session.getThermalBagCount() == 1);

        CheckoutActivity checkout = openCheckout();
        checkout.findViewById(R.id.tv_checkout).performClick();
        // With one thermal bag in the cart, Continue first shows the Ice bag question.
        PopupWindow question = popup();
        assertEquals("Ice bag", ((TextView) question.getContentView().findViewById(R.id.tv_title)).getText().toString());
        // OK answers it; the order later carries gelice_needed 1.
        question.getContentView().findViewById(R.id.tv_ok).performClick();
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 1);
        // Payment row 1 gives a paid result on screen while the server keeps the order pending.
        assertResult(placeOrder(checkout, 1), true);
        JSONObject order = lastOrder();
        assertEquals("suyati_cardondelivery", order.getString("payment_mode"));
        assertEquals(1, order.getInt("gelice_needed"));
        assertEquals("pending", order.getString("status"));
    }

    @Test
    public void theWalletCreditIsAppliedAndRemoved() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        toPayment(checkout, 0);
        TextView amount = checkout.findViewById(R.id.et_wallet);
        amount.setText("250");
        checkout.findViewById(R.id.tv_apply_wallet).performClick();
        // 250 is refused with this message and the total is left unchanged.
        assertEquals("Enter a valid value", ((TextView) popup().getContentView().findViewById(R.id.tv_message)).getText().toString());
        popup().dismiss();

        amount.setText("50");
        checkout.findViewById(R.id.tv_apply_wallet).performClick();
        Backend.idleUntil(() -> checkout.findViewById(R.id.ll_remove_wallet).getVisibility() == View.VISIBLE);
        // 50 is applied: 520.00 - 50 = 470.00, and the remove row shows; removing it restores
        // 520.00.
        assertEquals("Total ₹470.00", text(checkout, R.id.tv_total));
        checkout.findViewById(R.id.tv_remove_wallet).performClick();
        Backend.idleUntil(() -> checkout.findViewById(R.id.ll_remove_wallet).getVisibility() == View.GONE);
        assertEquals("Total ₹520.00", text(checkout, R.id.tv_total));
    }

    @Test
    public void addressesAreEditedOrAddedAndTheListReloads() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        RecyclerView rows = list(checkout, R.id.rv_address);
        // logIn's account has two saved addresses.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(checkout).getNextStartedActivity();
        assertEquals(EditAddressActivity.class.getName(), edit.getComponent().getClassName());
        // Edit hands that row's Address, id 1, to EditAddressActivity.
        assertEquals(1, ((Address) edit.getParcelableExtra("address")).getId());

        checkout.findViewById(R.id.tv_add_address).performClick();
        Intent add = shadowOf(checkout).getNextStartedActivity();
        assertEquals(LocationByZipActivity.class.getName(), add.getComponent().getClassName());
        // Add starts the picker with ARG_ADD_ADDRESS set to 1.
        assertEquals(1, add.getIntExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 0));
        // What the form saves (a new default address, with no landmark), then its RESULT_OK (forwarded through the picker).
        call("customer/addressesnew", new JSONObject().put("firstname", "Asha").put("lastname", "Menon").put("is_default_shipping", 1)
                .put("street", new org.json.JSONArray().put("9").put("Sea View").put("Beach Road")).put("locations", "Vyttila"));
        // Checkout reloads the list on RESULT_OK; the result intent carries nothing.
        shadowOf(checkout).receiveResult(add, RESULT_OK, new Intent());
        Backend.idleUntil(() -> rows.getChildCount() == 3);
        // It comes first, in the row that showed the chosen address, which stays the chosen one.
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_address_landmark)).getText().toString());
        assertEquals(1, ((CheckoutAddressRecyclerAdapter) rows.getAdapter()).getSelectedAddress().getId());
    }

    @Test
    public void aRowTapReachesTheListenerOnceAndAnEditTapOnlyAsAnEdit() throws Exception {
        logIn(Backend.EMAIL);
        RecyclerView rows = list(openCheckout(), R.id.rv_address);
        List<String> heard = new ArrayList<>();
        ((CheckoutAddressRecyclerAdapter) rows.getAdapter()).setOnItemClickListener(new CheckoutAddressRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                heard.add("row " + position);
            }

            @Override
            public void onEditClick(View view, int position) {
                heard.add("edit " + position);
            }
        });
        rows.getChildAt(1).performClick();
        // The row tap is reported once as row 1, and the edit tap on row 0 only as an edit, so
        // heard is exactly ["row 1", "edit 0"].
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(R.id.tv_edit).performClick();
        assertEquals(Arrays.asList("row 1", "edit 0"), heard);
    }

    @Test
    public void anAddressOfAnotherStoreLeadsToTheCartReviewThatChangesTheLocation() throws Exception {
        logIn(Backend.EMAIL);
        CheckoutActivity checkout = openCheckout();
        // Address row 1 is served by another store; Continue keeps the pager on page 0 and shows
        // the review popup.
        list(checkout, R.id.rv_address).getChildAt(1).performClick();
        checkout.findViewById(R.id.tv_checkout).performClick();
        PopupWindow review = popup();
        assertTrue(((TextView) review.getContentView().findViewById(R.id.tv_addnl_message)).getText().toString()
                .startsWith("This address is served by Thiruvananthapuram hub"));
        assertEquals(0, pager(checkout).getCurrentItem());

        // Review cart moves the session to store 2 and its location, starts CartSyncService and
        // finishes checkout.
        review.getContentView().findViewById(R.id.tv_review_cart).performClick();
        Backend.idleUntil(checkout::isFinishing);
        assertEquals(2, session.getStoreID());
        assertEquals("Pattom", session.getDeliveryLocation());
        assertEquals(CartSyncService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withNoSavedAddressTheAddressFormOpensAndCheckoutGoesOnWithItsAddress() throws Exception {
        logIn(Backend.EMAIL);
        // These two calls leave the account with no saved address, so checkout starts the picker
        // by itself.
        call("customer/addressesnew/1", new JSONObject());
        call("customer/addressesnew/2", new JSONObject());
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        Intent[] add = new Intent[1];
        Backend.idleUntil(() -> (add[0] = shadowOf(checkout).getNextStartedActivity()) != null);
        assertEquals(LocationByZipActivity.class.getName(), add[0].getComponent().getClassName());

        // The picker hands the chosen point to the form, which saves the address and answers for it.
        LocationByZipActivity picker = Robolectric.buildActivity(LocationByZipActivity.class, add[0]).setup().get();
        RecyclerView places = picker.findViewById(R.id.rv_locations);
        // Five places load; the 100 ms idle before the tap lets the list finish binding.
        Backend.idleUntil(() -> places.getAdapter().getItemCount() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        places.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The picker's alert is answered with its negative button, after which the picker starts
        // EditAddressActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditAddressActivity form = Robolectric.buildActivity(EditAddressActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ((TextView) form.findViewById(R.id.et_house_number)).setText("9");
        ((TextView) form.findViewById(R.id.et_house_name)).setText("Sea View");
        ((TextView) form.findViewById(R.id.et_street_name)).setText("Beach Road");
        ((TextView) form.findViewById(R.id.et_landmark)).setText("Near the church");
        // The bottom bar saves; the form finishes with RESULT_OK and a result intent.
        form.findViewById(R.id.ll_bottom_bar).performClick();
        Backend.idleUntil(form::isFinishing);
        assertEquals(RESULT_OK, shadowOf(form).getResultCode());

        // Checkout stays open while the picker and the form run.
        assertFalse(checkout.isFinishing());
        // The form's result goes to checkout under the picker's intent; one address row appears
        // and Continue reaches page 1.
        shadowOf(checkout).receiveResult(add[0], RESULT_OK, shadowOf(form).getResultIntent());
        Backend.idleUntil(() -> checkout.findViewById(R.id.rv_address) != null && list(checkout, R.id.rv_address).getChildCount() == 1);
        checkout.findViewById(R.id.tv_checkout).performClick();
        Backend.idleUntil(() -> pager(checkout).getCurrentItem() == 1);
    }

    @Test
    public void theOrderResultShowsTheOrderAndItsRecipesAndLeadsHomeOrToTheOrders() throws Exception {
        logIn(Backend.EMAIL);
        // The result screen is built from the extras id, order_id and order_status, keyed by these
        // literal names.
        Intent placed = new Intent(RuntimeEnvironment.getApplication(), OrderSuccessActivity.class)
                .putExtra("id", 1).putExtra("order_id", "100000001").putExtra("order_status", true);
        OrderSuccessActivity result = Robolectric.buildActivity(OrderSuccessActivity.class, placed).setup().get();
        RecyclerView recipes = result.findViewById(R.id.rv_recipe_list);
        Backend.idleUntil(() -> recipes.getChildCount() > 0);
        assertEquals("Order #100000001", result.getTitle().toString());
        assertEquals("Thank you!", text(result, R.id.tv_title));
        assertEquals("Status: complete", text(result, R.id.tv_status));

        recipes.getChildAt(0).performClick();
        assertEquals(RecipeDetailsActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        result.findViewById(R.id.tv_continue).performClick();
        Intent home = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Continue resets the task: the flags are exactly NEW_TASK and CLEAR_TASK, nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        result.findViewById(R.id.tv_orders).performClick();
        assertEquals(OrderListActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        // Opening the orders also finishes the result screen.
        assertTrue(result.isFinishing());
    }
}
