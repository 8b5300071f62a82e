/*
 * Runs a three-page checkout: delivery address, then delivery slot and payment method, then order
 * review. It ends by handing the placed order to one of several payment paths. initiateCheckout
 * loads addresses, slots, payment methods and totals from the server and builds the fragments.
 * Each Continue press on pages 0 and 1 posts that page's choice, and the pager only moves forward
 * in the response handler. placeOrder turns the cart quote into an order, and processPayment picks
 * the payment path from the returned payment_mode. Every path ends on OrderSuccessActivity, using
 * the id and orderID fields that processPayment stores first.
 */
package dalrebex.dailyfish;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.models.Address;
import dalrebex.dailyfish.popup.CartReviewPopup;
import dalrebex.dailyfish.popup.MessageBarButtonPopup;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.MobileNumberVerificationPopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.sync.CartSyncService;
import dalrebex.dailyfish.utils.CustomViewPager;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.badoualy.stepperindicator.StepperIndicator;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment callbacks and the Razorpay result callbacks all land here, so this activity owns every
 * server call of the flow. It also owns the shared state they depend on: quoteID, isVerified,
 * iceBagRequired and the stored order identifiers. The three fragments only report choices; they
 * never talk to the server themselves in the code shown here.
 */
public class CheckoutActivity extends AppCompatActivity implements CheckoutDeliveryFragment.OnFragmentInteractionListener, CheckoutSlotFragment.OnFragmentInteractionListener, CheckoutOrderFragment.OnFragmentInteractionListener, PaymentResultWithDataListener {

    /**
     * Request code for both the edit-address and add-address screens; a RESULT_OK under this code
     * reloads checkout in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT_ADDRESS = 101;
    /**
     * Request code for the payment web view started by processPayment; its result decides which
     * outcome screen is shown.
     */
    private static final int REQUEST_CODE_WEB_PAYMENT = 102;
    /**
     * Copied from the session in the initiateCheckout response and sent as "quoteId" in every
     * later step body. It stays null until that first response arrives.
     */
    private String quoteID;
    private Toolbar mToolbar;
    private StepperIndicator siProgressIndicator;

    /**
     * Created on the first setupViewPager call and reused on later rebuilds, so page order stays
     * delivery, slot, order.
     */
    private ViewPagerAdapter mSectionsPagerAdapter;

    /**
     * Fragment fields stay null until the first successful initiateCheckout response.
     * onCheckoutClick on pages 1 and 2 and several response handlers dereference slotFragment
     * without a check.
     */
    private CheckoutDeliveryFragment deliveryFragment;
    private CheckoutSlotFragment slotFragment;
    private CheckoutOrderFragment orderFragment;
    private CustomViewPager vpCheckout;
    private LinearLayout llBottomBar;
    /**
     * Bottom-bar labels: item count, grand total, and the action button whose text switches
     * between continue and place order depending on the page.
     */
    private TextView tvItems, tvTotal, tvCheckout;


    private SessionManager sessionManager;
    private ProgressDialog progressDialog;

    /**
     * Shown from page 0 when isVerified is false. Its resend and verify callbacks call generateOTP
     * and verifyOTP.
     */
    MobileNumberVerificationPopup mobileNumberVerificationPopup;
    /**
     * Gate for leaving page 0. It is seeded from the session, replaced by the server's
     * phone_verified flag in initiateCheckout, and set true by a successful verifyOTP.
     */
    boolean isVerified = false;
    private ConnectionManager connectionManager;
    /**
     * Answer to the ice-bag prompt. -1 means not yet asked or answered, 1 means confirmed and 0
     * means declined. placeOrder sends -1 as 0.
     */
    private int iceBagRequired = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        connectionManager = new ConnectionManager();
        sessionManager = new SessionManager(this);

        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up arrow goes through onBackPressed, so it steps back one checkout page
        // instead of closing the screen outright.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        siProgressIndicator = findViewById(R.id.si_progress_indicator);
        vpCheckout = findViewById(R.id.vp_checkout);
        llBottomBar = findViewById(R.id.ll_bottom_bar);
        tvItems = findViewById(R.id.tv_items);
        tvTotal = findViewById(R.id.tv_total);
        tvCheckout = findViewById(R.id.tv_checkout);

        // onPopupDone is left empty. Resend asks the server for a new code, and verify posts the
        // typed code. The popup is only dismissed from verifyOTP's success branch.
        mobileNumberVerificationPopup = new MobileNumberVerificationPopup(this, new MobileNumberVerificationPopup.OnPopupInteractionListener() {
            @Override
            public void onPopupDone(PopupWindow dialog, int requestCode) {
            }

            @Override
            public void OnResend(PopupWindow dialog, int requestCode) {
                generateOTP();
            }

            @Override
            public void onVerify(PopupWindow dialog, int requestCode, String code) {
                verifyOTP(code);
            }
        });
        // Provisional value only: the initiateCheckout response overwrites it with the server's
        // phone_verified flag.
        isVerified = sessionManager.getPhoneVerifiedStatus();

        tvCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutClick();
            }
        });
        // The pager has no adapter until this request's response runs setupViewPager. Until then
        // the page index is 0 and the button reads continue.
        initiateCheckout();

    }

    @Override
    public void onPaymentMethodUpdate(String paymentCode) {
        // The slot fragment reports a chosen payment code; the server call fills the order review
        // page with items, charges and the selected slot.
        setPaymentMethods(paymentCode);
    }

    @Override
    public void onApplyCredit(double amount) {
        // Forwards the credit amount chosen in the slot fragment; the response updates totals and
        // the applied wallet amount.
        applyCreditPoints(amount);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onEditAddress(Address address) {
        // The selected address is passed to the edit screen. A RESULT_OK reloads checkout so the
        // edited address and any changed totals are fetched again.
        Intent in = new Intent(this, EditAddressActivity.class);
        in.putExtra(EditAddressActivity.ARG_ADDRESS, address);
        startActivityForResult(in, REQUEST_CODE_EDIT_ADDRESS);
    }

    @Override
    public void onAddAddress() {

        // Opens the zip-code location screen in add-address mode with the same request code, so a
        // RESULT_OK also reruns initiateCheckout.
        startActivityForResult(new Intent(this, LocationByZipActivity.class)
                .putExtra(LocationByZipActivity.ARG_ADD_ADDRESS, 1), REQUEST_CODE_EDIT_ADDRESS);
    }

    @Override
    public void onAmountUpdate(double amount, int count) {
        // Lets a fragment push new totals into the bottom bar without a server round trip.
        tvTotal.setText(getResources().getString(R.string.format_price_total, amount));
        tvItems.setText(getResources().getString(R.string.format_items, count));
    }

    @Override
    public void onBackPressed() {
        // Steps back one page while not on the first page. Only on page 0 does back leave the
        // activity.
        if (vpCheckout.getCurrentItem() != 0) {
            vpCheckout.MovePrevious();
        } else {
            super.onBackPressed();
        }
        // Relabels the button from the page after the move. For example, backing from page 2 to
        // page 1 shows continue again.
        if (vpCheckout.getCurrentItem() != 0 && vpCheckout.getCurrentItem() != 1) {
            tvCheckout.setText(getResources().getString(R.string.place_order));
        } else {
            tvCheckout.setText(getResources().getString(R.string.string_continue));
        }
    }

    /**
     * Dispatches on the current page. Page 0 checks verification and the ice-bag question, then
     * posts the address. Page 1 needs a payment method before posting the slot. Page 2 places the
     * order. No branch moves the pager itself: setAddress and setShippingSlot advance it only in
     * their success handlers, so a failed request leaves the user on the same page.
     */
    private void onCheckoutClick() {
        if (vpCheckout.getCurrentItem() == 0) {
            if (!isVerified) {
                // The popup opens and a code is requested in one step, so the user does not have
                // to press resend for the first code.
                mobileNumberVerificationPopup.showPopUpWindow();
                generateOTP();

            } else if (sessionManager.isThermalBagEnabled() && ((sessionManager.getThermalBagCount() > 0 && iceBagRequired == -1) || CartFragment.haveThermalBag == 1)) {
                // The prompt appears when the thermal-bag feature is on and either the session has
                // a positive bag count with no answer yet, or CartFragment's static haveThermalBag
                // is 1. Both buttons continue to setAddress; the answer only changes what
                // placeOrder sends. Declining also clears haveThermalBag, so the prompt is not
                // shown again on the next press.
                new MessageBarButtonPopup(this, new MessageBarButtonPopup.OnPopupInteractionListener() {
                    @Override
                    public void onPopupDone(PopupWindow dialog) {
                    }

                    @Override
                    public void onOkClick(PopupWindow dialog) {
                        iceBagRequired = 1;
                        setAddress();
                    }

                    @Override
                    public void onCancelClick(PopupWindow dialog) {
                        CartFragment.haveThermalBag = 0;
                        iceBagRequired = 0;
                        setAddress();
                    }
                }).showPopUpWindow(R.string.ice_bag_title, R.string.ice_bag_message, R.string.confirm, R.string.cancel);
            } else {
                setAddress();
            }
        } else if (vpCheckout.getCurrentItem() == 1) {
            // A missing payment key blocks the slot step; the selected date and slot are not
            // checked here and go to the server as the fragment returns them.
            if (slotFragment.getSelectedPaymentKey() == null) {
                new MessagePopup(this).showPopUpWindow(R.string.prompt_select_payment_method);
            } else {
                setShippingSlot();
            }

        } else if (vpCheckout.getCurrentItem() == 2) {

            // Uses the payment key chosen on page 1; the order response later decides the payment
            // path through its own payment_mode field.
            placeOrder(slotFragment.getSelectedPaymentKey());
        }
        // This runs before any response arrives, so it reflects the page the click started on.
        // showProgress refreshes the label again when the request finishes.
        if (vpCheckout.getCurrentItem() != 0 && vpCheckout.getCurrentItem() != 1) {
            tvCheckout.setText(getResources().getString(R.string.place_order));
        } else {
            tvCheckout.setText(getResources().getString(R.string.string_continue));
        }
    }


    /**
     * Keeps two parallel lists, so index i gives both the fragment and its step title. addFragment
     * and clear change both lists together so their lengths stay equal.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to size-1 throw, so the pager must not ask for more pages than
            // getCount reports.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Empties both lists. Callers must notify the pager afterwards, as setupViewPager does, so
         * it drops the old page count.
         */
        public void clear() {
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * Fills the adapter in a fixed order: 0 delivery, 1 slot, 2 order. onCheckoutClick,
     * onBackPressed and showProgress all use these indices. Titles come from the checkout_steps
     * array at the same indices, so that array needs at least three entries.
     */
    private void setupViewPager(CustomViewPager viewPager) {
        if (mSectionsPagerAdapter == null) {
            mSectionsPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        }
        mSectionsPagerAdapter.clear();
        // Notifying right after clear makes the pager see zero pages before the three fragments
        // are added again.
        mSectionsPagerAdapter.notifyDataSetChanged();
        mSectionsPagerAdapter.addFragment(deliveryFragment, getResources().getStringArray(R.array.checkout_steps)[0]);
        mSectionsPagerAdapter.addFragment(slotFragment, getResources().getStringArray(R.array.checkout_steps)[1]);
        mSectionsPagerAdapter.addFragment(orderFragment, getResources().getStringArray(R.array.checkout_steps)[2]);

        viewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping is off, so only MoveNext and MovePrevious change the page, and each forward move
        // follows a successful server step.
        viewPager.setPagingEnabled(false);
        // The stepper indicator follows the pager, so it shows the current step without separate
        // bookkeeping.
        siProgressIndicator.setViewPager(viewPager);
    }


    /**
     * Posts method "items" to the store's checkout endpoint and reads totals, addresses, delivery
     * slots, payment methods and wallet amount. If the delivery fragment already has a selected
     * address, the existing fragments are refreshed in place and the current page is kept.
     * Otherwise all three fragments are rebuilt and the pager restarts at page 0. It runs on
     * create, after an address result, and from the no-internet retry.
     */
    private void initiateCheckout() {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("method", "items");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is scoped by the store id held in the session, so a store change in
        // changeDeliveryLocation sends later requests to a different path.
        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/checkout";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject object = response.getJSONObject("data");
                            // Overrides the session value, so the server's flag decides whether
                            // page 0 asks for a code.
                            isVerified = object.getInt("phone_verified") == 1;
                            // The quote id comes from the session, not from this response, and is
                            // reused by every later step.
                            quoteID = sessionManager.getQuoteId();
                            JSONObject summary = object.getJSONObject("summery");
                            tvTotal.setText(getResources().getString(R.string.format_price_total, summary.getDouble("grand_total")));
                            tvItems.setText(getResources().getString(R.string.format_items, summary.getInt("items_count")));
                            JSONObject quickinfo = object.getJSONObject("quickinfo");
                            JSONArray addresses = quickinfo.getJSONArray("addresses");
                            ArrayList<Address> addressArrayList = new ArrayList<>();
                            for (int i = 0; i < addresses.length(); i++) {
                                addressArrayList.add(new Address(addresses.getJSONObject(i)));
                            }
                            // With no saved addresses, the add-address flow opens. A RESULT_OK from
                            // it reruns initiateCheckout through onActivityResult.
                            if (addresses.length() <= 0) {
                                onAddAddress();
                            }
                            // Refresh path: the fragments keep their state and page, and only
                            // their data lists and wallet amount are replaced.
                            if (deliveryFragment != null && deliveryFragment.getSelectedAddress() != null) {
                                deliveryFragment.setAddressArray(addressArrayList);
                                slotFragment.setSlotArray(quickinfo.getJSONArray("delivery_slots"));
                                slotFragment.setPaymentsArray(quickinfo.getJSONArray("payment_methods"));
                                slotFragment.setWalletAmount(quickinfo.getDouble("walletAmount"));

                            } else {
                                // Rebuild path: slot data goes to the fragment as JSON strings
                                // through newInstance, and the old views are removed before the
                                // new adapter is attached.
                                deliveryFragment = CheckoutDeliveryFragment.newInstance(addressArrayList);
                                slotFragment = CheckoutSlotFragment.newInstance(quickinfo.getJSONArray("delivery_slots").toString(), quickinfo.getJSONArray("payment_methods").toString(), quickinfo.getDouble("walletAmount"));
                                orderFragment = CheckoutOrderFragment.newInstance();

                                vpCheckout.removeAllViews();
                                setupViewPager(vpCheckout);
                            }
                            // Checkout closes if, after this response, the delivery fragment has
                            // no selected address, unless it waits for a new one.
                            if (addresses.length() > 0 && (deliveryFragment == null || deliveryFragment.getSelectedAddress() == null)) {
                                finish();
                            }
                            // Any exception here is swallowed, for example when the slot fragment
                            // cannot yet update its views, so the progress dialog still closes
                            // below.
                            try {
                                slotFragment.resetViewOnTotalUpdate(summary.getDouble("grand_total"));
                            } catch (Exception ex) {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached after a JSONException as well, since that catch falls through.
                        // Other runtime exceptions in the block would skip it and leave the dialog
                        // showing.
                        showProgress(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shared error pattern, repeated in most requests here. With no network response,
                // a dialog offers a retry that calls the same method again. A 444 status logs the
                // user out, and a 300 status opens add-address. Any other status shows the
                // server's data.messages.error texts joined with no separator, so "A" and "B"
                // display as "AB". If the body does not parse, only a stack trace is printed.
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            initiateCheckout();
                        }
                    }, 1).showDialog();

                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();
                } else if (networkResponse.statusCode == 300) {
                    // Status 300 sends the user to the add-address flow, and a RESULT_OK reloads
                    // checkout.
                    onAddAddress();
                } else {
                    try {
                        // new String(byte[]) decodes the body with the platform default charset.
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        JSONArray errorArray = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String text = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            text += errorArray.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(CheckoutActivity.this).showPopUpWindow(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            // The session token is read when the request is sent, so a token changed by another
            // screen is picked up without rebuilding the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        // DefaultRetryPolicy with timeout NETWORK_TIMEOUT, one retry and backoff multiplier 1.0,
        // so the single retry waits the same timeout. The request then runs on the app-wide queue
        // from DailyFishSingleton.
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }


    /**
     * Returns the delivery fragment's selected address JSON with customer_address_id copied from
     * entity_id, for example entity_id 42 gives customer_address_id 42. The key is added to the
     * object the fragment returns. A missing or non-integer entity_id is ignored and the object
     * comes back without the extra key. It needs deliveryFragment to be set.
     */
    public JSONObject getAddressJSON() {
        JSONObject address = deliveryFragment.getSelectedAddressJSON();
        try {
            address.put("customer_address_id", address.getInt("entity_id"));
        } catch (JSONException e) {

        }
        return address;
    }

    /**
     * Posts method "set_address" with the selected shipping address and quoteId to checkoutnew1.
     * On success it updates totals and the applied wallet amount, then moves to page 1. A 493
     * status opens a cart review popup whose change-address action calls changeDeliveryLocation.
     */
    private void setAddress() {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("method", "set_address");
            JSONObject order = new JSONObject();
            order.put("shipping_address", getAddressJSON());
            requestBody.put("order", order);
            requestBody.put("quoteId", quoteID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/checkoutnew1";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Closing the dialog first relabels the button from page 0, before
                        // MoveNext; continue still fits page 1.
                        showProgress(false);
                        try {
                            JSONObject summary = response.getJSONObject("data").getJSONObject("summery");
                            tvTotal.setText(getResources().getString(R.string.format_price_total, summary.getDouble("grand_total")));
                            tvItems.setText(getResources().getString(R.string.format_items, summary.getInt("items_count")));
                            try {
                                // Only the credit update is skipped when credit_amount is missing,
                                // so totals and the page move still happen.
                                slotFragment.setAppliedWalletAmount(summary.getDouble("credit_amount"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                slotFragment.resetViewOnTotalUpdate(summary.getDouble("grand_total"));
                            } catch (Exception ex) {

                            }
                            // Reached only when the summary parsed. A JSONException above keeps
                            // the user on page 0 with no message shown.
                            vpCheckout.MoveNext();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            setAddress();
                        }
                    }, 1).showDialog();

                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();

                } else if (networkResponse.statusCode == 493) {
                    // The popup is built before parsing so it can be shown either way: with the
                    // first server error message, or with its default text when the body does not
                    // parse.
                    CartReviewPopup cartReviewPopup = new CartReviewPopup(CheckoutActivity.this, new CartReviewPopup.OnPopupInteractionListener() {
                        @Override
                        public void onPopupDone(PopupWindow dialog) {

                        }

                        @Override
                        public void onChangeAddress(PopupWindow dialog) {
                            changeDeliveryLocation();
                        }
                    });

                    try {
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        // Only the first entry of the error array is shown here, unlike the joined
                        // messages in the other branches.
                        String message = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error").getJSONObject(0).getString("message");
                        cartReviewPopup.showPopUpWindow(message);

                    } catch (JSONException e) {
                        cartReviewPopup.showPopUpWindow();
                    }

                } else {
                    try {
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        JSONArray errorArray = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String text = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            text += errorArray.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(CheckoutActivity.this).showPopUpWindow(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts method "set_slot" with the slot fragment's selected date and slot. On success it moves
     * to page 2 and asks the slot fragment to apply its default payment method, which fills the
     * order review page.
     */
    private void setShippingSlot() {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("method", "set_slot");
            JSONObject order = new JSONObject();
            order.put("shipping_arrival_date", slotFragment.getSelectedDate());
            order.put("shipping_arrival_slot", slotFragment.getSelectedSlot());

            requestBody.put("order", order);
            requestBody.put("quoteId", quoteID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/checkoutnew1";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The label is set from page 1 before MoveNext, so on page 2 it reads
                        // continue until the next showProgress call or click relabels it.
                        showProgress(false);
                        try {
                            // only proceeds when the response carries a "data" object
                            response.getJSONObject("data");
                            vpCheckout.MoveNext();
                            try {
                                // Called after the move to the review page; any exception is
                                // printed and the page change stands.
                                slotFragment.callDefaultPaymentMethod();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            setShippingSlot();
                        }
                    }, 1).showDialog();


                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        JSONArray errorArray = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String text = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            text += errorArray.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(CheckoutActivity.this).showPopUpWindow(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts method "payment_method" with the chosen code. The response fills the order review
     * fragment: items with their image base_url, summary, applied coupons, payment name, shipping
     * charge and chosen date and slot. These setters share one try block, so the first missing key
     * skips all later ones, while totals above are already updated.
     */
    private void setPaymentMethods(final String paymentCode) {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("method", "payment_method");
            JSONObject order = new JSONObject();
            order.put("payment_method", paymentCode);
            requestBody.put("order", order);
            requestBody.put("quoteId", quoteID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/checkoutnew1";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject object = response.getJSONObject("data");
                            JSONObject summary = object.getJSONObject("summery");
                            tvTotal.setText(getResources().getString(R.string.format_price_total, summary.getDouble("grand_total")));
                            tvItems.setText(getResources().getString(R.string.format_items, summary.getInt("items_count")));
                            try {
                                // orderSummery is re-read from the response for each setter; every
                                // key read here must exist for the later setters to run.
                                orderFragment.setProductArray(object.getJSONObject("orderSummery").getJSONArray("items"), object.getJSONObject("orderSummery").getString("base_url"));
                                orderFragment.setSummary(summary);
                                orderFragment.setDiscountsArray(object.getJSONObject("orderSummery").getJSONObject("info").getJSONArray("appliedCoupons"));
                                // The displayed payment name comes from the slot fragment's
                                // current selection, not from the response.
                                orderFragment.setPaymentMethod(slotFragment.getSelectedPaymentName());
                                orderFragment.setDeliveryCharge(object.getJSONObject("orderSummery").getJSONObject("info").getDouble("shipping_charge"));
                                orderFragment.setShipmentMethod(object.getJSONObject("orderSummery").getJSONObject("info").getString("selectedDate"), object.getJSONObject("orderSummery").getJSONObject("info").getString("selectedTimeSlot"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                slotFragment.resetViewOnTotalUpdate(summary.getDouble("grand_total"));
                            } catch (Exception ex) {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            // The retry reuses the captured paymentCode, so it resends the same
                            // choice even if the selection has changed since.
                            setPaymentMethods(paymentCode);
                        }
                    }, 1).showDialog();

                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        JSONArray errorArray = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String text = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            text += errorArray.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(CheckoutActivity.this).showPopUpWindow(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts method "credits" with the amount to apply. The response updates totals and the slot
     * fragment's applied wallet amount, and leaves the current page as it is.
     */
    private void applyCreditPoints(final double credits) {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("method", "credits");
            JSONObject order = new JSONObject();
            order.put("credits", credits);
            requestBody.put("order", order);
            requestBody.put("quoteId", quoteID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/checkoutnew1";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject summary = response.getJSONObject("data").getJSONObject("summery");
                            tvTotal.setText(getResources().getString(R.string.format_price_total, summary.getDouble("grand_total")));
                            tvItems.setText(getResources().getString(R.string.format_items, summary.getInt("items_count")));
                            try {
                                slotFragment.setAppliedWalletAmount(summary.getDouble("credit_amount"));
                            } catch (Exception ex) {
                                ex.printStackTrace();

                            }
                            try {
                                slotFragment.resetViewOnTotalUpdate(summary.getDouble("grand_total"));
                            } catch (Exception ex) {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            applyCreditPoints(credits);
                        }
                    }, 1).showDialog();

                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        JSONArray errorArray = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String text = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            text += errorArray.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(CheckoutActivity.this).showPopUpWindow(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts method "placeOrder" to the checkout endpoint, not checkoutnew1, with the payment key
     * and gelice_needed from the ice-bag answer. Example: an unanswered prompt (-1) sends 0, and a
     * confirmed one sends 1. The response's order object goes to processPayment.
     */
    private void placeOrder(final String paymentKey) {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("method", "placeOrder");
            JSONObject order = new JSONObject();
            order.put("payment_method", paymentKey);
            // Maps the -1 "not asked" state to 0, so the server only receives 0 or 1.
            if (iceBagRequired != -1) {
                order.put("gelice_needed", iceBagRequired);
            } else {
                order.put("gelice_needed", 0);
            }
            requestBody.put("order", order);
            requestBody.put("quoteId", quoteID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/checkout";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject object = response.getJSONObject("data").getJSONObject("order");
                            // processPayment may start another activity and call finish, but
                            // finish does not stop this method, so the quote reset and cart
                            // refetch below still run.
                            processPayment(object.getInt("id"), object.getString("orderId"), object);
                            // Resets the session quote to "0" once an order exists, so later cart
                            // actions do not reuse the placed quote.
                            sessionManager.setQuoteId("0");
                            CartSyncService.startActionFetchCartFromWeb(CheckoutActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // The cart is refetched on every failure too, so the cart screen reflects the
                // server state whether or not the order was created.
                CartSyncService.startActionFetchCartFromWeb(CheckoutActivity.this);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            placeOrder(paymentKey);
                        }
                    }, 1).showDialog();

                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONObject errors = new JSONObject(new String(networkResponse.data));
                        JSONArray errorArray = errors.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String text = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            text += errorArray.getJSONObject(i).getString("message");
                        }
                        new MessagePopup(CheckoutActivity.this).showPopUpWindow(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        // placing an order is never retried automatically
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return BuildConfig.NETWORK_TIMEOUT;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts the selected address's entity_id to the global setlocnew endpoint, which has no store
     * id in its path. The returned store's city, location and id go into the session. If the store
     * id changed, the web cart is refreshed and checkout closes; otherwise the user stays on page
     * 0. Error statuses other than no response and 444 are ignored silently.
     */
    private void changeDeliveryLocation() {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {

            // getAddressJSON adds customer_address_id to the selected address as a side effect;
            // only entity_id is sent.
            requestBody.put("addressid", getAddressJSON().getInt("entity_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "setlocnew";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject object = response.getJSONObject("data");
                            JSONObject store = object.getJSONObject("store");

                            sessionManager.setCity(store.getString("city"));
                            Log.d("HHHH", "location: " + store.getString("location"));
                            sessionManager.setDeliveryLocation(store.getString("location"));
                            // The old store id is read before it is overwritten so the change can
                            // be detected. For example, old 3 and new 5 closes checkout, while 3
                            // and 3 keeps it open.
                            int storeId = sessionManager.getStoreID();
                            sessionManager.setStoreID(store.getInt("storeId"));

                            if (storeId != store.getInt("storeId")) {
                                CartSyncService.startActionRefreshWebCart(CheckoutActivity.this);
                                finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            changeDeliveryLocation();
                        }
                    }, 1).showDialog();

                } else if (networkResponse.statusCode == 444) {

                    sessionManager.logoutUser();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Asks the store's otp endpoint for a new code with a GET. The Status value is read but not
     * used. Only a missing network response is reported, through the retry dialog; HTTP error
     * statuses show nothing.
     */
    private void generateOTP() {
        showProgress(true);

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/otp";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            response.getJSONObject("data").getString("Status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            generateOTP();
                        }
                    }, 1).showDialog();

                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Posts the typed code to the same otp endpoint. The server's Message is always toasted. A
     * Status equal to "200", compared as text and ignoring case, sets isVerified and dismisses the
     * popup; any other status leaves the popup open for another try. The user must press continue
     * again to move on.
     */
    private void verifyOTP(final String code) {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("otp", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/otp";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject object = response.getJSONObject("data");
                            String status = object.getString("Status");
                            String message = object.getString("Message");

                            Toast.makeText(CheckoutActivity.this, message, Toast.LENGTH_LONG).show();

                            if (status.equalsIgnoreCase("200")) {
                                // The flag is set in memory only here; the session value is
                                // refreshed elsewhere, and initiateCheckout replaces this flag
                                // with the server value when it reruns.
                                isVerified = true;
                                mobileNumberVerificationPopup.dismiss();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse == null) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            verifyOTP(code);
                        }
                    }, 1).showDialog();

                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Reports a Paytm outcome to the server and picks the result screen from the HTTP result
     * alone. Any successful response shows status true whatever its body, and any error shows
     * false. It reads the id and orderID stored by processPayment.
     */
    private void updatePayTM(final JSONObject requestBody) {
        showProgress(true);


        String url = BuildConfig.BASE_URL + "paytm/";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);

                        Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                        intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                        intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                        intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, true);
                        startActivity(intent);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                startActivity(intent);
                finish();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Asks the server for the PayU result of the given order. A data.code of "202" shows a
     * successful order. Any other code, an unparsable body or a request error shows a failed
     * order, and each branch then closes checkout.
     */
    private void updatePayUMoney(final String orderId) {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("ORDERID", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "payu/";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject object = response.getJSONObject("data");
                            String code = object.getString("code");

                            if (code.equalsIgnoreCase("202")) {
                                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, true);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                            intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                            intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                            intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                startActivity(intent);
                finish();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Sends the Razorpay outcome label, the gateway fields and the order id under the key
     * magento_order_id. The screen shown depends only on the server's reply: data.code "202" means
     * success and anything else means failure, whichever label the client sent.
     */
    private void updateRazorPay(final String status, final JSONObject response, final String order_id) {
        showProgress(true);


        JSONObject requestBody = new JSONObject();
        try {

            requestBody.put("status", status);
            requestBody.put("response", response);
            requestBody.put("magento_order_id", order_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "razorpay/";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgress(false);
                        try {
                            JSONObject object = response.getJSONObject("data");
                            String code = object.getString("code");

                            if (code.equalsIgnoreCase("202")) {
                                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, true);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                                startActivity(intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                            intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                            intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                            intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);

                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                startActivity(intent);
                finish();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, 1, 1.0f));
        DailyFishSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Creates the dialog lazily on first use and reuses it afterwards. Each call also relabels the
     * button from the current page, so every request start and end brings the label in line with
     * the page: page 2 shows place order, and pages 0 and 1 show continue.
     */
    private void showProgress(boolean value) {
        if (value) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        if (vpCheckout.getCurrentItem() != 0 && vpCheckout.getCurrentItem() != 1) {
            tvCheckout.setText(getResources().getString(R.string.place_order));
        } else {
            tvCheckout.setText(getResources().getString(R.string.string_continue));
        }
    }

    /**
     * Written by processPayment before any payment path starts. They are read by every later
     * outcome path: Paytm, PayU, Razorpay callbacks and the web payment result.
     */
    private int id;
    private String orderID;

    /**
     * Stores the order identifiers, then branches on payment_mode, ignoring case. Cash or card on
     * delivery goes straight to a successful order screen. paytm_cc starts the Paytm SDK with
     * fields copied from payment_data. payucheckout_shared opens the payment web view for a
     * result. razorpay opens Razorpay checkout. An unknown mode, or any missing key, shows the
     * checkout error popup.
     */
    public void processPayment(int id, String orderID, JSONObject object) {
        this.id = id;
        this.orderID = orderID;
        try {
            if (object.getString("payment_mode").equalsIgnoreCase("cashondelivery") || object.getString("payment_mode").equalsIgnoreCase("suyati_cardondelivery")) {
                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, true);
                startActivity(intent);
                finish();
            } else if (object.getString("payment_mode").equalsIgnoreCase("paytm_cc")) {
                // Uses the Paytm production environment; each of the listed payment_data keys must
                // be present, or the JSONException branch shows the error popup.
                PaytmPGService Service = PaytmPGService.getProductionService();
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("MID", object.getJSONObject("payment_data").getString("MID"));
                paramMap.put("ORDER_ID", object.getJSONObject("payment_data").getString("ORDER_ID"));
                paramMap.put("CUST_ID", object.getJSONObject("payment_data").getString("CUST_ID"));
                paramMap.put("INDUSTRY_TYPE_ID", object.getJSONObject("payment_data").getString("INDUSTRY_TYPE_ID"));
                paramMap.put("CHANNEL_ID", object.getJSONObject("payment_data").getString("CHANNEL_ID"));
                paramMap.put("TXN_AMOUNT", object.getJSONObject("payment_data").getString("TXN_AMOUNT"));
                paramMap.put("WEBSITE", object.getJSONObject("payment_data").getString("WEBSITE"));
                paramMap.put("CALLBACK_URL", object.getJSONObject("payment_data").getString("CALLBACK_URL"));
                paramMap.put("EMAIL", object.getJSONObject("payment_data").getString("EMAIL"));
                paramMap.put("MOBILE_NO", object.getJSONObject("payment_data").getString("MOBILE_NO"));
                paramMap.put("CHECKSUMHASH", object.getJSONObject("payment_data").getString("CHECKSUMHASH"));

                PaytmOrder Order = new PaytmOrder(paramMap);
                Service.initialize(Order, null);
                // Every callback ends in updatePayTM, so the server decides the final outcome. The
                // response and cancel callbacks copy all bundle entries into the body. The other
                // failure callbacks send only ORDER_ID and ORDERID, both filled from the stored
                // orderID.
                Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {

                    @Override
                    public void onTransactionResponse(Bundle inResponse) {

                        JSONObject requestBody = new JSONObject();
                        // Each bundle entry is put separately, so a value that JSONObject rejects
                        // drops only that key and the rest are still sent.
                        for (String key : inResponse.keySet()) {
                            try {
                                requestBody.put(key, inResponse.get(key));
                            } catch (JSONException e) {

                            }
                        }
                        updatePayTM(requestBody);

                    }

                    @Override
                    public void networkNotAvailable() {
                        JSONObject requestBody = new JSONObject();
                        try {
                            requestBody.put("ORDER_ID", orderID);
                            requestBody.put("ORDERID", orderID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updatePayTM(requestBody);
                    }

                    @Override
                    public void clientAuthenticationFailed(String inErrorMessage) {
                        JSONObject requestBody = new JSONObject();
                        try {
                            requestBody.put("ORDER_ID", orderID);
                            requestBody.put("ORDERID", orderID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updatePayTM(requestBody);
                    }

                    @Override
                    public void someUIErrorOccurred(String inErrorMessage) {
                        JSONObject requestBody = new JSONObject();
                        try {
                            requestBody.put("ORDER_ID", orderID);
                            requestBody.put("ORDERID", orderID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updatePayTM(requestBody);
                    }

                    @Override
                    public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                        JSONObject requestBody = new JSONObject();
                        try {
                            requestBody.put("ORDER_ID", orderID);
                            requestBody.put("ORDERID", orderID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updatePayTM(requestBody);
                    }

                    @Override
                    public void onBackPressedCancelTransaction() {
                        JSONObject requestBody = new JSONObject();
                        try {
                            requestBody.put("ORDER_ID", orderID);
                            requestBody.put("ORDERID", orderID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updatePayTM(requestBody);
                    }

                    @Override
                    public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                        JSONObject requestBody = new JSONObject();
                        for (String key : inResponse.keySet()) {
                            try {
                                requestBody.put(key, inResponse.get(key));
                            } catch (JSONException e) {

                            }
                        }
                        updatePayTM(requestBody);
                    }
                });

            } else if (object.getString("payment_mode").equalsIgnoreCase("payucheckout_shared")) {
                // The web view gets the transaction URL, three callback URLs, the payment code and
                // the order id. Its result returns through REQUEST_CODE_WEB_PAYMENT, where a
                // cancel with this payment code triggers a server check in updatePayUMoney.
                Intent intent = new Intent(CheckoutActivity.this, PaymentWebviewActivity.class);
                intent.putExtra(PaymentWebviewActivity.ARG_TRANSACTION_URL, object.getJSONObject("payment_data").getString("URL"));
                intent.putExtra(PaymentWebviewActivity.ARG_CALLBACK_SUCCESS_URL, object.getJSONObject("payment_data").getString("AXIS_SUCCESS_URL"));
                intent.putExtra(PaymentWebviewActivity.ARG_CALLBACK_FAILURE_URL, object.getJSONObject("payment_data").getString("AXIS_FAILED_URL"));
                intent.putExtra(PaymentWebviewActivity.ARG_CALLBACK_CANCEL_URL, object.getJSONObject("payment_data").getString("CANCELED_URL"));
                intent.putExtra(PaymentWebviewActivity.ARG_PAYMENT_CODE, object.getString("payment_mode"));
                intent.putExtra(PaymentWebviewActivity.ARG_ORDER_ID, this.orderID);
                startActivityForResult(intent, REQUEST_CODE_WEB_PAYMENT);
            } else if (object.getString("payment_mode").equalsIgnoreCase("razorpay")) {
                initiateRazorPay(object.getJSONObject("payment_data").getString("merchant_name"),object.getJSONObject("payment_data").getJSONObject("orderData"));
            } else {
                new MessagePopup(CheckoutActivity.this).showPopUpWindow(R.string.checkout_error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            new MessagePopup(CheckoutActivity.this).showPopUpWindow(R.string.checkout_error);
        }
    }


    /**
     * Builds Razorpay checkout options from orderData. The app's order_id goes in the description
     * and razorpay_order_id in order_id, followed by currency, amount as a string, and customer
     * email and phone. Any exception while building or opening is logged and shown as the checkout
     * error popup. The result returns through onPaymentSuccess or onPaymentError.
     */
    public void initiateRazorPay(String merchantName, JSONObject orderData) {
        final Checkout co = new Checkout();

        co.setImage(R.drawable.splash_logo);

        try {
            JSONObject options = new JSONObject();
            options.put("name",merchantName);
            options.put("description", orderData.getString("order_id"));
            options.put("order_id", orderData.getString("razorpay_order_id"));
            options.put("currency", orderData.getString("base_currency"));
            options.put("amount", orderData.getString("base_amount"));

            JSONObject prefill = new JSONObject();
            prefill.put("email", orderData.getString("customer_email"));
            prefill.put("contact",orderData.getString("customer_phone"));

            options.put("prefill",prefill);
            co.open(this,options);
        } catch (Exception e) {
            Log.e("RAZORPAY", "Error in starting Razorpay Checkout", e);

            new MessagePopup(CheckoutActivity.this).showPopUpWindow(R.string.checkout_error);
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        // Packs the order id, payment id and signature from the gateway into the body that
        // updateRazorPay posts with "success".
        JSONObject response = new JSONObject();

        try {
            response.put("razorpay_order_id",paymentData.getOrderId());
            response.put("razorpay_payment_id",paymentData.getPaymentId());
            response.put("razorpay_signature",paymentData.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateRazorPay("success",response,orderID);
    }

    @Override
    public void onPaymentError(int errorCode, String errorDescription, PaymentData paymentData) { JSONObject response = new JSONObject();

        try {
            response.put("razorpay_order_id",paymentData.getOrderId());
            response.put("razorpay_payment_id",paymentData.getPaymentId());
            response.put("razorpay_signature",paymentData.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateRazorPay("failure",response,orderID);
    }

    /**
     * Address results reload checkout only on RESULT_OK; a cancelled address screen leaves the
     * current state as it is. For web payments, RESULT_OK shows a successful order. A cancel
     * carrying payment code payucheckout_shared asks the server through updatePayUMoney, using the
     * order id in the result data, and any other cancel shows a failed order. Other result codes
     * do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("Result", "requestCode " + requestCode + "resultCode " + resultCode);

        if (requestCode == REQUEST_CODE_EDIT_ADDRESS) {
            if (resultCode == RESULT_OK) {
                Log.d("Result", "requestCode " + requestCode + "resultCode " + resultCode);
                initiateCheckout();
            }

        } else if (requestCode == REQUEST_CODE_WEB_PAYMENT) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, true);
                startActivity(intent);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                // data may be null on a cancel, so it is checked before reading extras. The order
                // id for the server check comes from the result rather than the stored field.
                if (data != null && data.hasExtra(PaymentWebviewActivity.RESULT_PAYMENT_CODE) && data.getStringExtra(PaymentWebviewActivity.RESULT_PAYMENT_CODE).equalsIgnoreCase("payucheckout_shared")) {
                    updatePayUMoney(data.getStringExtra(PaymentWebviewActivity.RESULT_ORDER_ID));
                } else {
                    Intent intent = new Intent(CheckoutActivity.this, OrderSuccessActivity.class);
                    intent.putExtra(OrderSuccessActivity.ARG_ID, id);
                    intent.putExtra(OrderSuccessActivity.ARG_ORDER_ID, orderID);
                    intent.putExtra(OrderSuccessActivity.ARG_ORDER_STATUS, false);
                    startActivity(intent);
                    finish();
                }
            }
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog if one is still showing while the activity goes away; this
        // call also sets the button label from the current page.
        showProgress(false);
    }
}
