/*
 * Configures the Elneria messaging SDK once when the app process starts, before Android creates
 * any activity, passing the app name, launch activity and notification icon.
 */
package tortavio.hair.salon.management.software;

import android.app.Application;

import com.elneria.sdk.ElneriaMessagingService;

public final class TortavioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ElneriaMessagingService.configure("TortaVio", MainActivity.class, R.drawable.ic_notification);
    }
}
