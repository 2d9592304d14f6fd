package tortavio.hair.salon.management.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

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
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsTheWebAppWithBridgeAndChannels() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        assertTrue(RuntimeEnvironment.getApplication() instanceof TortavioApplication);
        assertTrue(loadedUrl(activity), loadedUrl(activity).matches("https://app\\.salonapp\\.example\\?t=\\d+"));
        assertTrue(shadowOf(activity.webview).getJavascriptInterface("android") instanceof NativeBridge);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.webview).getWebViewClient().onReceivedError(activity.webview,
                request(loadedUrl(activity), true), null);

        assertEquals(View.GONE, activity.webview.getVisibility());
        assertEquals(View.VISIBLE, activity.noInternetConnectionTextView.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("Enable Data Network", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
