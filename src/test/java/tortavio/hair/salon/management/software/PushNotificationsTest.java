/*
 * Tests push notifications end to end. The permission flow and token delivery run through
 * NativeBridge, which is taken from the WebView's "android" interface. ElneriaMessagingService
 * turns data and notification messages into posted notifications. The tests also cover the
 * notification tap's deep link, the default channel and clearing notifications. Before each test,
 * Firebase is set up afresh and MainActivity is launched. ElneriaTest and FileUploadTest reuse the
 * static helpers installFirebase and answerPermissionPrompt.
 */
package tortavio.hair.salon.management.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elneria.sdk.ElneriaTest;
import com.elneria.sdk.ElneriaMessagingService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeBridge bridge;

    /** Installs Firebase's init provider, as Android does before the app starts; drops an earlier test's token. */
    public static void installFirebase() throws InterruptedException {
        // Clearing the instances lets the init provider set up FirebaseApp again in this test.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "tortavio.hair.salon.management.software.firebaseinitprovider");
        // Waits for deleteToken to finish, so a token fetched in an earlier test cannot be
        // returned here.
        ElneriaTest.until(FirebaseMessaging.getInstance().deleteToken()::isComplete);
    }

    @Before
    public void launch() throws InterruptedException {
        installFirebase();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        bridge = (NativeBridge) shadowOf(activity.webview).getJavascriptInterface("android");
    }

    /** Answers the app's permission prompt as the user would; returns the permission it asked for. */
    static String answerPermissionPrompt(Activity activity, int result) {
        // A permission request shows up as an intent started for a result that carries the
        // requested names.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is applied to the shadow application before the result arrives, so later
            // permission checks see it.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        // Only one result code is sent, so only the first requested permission is answered, and
        // that is the one returned.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        return permissions[0];
    }

    /** Waits for the page to be sent a message: the token fetch ends on other threads. */
    private String awaitMessageToPage() throws InterruptedException {
        // until() idles the main looper while waiting, so the script posted back from the token
        // threads can run.
        ElneriaTest.until(() -> shadowOf(activity.webview).getLastEvaluatedJavascript() != null);
        return shadowOf(activity.webview).getLastEvaluatedJavascript();
    }

    @Test
    public void refusedPermissionTellsThePageAndStatusTurnsDenied() throws Exception {
        // Before any request the status is "default".
        assertEquals("default", bridge.getPushPermissionStatus());
        bridge.requestPushNotificationsPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                answerPermissionPrompt(activity, PackageManager.PERMISSION_DENIED));

        // A refusal is reported to the page, and the status afterwards reads "denied".
        assertEquals("NativeMessageHandler.onReceiveMessage({\"type\":\"pushPermissionDenied\"})", awaitMessageToPage());
        assertEquals("denied", bridge.getPushPermissionStatus());
    }

    @Test
    public void grantedPermissionHandsThePageTheTokenFromPlayServices() throws Exception {
        PlayServices.install();
        bridge.requestPushNotificationsPermission();
        answerPermissionPrompt(activity, PackageManager.PERMISSION_GRANTED);

        String script = awaitMessageToPage();
        Task<String> appId = FirebaseInstallations.getInstance().getId();
        ElneriaTest.until(appId::isComplete);
        // The token is the Play Services stub's fixed prefix followed by the Firebase installation
        // id, with its slash escaped as \/ in the JSON.
        assertEquals("NativeMessageHandler.onReceiveMessage({\"type\":\"pushToken\",\"token\":\"123456789012\\/"
                + appId.getResult() + "\",\"platform\":\"FCM\"})", script);
        assertEquals("granted", bridge.getPushPermissionStatus());
    }

    @Test
    public void alreadyGrantedPermissionGoesStraightToTheToken() throws Exception {
        // The permission is granted up front, so no prompt is started. Without the Play Services
        // stub the token fetch fails, and the page is told registration failed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestPushNotificationsPermission();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(awaitMessageToPage().contains("pushRegistrationFailed"));
    }

    /** Delivers the message as Firebase would and returns the one notification it posted. */
    private Notification receive(RemoteMessage message) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Cancelling first makes the count of exactly one refer to this message only.
        nm.cancelAll();
        // The service is built by Robolectric and handed the message directly, as Firebase would
        // deliver it.
        Robolectric.buildService(ElneriaMessagingService.class).create().get().onMessageReceived(message);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void dataMessageNotifiesOnItsChannelAndItsTapOpensTheDeepLink() {
        // Both channel_id and channel are given; channel_id wins. The action label is trimmed of
        // its spaces.
        Notification notification = receive(new RemoteMessage.Builder("salon@fcm")
                .addData("title", "New booking").addData("body", "Anna at 10:00")
                .addData("channel_id", "upcomingDaySchedule").addData("channel", "pastDayReport")
                .addData("path", "/salons/s1/appointments/a1").addData("action_label", " View ").build());

        assertEquals("New booking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna at 10:00", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("upcomingDaySchedule", notification.getChannelId());
        assertEquals("View", notification.actions[0].title);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/salons/s1/appointments/a1", tap.getStringExtra("notification_path"));

        // Delivering the tap to the running activity loads the deep link and clears the extra.
        controller.newIntent(tap);
        assertTrue(shadowOf(activity.webview).getLastLoadedUrl()
                .matches("https://app\\.salonapp\\.example/salons/s1/appointments/a1\\?t=\\d+"));
        assertNull(activity.getIntent().getStringExtra("notification_path"));
    }

    @Test
    public void notificationPayloadTakesItsChannelAndAnActionNeedsAPath() {
        Bundle payload = new Bundle();
        // Keys with the gcm.n. prefix are how RemoteMessage carries a notification payload; the
        // channel comes from android_channel_id.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Daily recap");
        payload.putString("gcm.n.body", "12 appointments");
        payload.putString("gcm.n.android_channel_id", "pastDayReport");
        payload.putString("action_label", "View");
        Notification notification = receive(new RemoteMessage(payload));

        assertEquals("Daily recap", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12 appointments", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pastDayReport", notification.getChannelId());
        // An action label with no path adds no action button, and the tap intent carries no
        // notification_path.
        assertNull(notification.actions);
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notification_path"));
    }

    @Test
    public void messageWithoutChannelGoesToTheDefaultChannelNamedByTheApp() {
        // With only the data key "channel", that channel is used.
        assertEquals("pastWeekReport", receive(new RemoteMessage.Builder("salon@fcm")
                .addData("channel", "pastWeekReport").build()).getChannelId());

        // An empty message falls back to the title "Notification" and the "elneria_default"
        // channel, whose name is given by the app.
        Notification notification = receive(new RemoteMessage.Builder("salon@fcm").build());
        assertEquals("Notification", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("elneria_default", notification.getChannelId());
        assertEquals("TortaVio", activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("elneria_default").getName());
        ElneriaMessagingService.configure("TortaVio", null, 0);
        // After configure() is called again with null and 0, an empty message still posts a
        // notification that has a small icon.
        assertTrue(receive(new RemoteMessage(new Bundle())).getSmallIcon() != null);
    }

    @Test
    public void clearPushNotificationsCancelsEveryPostedNotification() {
        receive(new RemoteMessage.Builder("salon@fcm").addData("title", "Reminder").build());
        // The bridge call cancels every posted notification, including the one just received.
        bridge.clearPushNotifications();
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void newTokenIsIgnoredWhileElneriaIsNotConfigured() throws Exception {
        ElneriaTest.unconfigure();
        // With the SDK unconfigured, onNewToken must return without throwing; the test passes by
        // completing.
        Robolectric.buildService(ElneriaMessagingService.class).create().get().onNewToken("token-1");
    }
}
