/*
 * Keeps one configured client per process that registers the device's Firebase token with a
 * backend and manages its interest tags and user link. configure builds the instance that shared
 * returns, and registerDevice must succeed before the device-scoped calls, which read the stored
 * device id. Each network call runs on one background thread through perform, which builds the URL
 * from the base address and encoded path segments. Only after the server accepts a request is the
 * local SharedPreferences cache updated. Results are then posted to the main thread.
 */
package com.elneria.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Elneria SDK for Android.
 *
 * <pre>
 * // Once, early — e.g. in Application.onCreate() or from your MainActivity.
 * Elneria.configure(this, "YOUR_PROJECT_ID");
 *
 * // Then anywhere:
 * Elneria.shared().registerDevice((deviceId, err) -> { if (deviceId != null) {} });
 * </pre>
 *
 * Requires Firebase Cloud Messaging on the device. Talks to the backend over plain HttpURLConnection.
 */
public class Elneria {
    /**
     * On success value holds the result and error is null; on failure value is null and error is
     * set. For Callback<Void> the value is always null.
     */
    public interface Callback<T> {
        void onResult(T value, Exception error);
    }

    /**
     * Paths passed to perform start with "/" and are appended directly, so the base is used
     * without a trailing slash.
     */
    private static final String DEFAULT_API_URL = "https://api.notify-hub.example";

    /**
     * The preferences file name is the prefix plus the project id, e.g. project "p1" gives
     * "elneria.p1", so each project keeps separate device state.
     */
    private static final String PREFS_PREFIX = "elneria.";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_INTERESTS = "interests";
    private static final String TAG = "Elneria";

    /**
     * Replaced on every configure call; objects already obtained from shared() keep pointing at
     * the earlier instance.
     */
    private static Elneria instance;

    private final Context context;
    private final String projectId;
    private final String apiUrl;
    private final SharedPreferences prefs;
    /**
     * One worker thread runs every request in submission order, so a subscribe queued before an
     * unsubscribe reaches the server first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; runOnMain posts callbacks through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Elneria(Context context, String projectId, String apiUrl) {
        // Holding the application context means the long-lived singleton does not keep a passed-in
        // Activity alive.
        this.context = context.getApplicationContext();
        this.projectId = projectId;
        this.apiUrl = apiUrl;
        this.prefs = this.context.getSharedPreferences(PREFS_PREFIX + projectId,
                Context.MODE_PRIVATE);
    }

    /** Convenience overload using the default API URL. */
    public static void configure(Context context, String projectId) {
        configure(context, projectId, null);
    }

    /** Configure the shared instance (call once, early). Throws if projectId missing. */
    public static void configure(Context context, String projectId, String apiUrl) {
        // Rejecting an empty id also keeps the preferences file name from being just the prefix.
        if (projectId == null || projectId.isEmpty())
            throw new IllegalArgumentException("Elneria: projectId is required");
        instance = new Elneria(context, projectId,
                apiUrl != null ? apiUrl : DEFAULT_API_URL);
    }

    public static Elneria shared() {
        if (instance == null)
            throw new IllegalStateException("Elneria.configure(...) must be called before shared()");
        return instance;
    }

    /** Stored device id, or null if not registered yet. */
    public String deviceId() { return prefs.getString(KEY_DEVICE_ID, null); }

    /** Locally cached interest tags. */
    public Set<String> interests() {
        // Copies the stored set so callers can change the result without touching the cached
        // preference value.
        return new HashSet<String>(prefs.getStringSet(KEY_INTERESTS, Collections.<String>emptySet()));
    }

    /**
     * Fetch the FCM token and register this device. Call after adding Firebase to your project.
     * Elneria never prompts for notification permission — handle that yourself. The callback
     * receives the server deviceId.
     */
    public void registerDevice(final Callback<String> done) {
        // Token retrieval is asynchronous. On failure the callback is invoked directly from the
        // task listener with the task's exception rather than through runOnMain.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Exception error = task.getException();
                if (done != null) done.onResult(null, error);
                return;
            }
            registerWithBackend(task.getResult(), done);
        });
    }

    /** Call from your FirebaseMessagingService.onNewToken override to keep the token current. */
    public void onNewToken(String newToken) {
        // No callback here, so a failed refresh is only visible in the error log written by
        // registerWithBackend.
        registerWithBackend(newToken, null);
    }

    /** Unregister this device from Elneria and clear local state. */
    public void unregisterDevice(final Callback<Void> done) {
        String id = deviceId();
        // With no stored id there is nothing to delete, so success is reported immediately on the
        // calling thread.
        if (id == null) { if (done != null) done.onResult(null, null); return; }
        executor.execute(() -> {
            try {
                // perform treats a 404 on DELETE as success, so a device already gone on the
                // server still gets its local state cleared.
                perform("DELETE", "/api/projects/" + enc(projectId) + "/devices/" + enc(id), null);
                // Clearing removes the id, token and interests together, so the next registration
                // sends no previousToken.
                prefs.edit().clear().apply();
                runOnMain(done, null, null);
            } catch (Exception error) {
                runOnMain(done, null, error);
            }
        });
    }

    /** Subscribe the current device to an interest tag. */
    public void subscribe(final String interest, final Callback<Void> done) {
        // requireDeviceId has already delivered the error to the callback when it returns null.
        final String id = requireDeviceId(done);
        if (id == null) return;
        executor.execute(() -> {
            try {
                perform("PUT", "/api/projects/" + enc(projectId) + "/devices/" + enc(id)
                        + "/interests/" + enc(interest), null);
                // The cache changes only after the server accepted the PUT; any exception leaves
                // it as it was.
                Set<String> current = new HashSet<String>(interests());
                current.add(interest);
                prefs.edit().putStringSet(KEY_INTERESTS, current).apply();
                runOnMain(done, null, null);
            } catch (Exception error) { runOnMain(done, null, error); }
        });
    }

    /** Unsubscribe the device from an interest tag. */
    public void unsubscribe(final String interest, final Callback<Void> done) {
        final String id = requireDeviceId(done);
        if (id == null) return;
        executor.execute(() -> {
            try {
                perform("DELETE", "/api/projects/" + enc(projectId) + "/devices/" + enc(id)
                        + "/interests/" + enc(interest), null);
                Set<String> current = new HashSet<String>(interests());
                // Removing a tag that is not cached changes nothing.
                current.remove(interest);
                prefs.edit().putStringSet(KEY_INTERESTS, current).apply();
                runOnMain(done, null, null);
            } catch (Exception error) { runOnMain(done, null, error); }
        });
    }

    /** Replace the full interest set for the device. */
    public void setInterests(final List<String> interests, final Callback<Void> done) {
        final String id = requireDeviceId(done);
        if (id == null) return;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Duplicates in the list are sent as given but collapse in the cached set, e.g.
                // ["a","a","b"] is sent with three entries and cached as {a, b}.
                body.put(KEY_INTERESTS, new JSONArray(interests));
                perform("PUT", "/api/projects/" + enc(projectId) + "/devices/" + enc(id)
                        + "/interests", body.toString());
                prefs.edit().putStringSet(KEY_INTERESTS, new HashSet<String>(interests)).apply();
                runOnMain(done, null, null);
            } catch (Exception error) { runOnMain(done, null, error); }
        });
    }

    /** Attach the device to your own user id. */
    public void setUser(final String userId, final Callback<Void> done) {
        final String id = requireDeviceId(done);
        if (id == null) return;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("userId", userId);
                perform("PUT", "/api/projects/" + enc(projectId) + "/devices/" + enc(id)
                        + "/user", body.toString());
                // The user id is not cached locally.
                runOnMain(done, null, null);
            } catch (Exception error) { runOnMain(done, null, error); }
        });
    }

    private void registerWithBackend(final String token, final Callback<String> done) {
        executor.execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put(KEY_TOKEN, token);
                json.put("platform", "FCM");
                // previousToken is added only when a different token was stored, so the first
                // registration and a repeated identical token omit it.
                String prev = prefs.getString(KEY_TOKEN, null);
                if (prev != null && !prev.equals(token)) json.put("previousToken", prev);
                String responseBody = perform("POST", "/api/projects/" + enc(projectId)
                        + "/devices", json.toString());
                JSONObject res = new JSONObject(responseBody);
                // A response without a string deviceId makes this throw, which sends the caller
                // down the error path and leaves the cache untouched.
                String id = res.getString("deviceId");
                Set<String> interests = new HashSet<String>();
                // The field is optional; when absent an empty set is stored, replacing any
                // previously cached interests.
                JSONArray arr = res.optJSONArray("initialInterestSet");
                if (arr != null)
                    for (int i = 0; i < arr.length(); i++) interests.add(arr.getString(i));
                // Id, token and interests are written in one edit so they are stored together.
                prefs.edit()
                        .putString(KEY_DEVICE_ID, id)
                        .putString(KEY_TOKEN, token)
                        .putStringSet(KEY_INTERESTS, interests)
                        .apply();
                runOnMain(done, id, null);
            } catch (Exception error) {
                // Logged because onNewToken passes no callback, so this is its only failure
                // report.
                Log.e(TAG, "register failed", error);
                runOnMain(done, null, error);
            }
        });
    }

    /**
     * Returns the stored id. When none exists it posts an IllegalStateException to the callback
     * and returns null, and callers must then stop.
     */
    private String requireDeviceId(Callback<?> done) {
        String id = deviceId();
        if (id == null) {
            runOnMain(done, null, new IllegalStateException(
                    "Elneria: call registerDevice() before this method"));
        }
        return id;
    }

    private String perform(String method, String path, String jsonBody) throws Exception {
        URL url = new URL(apiUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            // Connect and read each have their own 15-second limit. A timeout throws out of
            // perform into the caller's catch block.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            if (jsonBody != null) {
                // Output is enabled only when a body exists, so DELETE calls and the
                // single-interest PUT send no content.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                try { out.write(jsonBody.getBytes(StandardCharsets.UTF_8)); }
                finally { out.close(); }
            }
            int code = conn.getResponseCode();
            // Non-2xx responses are read from the error stream, which can be null, giving an empty
            // body.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String body = in != null ? readAll(in) : "";
            if (code >= 200 && code < 300) return body;
            if (code == 404 && "DELETE".equals(method)) return body; // a DELETE on an already-missing resource counts as success
            // The message combines status and body, e.g. "Elneria HTTP 500: " followed by the
            // server text.
            throw new RuntimeException("Elneria HTTP " + code + ": " + body);
        } finally { conn.disconnect(); }
    }

    private static String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // readLine strips line terminators, so a multi-line body comes back joined without
        // newlines.
        try {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } finally { reader.close(); }
        return sb.toString();
    }

    private static String enc(String s) {
        // URLEncoder form-encodes spaces as "+", so they are rewritten to %20 for path segments,
        // e.g. "sports news" becomes "sports%20news". A literal plus was already encoded as %2B
        // and is unaffected.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }

    /**
     * A null callback is skipped. Otherwise delivery is posted so results from the worker thread
     * arrive on the main thread.
     */
    private void runOnMain(final Callback cb, final Object value, final Exception error) {
        if (cb == null) return;
        main.post(() -> cb.onResult(value, error));
    }
}
