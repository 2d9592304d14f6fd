/*
 * Tests MainActivity's WebView setup and behaviour. The tests cover loading the web app with a
 * timestamp query, the "android" JavaScript bridge and the five notification channels, and the
 * WebViewClient's handling of load errors, deep links and external links. They also cover
 * delivering the install referrer from a Play Store service played in the shadow package manager,
 * and the back key. launch() takes the caller's intent, so its action and extras reach onCreate,
 * and runs the full lifecycle with setup().
 */
package tortavio.hair.salon.management.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity launch(Intent intent) {
        // setClass only sets the target component; the caller's action and extras stay as given.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsTheWebAppWithBridgeAndChannels() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        assertTrue(RuntimeEnvironment.getApplication() instanceof TortavioApplication);
        assertTrue(loadedUrl(activity), loadedUrl(activity).matches("https://app\\.salonapp\\.example\\?t=\\d+"));
        assertTrue(shadowOf(activity.webview).getJavascriptInterface("android") instanceof NativeBridge);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Each row holds a channel id, its shown name and its description.
        String[][] channels = {{"upcomingDaySchedule", "Today's schedule", "Your appointments for the day ahead"},
                {"pastDayReport", "Daily recap", "A summary of yesterday at the salon"},
                {"pastWeekReport", "Weekly summary", "A summary of last week at the salon"},
                {"pastMonthReport", "Monthly summary", "A summary of last month at the salon"},
                {"pastYearReport", "Year in review", "A summary of last year at the salon"}};
        assertEquals(5, nm.getNotificationChannels().size());
        for (String[] channel : channels) {
            assertEquals(channel[1], nm.getNotificationChannel(channel[0]).getName());
            assertEquals(channel[2], nm.getNotificationChannel(channel[0]).getDescription());
        }
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean forMainFrame) {
        // Only getUrl and isForMainFrame vary; the other methods return fixed GET defaults.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pageLoadErrorShowsTheOfflineTextAndTheNetworkDialog() {
        // The Wi-Fi feature decides whether the offline dialog offers the Wi-Fi settings button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.webview).getWebViewClient().onReceivedError(activity.webview,
                request(loadedUrl(activity), true), null);

        assertEquals(View.GONE, activity.webview.getVisibility());
        assertEquals(View.VISIBLE, activity.noInternetConnectionTextView.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle());
        // A button click's effects are posted to the main looper, so it is idled before the
        // started activity is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button only shows a toast pointing the user to the settings.
        assertEquals("Enable mobile Data Network from the Settings app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subResourceErrorChangesNothingAndNoWifiMeansNoWifiButton() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.webview).getWebViewClient().onReceivedError(activity.webview,
                request("https://app.salonapp.example/logo.png", false), null);
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.webview).getWebViewClient().onReceivedError(activity.webview,
                request(loadedUrl(activity), true), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without Wi-Fi the positive button is hidden and the negative one gets a different label.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("Enable Data Network", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void notificationPathAtLaunchLoadsTheDeepLinkAndAnyOtherPathTheBaseUrl() {
        MainActivity activity = launch(new Intent().putExtra("notification_path", "/salons/s1/appointments")
                .putExtra("path", "/salons/s1/appointments"));
        assertTrue(loadedUrl(activity).matches("https://app\\.salonapp\\.example/salons/s1/appointments\\?t=\\d+"));
        // Both extras are removed from the intent once the deep link has been used.
        assertFalse(activity.getIntent().hasExtra("notification_path") || activity.getIntent().hasExtra("path"));

        // A path containing ".." is refused, so the base URL loads instead.
        activity = launch(new Intent().putExtra("notification_path", "/salons/s1/../admin"));
        assertTrue(loadedUrl(activity).matches("https://app\\.salonapp\\.example\\?t=\\d+"));
    }

    @Test
    public void deepLinkAcceptsOnlyTheAppsOwnPaths() {
        String report = "/salons/s1/reports/appointments?when=";
        // Valid paths come back unchanged, including report queries whose time span and
        // granularity fit together.
        for (String path : List.of("/salons/s1/appointments", "/salons/s1/appointments/a-1",
                report + "day:2026-12-01&granularity=day", report + "week:2026-11-30&granularity=day",
                report + "month:2026-12&granularity=week", report + "range:2026-01-01,2026-12-31&granularity=month",
                "/salons/s1/reminders?action=watch-tutorial")) {
            assertEquals(path, NotificationDeepLink.normalizePath(path));
        }
        // Refused inputs: a full URL on another host, a ".." segment, a date field with a
        // one-digit part, and a month span asked at day granularity.
        for (String path : List.of("https://evil.example/salons/s1/appointments", "/salons/../appointments",
                report + "day:2026-1-01&granularity=day", report + "month:2026-12&granularity=day")) {
            assertNull(path, NotificationDeepLink.normalizePath(path));
        }
        // When the path already has a query, the timestamp is appended with & instead of ?.
        assertTrue(NotificationDeepLink.buildUrl("https://b", report + "month:2026-12&granularity=week")
                .matches("https://b/salons/s1/reports/appointments\\?when=month:2026-12&granularity=week&t=\\d+"));
    }

    @Test
    public void externalLinksOpenOutsideAndTheAppsOwnStayInTheWebView() {
        MainActivity activity = launch(new Intent());
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        // Non-web schemes and other sites are handed to an ACTION_VIEW intent carrying the URL,
        // and the WebView does not load them.
        for (String url : List.of("market://details?id=x", "mailto:salon@example.com",
                "https://www.facebook.com/sharer/sharer.php?u=x")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webview, request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // The app's own host stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webview, request("https://app.salonapp.example/salons", true)));
        // checkActivities(true) makes the shadow throw when no activity can take an intent. The
        // call still returns true, so the failed start does not escape the client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, request("https://example.com", true)));
    }

    /** Plays the Play Store and its install referrer service, answering with the given referrer. */
    static void installPlayStore(String referrer) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        // The referrer client finds the service by this component and action, then binds to it.
        ComponentName service = new ComponentName(playStore.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(playStore);
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to the service yields a stub whose c answers every request with a bundle holding
        // the given install_referrer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    private static String finishPageLoad(MainActivity activity) {
        // Idles the main looper so queued work runs, then reports the page as finished. It returns
        // the last JavaScript evaluated, or null if none was.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, loadedUrl(activity));
        return shadowOf(activity.webview).getLastEvaluatedJavascript();
    }

    @Test
    public void loadedPageShowsAndGetsTheInstallReferrer() {
        // The referrer contains a double quote, and the script must carry it escaped inside a
        // quoted string.
        installPlayStore("utm_source=salon\"x");
        MainActivity activity = launch(new Intent());
        // Forces the offline look so the test can see page finish restore it.
        activity.webview.setVisibility(View.GONE);
        activity.noInternetConnectionTextView.setVisibility(View.VISIBLE);

        String script = finishPageLoad(activity);
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertEquals(View.GONE, activity.noInternetConnectionTextView.getVisibility());
        assertTrue(script, script.contains("{ androidNative: true, type: 'setReferrer', referrer: \"utm_source=salon\\\"x\" }"));
        // The script must also contain the branch that starts a queue holding the message on
        // window.NativeMessageHandler.
        assertTrue(script, script.contains("(window.NativeMessageHandler = { queue: [message] })"));
    }

    @Test
    public void noReferrerServiceOrABlankReferrerSendsNothing() {
        // Without a referrer service nothing is evaluated; a referrer of only whitespace likewise
        // sends nothing.
        assertNull(finishPageLoad(launch(new Intent())));
        installPlayStore(" ");
        assertNull(finishPageLoad(launch(new Intent())));
    }

    @Test
    public void backKeyGoesBackInTheWebViewElseTheActivityHandlesIt() {
        MainActivity activity = launch(new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(activity.webview).setCanGoBack(true);
        // With history in the WebView, the back key goes back one step and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());

        shadowOf(activity.webview).setCanGoBack(false);
        // Without history, the down and up events fall through to the activity's default back
        // handling, which finishes it without another goBack.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
