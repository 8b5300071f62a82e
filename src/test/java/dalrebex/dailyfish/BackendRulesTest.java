/*
 * Checks server rules through ConnectionManager, with a screen only in the expired-token test.
 * Each test restarts the server from its seed, logs in to keep a token, and puts two of item 101
 * into store 1's web cart, so totals start at 900. data unwraps each reply's "data" object, and
 * post and cart send the kept token.
 */
package dalrebex.dailyfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The stand-in backend's rules as the app's own connection meets them. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
    private final ConnectionManager connection = new ConnectionManager();
    private String token;

    @Before
    public void logIn() throws Exception {
        Backend.fresh();
        JSONObject login = new JSONObject().put("username", Backend.EMAIL).put("password", Backend.PASSWORD);
        // The login reply carries the access code that every later call in the test sends.
        token = data(connection.getJSONFromUrl("customer/login", login, null)).getString("accessCode");
        // Two packs of 450: 900 in all, above the free-delivery cut-off.
        post("store/1/newcart/", new JSONObject().put("type", "add").put("entity_id", 101).put("qty", 2));
    }

    private static JSONObject data(String body) throws Exception {
        return new JSONObject(body).getJSONObject("data");
    }

    /**
     * A reply without a "data" object throws JSONException, so a refused call fails the test at
     * once.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        return data(connection.getJSONFromUrl(path, body, token));
    }

    private JSONObject cart() throws Exception {
        // The empty map sends the request with no JSON body.
        return data(connection.getJSONFromUrl("store/1/mycart/", Collections.<String, String>emptyMap(), token));
    }

    @Test
    public void anExpiredTokenLogsTheUserOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        // Prefixing the valid token yields one the server refuses.
        session.createLoginSession("expired" + token);

        Robolectric.buildActivity(RestaurantListActivity.class).setup();
        // The restaurant list's first call meets the refusal; the app clears the login and then
        // opens LoginActivity.
        Backend.idleUntil(() -> !session.isLoggedIn());

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aCouponChangesTheTotals() throws Exception {
        assertEquals(900.0, cart().getJSONObject("info").getDouble("grand_total"), 0.001);

        // FISH10 takes 10%: 900 × 0.1 = 90 off, leaving 810.
        JSONObject info = post("store/1/cart", new JSONObject().put("type", "coupon").put("entity_id", "FISH10"))
                .getJSONObject("info");

        assertEquals(90.0, info.getDouble("discount"), 0.001);
        assertEquals(810.0, info.getDouble("grand_total"), 0.001);
    }

    @Test
    public void placingAnOrderEmptiesTheCart() throws Exception {
        // The "items" step returns the saved addresses and delivery slots the later steps pick
        // from.
        JSONObject quick = post("store/1/checkout", new JSONObject().put("method", "items")).getJSONObject("quickinfo");
        int addressId = quick.getJSONArray("addresses").getJSONObject(0).getInt("entity_id");
        JSONObject day = quick.getJSONArray("delivery_slots").getJSONObject(0);
        // The slot date arrives as three dash-separated parts and is sent back with the parts
        // reversed, so a-b-c goes out as c-b-a.
        String[] dmy = day.getString("date").split("-");

        post("store/1/checkoutnew1", step("set_address", new JSONObject().put("shipping_address",
                new JSONObject().put("customer_address_id", addressId))));
        post("store/1/checkoutnew1", step("set_slot", new JSONObject()
                .put("shipping_arrival_date", dmy[2] + "-" + dmy[1] + "-" + dmy[0])
                .put("shipping_arrival_slot", day.getJSONArray("slots").getJSONObject(0).getString("value"))));
        // Address, slot and payment are set in that order on checkoutnew1 before placeOrder goes
        // to checkout.
        post("store/1/checkoutnew1", step("payment_method", new JSONObject().put("payment_method", "cashondelivery")));
        JSONObject order = post("store/1/checkout", step("placeOrder", new JSONObject()
                .put("payment_method", "cashondelivery").put("gelice_needed", 0))).getJSONObject("order");

        assertFalse(order.getString("orderId").isEmpty());
        // Once the order is placed, the same cart call returns an empty items array.
        JSONArray items = cart().getJSONArray("items");
        assertEquals(0, items.length());
    }

    /**
     * Wraps one checkout step as a method name plus its order fields.
     */
    private static JSONObject step(String method, JSONObject order) throws Exception {
        return new JSONObject().put("method", method).put("order", order);
    }
}
