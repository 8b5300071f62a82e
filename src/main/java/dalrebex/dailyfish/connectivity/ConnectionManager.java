package dalrebex.dailyfish.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import dalrebex.dailyfish.BuildConfig;
import dalrebex.dailyfish.utils.NetworkUtils;

/**
 * Blocking calls to the REST API, for background threads (AsyncTask, CartSyncService). A path is
 * relative to the API root, e.g. "store/1/mycart/". The access code goes in the "token" header,
 * as on the app's Volley requests; none is sent when it is null or empty.
 */
public class ConnectionManager {

    /** The status by which the server says the session is invalid or expired. */
    private static final int HTTP_SESSION_EXPIRED = 444;

    /**
     * GET, with the params as the query string. Returns the response body.
     *
     * @throws UnauthorisedAccessException on HTTP 444
     * @throws IOException on no reply or any other status outside 2xx
     */
    public String getJSONFromUrl(String path, Map<String, String> params, String accessCode)
            throws UnauthorisedAccessException, IOException {
        HttpURLConnection connection = open(NetworkUtils.makeGetURL(BuildConfig.BASE_URL, path, params), accessCode);
        connection.setRequestMethod("GET");
        return read(connection);
    }

    /**
     * POST, with the JSON object as the body. Returns the response body.
     *
     * @throws UnauthorisedAccessException on HTTP 444
     * @throws IOException on no reply or any other status outside 2xx
     */
    public String getJSONFromUrl(String path, JSONObject body, String accessCode)
            throws UnauthorisedAccessException, IOException {
        HttpURLConnection connection = open(BuildConfig.BASE_URL + path, accessCode);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return read(connection);
    }

    private static HttpURLConnection open(String url, String accessCode) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(BuildConfig.NETWORK_TIMEOUT);
        connection.setReadTimeout(BuildConfig.NETWORK_TIMEOUT);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        if (accessCode != null && !accessCode.isEmpty()) {
            connection.setRequestProperty("token", accessCode);
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws UnauthorisedAccessException, IOException {
        try {
            int status = connection.getResponseCode();
            if (status == HTTP_SESSION_EXPIRED) {
                throw new UnauthorisedAccessException("HTTP " + status + " from " + connection.getURL());
            }
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
