/*
 * Connects push registration to a web page hosted in a WebView. On Android 13 and later, start
 * checks the POST_NOTIFICATIONS permission; if it is not granted, start records that it asked and
 * requests it through a launcher the caller supplies, and the caller must route the result back
 * into onPermissionResult. Once permission is granted, or on older versions, fetchToken asks
 * Firebase for the token. The token, or the failure, is reported as JSON through a MessageHandler,
 * which by default calls a JavaScript function on the page. getPermissionStatus reads the same
 * state and reports it as "granted", "default" or "denied".
 */
package com.elneria.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Permission: the calling Activity MUST register its own ActivityResultLauncher and pass it in:
 *
 *   ActivityResultLauncher<String> launcher = registerForActivityResult(
 *       new ActivityResultContracts.RequestPermission(),
 *       granted -> bridge.onPermissionResult(granted));
 *   bridge.start(launcher);
 *
 * JS contract: NativeMessageHandler.onReceiveMessage(<json>).
 * Messages: {"type":"pushToken","token","platform"}, {"type":"pushPermissionDenied"},
 *           {"type":"pushRegistrationFailed","error"}.
 */
public class ElneriaWebViewBridge {
    private static final String TAG = "ElneriaWebView";

    /**
     * This is a pluggable delivery route for outgoing JSON. Each call receives the bridge's
     * WebView.
     */
    public interface MessageHandler {
        void send(JSONObject json, WebView webView);
    }

    private final Activity activity;
    private final WebView webView;
    private final MessageHandler messageHandler;

    public ElneriaWebViewBridge(Activity activity, WebView webView) {
        this(activity, webView, null);
    }

    public ElneriaWebViewBridge(Activity activity, WebView webView, MessageHandler messageHandler) {
        this.activity = activity;
        this.webView = webView;
        // Passing a null handler selects defaultSend, which calls
        // NativeMessageHandler.onReceiveMessage on the page.
        this.messageHandler = messageHandler != null ? messageHandler : ElneriaWebViewBridge::defaultSend;
    }

    /**
     * On Android 13 and later, the status is "default" if the permission was never asked for. It
     * is "denied" once it was asked and refused and Android no longer offers a rationale. Before
     * 13, the result follows the app's notification setting.
     */
    public static String getPermissionStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return "granted";
            }
            SharedPreferences prefs = activity.getSharedPreferences("elneria", Context.MODE_PRIVATE);
            // shouldShowRequestPermissionRationale is also false before the first request, so
            // without this flag a user who was never asked would read as "denied".
            if (!prefs.getBoolean("post_notifications_asked", false)) return "default";
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.POST_NOTIFICATIONS);
            return showRationale ? "default" : "denied";
        }
        return NotificationManagerCompat.from(activity).areNotificationsEnabled() ? "granted" : "denied";
    }

    /** Pass a launcher registered in your Activity via registerForActivityResult. */
    public void start(ActivityResultLauncher<String> launcher) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // Don't re-prompt an already-granted permission; just pick up/refresh the token.
                fetchToken();
            } else {
                // The asked flag is written before launching the request, so getPermissionStatus
                // can tell a state that was never asked from a denial.
                activity.getSharedPreferences("elneria", Context.MODE_PRIVATE)
                        .edit().putBoolean("post_notifications_asked", true).apply();
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // No runtime permission pre-13; notifications are on by default.
            fetchToken();
        }
    }

    /** Call this from your registerForActivityResult callback (see class docs). */
    public void onPermissionResult(boolean granted) {
        // A denial only sends pushPermissionDenied and never asks Firebase for a token.
        if (granted) fetchToken();
        else send(type("pushPermissionDenied"));
    }

    private void fetchToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // When the task has no exception, a fixed text is used as the failure reason.
                String reason = task.getException() != null ? task.getException().getMessage() : "FCM token failed";
                JSONObject json = type("pushRegistrationFailed");
                try { json.put("error", reason); } catch (Exception ignored) {}
                send(json);
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("type", "pushToken");
                json.put("token", task.getResult());
                json.put("platform", "FCM");
                send(json);
            } catch (Exception e) {
                Log.e(TAG, "Failed to build pushToken payload", e);
            }
        });
    }

    /**
     * Builds {"type": t}. If building the JSON fails, the method returns an empty object rather
     * than throwing.
     */
    private static JSONObject type(String t) {
        try { return new JSONObject().put("type", t); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private void send(JSONObject json) {
        // Without a WebView, messages are dropped, even when a custom handler is set.
        if (webView == null) return;
        messageHandler.send(json, webView);
    }

    private static void defaultSend(JSONObject json, WebView webView) {
        // The JSONObject's string form is a valid JavaScript object literal, so it is passed
        // directly as the call's argument. Posting queues the evaluation on the WebView's thread,
        // and the null callback discards the script's result.
        String js = "NativeMessageHandler.onReceiveMessage(" + json + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
