package dalrebex.dailyfish;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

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
        JSONObject login = new JSONObject().put("username", Backend.EMAIL).put("password", Backend.PASSWORD);
        JSONObject data = new JSONObject(new ConnectionManager().getJSONFromUrl("customer/login", login, null))
                .getJSONObject("data");
        // As LoginActivity keeps it: the token and the profile.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.createLoginSession(data.getString("accessCode"));
        session.saveUserProfile(data.getString("email"), data.getString("firstname"),
                data.getString("lastname"), data.getString("mobile"));
        return server;
    }

    @Test
    public void ordersAreListedAndARowOpensItsDetails() throws Exception {
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_order_list);
        Backend.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertEquals("Order #100000001", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_order_id)).getText().toString());

        rv.getChildAt(0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra(OrderDetailsActivity.ARG_ORDER_ID, 0));
    }

    @Test
    public void feedbackFromTheDetailsScreenReachesTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra(OrderDetailsActivity.ARG_ORDER_ID, 1);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        TextView name = details.findViewById(R.id.tv_address_name);
        Backend.idleUntil(() -> name.length() > 0);
        details.onClick(name);

        OrderFeedbackActivity feedback = Robolectric.buildActivity(OrderFeedbackActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ((TextView) feedback.findViewById(R.id.et_comment)).setText("Fresh and on time");
        feedback.findViewById(R.id.ll_bottom_bar).performClick();
        Backend.idleUntil(feedback::isFinishing);
        assertEquals(RESULT_OK, shadowOf(feedback).getResultCode());
        String inbox = server.inbox();
        assertTrue(inbox, inbox.contains("\"order\":\"100000001\"") && inbox.contains("Fresh and on time")
                && inbox.contains("Asha Menon") && inbox.contains(Backend.EMAIL));
    }
}
