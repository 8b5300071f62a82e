package dalrebex.dailyfish;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import dalrebex.dailyfish.connectivity.ConnectionManager;
import dalrebex.dailyfish.utils.SessionManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ShopServer;

/**
 * The stand-in backend for the tests. BuildConfig.BASE_URL is read once, so the whole run keeps
 * one port: each test gets the seed afresh by a restart on that port.
 */
public final class Backend {
    public static final String EMAIL = "asha.menon@example.com";
    public static final String PASSWORD = "fish1234";
    public static final String PHONE = "9876543210";

    private static ShopServer server;

    private Backend() {
    }

    /** Starts the server from its seed; call before anything reads BuildConfig. */
    public static synchronized ShopServer fresh() throws java.io.IOException {
        int port = 0;
        if (server != null) {
            port = server.getPort();
            server.stop();
        }
        server = new ShopServer(port);
        server.start();
        System.setProperty("dailyfish.base_url", server.baseUrl());
        return server;
    }

    /**
     * Logs a seeded customer in and keeps what LoginActivity keeps: the token and the profile.
     * Returns the reply's data.
     */
    public static JSONObject logIn(String user) throws Exception {
        JSONObject login = new JSONObject().put("username", user).put("password", PASSWORD);
        JSONObject data = new JSONObject(new ConnectionManager().getJSONFromUrl("customer/login", login, null))
                .getJSONObject("data");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.createLoginSession(data.getString("accessCode"));
        session.saveUserProfile(data.getString("email"), data.getString("firstname"),
                data.getString("lastname"), data.getString("mobile"));
        return data;
    }

    /**
     * Runs the step against a backend that takes every call and never answers, so that the screens
     * it opens are still loading; then starts the seed afresh.
     */
    public static ShopServer silentDuring(Callable<?> step) throws Exception {
        int port = server.getPort();
        server.stop();
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            step.call();
        }
        return fresh();
    }

    /**
     * Leaves the screen as a user does, before its replies have been handled: none of its dialogs
     * may stay, and the replies that come later must be dropped.
     */
    public static void leave(ActivityController<?> screen) throws Exception {
        screen.pause().stop().destroy();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: Volley and AsyncTask answer on their own
     * threads and post the result to it. Fails after ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
