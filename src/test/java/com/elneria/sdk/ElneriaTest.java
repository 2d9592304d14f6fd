/*
 * Runs the Elneria SDK singleton against a stub backend that starts on a free local port before
 * each test and stops after it. Each test configures the SDK for project "salon" with that
 * backend's URL. Results come back on the main looper, so the helpers poll and idle the looper
 * until a callback, a stored preference or the backend shows the outcome. The tests cover
 * configure() preconditions, registering through new tokens or the Firebase token, interests,
 * binding a user and unregistering, including after the backend has dropped the device. Other test
 * classes reuse the static helpers unconfigure and until.
 */
package com.elneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ElneriaBackend;
import stubs.PlayServices;
import tortavio.hair.salon.management.software.PushNotificationsTest;

@RunWith(RobolectricTestRunner.class)
public class ElneriaTest {
    private ElneriaBackend backend;
    private Elneria elneria;

    /** What a callback was handed. */
    @SuppressWarnings("rawtypes")
    static class Result implements Elneria.Callback {
        boolean done;
        Object value;
        Exception error;

        public void onResult(Object value, Exception error) {
            this.done = true;
            this.value = value;
            this.error = error;
        }
    }

    /** Leaves the SDK as an app finds it before configure(). */
    public static void unconfigure() throws Exception {
        // Nulls the private static "instance" field by reflection, so shared() throws as it would
        // before any configure(). The next test's @Before configures the SDK again.
        java.lang.reflect.Field instance = Elneria.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void configure() throws Exception {
        // The port is read back with port() rather than fixed, so the URL handed to configure()
        // always matches the running backend.
        backend = ElneriaBackend.start(0);
        Elneria.configure(RuntimeEnvironment.getApplication(), "salon", "http://127.0.0.1:" + backend.port());
        elneria = Elneria.shared();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Idles the main looper, where callbacks come, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 400 times, 25 ms apart, so about 10 seconds in all. Each round idles the
        // main looper so that callbacks posted there can run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never held within the limit, this assertion fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** Makes the call with a callback and waits for it; returns the error the callback got. */
    private static Exception call(Consumer<Result> call) throws InterruptedException {
        // The callback's value is dropped; the returned error is null when the call succeeded.
        Result result = new Result();
        call.accept(result);
        until(() -> result.done);
        return result.error;
    }

    private String register(String token) throws InterruptedException {
        elneria.onNewToken(token);
        // The SDK keeps its state in a preferences file named after the project id; mode 0 is
        // private mode. Waiting for the stored token to change shows that registration has
        // finished.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("elneria.salon", 0);
        until(() -> token.equals(stored.getString("token", null)));
        assertEquals(token, backend.device("salon", elneria.deviceId()).token);
        return elneria.deviceId();
    }

    /** Removes the device from the backend, as the salon's server may. */
    private void forget(String deviceId) throws Exception {
        // Deletes the device with a raw HTTP DELETE that bypasses the SDK, so the device id cached
        // in the SDK no longer exists on the backend.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port()
                + "/api/projects/salon/devices/" + deviceId).openConnection();
        connection.setRequestMethod("DELETE");
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void configureNeedsAProjectIdAndSharedNeedsConfigure() throws Exception {
        // @Before has already configured the SDK, so it is cleared first to reach the unconfigured
        // state.
        unconfigure();
        assertThrows(IllegalStateException.class, Elneria::shared);
        // The two-argument configure() with an empty project id is rejected.
        assertThrows(IllegalArgumentException.class, () -> Elneria.configure(RuntimeEnvironment.getApplication(), ""));
    }

    @Test
    public void newTokenRegistersAndASecondTokenKeepsTheDeviceAndItsInterests() throws Exception {
        String deviceId = register("t1");
        // The interest is added on the backend only. The second registration must return the same
        // device id, and interests() must then report the backend's set.
        backend.device("salon", deviceId).interests.add("staff");

        assertEquals(deviceId, register("t2"));
        assertEquals(Set.of("staff"), elneria.interests());
    }

    @Test
    public void registerDeviceSendsTheFcmTokenOrHandsFirebasesErrorToTheCallback() throws Exception {
        // With Firebase installed but no Play Services stub, the token fetch fails. The error
        // reaches the callback and no device id is stored.
        PushNotificationsTest.installFirebase();
        assertNotNull(call(done -> elneria.registerDevice(done)));
        assertNull(elneria.deviceId());

        // Once the stub is installed, the fetch succeeds. The callback's value is the new device
        // id, and the backend holds a token with the stub's fixed prefix.
        PlayServices.install();
        Result registered = new Result();
        elneria.registerDevice(registered);
        until(() -> registered.done);
        assertEquals(elneria.deviceId(), registered.value);
        assertTrue(backend.device("salon", elneria.deviceId()).token.startsWith("123456789012/"));
    }

    @Test
    public void interestsChangeTheBackendAndTheCacheOnceRegistered() throws Exception {
        // Before any registration, subscribe reports an IllegalStateException through its callback
        // instead of throwing.
        assertTrue(call(done -> elneria.subscribe("vip", done)) instanceof IllegalStateException);

        String deviceId = register("t1");
        // Both subscribes pass a null callback and are not awaited. The checks after the awaited
        // unsubscribe expect them to have reached the backend first.
        elneria.subscribe("vip", null);
        elneria.subscribe("color", null);
        call(done -> elneria.unsubscribe("vip", done));
        assertEquals(Set.of("color"), backend.device("salon", deviceId).interests);
        assertEquals(Set.of("color"), elneria.interests());

        // setInterests replaces the whole set instead of adding to it.
        assertNull(call(done -> elneria.setInterests(List.of("cut", "dye"), done)));
        assertEquals(Set.of("cut", "dye"), backend.device("salon", deviceId).interests);
        assertEquals(Set.of("cut", "dye"), elneria.interests());

        forget(deviceId);
        // After the backend forgets the device, the HTTP status shows up in the error message.
        assertTrue(call(done -> elneria.subscribe("vip", done)).getMessage().startsWith("Elneria HTTP 404"));
    }

    @Test
    public void setUserReachesTheBackend() throws Exception {
        String deviceId = register("t1");
        assertNull(call(done -> elneria.setUser("stylist-7", done)));
        assertEquals("stylist-7", backend.device("salon", deviceId).userId);
    }

    @Test
    public void unregisterRemovesTheDeviceAndAMissingOneCountsAsDone() throws Exception {
        String deviceId = register("t1");
        // A successful unregister deletes the device on the backend and clears the local device
        // id.
        assertNull(call(done -> elneria.unregisterDevice(done)));
        assertNull(backend.device("salon", deviceId));
        assertNull(elneria.deviceId());

        forget(register("t2"));
        // The device is already gone from the backend, yet unregister still reports no error and
        // clears the id.
        assertNull(call(done -> elneria.unregisterDevice(done)));
        assertNull(elneria.deviceId());

        Result noDevice = new Result();
        elneria.unregisterDevice(noDevice);
        // With no device id left, the callback runs synchronously, so done is checked without
        // waiting.
        assertTrue(noDevice.done);
    }
}
