/*
 * Registers an Android device's Firebase Cloud Messaging token with a push backend and manages
 * that device's interest subscriptions and user binding. One configured instance, created by
 * configure and fetched by shared, keeps the device id, token and interests in a SharedPreferences
 * store for the project. Every backend call runs as a task on a single background thread and goes
 * through perform, which sends JSON over HTTP; callbacks are posted back to the main thread by
 * runOnMain. registerDevice must succeed first, because the device-scoped methods read the stored
 * device id and report an error through the callback when it is absent.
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
 * Android facade. Everything routes to the device-scoped API using the project id and the
 * device id returned by the backend on registration.
 */
public class Elneria {
    private static final String TAG = "Elneria";
    /**
     * The preferences file name is this prefix plus the project id, so each project keeps its own
     * device id, token and interests.
     */
    private static final String PREFS_PREFIX = "elneria.";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_INTERESTS = "interests";
    private static final String DEFAULT_API_URL = "https://api.push-service.example";

    /**
     * Each configure call replaces this reference with a new instance that has its own executor
     * and preferences.
     */
    private static Elneria instance;
    private final Context context;
    private final String projectId;
    private final String apiUrl;
    private final SharedPreferences prefs;
    /**
     * With one thread, tasks run one at a time in submission order, so the read-modify-write of
     * the interest set in subscribe and unsubscribe never overlaps with another task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posting through this handler delivers every asynchronous callback on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Elneria(Context context, String projectId, String apiUrl) {
        // Keeping only the application context stops this long-lived instance from holding on to
        // an Activity.
        this.context = context.getApplicationContext();
        this.projectId = projectId;
        this.apiUrl = apiUrl;
        this.prefs = this.context.getSharedPreferences(PREFS_PREFIX + projectId, Context.MODE_PRIVATE);
    }

    // --- Configuration ---

    public static void configure(Context context, String projectId) {
        configure(context, projectId, null);
    }

    public static void configure(Context context, String projectId, String apiUrl) {
        if (projectId == null || projectId.isEmpty()) {
            throw new IllegalArgumentException("Elneria: projectId is required");
        }
        // Only null selects the default URL; any other value, including an empty string, is used
        // as the prefix for every request.
        instance = new Elneria(context, projectId, apiUrl != null ? apiUrl : DEFAULT_API_URL);
    }

    public static Elneria shared() {
        if (instance == null) {
            throw new IllegalStateException("Elneria.configure(...) must be called before shared()");
        }
        return instance;
    }

    // --- State ---

    public String deviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    public Set<String> interests() {
        // Returns a copy, so the caller can change it without touching the set held by
        // SharedPreferences.
        return new HashSet<>(prefs.getStringSet(KEY_INTERESTS, Collections.emptySet()));
    }

    // --- Device lifecycle ---

    /** Fetch the FCM token, then register this Android installation with the backend. */
    public void registerDevice(Callback<String> callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // If fetching the token fails, the Task's exception goes to the callback and the
            // backend is never contacted.
            if (!task.isSuccessful()) {
                Exception e = task.getException();
                if (callback != null) callback.onResult(null, e);
                return;
            }
            registerWithBackend(task.getResult(), callback);
        });
    }

    /** Call from ElneriaMessagingService when FirebaseMessagingService.onNewToken(token) fires. */
    public void onNewToken(String token) {
        // No callback is passed, so a failed re-registration is only logged in
        // registerWithBackend.
        registerWithBackend(token, null);
    }

    public void unregisterDevice(Callback<Void> callback) {
        String deviceId = deviceId();
        if (deviceId == null) {
            // With no stored device id there is nothing to delete, and success is reported right
            // away on the caller's thread rather than being posted.
            if (callback != null) callback.onResult(null, null);
            return;
        }
        executor.execute(() -> {
            try {
                perform("DELETE", "/api/projects/" + enc(projectId) + "/devices/" + enc(deviceId), null);
                // Clearing removes the device id, token and interests together, so a later
                // registerDevice sends no previousToken.
                prefs.edit().clear().apply();
                runOnMain(callback, null, null);
            } catch (Exception e) {
                runOnMain(callback, null, e);
            }
        });
    }

    public void subscribe(String interest, Callback<Void> callback) {
        // When no device is registered, requireDeviceId has already posted the error, so the
        // method just returns.
        String deviceId = requireDeviceId(callback);
        if (deviceId == null) return;
        executor.execute(() -> {
            try {
                perform("PUT", "/api/projects/" + enc(projectId) + "/devices/" + enc(deviceId)
                        + "/interests/" + enc(interest), null);
                // The local set changes only after the server call succeeds; an exception from
                // perform skips straight to the error callback.
                Set<String> updated = new HashSet<>(interests());
                updated.add(interest);
                prefs.edit().putStringSet(KEY_INTERESTS, updated).apply();
                runOnMain(callback, null, null);
            } catch (Exception e) {
                runOnMain(callback, null, e);
            }
        });
    }

    public void unsubscribe(String interest, Callback<Void> callback) {
        String deviceId = requireDeviceId(callback);
        if (deviceId == null) return;
        executor.execute(() -> {
            try {
                perform("DELETE", "/api/projects/" + enc(projectId) + "/devices/" + enc(deviceId)
                        + "/interests/" + enc(interest), null);
                Set<String> updated = new HashSet<>(interests());
                updated.remove(interest);
                prefs.edit().putStringSet(KEY_INTERESTS, updated).apply();
                runOnMain(callback, null, null);
            } catch (Exception e) {
                runOnMain(callback, null, e);
            }
        });
    }

    public void setInterests(List<String> interests, Callback<Void> callback) {
        String deviceId = requireDeviceId(callback);
        if (deviceId == null) return;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // The whole list is sent as the new interest set, and the same list is stored
                // locally as a set, so duplicates collapse: ["a","a","b"] is stored as {a, b}.
                body.put("interests", new JSONArray(interests));
                perform("PUT", "/api/projects/" + enc(projectId) + "/devices/" + enc(deviceId)
                        + "/interests", body.toString());
                prefs.edit().putStringSet(KEY_INTERESTS, new HashSet<>(interests)).apply();
                runOnMain(callback, null, null);
            } catch (Exception e) {
                runOnMain(callback, null, e);
            }
        });
    }

    public void setUser(String userId, Callback<Void> callback) {
        String deviceId = requireDeviceId(callback);
        if (deviceId == null) return;
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("userId", userId);
                perform("PUT", "/api/projects/" + enc(projectId) + "/devices/" + enc(deviceId)
                        + "/user", body.toString());
                runOnMain(callback, null, null);
            } catch (Exception e) {
                runOnMain(callback, null, e);
            }
        });
    }

    // --- Internals ---

    private void registerWithBackend(String token, Callback<String> callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("platform", "FCM");
                // previousToken is sent only when a different token was stored: stored "A" and new
                // "B" sends previousToken "A", while a matching or absent stored token leaves it
                // out.
                String previous = prefs.getString(KEY_TOKEN, null);
                if (previous != null && !previous.equals(token)) {
                    body.put("previousToken", previous);
                }

                String responseText = perform("POST", "/api/projects/" + enc(projectId) + "/devices",
                        body.toString());
                JSONObject json = new JSONObject(responseText);

                // getString throws if the response has no deviceId, which jumps to the catch
                // block, so nothing is saved.
                String deviceId = json.getString("deviceId");
                Set<String> initial = new HashSet<>();
                // When the response has no initialInterestSet, an empty set is stored, replacing
                // any interests kept from before.
                JSONArray initialArray = json.optJSONArray("initialInterestSet");
                if (initialArray != null) {
                    for (int i = 0; i < initialArray.length(); i++) initial.add(initialArray.getString(i));
                }

                // All three values go into one editor, so they are applied together instead of in
                // separate writes.
                prefs.edit()
                        .putString(KEY_DEVICE_ID, deviceId)
                        .putString(KEY_TOKEN, token)
                        .putStringSet(KEY_INTERESTS, initial)
                        .apply();

                runOnMain(callback, deviceId, null);
            } catch (Exception e) {
                // Errors are logged here because the onNewToken path has no callback to report
                // them to.
                Log.e(TAG, "register failed", e);
                runOnMain(callback, null, e);
            }
        });
    }

    private String requireDeviceId(Callback<?> callback) {
        String deviceId = deviceId();
        if (deviceId == null) {
            // The error is posted to the main thread, so the caller receives it after this method
            // has returned null.
            runOnMain(callback, null, new IllegalStateException(
                    "Elneria: call registerDevice() before this method"));
            return null;
        }
        return deviceId;
    }

    private String perform(String method, String path, String body) throws Exception {
        URL url = new URL(apiUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            // Connecting and reading each time out after 15 seconds; a timeout surfaces as an
            // exception that the calling task hands to its callback.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = conn.getResponseCode();
            // Responses outside 2xx are read from the error stream, which can be null, so the next
            // line falls back to an empty string.
            InputStream stream = status >= 200 && status < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String responseText = stream != null ? readAll(stream) : "";

            if (status < 200 || status >= 300) {
                // Deleting something that's already gone is not an error.
                if (status == 404 && "DELETE".equals(method)) return responseText;
                // The message carries both the status and the response body, and it reaches
                // callers through the catch blocks of the public methods.
                throw new RuntimeException("Elneria HTTP " + status + ": " + responseText);
            }
            return responseText;
        } finally {
            // Disconnecting in finally releases the connection on success and on every exception
            // path.
            conn.disconnect();
        }
    }

    private static String readAll(InputStream stream) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private static String enc(String value) {
        try {
            // URLEncoder form-encodes spaces as "+", and these are turned into %20 for path
            // segments: "sports news" becomes "sports%20news"; a literal "+" was already encoded
            // as %2B, so the replace leaves it alone.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The raw Callback type lets this helper pass a result of any type, with no compile-time check
     * against the callback's type parameter.
     */
    private void runOnMain(Callback callback, Object result, Exception error) {
        if (callback == null) return;
        main.post(() -> callback.onResult(result, error));
    }

    /**
     * On success the error argument is null; on failure the result is null and the error holds the
     * cause.
     */
    public interface Callback<T> {
        void onResult(T result, Exception error);
    }
}
