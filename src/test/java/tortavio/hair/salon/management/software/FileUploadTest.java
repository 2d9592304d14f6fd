/*
 * Tests how MainActivity serves the WebView's file chooser. choose() calls the activity's
 * WebChromeClient as the WebView would for a file input, and answer() replies to whatever activity
 * the app then started for a result. The tests cover multiple and single picks, cancelling, a
 * second chooser replacing one that is still open, and capture. Capture runs through the camera
 * permission prompt and a FileProvider output URI, and the image on disk ends up rotated according
 * to its EXIF orientation.
 */
package tortavio.hair.salon.management.software;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private MainActivity activity;

    /** What the page's file chooser callback was handed. */
    static class Picked implements ValueCallback<Uri[]> {
        /**
         * called separates a callback that was never invoked from one that was handed null.
         */
        boolean called;
        Uri[] uris;

        public void onReceiveValue(Uri[] uris) {
            this.called = true;
            this.uris = uris;
        }
    }

    @Before
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).create();
        activity = controller.get();
        // The page has been drawn, which Robolectric's WebView never reports: the splash screen goes.
        activity.splashKeepOnScreen = false;
        // Only create() ran above, so the splash flag could be set before the remaining lifecycle
        // steps; setup() would have run them all at once.
        controller.start().postCreate(null).resume().visible();
    }

    /** Opens the page's file chooser, as the WebView does for an input of type file. */
    private Picked choose(boolean capture) {
        Picked picked = new Picked();
        shadowOf(activity.webview).getWebChromeClient().onShowFileChooser(activity.webview, picked,
                new WebChromeClient.FileChooserParams() {
                    // Multiple selection of images, as the expected ClipData result assumes.
                    public int getMode() { return MODE_OPEN_MULTIPLE; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    // Whether capture is enabled is the one parameter tests vary; true sends the
                    // activity down the camera path.
                    public boolean isCaptureEnabled() { return capture; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    // The test at the first answer() checks that the started activity carries this
                    // ACTION_GET_CONTENT action.
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                });
        return picked;
    }

    private Intent answer(int resultCode, Intent data) {
        // Takes the activity started most recently for a result and feeds the result back to the
        // activity. The started intent is returned so the caller can check it.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        return started;
    }

    @Test
    public void chosenFilesReachThePageAndACancelSendsNull() {
        Picked first = choose(false);
        Picked second = choose(false);
        // Opening a second chooser while the first is pending completes the first with null.
        assertTrue(first.called);
        assertNull(first.uris);
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");
        Intent several = new Intent();
        // Several picks arrive as ClipData items and must reach the page in the same order, a then
        // b.
        several.setClipData(new ClipData("photos", new String[]{"image/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK, several).getAction());
        assertArrayEquals(new Uri[]{a, b}, second.uris);

        Picked single = choose(false);
        // A single pick arrives as the intent's data URI instead.
        answer(Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, single.uris);

        Picked cancelled = choose(false);
        // A cancel invokes the callback with null, so the page is not left waiting.
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.called);
        assertNull(cancelled.uris);
    }

    /**
     * Native graphics mode is needed so that JPEG encoding, EXIF and decoding below work on real
     * pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capturedPhotoAsksForTheCameraAndReachesThePageUpright() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity with an ACTION_IMAGE_CAPTURE filter in the default category,
        // so a capture intent can resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        Picked refused = choose(true);
        // Refusing the camera permission completes the chooser with null.
        assertEquals(Manifest.permission.CAMERA,
                PushNotificationsTest.answerPermissionPrompt(activity, PackageManager.PERMISSION_DENIED));
        assertTrue(refused.called);
        assertNull(refused.uris);

        Picked photo = choose(true);
        PushNotificationsTest.answerPermissionPrompt(activity, PackageManager.PERMISSION_GRANTED);
        // After the grant, the capture intent is started for a result and names its output file in
        // EXTRA_OUTPUT.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the FileProvider authority and the "pictures" path are fixed; the file name varies.
        assertEquals("content://tortavio.hair.salon.management.software.fileprovider/pictures/",
                output.toString().substring(0, output.toString().lastIndexOf('/') + 1));

        // The camera app writes a 40x20 photo that is to be turned 90 degrees.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera returns RESULT_OK with null data, so the URI must come from the EXTRA_OUTPUT
        // value the app chose.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[]{output}, photo.uris);
        Bitmap upright = BitmapFactory.decodeFile(file.getPath());
        // A 90 degree turn swaps the sides, so 40x20 becomes 20x40. This shows the file itself was
        // rewritten upright.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }
}
