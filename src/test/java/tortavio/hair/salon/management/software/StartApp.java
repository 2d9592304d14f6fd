package tortavio.hair.salon.management.software;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does what Android does when a user taps the app's icon (or, with
 * -Dnotification_path=..., a notification), then prints what the screen holds.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Android installs the app's content providers before the app's activities start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "tortavio.hair.salon.management.software.firebaseinitprovider");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("notification_path") != null) {
            intent.putExtra("notification_path", System.getProperty("notification_path"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        WebView webview = activity.findViewById(R.id.webview);
        View noInternet = activity.findViewById(R.id.noInternetConnectionTextView);
        System.out.println("WebView URL: " + shadowOf(webview).getLastLoadedUrl());
        System.out.println("WebView shown: " + (webview.getVisibility() == View.VISIBLE));
        System.out.println("No-internet text shown: " + (noInternet.getVisibility() == View.VISIBLE));
        Object bridge = shadowOf(webview).getJavascriptInterface("android");
        System.out.println("JavaScript interface: android -> "
                + (bridge != null ? bridge.getClass().getSimpleName() : "none"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            System.out.println("Channel: " + channel.getId() + " = " + channel.getName());
        }
    }
}
