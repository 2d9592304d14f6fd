/*
 * Checks network reachability with one HTTP request to a fixed default URL or to an injected
 * connection source, and reports 2xx and 3xx responses as reachable. Each constructor chains down
 * to a ConnectionFactory, so a caller can supply its own connection. The check blocks, so it
 * belongs on a worker thread.
 */
package tortavio.hair.salon.management.software;

import android.util.Log;

import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PingGoogleUtility {

    private static final String TAG = "PingGoogleUtility";
    /**
     * Set separately as the connect timeout and the read timeout, so one call can wait through
     * both.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    private final ConnectionFactory connectionFactory;

    public PingGoogleUtility() {
        this("https://www.google.com");
    }

    PingGoogleUtility(String pingUrl) {
        // The URL is parsed and opened on each call, so a malformed URL fails inside the check and
        // returns false.
        this(() -> (HttpURLConnection) new URL(pingUrl).openConnection());
    }

    PingGoogleUtility(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @WorkerThread
    public boolean isGoogleReachableSyncCall() {
        HttpURLConnection connection = null;
        try {
            connection = connectionFactory.open();
            // Asks the server to close the socket after responding rather than keep it alive.
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.connect();
            int code = connection.getResponseCode();
            // Only 2xx and 3xx responses count as reachable.
            // A failed DNS lookup or connection attempt is caught by the catch block.
            return code >= 200 && code < 400;
        } catch (Exception e) {
            Log.e(TAG, "Error pinging www.google.com", e);
            return false;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, releasing the connection whenever one was
                // opened.
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a fresh connection per check; it may throw IOException, which the check turns into
     * false.
     */
    interface ConnectionFactory {
        HttpURLConnection open() throws IOException;
    }

}
