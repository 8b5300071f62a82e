/*
 * Shows the cart's discount options (fish coins, referral money, coupon codes, deals and already
 * applied coupons) from a JSON string passed in the launching intent, and lets the user apply or
 * remove them. onCreate binds the views, wires three recycler adapters and the button listeners,
 * then renders the intent extra through updateUI. Each apply method POSTs an entity_id and a type
 * to the store's cart endpoint. On success the response's data.info string replaces the info field
 * and goes back through updateUI, so the screen follows the latest server reply. Failures show a
 * retry dialog, log the user out, or show the server's messages, while one lazily created progress
 * dialog is shared by every request.
 */
package dalrebex.dailyfish;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;

import dalrebex.dailyfish.adapters.CartAppliedCouponRecyclerAdapter;
import dalrebex.dailyfish.adapters.CartCouponRecyclerAdapter;
import dalrebex.dailyfish.adapters.CartDealsRecyclerAdapter;
import dalrebex.dailyfish.adapters.itemdecor.DividerItemDecoration;
import dalrebex.dailyfish.dialog.NoInternetDialog;
import dalrebex.dailyfish.popup.MessagePopup;
import dalrebex.dailyfish.popup.ProgressDialog;
import dalrebex.dailyfish.utils.BetterRecyclerView;
import dalrebex.dailyfish.utils.SessionManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsActivity extends AppCompatActivity {
    // view
    private Toolbar mToolbar;
    /**
     * Panel for typing a discount code; updateUI hides it whenever at least one coupon is already
     * applied.
     */
    private LinearLayout llApplyDiscount;
    private CardView cvFishCoin;
    /**
     * Shows the fish coins left to apply, computed in updateUI as fishCoin minus appliedFishCoin.
     */
    private TextView tvFishCoinBalance;
    private LinearLayout llApplyFishCoin;
    private TextView tvApplyFishCoin;
    /**
     * Row shown instead of llApplyFishCoin once coins are applied; it holds the applied count and
     * the remove action.
     */
    private LinearLayout llAppliedFishCoin;
    private TextView tvAppliedFishCoins;
    private TextView tvRemove;
    private TextView tvFishCoinMessage;
    private CardView cvReferralMoney;
    private TextView tvReferralBalance;
    private LinearLayout llApplyReferral;
    private TextView tvApplyReferralPoints;
    private TextView tvReferralMessage;
    private CardView cvDiscountCodes;
    private LinearLayout llDiscountCode;
    private TextView tvApplyDiscountCodes;
    private TextView tvDiscountCodesMessage;
    private BetterRecyclerView rvCouponCodes;
    private BetterRecyclerView rvDeals;
    private CardView cvAppliedDiscounts;
    private BetterRecyclerView rvAppliedDiscounts;
    /**
     * Filled and disabled by updateUI, so the referral amount sent is the one computed there
     * rather than typed by the user.
     */
    private EditText etReferralPoints;
    private EditText etDiscountCode;
    private EditText etFishCoins;
    private TextView tvItems;
    private TextView tvTotal;
    private TextView tvDone;

    /**
     * Created on first use by showProgress and reused by all three request types.
     */
    private ProgressDialog pg;

    private CartCouponRecyclerAdapter cartCouponRecyclerAdapter;
    private CartDealsRecyclerAdapter cartDealsRecyclerAdapter;
    private CartAppliedCouponRecyclerAdapter cartAppliedCouponRecyclerAdapter;

    // var
    public static final String ARG_INFO = "info";
    /**
     * Latest cart JSON text: set from the intent in onCreate, then overwritten by the data.info
     * string of each successful apply response.
     */
    private String info = null;
    /**
     * Re-read from SessionManager each time updateUI runs.
     */
    private String quoteId;

    /**
     * The -1 values stand until updateUI parses the cart JSON. fishCoin is the total balance and
     * appliedFishCoin the part already used, so 50 and 20 display a balance of 30.
     */
    private int fishCoin = -1;
    private int appliedFishCoin = -1;
    /**
     * These are read with getInt and widened to double, so a fractional amount such as 12.5
     * arrives here as 12.0.
     */
    private double referralMoney = -1;
    private double referralMaxAmount = -1;
    private double referralMinOrder = -1;

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        mToolbar = findViewById(R.id.toolbar);
        // The toolbar's navigation arrow runs the same back handling as the Done button.
        setSupportActionBar(mToolbar);
        if (mToolbar != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        llApplyDiscount = findViewById(R.id.ll_apply_discount);
        cvReferralMoney = findViewById(R.id.cv_referral_money);
        tvReferralBalance = findViewById(R.id.tv_referral_balance);
        llApplyReferral = findViewById(R.id.ll_apply_referral);
        tvApplyReferralPoints = findViewById(R.id.tv_apply_referral_points);
        tvReferralMessage = findViewById(R.id.tv_referral_message);
        cvDiscountCodes = findViewById(R.id.cv_discount_codes);
        llDiscountCode = findViewById(R.id.ll_discount_code);
        tvApplyDiscountCodes = findViewById(R.id.tv_apply_discount_codes);
        tvDiscountCodesMessage = findViewById(R.id.tv_discount_codes_message);
        rvCouponCodes = findViewById(R.id.rv_coupon_codes);
        rvDeals = findViewById(R.id.rv_deals);
        cvAppliedDiscounts = findViewById(R.id.cv_applied_discounts);
        rvAppliedDiscounts = findViewById(R.id.rv_applied_discounts);
        cvFishCoin = findViewById(R.id.cv_fish_coin);
        tvFishCoinBalance = findViewById(R.id.tv_fish_coin_balance);
        llApplyFishCoin = findViewById(R.id.ll_apply_fish_coin);
        tvApplyFishCoin = findViewById(R.id.tv_apply_fish_coin);
        llAppliedFishCoin = findViewById(R.id.ll_applied_fish_coin);
        tvAppliedFishCoins = findViewById(R.id.tv_applied_fish_coins);
        tvRemove = findViewById(R.id.tv_remove);
        tvFishCoinMessage = findViewById(R.id.tv_fish_coin_message);

        etReferralPoints = findViewById(R.id.et_referral_points);
        etDiscountCode = findViewById(R.id.et_discount_code);
        etFishCoins = findViewById(R.id.et_fish_coins);

        tvItems = findViewById(R.id.tv_items);
        tvTotal = findViewById(R.id.tv_total);
        tvDone = findViewById(R.id.tv_done);

        sessionManager = new SessionManager(this);

        // Deals and coupons use the same wiring: a tap calls applyCoupon only when the adapter
        // reports a non-null selected code, so a tap that selects nothing sends no request.
        cartDealsRecyclerAdapter = new CartDealsRecyclerAdapter(this);
        rvDeals.setLayoutManager(new LinearLayoutManager(this));
        rvDeals.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvDeals.setHasFixedSize(true);
        rvDeals.setAdapter(cartDealsRecyclerAdapter);
        cartDealsRecyclerAdapter.setOnItemClickListener(new CartDealsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (cartDealsRecyclerAdapter.getSelectedCode() != null)
                    applyCoupon(cartDealsRecyclerAdapter.getSelectedCode());
            }
        });

        cartCouponRecyclerAdapter = new CartCouponRecyclerAdapter(this);
        rvCouponCodes.setLayoutManager(new LinearLayoutManager(this));
        rvCouponCodes.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvCouponCodes.setHasFixedSize(true);
        rvCouponCodes.setAdapter(cartCouponRecyclerAdapter);
        cartCouponRecyclerAdapter.setOnItemClickListener(new CartCouponRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (cartCouponRecyclerAdapter.getSelectedCode() != null)
                    applyCoupon(cartCouponRecyclerAdapter.getSelectedCode());
            }
        });

        // The applied-coupons list is filled from the cart JSON's appliedCoupons array on each
        // updateUI call.
        cartAppliedCouponRecyclerAdapter = new CartAppliedCouponRecyclerAdapter(this, true);
        rvAppliedDiscounts.setLayoutManager(new LinearLayoutManager(this));
        rvAppliedDiscounts.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rvAppliedDiscounts.setHasFixedSize(true);
        rvAppliedDiscounts.setAdapter(cartAppliedCouponRecyclerAdapter);
        cartAppliedCouponRecyclerAdapter.setOnItemClickListener(new CartAppliedCouponRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping an applied coupon sends an empty string as the coupon code, not the
                // tapped item's code; the list is then rebuilt from the server's reply.
                applyCoupon("");
            }
        });

        tvApplyFishCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is sent as-is, with no local range or number check; the server's
                // reply or its error messages decide the outcome.
                applyFishCoin(etFishCoins.getText().toString());
            }
        });

        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends an empty string as the fish coin count; the fish coin section is redrawn
                // from the returned cart JSON.
                applyFishCoin("");
            }
        });

        tvApplyReferralPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyReferral(etReferralPoints.getText().toString());
            }
        });

        tvApplyDiscountCodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyCoupon(etDiscountCode.getText().toString());
            }
        });

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Keeps the intent's JSON text so the first render needs no network call.
        this.info = getIntent().getStringExtra(ARG_INFO);

        updateUI(info);
    }

    /**
     * Parses the cart JSON and sets every section's text and visibility. A missing key or wrong
     * type throws JSONException, which is only printed, so the views set before the failing key
     * keep their new values and the later ones keep their old ones.
     */
    private void updateUI(String info) {
        try {
            JSONObject result = new JSONObject(info);

            quoteId = sessionManager.getQuoteId();
            fishCoin = result.getInt("fishCoins");
            appliedFishCoin = result.getInt("appliedFishCoins");
            // The referalPoints object supplies three numbers: the user's referral money, the most
            // that can be applied, and the minimum order total.
            referralMoney = result.getJSONObject("referalPoints").getInt("amount");
            referralMaxAmount = result.getJSONObject("referalPoints").getInt("maxAmount");
            referralMinOrder = result.getJSONObject("referalPoints").getInt("minorder");

            tvFishCoinBalance.setText(getResources().getString(R.string.format_integers, fishCoin - appliedFishCoin));
            tvReferralBalance.setText(getResources().getString(R.string.format_integers, (int) referralMoney));

            // Three outcomes. With no referral money a message replaces the apply row. With money
            // but a grand_total not strictly above minorder, the insufficient message names that
            // minimum. Otherwise the field is prefilled with the smaller of money and maxAmount:
            // amount 300, maxAmount 100 and minorder 500 with grand_total 800 give 100, while
            // grand_total 500 gives the message.
            if (referralMoney > 0) {
                if (result.getDouble("grand_total") > referralMinOrder) {
                    // When referralMoney equals referralMaxAmount the else branch runs and fills
                    // in the same value.
                    if (referralMoney < referralMaxAmount) {
                        etReferralPoints.setText(getResources().getString(R.string.format_integers, (int) referralMoney));
                    } else {
                        etReferralPoints.setText(getResources().getString(R.string.format_integers, (int) referralMaxAmount));
                    }
                    etReferralPoints.setEnabled(false);

                    llApplyReferral.setVisibility(View.VISIBLE);
                    tvReferralMessage.setText("");
                    // INVISIBLE keeps the message's space in the layout; the GONE branches below
                    // remove the apply row's space entirely.
                    tvReferralMessage.setVisibility(View.INVISIBLE);
                } else {
                    llApplyReferral.setVisibility(View.GONE);
                    tvReferralMessage.setText(getResources().getString(R.string.insufficient_referral, (int) referralMinOrder));
                    tvReferralMessage.setVisibility(View.VISIBLE);
                }
            } else {
                llApplyReferral.setVisibility(View.GONE);
                tvReferralMessage.setText(getResources().getString(R.string.empty_referral));
                tvReferralMessage.setVisibility(View.VISIBLE);
            }

            // Applied coins take priority over available ones: with appliedFishCoin above zero
            // only the applied row shows, even if coins remain. In both coin branches the edit
            // field is prefilled with the full balance fishCoin, not the remaining difference.
            if (appliedFishCoin > 0) {
                etFishCoins.setText(getResources().getString(R.string.format_integers, fishCoin));
                tvAppliedFishCoins.setText(getResources().getString(R.string.applied_fish_coin, appliedFishCoin));

                llApplyFishCoin.setVisibility(View.GONE);
                tvFishCoinMessage.setText("");
                tvFishCoinMessage.setVisibility(View.INVISIBLE);
                llAppliedFishCoin.setVisibility(View.VISIBLE);
            } else if (fishCoin > 0) {
                etFishCoins.setText(getResources().getString(R.string.format_integers, fishCoin));

                llApplyFishCoin.setVisibility(View.VISIBLE);
                tvFishCoinMessage.setText("");
                tvFishCoinMessage.setVisibility(View.INVISIBLE);
                llAppliedFishCoin.setVisibility(View.GONE);
            } else {
                llApplyFishCoin.setVisibility(View.GONE);
                llAppliedFishCoin.setVisibility(View.GONE);
                tvFishCoinMessage.setText(getResources().getString(R.string.empty_fish_coin));
                tvFishCoinMessage.setVisibility(View.VISIBLE);
            }

            // Each render replaces all three adapter lists with the arrays from this JSON, so
            // nothing from an earlier reply is kept.
            cartDealsRecyclerAdapter.setItemList(result.getJSONArray("dealsAvailable"));
            cartCouponRecyclerAdapter.setItemList(result.getJSONArray("availableCoupons"));
            cartAppliedCouponRecyclerAdapter.setItemList(result.getJSONArray("appliedCoupons"));
            if (cartAppliedCouponRecyclerAdapter.getItemCount() > 0) {
                llApplyDiscount.setVisibility(View.GONE);
                cvAppliedDiscounts.setVisibility(View.VISIBLE);
            } else {
                llApplyDiscount.setVisibility(View.VISIBLE);
                cvAppliedDiscounts.setVisibility(View.GONE);
            }

            // Deals show only when grand_total strictly exceeds complimentary_cutoff_amount and
            // complimentary_status equals 1. A total of 500 against a cutoff of 500 hides them.
            if (result.getDouble("grand_total") > result.getDouble("complimentary_cutoff_amount") &&
                    result.getInt("complimentary_status") == 1) {
                rvDeals.setVisibility(View.VISIBLE);
            } else {
                rvDeals.setVisibility(View.GONE);
            }

            // Summary footer: the grand total and totalQty from the same JSON.
            tvTotal.setText(getResources().getString(R.string.format_price_total, result.getDouble("grand_total")));
            tvItems.setText(getResources().getString(R.string.format_items, result.getInt("totalQty")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a body of the form {"entity_id": code, "type": "coupon"} to the same cart URL that the
     * referral and fish coin methods use. Only the type value and the argument differ between the
     * three methods.
     */
    private void applyCoupon(String couponCode) {
        // The progress dialog is shown before the request is queued. That way pg exists by the
        // time either listener calls showProgress(false).
        showProgress(true);

        JSONObject jsonBody = new JSONObject();
        try {
            // With a string key and string values, put is not expected to throw here; the catch
            // only covers the checked exception.
            jsonBody.put("entity_id", couponCode);
            jsonBody.put("type", "coupon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is built from the build's base URL and the store id held in the session.
        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/cart";
        final JsonObjectRequest couponRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before parsing, so a malformed reply still clears it.
                showProgress(false);
                try {
                    JSONObject result = response.getJSONObject("data");
                    // data.info is itself JSON text, parsed again by updateUI. Keeping it in the
                    // field means the next render starts from this reply.
                    info = result.getString("info");

                    updateUI(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                // No networkResponse means no HTTP reply arrived, for example after a timeout or
                // with no connection. The dialog's retry runs applyCoupon again with the same
                // code.
                if (error.networkResponse == null) {
                    new NoInternetDialog(DiscountsActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            applyCoupon(couponCode);
                        }
                    }, 1).showDialog();
                } else if (error.networkResponse.statusCode == 444) {
                    sessionManager.logoutUser();
                } else {
                    try {
                        // The error body is expected to hold data.messages.error as an array of
                        // objects with message fields. The messages are joined with no separator,
                        // so "Invalid" and "Expired" show as "InvalidExpired". Any other shape
                        // throws, is printed, and no popup appears.
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        JSONArray errorArray = jsonObject.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String errorText = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            JSONObject currentObject = errorArray.getJSONObject(i);
                            errorText += currentObject.getString("message");
                        }
                        new MessagePopup(DiscountsActivity.this).showPopUpWindow(errorText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());

                return params;
            }
        };

        // Uses the build's timeout with Volley's default retry count and backoff multiplier.
        couponRequest.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request goes on the app-wide queue; Volley delivers both listeners on the main
        // thread, which lets them touch the views directly.
        DailyFishSingleton.getInstance(DiscountsActivity.this).addToRequestQueue(couponRequest);
    }

    /**
     * Same flow as applyCoupon, with type "points" and the referral amount string as entity_id; a
     * retry resends that same string.
     */
    private void applyReferral(String referralPoints) {
        showProgress(true);

        JSONObject jsonBody = new JSONObject();
        try {
            // The value comes from the disabled referral field, which holds the amount that
            // updateUI chose as the smaller of balance and maximum.
            jsonBody.put("entity_id", referralPoints);
            jsonBody.put("type", "points");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/cart";
        final JsonObjectRequest pointsRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    JSONObject result = response.getJSONObject("data");
                    info = result.getString("info");

                    updateUI(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                if (error.networkResponse == null) {
                    new NoInternetDialog(DiscountsActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            applyReferral(referralPoints);
                        }
                    }, 1).showDialog();
                } else if (error.networkResponse.statusCode == 444) {
                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        JSONArray errorArray = jsonObject.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String errorText = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            JSONObject currentObject = errorArray.getJSONObject(i);
                            errorText += currentObject.getString("message");
                        }
                        new MessagePopup(DiscountsActivity.this).showPopUpWindow(errorText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());

                return params;
            }
        };

        pointsRequest.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        DailyFishSingleton.getInstance(DiscountsActivity.this).addToRequestQueue(pointsRequest);
    }

    /**
     * Same flow as applyCoupon, with type "fishcoin" and the coin count text as entity_id. An
     * empty string is what the remove action sends.
     */
    private void applyFishCoin(String fishCoinCount) {
        showProgress(true);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("entity_id", fishCoinCount);
            jsonBody.put("type", "fishcoin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = BuildConfig.BASE_URL + "store/" + sessionManager.getStoreID() + "/cart";
        final JsonObjectRequest fishCoinRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showProgress(false);
                try {
                    JSONObject result = response.getJSONObject("data");
                    info = result.getString("info");

                    updateUI(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                if (error.networkResponse == null) {
                    new NoInternetDialog(DiscountsActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onRetryClick() {
                            applyFishCoin(fishCoinCount);
                        }
                    }, 1).showDialog();
                } else if (error.networkResponse.statusCode == 444) {
                    sessionManager.logoutUser();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        JSONArray errorArray = jsonObject.getJSONObject("data").getJSONObject("messages").getJSONArray("error");
                        String errorText = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            JSONObject currentObject = errorArray.getJSONObject(i);
                            errorText += currentObject.getString("message");
                        }
                        new MessagePopup(DiscountsActivity.this).showPopUpWindow(errorText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("token", sessionManager.getAccessCode());

                return params;
            }
        };

        fishCoinRequest.setRetryPolicy(new DefaultRetryPolicy(BuildConfig.NETWORK_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        DailyFishSingleton.getInstance(DiscountsActivity.this).addToRequestQueue(fishCoinRequest);
    }

    /**
     * Shows or hides the single shared dialog and creates it only on the first show. Hiding relies
     * on an earlier show having created pg, which every apply method does before queueing its
     * request.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (pg == null) {
                pg = new ProgressDialog(this);
            }
            pg.show();
        } else {
            pg.dismiss();
        }
    }
}
