/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications and forwards refreshed
 * tokens to the Elneria singleton. onMessageReceived takes the title, body and channel from the
 * notification part or the data map, then hands them to showNotification, which creates the
 * channel if it does not exist yet and posts the notification. The static settings written by
 * configure and registerChannels (channel names, launch activity, icon) are read by every
 * instance, so they only take effect for messages that arrive after they are set. Tapping the
 * notification opens the configured activity, passing the title, body and optional path as extras.
 */
package com.elneria.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclass and register in your AndroidManifest:
 *
 * <pre>
 * &lt;service android:name=".ElneriaMessagingService"
 *           android:exported="false"&gt;
 *     &lt;intent-filter&gt;
 *         &lt;action android:name="com.google.firebase.MESSAGING_EVENT" /&gt;
 *     &lt;/intent-filter&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class ElneriaMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Elneria";
    private static final String FALLBACK_CHANNEL_ID = "elneria_default";

    // Set these via configure() before your service is created if you want a custom appearance.
    private static String fallbackChannelName = "Notifications";
    private static Class<?> mainActivityClass = null;
    private static int smallIconResId = 0;

    /**
     * Holds the display names of channel ids passed to registerChannels. showNotification reads it
     * to name a channel it has to create, and uses fallbackChannelName for any id that is not in
     * the map.
     */
    private static final Map<String, String> channelIdToName = new LinkedHashMap<>();

    /** Convenience: configure display name, launch activity, and small icon in one call. */
    public static void configure(String channelName, Class<?> activityClass, int iconResId) {
        fallbackChannelName = channelName;
        mainActivityClass = activityClass;
        smallIconResId = iconResId;
    }

    /** Register channels you own up-front. */
    public static void registerChannels(Context context, List<ChannelDefinition> channels) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        for (ChannelDefinition def : channels) {
            channelIdToName.put(def.id, def.name);
            // Every registered channel gets high importance. Registering an id that already exists
            // updates its name and description through the Android API, but does not change its
            // importance.
            NotificationChannel channel = new NotificationChannel(def.id, def.name, NotificationManager.IMPORTANCE_HIGH);
            if (def.description != null) channel.setDescription(def.description);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These defaults hold when the message supplies no title or body: the title is
        // "Notification" and the body is empty.
        String title = "Notification";
        String body = "";
        // The notification part takes precedence, and the data "title" and "body" keys are only
        // read when it is absent. For example, a data-only message {"title":"Hi"} gives the title
        // "Hi" and an empty body.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle() != null
                    ? remoteMessage.getNotification().getTitle() : title;
            body = remoteMessage.getNotification().getBody() != null
                    ? remoteMessage.getNotification().getBody() : "";
        } else {
            title = remoteMessage.getData().getOrDefault("title", title);
            body = remoteMessage.getData().getOrDefault("body", body);
        }

        // The channel is chosen in this order: data "channel_id", then data "channel", then the
        // notification's channel id, and finally FALLBACK_CHANNEL_ID.
        String channelId = remoteMessage.getData().get("channel_id");
        if (channelId == null) channelId = remoteMessage.getData().get("channel");
        if (channelId == null && remoteMessage.getNotification() != null) {
            channelId = remoteMessage.getNotification().getChannelId();
        }
        if (channelId == null) channelId = FALLBACK_CHANNEL_ID;

        String path = remoteMessage.getData().get("path");
        String actionLabel = remoteMessage.getData().get("action_label");

        showNotification(title, body, channelId, path, actionLabel);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM token refreshed");
        try {
            // Elneria.shared() throws IllegalStateException before the SDK is configured. In that
            // case the new token is only logged here and is not forwarded.
            Elneria.shared().onNewToken(token);
        } catch (IllegalStateException ignored) {
            // Not configured yet.
        }
    }

    private void showNotification(String title, String body, String channelId, String path, String actionLabel) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing, so a channel from registerChannels keeps its
        // description. A missing channel is named from channelIdToName, or from
        // fallbackChannelName for an unknown id.
        if (nm.getNotificationChannel(channelId) == null) {
            String displayName = channelIdToName.containsKey(channelId)
                    ? channelIdToName.get(channelId) : fallbackChannelName;
            nm.createNotificationChannel(new NotificationChannel(
                    channelId, displayName, NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // A resource id of 0 means configure supplied no icon, so the platform default app icon is
        // used instead.
        if (smallIconResId != 0) {
            builder.setSmallIcon(smallIconResId);
        } else {
            builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
        }

        // When no activity is configured, the notification gets neither a tap intent nor an action
        // button.
        if (mainActivityClass != null) {
            Intent intent = new Intent(this, mainActivityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_body", body);
            if (path != null) {
                intent.putExtra("path", path);
                intent.putExtra("notification_path", path);
            }
            // The request code is the path's hash, so different paths yield distinct
            // PendingIntents. Notifications without a path all use code 0, and because of
            // FLAG_UPDATE_CURRENT they share one PendingIntent whose extras come from the most
            // recent notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    path != null ? path.hashCode() : 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            addActionIfPresent(builder, smallIconResId, path, actionLabel, pendingIntent);
        }

        // The id is the current time in milliseconds cut down to an int, so each new notification
        // is posted beside earlier ones rather than replacing them.
        nm.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Adds one action button that reuses the tap intent. It returns without adding anything unless
     * the icon is non-zero, the path and label are non-blank and the intent is non-null. The label
     * is shown trimmed.
     */
    static void addActionIfPresent(NotificationCompat.Builder builder, int smallIconResId,
            String path, String actionLabel, PendingIntent pendingIntent) {
        if (smallIconResId == 0 || path == null || path.trim().isEmpty()
                || actionLabel == null || actionLabel.trim().isEmpty()
                || pendingIntent == null) return;

        builder.addAction(smallIconResId, actionLabel.trim(), pendingIntent);
    }

    /**
     * Describes one channel for registerChannels. The description may be null, in which case the
     * channel gets no description.
     */
    public static class ChannelDefinition {
        public final String id;
        public final String name;
        public final String description;

        public ChannelDefinition(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }
}
