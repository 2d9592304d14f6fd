/*
 * Tracks whether the device can reach the internet and reports changes to one listener. A
 * registered broadcast receiver reacts to connectivity and wifi-state broadcasts by calling
 * checkInternetConnection. That method runs a network-state check plus a reachability probe on the
 * background executor, then calls one of the two notify methods. Those synchronized methods update
 * the shared volatile flag and call the listener only when the state differs from the last known
 * one, so repeated broadcasts with the same outcome stay silent. Register before expecting
 * callbacks, and unregister to drop both the receiver and the listener.
 */
package tortavio.hair.salon.management.software;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.concurrent.Executor;

public class ConnectionManager {
    public interface OnConnectivityChangeListener {
        void onInternetConnectionAvailable();
        void onInternetConnectionMissing();
    }

    private final PingGoogleUtility pingGoogleUtility;
    private final Executor backgroundExecutor;
    private final ConnectivityManager connectivityManager;

    private ConnectivityChangeBroadcastReceiver connectivityChangeBroadcastReceiver;
    private OnConnectivityChangeListener onConnectivityChangeListener;

    /**
     * Starts true, so a first check that finds a connection fires no callback, while a first
     * failing check reports missing once. Volatile so wasInternetAvailable() sees the latest value
     * without taking the lock.
     */
    private volatile boolean wasInternetAvailable = true;

    /**
     * Package-private constructor lets the connectivity service, probe and executor be passed in
     * directly, for example a same-thread executor.
     */
    ConnectionManager(ConnectivityManager connectivityManager,
                      PingGoogleUtility pingGoogleUtility,
                      Executor backgroundExecutor) {
        this.connectivityManager = connectivityManager;
        this.pingGoogleUtility = pingGoogleUtility;
        this.backgroundExecutor = backgroundExecutor;
    }

    public ConnectionManager(Context context) {
        this((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                new PingGoogleUtility(),
                runnable -> new Thread(runnable).start());
    }

    /**
     * In case we have another place/screen/activity which needs to know about
     * internet availability nearly instantly
     * @return the last known internet availability
     */
    public boolean wasInternetAvailable() {
        return wasInternetAvailable;
    }

    /**
     * The listener is called on the caller's thread, which from checkInternetConnection is a
     * background thread rather than the UI thread.
     */
    public synchronized void notifyInternetConnectionAvailable() {
        if (!wasInternetAvailable) {
            wasInternetAvailable = true;
            if (onConnectivityChangeListener != null) {
                onConnectivityChangeListener.onInternetConnectionAvailable();
            }
        }
    }

    public synchronized void notifyInternetConnectionMissing() {
        if (wasInternetAvailable) {
            wasInternetAvailable = false;
            if (onConnectivityChangeListener != null) {
                onConnectivityChangeListener.onInternetConnectionMissing();
            }
        }
    }

    public boolean isInternetAvailableSyncCall() {
        // The local network check short-circuits, so the probe only runs when some network reports
        // CONNECTED. The probe blocks the calling thread, so keep this off the main thread.
        return (isConnectedToAnyNetwork() && pingGoogleUtility.isGoogleReachableSyncCall());
    }

    public void checkInternetConnection() {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isInternetAvailableSyncCall())
                    notifyInternetConnectionAvailable();
                else
                    notifyInternetConnectionMissing();
            }
        });
    }

    public boolean isConnectedToAnyNetwork() {
        try {
            // A null connectivity service or a null array throws here and lands in the catch,
            // which counts as no network.
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();

            for (NetworkInfo netInfo : netInfos) {
                // Any single CONNECTED network, wifi or mobile, is enough; an empty array falls
                // through to false.
                if (netInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }

        } catch (NullPointerException e) {
            return false;
        }

        return false;
    }

    /**
     * @param context
     * Display a dialog with a shortcut taking the user to wifi or network enable settings.
     */
    public void showDialogNoWifiAndNoDataConnections(final Context context) {
        // A BadTokenException, thrown when the context no longer has a valid window such as a
        // finished activity, is swallowed, so the dialog is simply not shown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.No_Internet_Connection));
            builder.setCancelable(true);
            builder.setMessage(context.getString(R.string.Would_you_like_to_enable_a_network_connection));

            //only show button to enable wifi if the device has wifi
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                builder.setPositiveButton(context.getString(R.string.Enable_Wifi),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchWifiSettings(context);
                            }
                        });
            }
            builder.setNegativeButton(context.getString(R.string.Enable_Data_Network),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchMobileDataNetworkSettings(context);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);

            //display
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            //Have no internet and show an exception is just very bad
        }
    }

    /**
     * For now, I have to tell them to enable it.
     */
    public static void launchMobileDataNetworkSettings(Context context) {
        // Only shows a toast; no settings screen is opened.
        Toast.makeText(context, "Enable mobile Data Network from the Settings app", Toast.LENGTH_LONG).show();
    }

    /**
     * ACTION_WIFI_SETTINGS is defined in Settings.java # WIFI_SETTINGS
     */
    public static void launchWifiSettings(Context context) {
        Intent settingsIntent = new Intent();
        // NEW_TASK lets this start from a context that is not an activity.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(settingsIntent);
    }

    public void registerConnectivityChangeBroadcastReceiver(Context context, OnConnectivityChangeListener onConnectivityChangeListener) {
        // The listener is stored before the receiver is registered, so a broadcast delivered right
        // after registration already finds it.
        this.onConnectivityChangeListener = onConnectivityChangeListener;
        this.connectivityChangeBroadcastReceiver = new ConnectivityChangeBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(connectivityChangeBroadcastReceiver, intentFilter);
    }

    public void unregisterConnectivityChangeBroadcastReceiver(Context context) {
        if (connectivityChangeBroadcastReceiver != null) {
            try {
                // The receiver field is cleared only when unregistering succeeds, but the listener
                // below is cleared in every case.
                context.unregisterReceiver(connectivityChangeBroadcastReceiver);
                connectivityChangeBroadcastReceiver = null;
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }
        if (onConnectivityChangeListener != null) {
            onConnectivityChangeListener = null;
        }
    }

    public static class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
        private ConnectionManager connectionManager;

        public ConnectivityChangeBroadcastReceiver(ConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; every broadcast triggers a full recheck, and
            // handing it to the executor keeps the blocking probe off the receiver's thread.
            connectionManager.checkInternetConnection();
        }
    }
}
