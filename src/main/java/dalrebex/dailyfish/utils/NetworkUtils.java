package dalrebex.dailyfish.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Connection state and GET URLs.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * baseUrl + path, then the params as a URL-encoded query string. No "?" for an empty map.
     * Example: ("https://host/api/rest/", "store/1/search", {q=sea bass}) gives
     * "https://host/api/rest/store/1/search?q=sea+bass".
     */
    public static String makeGetURL(String baseUrl, String path, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        if (params != null && !params.isEmpty()) {
            char separator = '?';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
