package dalrebex.dailyfish;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue. Responses are delivered on the main thread.
 */
public class DailyFishSingleton {

    private static DailyFishSingleton instance;
    private final RequestQueue requestQueue;

    private DailyFishSingleton(Context context) {
        // The application context, so the queue does not keep the first caller's activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized DailyFishSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new DailyFishSingleton(context);
        }
        return instance;
    }

    /**
     * Queues the request with its own retry policy and headers.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
