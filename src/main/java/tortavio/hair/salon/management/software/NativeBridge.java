/*
 * Exposes native actions to JavaScript running in a WebView through the @JavascriptInterface
 * methods, delegating push-permission work to the ElneriaWebViewBridge and notification clearing
 * to the system NotificationManager. The two actions are posted to the UI thread and return
 * nothing, while the status query answers synchronously on the calling thread.
 */
package tortavio.hair.salon.management.software;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.elneria.sdk.ElneriaWebViewBridge;

public class NativeBridge {
    private final MainActivity activity;
    private final ElneriaWebViewBridge elneriaBridge;

    public NativeBridge(MainActivity activity, ElneriaWebViewBridge elneriaBridge) {
        this.activity = activity;
        this.elneriaBridge = elneriaBridge;
    }

    @JavascriptInterface
    public void requestPushNotificationsPermission() {
        // JavaScript interface calls do not arrive on the UI thread, so the permission flow is
        // posted there and started with the activity's permission launcher.
        activity.runOnUiThread(() -> elneriaBridge.start(activity.getPermissionLauncher()));
    }

    @JavascriptInterface
    public void clearPushNotifications() {
        activity.runOnUiThread(() -> {
            var nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        });
    }

    @JavascriptInterface
    public String getPushPermissionStatus() {
        // Runs directly on the calling thread, so JavaScript receives the status string as the
        // call's return value.
        return ElneriaWebViewBridge.getPermissionStatus(activity);
    }
}
