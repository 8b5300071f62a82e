package dalrebex.dailyfish.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dalrebex.dailyfish.LoginActivity;

/**
 * The app's stored state, kept in one private SharedPreferences file. Every instance reads and
 * writes the same file, so a value saved by one screen or by CartSyncService is seen by all.
 * Safe to use off the main thread.
 */
public class SessionManager {

    private static final String PREF_NAME = "dailyfish_session";

    /**
     * Used before a delivery location is chosen, so a guest can browse the catalogue. Replaced by
     * the store the server assigns to the chosen location.
     */
    private static final int DEFAULT_STORE_ID = 1;

    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_IS_SKIPPED = "is_skipped";
    private static final String KEY_ACCESS_CODE = "access_code";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_FIRST_NAME = "firstname";
    private static final String KEY_LAST_NAME = "lastname";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_STORE_ID = "store_id";
    private static final String KEY_CITY = "city";
    private static final String KEY_DELIVERY_LOCATION = "location";
    private static final String KEY_PHONE_VERIFIED = "phone_verified";
    private static final String KEY_FISH_COINS = "fish_coins";
    private static final String KEY_REFERRAL_KEY = "referral_key";
    private static final String KEY_REFERRAL_POINTS = "referral_points";
    private static final String KEY_WALLET_AMOUNT = "wallet_amount";
    private static final String KEY_QUOTE_ID = "quote_id";
    private static final String KEY_COMPLIMENTARY_STATUS = "complimentary_status";
    private static final String KEY_COMPLIMENTARY_CUTOFF = "complimentary_cutoff_amount";
    private static final String KEY_TB_COUNT = "tb_count";
    private static final String KEY_TB_STATUS = "tb_status";
    private static final String KEY_TB_REQUIRED = "tb_required";
    private static final String KEY_DELIVERY_CHARGE_STATUS = "deliverycharge_status";
    private static final String KEY_SHIPPING_CUTOFF = "shipping_cutoff";
    private static final String KEY_SHIPPING_CHARGE = "shipping_charge";

    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        // The application context outlives the screen or service that created this instance.
        this.context = context.getApplicationContext();
        pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ---- first run ----

    public boolean isFirstRun() {
        return pref.getBoolean(KEY_FIRST_RUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        pref.edit().putBoolean(KEY_FIRST_RUN, firstRun).apply();
    }

    // ---- login ----

    /**
     * Starts a customer session: the access code is sent as the token of every later request.
     * Ends any guest state.
     */
    public void createLoginSession(String accessCode) {
        pref.edit()
                .putString(KEY_ACCESS_CODE, accessCode)
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putBoolean(KEY_IS_SKIPPED, false)
                .apply();
    }

    /**
     * The user chose to go on without logging in: a guest with no access code.
     */
    public void skipLogin() {
        pref.edit()
                .remove(KEY_ACCESS_CODE)
                .putBoolean(KEY_IS_LOGGED_IN, false)
                .putBoolean(KEY_IS_SKIPPED, true)
                .apply();
    }

    /**
     * Null for a guest, so no token is sent.
     */
    public String getAccessCode() {
        return pref.getString(KEY_ACCESS_CODE, null);
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public boolean isSkipped() {
        return pref.getBoolean(KEY_IS_SKIPPED, false);
    }

    /**
     * Ends the session and opens the login screen as a new task, so it works from a service or a
     * background callback too. Everything of the account is forgotten: login, profile, balances,
     * the web cart's quote and values. Kept: the first-run flag and the chosen store and delivery
     * location, which belong to the device. The local cart is not touched here; the drawer's log
     * out empties it before calling this.
     */
    public void logoutUser() {
        boolean firstRun = isFirstRun();
        int storeId = getStoreID();
        String city = getCity();
        String location = getDeliveryLocation();
        pref.edit()
                .clear()
                .putBoolean(KEY_FIRST_RUN, firstRun)
                .putInt(KEY_STORE_ID, storeId)
                .putString(KEY_CITY, city)
                .putString(KEY_DELIVERY_LOCATION, location)
                .commit();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    // ---- profile ----

    public void saveUserProfile(String email, String firstName, String lastName, String mobile) {
        pref.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_FIRST_NAME, firstName)
                .putString(KEY_LAST_NAME, lastName)
                .putString(KEY_MOBILE, mobile)
                .apply();
    }

    public String getEmail() {
        return pref.getString(KEY_EMAIL, "");
    }

    public String getFirstName() {
        return pref.getString(KEY_FIRST_NAME, "");
    }

    public String getLastName() {
        return pref.getString(KEY_LAST_NAME, "");
    }

    /**
     * First and last name joined by a space; either may be empty.
     */
    public String getName() {
        return (getFirstName() + " " + getLastName()).trim();
    }

    public String getPhone() {
        return pref.getString(KEY_MOBILE, "");
    }

    /**
     * 1 means the mobile number is verified (the profile's phone_verified).
     */
    public void setPhoneVerified(int phoneVerified) {
        pref.edit().putInt(KEY_PHONE_VERIFIED, phoneVerified).apply();
    }

    public boolean getPhoneVerifiedStatus() {
        return pref.getInt(KEY_PHONE_VERIFIED, 0) == 1;
    }

    public void setFishCoins(String fishCoins) {
        pref.edit().putString(KEY_FISH_COINS, fishCoins).apply();
    }

    public String getFishCoins() {
        return pref.getString(KEY_FISH_COINS, "");
    }

    public void setReferralKey(String referralKey) {
        pref.edit().putString(KEY_REFERRAL_KEY, referralKey).apply();
    }

    public String getReferralKey() {
        return pref.getString(KEY_REFERRAL_KEY, "");
    }

    public void setReferralPoints(String referralPoints) {
        pref.edit().putString(KEY_REFERRAL_POINTS, referralPoints).apply();
    }

    public String getReferralPoints() {
        return pref.getString(KEY_REFERRAL_POINTS, "");
    }

    public void setWalletAmount(String walletAmount) {
        pref.edit().putString(KEY_WALLET_AMOUNT, walletAmount).apply();
    }

    public String getWalletAmount() {
        return pref.getString(KEY_WALLET_AMOUNT, "");
    }

    // ---- store and delivery location ----

    public int getStoreID() {
        return pref.getInt(KEY_STORE_ID, DEFAULT_STORE_ID);
    }

    public void setStoreID(int storeId) {
        pref.edit().putInt(KEY_STORE_ID, storeId).apply();
    }

    /**
     * Null until a location is chosen.
     */
    public String getCity() {
        return pref.getString(KEY_CITY, null);
    }

    public void setCity(String city) {
        pref.edit().putString(KEY_CITY, city).apply();
    }

    /**
     * Null until a location is chosen.
     */
    public String getDeliveryLocation() {
        return pref.getString(KEY_DELIVERY_LOCATION, null);
    }

    public void setDeliveryLocation(String location) {
        pref.edit().putString(KEY_DELIVERY_LOCATION, location).apply();
    }

    // ---- web cart ----

    /**
     * "0" when there is no web cart quote yet.
     */
    public String getQuoteId() {
        return pref.getString(KEY_QUOTE_ID, "0");
    }

    public void setQuoteId(String quoteId) {
        pref.edit().putString(KEY_QUOTE_ID, quoteId).apply();
    }

    /**
     * 1 means a complimentary item is offered for this cart.
     */
    public void setComplimentaryStatus(int status) {
        pref.edit().putInt(KEY_COMPLIMENTARY_STATUS, status).apply();
    }

    public boolean isComplimentaryEnabled() {
        return pref.getInt(KEY_COMPLIMENTARY_STATUS, 0) == 1;
    }

    public void setComplimentaryCutOffAmount(int amount) {
        pref.edit().putInt(KEY_COMPLIMENTARY_CUTOFF, amount).apply();
    }

    public int getComplimentaryCutOffAmount() {
        return pref.getInt(KEY_COMPLIMENTARY_CUTOFF, 0);
    }

    public void setThermalBagCount(int count) {
        pref.edit().putInt(KEY_TB_COUNT, count).apply();
    }

    public int getThermalBagCount() {
        return pref.getInt(KEY_TB_COUNT, 0);
    }

    /**
     * 1 means thermal bags are offered for this cart.
     */
    public void setThermalBagStatus(int status) {
        pref.edit().putInt(KEY_TB_STATUS, status).apply();
    }

    public boolean isThermalBagEnabled() {
        return pref.getInt(KEY_TB_STATUS, 0) == 1;
    }

    public void setThermalBagRequired(int required) {
        pref.edit().putInt(KEY_TB_REQUIRED, required).apply();
    }

    public int getThermalBagRequired() {
        return pref.getInt(KEY_TB_REQUIRED, 0);
    }

    public void setDeliveryChargeStatus(int status) {
        pref.edit().putInt(KEY_DELIVERY_CHARGE_STATUS, status).apply();
    }

    public void setShippingCutoff(int cutoff) {
        pref.edit().putInt(KEY_SHIPPING_CUTOFF, cutoff).apply();
    }

    public void setShippingCharge(int charge) {
        pref.edit().putInt(KEY_SHIPPING_CHARGE, charge).apply();
    }

    /**
     * A double, as the price format takes one.
     */
    public double getShippingCharge() {
        return pref.getInt(KEY_SHIPPING_CHARGE, 0);
    }
}
