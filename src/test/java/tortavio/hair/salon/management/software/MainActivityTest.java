package tortavio.hair.salon.management.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
