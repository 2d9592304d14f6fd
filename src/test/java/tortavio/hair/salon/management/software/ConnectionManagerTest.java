/*
 * Tests ConnectionManager against a local HttpServer that counts pings and answers with a status
 * the test can set. manager() builds each instance with a PingGoogleUtility aimed at that server
 * and the executor Runnable::run, so every check finishes on the calling thread. The tests cover
 * which HTTP statuses count as reachable, skipping the ping when no network is connected, listener
 * calls that are sent once per change across repeated broadcasts, and MainActivity hiding its
 * offline text and reloading when the connection returns.
 */
package tortavio.hair.salon.management.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    /**
     * This is the status every ping receives. It is atomic because the server's handler thread
     * reads it while the test thread changes it.
     */
    private final AtomicInteger status = new AtomicInteger(204);
    /**
     * Counts every request that reaches the server, so a test can show that no ping was sent.
     */
    private final AtomicInteger pings = new AtomicInteger();
    private HttpServer server;
    private Context context;
    private ConnectivityManager connectivityManager;

    @Before
    public void startPingServer() throws Exception {
        // Port 0 lets the system choose a free port, which manager() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            pings.incrementAndGet();
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    @After
    public void stopPingServer() {
        server.stop(0);
    }

    private ConnectionManager manager() {
        // Runnable::run executes the check inline, so results and listener calls are complete when
        // the calling method returns.
        return new ConnectionManager(connectivityManager, new PingGoogleUtility(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204"), Runnable::run);
    }

    private void broadcastConnectivityChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A sent broadcast is only queued. Idling the main looper delivers it to the registered
        // receiver before this helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyTwoHundredsAndThreeHundredsCountAsReachable() {
        // 204 and 302 count as reachable and 404 does not.
        int[] codes = {204, 302, 404};
        boolean[] reachable = {true, true, false};
        for (int i = 0; i < codes.length; i++) {
            status.set(codes[i]);
            assertEquals("HTTP " + codes[i], reachable[i], manager().isInternetAvailableSyncCall());
        }
        server.stop(0);
        // With the server stopped the connection fails, and the check reports unreachable instead
        // of throwing.
        assertFalse(manager().isInternetAvailableSyncCall());
    }

    @Test
    public void noConnectedNetworkCountsAsMissingWithoutAPing() {
        // Marks every network the shadow knows as disconnected. The check must then return false
        // without pinging.
        for (NetworkInfo network : connectivityManager.getAllNetworkInfo()) {
            shadowOf(connectivityManager).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(manager().isInternetAvailableSyncCall());
        assertEquals(0, pings.get());
    }

    @Test
    public void broadcastRunsTheCheckAndTheListenerHearsEachChangeOnce() {
        AtomicInteger available = new AtomicInteger();
        AtomicInteger missing = new AtomicInteger();
        ConnectionManager manager = manager();
        manager.registerConnectivityChangeBroadcastReceiver(context, new ConnectionManager.OnConnectivityChangeListener() {
            public void onInternetConnectionAvailable() { available.incrementAndGet(); }
            public void onInternetConnectionMissing() { missing.incrementAndGet(); }
        });
        // Four broadcasts produce four pings, with statuses 503, 503, 204 and 204. The listener
        // hears "missing" once and "available" once, because a repeat of the same state is not
        // reported again.
        status.set(503);
        broadcastConnectivityChange();
        broadcastConnectivityChange();
        status.set(204);
        broadcastConnectivityChange();
        broadcastConnectivityChange();

        assertEquals(4, pings.get());
        assertEquals(1, missing.get());
        assertEquals(1, available.get());
    }

    @Test
    public void internetBackWhileOfflineTextShowsHidesItAndReloadsThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class)).setup().get();
        String firstUrl = shadowOf(activity.webview).getLastLoadedUrl();
        // The activity's own manager is unregistered and replaced, so the activity listens through
        // a manager that pings the local server.
        activity.connectionManager.unregisterConnectivityChangeBroadcastReceiver(activity);
        activity.connectionManager = manager();
        activity.connectionManager.registerConnectivityChangeBroadcastReceiver(activity, activity);
        activity.noInternetConnectionTextView.setVisibility(View.VISIBLE);
        status.set(503);
        broadcastConnectivityChange();
        // Runs tasks the activity posted with a delay of up to one second before the connection
        // comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        status.set(204);
        broadcastConnectivityChange();

        assertEquals(View.GONE, activity.noInternetConnectionTextView.getVisibility());
        String reloaded = shadowOf(activity.webview).getLastLoadedUrl();
        // The reload appends a numeric t query, which is why its URL differs from the first load.
        assertTrue(reloaded, reloaded.matches("https://app\\.salonapp\\.example\\?t=\\d+"));
        assertNotEquals(firstUrl, reloaded);
    }
}
