/*
 * Both tests run under Robolectric against Backend, which Backend.fresh() sets up before each
 * test. The first logs in through customer/login, takes data.accessCode from the reply, and then
 * fetches customer/profile once with that token and once with an altered one. The second sends a
 * wrong password. Together they check that getJSONFromUrl signals a rejected token with
 * UnauthorisedAccessException and a refused login with a different IOException.
 */
package dalrebex.dailyfish.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dalrebex.dailyfish.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * ConnectionManager against the stand-in backend on the loopback address: the token header, and
 * HTTP 444 as an expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    /**
     * Empty request parameters for the profile calls, which send no fields.
     */
    private static final Map<String, String> NONE = Collections.emptyMap();

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so the account with Backend.EMAIL and Backend.PASSWORD that both
        // tests log in with is there.
        Backend.fresh();
    }

    @Test
    public void theAccessCodeGoesAsTokenAndA444EndsTheSession() throws Exception {
        ConnectionManager connection = new ConnectionManager();
        JSONObject login = new JSONObject().put("username", Backend.EMAIL).put("password", Backend.PASSWORD);
        // The login is sent with a null token because there is no session yet; the accessCode in
        // the reply's data object is the token for the later calls.
        String token = new JSONObject(connection.getJSONFromUrl("customer/login", login, null))
                .getJSONObject("data").getString("accessCode");

        String profile = connection.getJSONFromUrl("customer/profile/", NONE, token);
        // The reply carries the account's email, which shows the token was sent and accepted.
        assertEquals(Backend.EMAIL, new JSONObject(profile).getJSONObject("data").getString("email"));

        try {
            // Prefixing "expired" gives a token the backend rejects, so the call must throw
            // instead of returning.
            connection.getJSONFromUrl("customer/profile/", NONE, "expired" + token);
            fail("444 must raise UnauthorisedAccessException");
        } catch (UnauthorisedAccessException expected) {
            // the callers log the user out here
        }
    }

    @Test
    public void otherErrorsDoNotEndTheSession() throws Exception {
        // Same request shape as the successful login, so only the password explains the refusal.
        JSONObject login = new JSONObject().put("username", Backend.EMAIL).put("password", "wrong");
        try {
            new ConnectionManager().getJSONFromUrl("customer/login", login, null);
            fail("a refused login must raise an error");
        } catch (UnauthorisedAccessException e) {
            // Caught ahead of IOException so that a refusal reported as a session end fails with
            // its own message.
            fail("only 444 ends the session");
        } catch (IOException expected) {
            // the callers show nothing here
        }
    }
}
