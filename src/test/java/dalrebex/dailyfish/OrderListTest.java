/*
 * Tests the logged-in customer's orders: the seeded order is listed and opens its details,
 * feedback from the details screen reaches the server's inbox, a new pending order can be
 * cancelled from the list, empty feedback is not sent, and a time of day is shown on a 12-hour
 * clock. logIn resets the backend and logs in the seeded customer. placeCashOnDeliveryOrder calls
 * the cart and checkout endpoints directly to add a second, pending order, which the list shows in
 * its first row.
 */
package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ShopServer;

/** The logged-in customer's order list and feedback on an order. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = logIn();
    }

    /** A fresh backend and the seeded customer logged in. */
    static ShopServer logIn() throws Exception {
        ShopServer server = Backend.fresh();
        Backend.logIn(Backend.EMAIL);
        return server;
    }

    @Test
    public void ordersAreListedAndARowOpensItsDetails() throws Exception {
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_order_list);
        // Waits for both one adapter item and one laid-out row, because the row's views are read
        // straight afterwards.
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertEquals("Order #100000001", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_order_id)).getText().toString());

        rv.getChildAt(0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The extra carries the internal id 1, while the row shows the order number 100000001.
        assertEquals(1, details.getIntExtra(OrderDetailsActivity.ARG_ORDER_ID, 0));
    }

    @Test
    public void feedbackFromTheDetailsScreenReachesTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra(OrderDetailsActivity.ARG_ORDER_ID, 1);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        TextView name = details.findViewById(R.id.tv_address_name);
        // A filled address name shows that the details have loaded; the same view is then passed
        // to onClick, which starts the feedback screen built below.
        Backend.idleUntil(() -> name.length() > 0);
        assertEquals("₹990.00", ((TextView) details.findViewById(R.id.tv_order_amount)).getText().toString());
        details.onClick(name);

        OrderFeedbackActivity feedback = Robolectric.buildActivity(OrderFeedbackActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ((TextView) feedback.findViewById(R.id.et_comment)).setText("Fresh and on time");
        feedback.findViewById(R.id.ll_bottom_bar).performClick();
        Backend.idleUntil(feedback::isFinishing);
        assertEquals(RESULT_OK, shadowOf(feedback).getResultCode());
        String inbox = server.inbox();
        // The inbox is passed as the assertion message, so a failure prints what the server
        // actually received.
        assertTrue(inbox, inbox.contains("\"order\":\"100000001\"") && inbox.contains("Fresh and on time")
                && inbox.contains("Asha Menon") && inbox.contains(Backend.EMAIL));
    }

    @Test
    public void aPendingOrderIsCancelledFromTheList() throws Exception {
        // Adds a second, pending order, so the list has two rows and the first one can be
        // cancelled.
        placeCashOnDeliveryOrder();
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_order_list);
        Backend.idleUntil(() -> rv.getChildCount() == 2);
        View cancel = rv.getChildAt(0).findViewById(R.id.tv_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // The confirmation popup appears after a delay, so the looper is advanced 200 ms before
        // its OK button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bt_ok).performClick();
        LoginTest.waitForMessage("Your order has been cancelled");
        // After cancelling, the list reloads with both rows still present, but the first row no
        // longer shows its cancel button.
        Backend.idleUntil(() -> rv.getChildCount() == 2
                && rv.getChildAt(0).findViewById(R.id.tv_cancel).getVisibility() != View.VISIBLE);
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderFeedbackActivity.class)
                .putExtra("name", "Asha Menon").putExtra("email", Backend.EMAIL).putExtra("order_id", "1");
        OrderFeedbackActivity feedback = Robolectric.buildActivity(OrderFeedbackActivity.class, intent).setup().get();
        feedback.findViewById(R.id.ll_bottom_bar).performClick();
        // Gives any send half a second of main-looper time; the screen has to stay open and the
        // inbox must not mention the order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(feedback.isFinishing());
        assertFalse(server.inbox(), server.inbox().contains("100000001"));
    }

    @Test
    public void anOrderPlacedAtNoonIsListedAtPm() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Swaps the default time zone so that local time is about 12:30; the finally block
        // restores it, so later tests keep the original zone.
        TimeZone.setDefault(noon());
        try {
            placeCashOnDeliveryOrder();
            OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
            RecyclerView rv = list.findViewById(R.id.rv_order_list);
            Backend.idleUntil(() -> rv.getChildCount() == 2);
            String date = ((TextView) rv.getChildAt(0).findViewById(R.id.tv_date)).getText().toString();
            // The pattern allows minutes 30 to 39, which leaves room for time passing during the
            // test, and requires PM, so noon shows as 12 PM.
            assertTrue(date, date.matches(".* 12:3\\d PM"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * A time zone in which it is now half past twelve, noon: the stand-in stamps orders and log
     * entries with the local time, on a 24-hour clock.
     */
    static TimeZone noon() {
        // Minutes since the epoch, taken modulo a day, give the UTC time of day. For example, at
        // 10:00 UTC (600) the offset is 750 − 600 = 150 minutes, or +02:30. At 23:00 UTC (1380),
        // floorMod(750 − 1380, 1440) = 810, which is above 720, so it becomes −630, or −10:30. The
        // fold keeps every offset between −11:59 and +12:00.
        int minutes = (int) Math.floorMod(12 * 60 + 30 - System.currentTimeMillis() / 60000, 24 * 60);
        return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((minutes > 720 ? minutes - 24 * 60 : minutes) * 60));
    }

    /** Checkout as BackendRulesTest takes it: a pending cash-on-delivery order. */
    static void placeCashOnDeliveryOrder() throws Exception {
        ConnectionManager connection = new ConnectionManager();
        String token = new SessionManager(RuntimeEnvironment.getApplication()).getAccessCode();
        // Puts two of product 101 into store 1's cart.
        connection.getJSONFromUrl("store/1/newcart/", new JSONObject().put("type", "add").put("entity_id", 101).put("qty", 2), token);
        // The "items" checkout call returns quickinfo, which lists the delivery slots and the
        // saved addresses used below.
        JSONObject quick = new JSONObject(connection.getJSONFromUrl("store/1/checkout",
                new JSONObject().put("method", "items"), token)).getJSONObject("data").getJSONObject("quickinfo");
        JSONObject day = quick.getJSONArray("delivery_slots").getJSONObject(0);
        // The three dash-separated parts of the slot date are sent back in reverse order in
        // set_slot.
        String[] dmy = day.getString("date").split("-");
        // Four steps: set the address, set the slot, choose cash on delivery, and place the order
        // with gelice_needed set to 0; they are posted in array order.
        JSONObject[] steps = {
            step("set_address", new JSONObject().put("shipping_address", new JSONObject()
                    .put("customer_address_id", quick.getJSONArray("addresses").getJSONObject(0).getInt("entity_id")))),
            step("set_slot", new JSONObject().put("shipping_arrival_date", dmy[2] + "-" + dmy[1] + "-" + dmy[0])
                    .put("shipping_arrival_slot", day.getJSONArray("slots").getJSONObject(0).getString("value"))),
            step("payment_method", new JSONObject().put("payment_method", "cashondelivery")),
            step("placeOrder", new JSONObject().put("payment_method", "cashondelivery").put("gelice_needed", 0))};
        for (JSONObject step : steps) {
            connection.getJSONFromUrl("store/1/checkoutnew1", step, token);
        }
    }

    /**
     * Wraps a checkout step as its method name plus an order object, the shape that checkoutnew1
     * is sent here.
     */
    private static JSONObject step(String method, JSONObject order) throws Exception {
        return new JSONObject().put("method", method).put("order", order);
    }
}
