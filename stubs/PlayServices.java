/*
 * A stand-in for Google Play services' FCM token registration, which can't be had here, for runs
 * and tests under Robolectric: it installs the package com.google.android.gms with the permission
 * Firebase checks, and answers Firebase Messaging's token requests on the REGISTER service with a
 * token made from the request itself: sender + "/" + appid (the Firebase installation id).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

public class PlayServices {
    private static final String PACKAGE = "com.google.android.gms";

    /** Installs Play services on the device that Robolectric runs; from then on, token requests are answered. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = PACKAGE;
        gms.versionCode = 12_000_000;
        gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        shadowOf(app.getPackageManager()).installPackage(gms);

        Messenger register = new Messenger(new Handler(Looper.getMainLooper(), request -> {
            Bundle data = request.getData().getBundle("data");
            data.putString("registration_id", data.getString("sender") + "/" + data.getString("appid"));
            Message reply = Message.obtain();
            reply.arg1 = request.arg1;
            reply.getData().putBundle("data", data);
            try {
                request.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACKAGE), null, register.getBinder());
    }
}
