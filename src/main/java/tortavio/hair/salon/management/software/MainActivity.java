/*
 * Hosts the salon web app in a WebView and connects it to native features. onCreate picks the base
 * URL from the build's debuggable flag and keeps the splash screen up until the first page is
 * drawn. It sends off-host links to other apps, serves file-upload requests with a picker or the
 * camera, passes the install referrer into the page and opens notification deep links. The upload
 * flow shares fileChooserCallback and the pendingCamera* fields across onShowFileChooser, the
 * camera permission result and the chooser result. Each exit path clears those fields and answers
 * the WebView callback.
 */
package tortavio.hair.salon.management.software;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.elneria.sdk.ElneriaMessagingService;
import com.elneria.sdk.ElneriaWebViewBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ConnectionManager.OnConnectivityChangeListener {
    /**
     * Used for every non-debuggable build; its host is also the one shouldOverrideUrlLoading
     * compares links against to decide what stays in the WebView.
     */
    private static final String PROD_URL = "https://app.salonapp.example";
    protected String url;
    protected ConnectionManager connectionManager;
    protected TextView noInternetConnectionTextView;
    protected WebView webview;
    protected String referrer;
    protected InstallReferrerClient referrerClient;
    protected ElneriaWebViewBridge elneriaBridge;
    /**
     * The WebView's pending upload callback. It is non-null only while a picker, camera or
     * permission request is outstanding, and it is cleared before it is answered.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Where the camera app was told to write the photo. It is used as the result when a successful
     * capture returns no data URI.
     */
    private Uri pendingCameraOutputUri;
    private File pendingCameraOutputFile;
    /**
     * Camera intent held while the CAMERA permission request is running; it is launched or dropped
     * when the permission result arrives.
     */
    private Intent pendingCameraIntent;
    /**
     * Read by the splash screen's keep-on-screen condition. It is cleared by the visual-state
     * callback after the first render or by a main-frame load error, so the splash never outlives
     * either outcome.
     */
    boolean splashKeepOnScreen = true;

    /**
     * Returns the normalized deep-link path from the intent and removes both extras, so a later
     * read of the same intent yields no path and does not navigate a second time.
     */
    private String notificationPath(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        String path = NotificationDeepLink.normalizePath(intent.getStringExtra("notification_path"));
        intent.removeExtra("notification_path");
        intent.removeExtra("path");
        return path;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent reflect the newest launch rather than the
        // original one.
        setIntent(intent);
        String path = notificationPath(intent);
        // Navigates only when the notification carried a path and the WebView has been created;
        // otherwise the current page is left alone.
        if (path != null && webview != null) {
            webview.loadUrl(NotificationDeepLink.buildUrl(url, path));
        }
    }

    /**
     * Launchers are created as field initializers because AndroidX requires
     * registerForActivityResult to be called before the activity reaches the started state.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::handlePushPermissionResult);

    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                handleFileChooserResult(result.getResultCode(), result.getData());
            });

    private final ActivityResultLauncher<String> requestCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::handleCameraPermissionResult);

    /**
     * Lets other classes request the notification permission; the outcome arrives in
     * handlePushPermissionResult, which forwards it to the Elneria bridge.
     */
    public ActivityResultLauncher<String> getPermissionLauncher() {
        return requestPermissionLauncher;
    }

    void handlePushPermissionResult(boolean isGranted) {
        if (elneriaBridge != null) {
            elneriaBridge.onPermissionResult(isGranted);
        }
    }

    /**
     * Turns a picker or camera result into the URIs for the page. RESULT_OK with picked items
     * returns those items; RESULT_OK with no data but a pending camera file first fixes the
     * photo's orientation and then returns that one URI. A cancel returns null, which tells the
     * page nothing was chosen.
     */
    void handleFileChooserResult(int resultCode, Intent data) {
        if (fileChooserCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            results = selectedUris(data);
            if (results == null && pendingCameraOutputUri != null) {
                if (pendingCameraOutputFile != null) {
                    normalizePhotoOrientation(pendingCameraOutputFile);
                }
                results = new Uri[]{pendingCameraOutputUri};
            }
        }
        // The callback is copied and every field is cleared before it is invoked, so a new
        // onShowFileChooser triggered from the page cannot see stale camera state.
        ValueCallback<Uri[]> cb = fileChooserCallback;
        fileChooserCallback = null;
        pendingCameraOutputUri = null;
        pendingCameraOutputFile = null;
        pendingCameraIntent = null;
        cb.onReceiveValue(results);
    }

    /**
     * Multi-select ClipData takes precedence over the single data URI. For example, three picked
     * images give a three-element array, one image gives a one-element array, and an intent with
     * neither gives null so the caller can fall back to the camera output.
     */
    static Uri[] selectedUris(@Nullable Intent data) {
        if (data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        Uri single = data.getData();
        return single != null ? new Uri[]{single} : null;
    }

    /**
     * When permission is granted, the held camera intent is launched. When it is denied, the
     * upload is answered with null and all state is reset, so the page's file input is released
     * instead of waiting forever.
     */
    void handleCameraPermissionResult(boolean isGranted) {
        if (isGranted) {
            launchPendingCameraIntent();
            return;
        }

        ValueCallback<Uri[]> cb = fileChooserCallback;
        if (cb != null) {
            fileChooserCallback = null;
            pendingCameraOutputUri = null;
            pendingCameraOutputFile = null;
            pendingCameraIntent = null;
            cb.onReceiveValue(null);
        }
    }

    /**
     * Clearing the intent after launch means a repeated permission result cannot start the camera
     * twice. The output URI and file stay set until the result comes back.
     */
    void launchPendingCameraIntent() {
        if (pendingCameraIntent == null) {
            return;
        }

        fileChooserLauncher.launch(pendingCameraIntent);
        pendingCameraIntent = null;
    }

    /**
     * Returns null when no app handles image capture or the temp file cannot be created, and
     * onShowFileChooser then falls back to the ordinary chooser. On success it records the output
     * URI and file as side effects for handleFileChooserResult.
     */
    Intent buildCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) == null) {
            return null;
        }

        File photoFile;
        try {
            File photoDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (photoDir != null && !photoDir.exists()) {
                photoDir.mkdirs();
            }
            // The photo goes in the app-specific Pictures directory. If that directory is
            // unavailable, createTempFile falls back to the system temp directory.
            photoFile = File.createTempFile("photo_" + System.currentTimeMillis(), ".jpg", photoDir);
        } catch (IOException e) {
            Log.e("SalonApp", "Failed to create photo file", e);
            return null;
        }

        // A content URI from FileProvider, with authority package name plus ".fileprovider", is
        // what lets the external camera app write into this app's file.
        // FLAG_GRANT_WRITE_URI_PERMISSION grants it that access.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        pendingCameraOutputUri = photoUri;
        pendingCameraOutputFile = photoFile;
        return cameraIntent;
    }

    /**
     * Reads the EXIF orientation and builds a matrix that undoes it. It then decodes the image,
     * transforms it and overwrites the same file as a JPEG at quality 90. Normal or undefined
     * orientation returns without touching the file. Any IOException or out-of-memory error is
     * logged, and the photo is kept as captured.
     */
    void normalizePhotoOrientation(File imageFile) {
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return;
            }

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.preScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose is a 90° rotation followed by a horizontal mirror; transverse
                    // below does the same with 270°.
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    return;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (bitmap == null) {
                return;
            }

            Bitmap rotatedBitmap;
            try {
                // The final argument enables filtering so rotated pixels are smoothed. Running out
                // of memory on a large photo frees the decoded bitmap and leaves the file
                // unchanged.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                bitmap.recycle();
                Log.e("SalonApp", "Out of memory rotating photo", e);
                return;
            }
            // createBitmap may return the source bitmap itself, so the source is recycled only
            // when a new bitmap was produced.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                // The rotated bitmap is recycled even if compress or the stream throws.
                rotatedBitmap.recycle();
            }
        } catch (IOException e) {
            Log.e("SalonApp", "Failed to normalize photo orientation", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handle the splash screen transition.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // Keep the splash screen visible until the webview has rendered its first page.
        splashScreen.setKeepOnScreenCondition(() -> splashKeepOnScreen);

        // installSplashScreen and its condition are set up before super.onCreate, as the splash
        // screen library requires.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Background color of the content area.
        View mainContent = findViewById(android.R.id.content);
        mainContent.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkest));

        // Apply WindowInsets to the content area to prevent UI elements from being obscured by the system bars.
        mainContent.setOnApplyWindowInsetsListener((v, insets) -> {
            // Only top and bottom padding follow the system bars; left and right are forced to
            // zero.
            Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return insets;
        });

        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Debuggable builds load BuildConfig.DEV_URL and release builds load PROD_URL.
        url = resolveBaseUrl(debuggable, BuildConfig.DEV_URL);

        connectionManager = new ConnectionManager(this);
        // The activity is its own connectivity listener; onDestroy unregisters it.
        connectionManager.registerConnectivityChangeBroadcastReceiver(this, this);

        referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The referrer arrives asynchronously, so only pages that finish loading after it is
        // stored receive it in onPageFinished.
        referrerClient.startConnection(createInstallReferrerListener());

        noInternetConnectionTextView = findViewById(R.id.noInternetConnectionTextView);

        webview = findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Placeholder background shown until the page has rendered.
        webview.setBackgroundColor(0xffdce1e3);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webview, true);
        cookieManager.acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);

        elneriaBridge = new ElneriaWebViewBridge(this, webview);
        NativeBridge nativeBridge = new NativeBridge(this, elneriaBridge);
        // Exposes the native bridge to page scripts as the global object "android".
        webview.addJavascriptInterface(nativeBridge, "android");

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Any earlier callback is answered with null before being replaced, so an older upload
        // request is not left pending. With capture enabled and a camera available, the camera
        // opens directly, after a permission request if needed. Otherwise the WebView's own
        // chooser intent is used. If that chooser fails to launch, the callback is dropped and
        // false tells the WebView the request was not handled.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = filePathCallback;
                pendingCameraOutputUri = null;
                pendingCameraOutputFile = null;
                pendingCameraIntent = null;

                Intent cameraIntent = null;
                if (fileChooserParams.isCaptureEnabled()) {
                    cameraIntent = buildCameraIntent();
                }

                if (cameraIntent != null) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        pendingCameraIntent = cameraIntent;
                        requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
                        return true;
                    }

                    fileChooserLauncher.launch(cameraIntent);
                    return true;
                }

                try {
                    fileChooserLauncher.launch(fileChooserParams.createIntent());
                } catch (Exception e) {
                    fileChooserCallback = null;
                    return false;
                }
                return true;
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Store links, mailto links, Facebook share links and any host other than the base
                // URL's host open in an external app. For example, with the production base URL, a
                // link to /bookings on the same host returns false and loads in the WebView, while
                // a link to another domain goes to a browser.
                if (url.startsWith("market:") || url.startsWith("mailto:") || url.contains("facebook.com/sharer")
                        || !Uri.parse(MainActivity.this.url).getHost().equals(Uri.parse(url).getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("SalonApp", "No app to open " + url, e);
                    }
                    return true;
                } else {
                    return false; // load regular in WebView
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("SalonApp", "onPageFinished " + url);
                // The offline message is hidden here only if the connection manager last saw
                // internet access, so a page that loads while offline keeps the notice.
                webview.setVisibility(View.VISIBLE);
                if (connectionManager.wasInternetAvailable() && noInternetConnectionTextView.getVisibility() == View.VISIBLE)
                    noInternetConnectionTextView.setVisibility(View.GONE);

                // The callback fires once the finished page's content is ready to draw, which
                // releases the splash screen.
                webview.postVisualStateCallback(System.currentTimeMillis(), new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        splashKeepOnScreen = false;
                    }
                });

                // JSONObject.quote escapes the referrer into a valid JavaScript string literal. If
                // the page's handler is not ready, the script creates window.NativeMessageHandler
                // holding a queue with the message, which the page can drain later.
                if (referrer != null && !referrer.trim().isEmpty()) {
                    String script = "let message=" +
                            "{ androidNative: true, type: 'setReferrer', referrer: " + JSONObject.quote(referrer) + " }" +
                            ";" +
                            "window.NativeMessageHandler && window.NativeMessageHandler.onReceiveMessage ? window.NativeMessageHandler.onReceiveMessage(message) : (window.NativeMessageHandler = { queue: [message] })";
                    webview.evaluateJavascript(script, null);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.d("SalonApp", "onReceivedError");
                // Sub-resource failures are ignored. A main-frame failure hides the WebView, shows
                // the offline notice, releases the splash and shows the no-connection dialog.
                if (req.isForMainFrame()) {
                    webview.setVisibility(View.GONE);
                    noInternetConnectionTextView.setVisibility(View.VISIBLE);
                    splashKeepOnScreen = false;
                    connectionManager.showDialogNoWifiAndNoDataConnections(MainActivity.this);
                }
            }
        });

        // The first load uses any deep-link path carried by the launch intent.
        webview.loadUrl(NotificationDeepLink.buildUrl(url, notificationPath(getIntent())));

        // Five notification channels are registered, each with a string id plus a localized name
        // and description.
        var channels = new ArrayList<ElneriaMessagingService.ChannelDefinition>();
        channels.add(new ElneriaMessagingService.ChannelDefinition("upcomingDaySchedule",
                getString(R.string.Todays_schedule), getString(R.string.Todays_schedule_description)));
        channels.add(new ElneriaMessagingService.ChannelDefinition("pastDayReport",
                getString(R.string.Daily_recap), getString(R.string.Daily_recap_description)));
        channels.add(new ElneriaMessagingService.ChannelDefinition("pastWeekReport",
                getString(R.string.Weekly_summary), getString(R.string.Weekly_summary_description)));
        channels.add(new ElneriaMessagingService.ChannelDefinition("pastMonthReport",
                getString(R.string.Monthly_summary), getString(R.string.Monthly_summary_description)));
        channels.add(new ElneriaMessagingService.ChannelDefinition("pastYearReport",
                getString(R.string.Year_in_review), getString(R.string.Year_in_review_description)));
        ElneriaMessagingService.registerChannels(this, channels);
    }

    /**
     * For example, (true, devUrl) returns devUrl and (false, anything) returns PROD_URL.
     */
    static String resolveBaseUrl(boolean debuggable, String devUrl) {
        return debuggable ? devUrl : PROD_URL;
    }

    /**
     * Only an OK response stores a referrer. The other responses, and any exception while reading
     * it, leave referrer null, and the page then gets no setReferrer message.
     */
    InstallReferrerStateListener createInstallReferrerListener() {
        return new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            referrer = response.getInstallReferrer();
                        } catch (Exception e) {
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        };
    }

    @Override
    protected void onDestroy() {
        // The null checks cover an activity destroyed before onCreate created these objects.
        if (connectionManager != null)
            connectionManager.unregisterConnectivityChangeBroadcastReceiver(this);
        if (referrerClient != null)
            referrerClient.endConnection();

        super.onDestroy();
    }

    @Override
    public void onInternetConnectionAvailable() {
        // Reloads only when the offline notice is showing. The timestamp parameter makes each
        // reload URL unique so the page is fetched fresh.
        if (noInternetConnectionTextView.getVisibility() == View.VISIBLE)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noInternetConnectionTextView.setVisibility(View.GONE);
                    // adding timestamp query param here to load page with fresh content and exclude WebView cache effect
                    webview.loadUrl(url + "?t=" + System.currentTimeMillis());
                }
            });
    }

    /**
     * Losing the connection is not handled here; the offline state is shown only after a
     * main-frame load error.
     */
    @Override
    public void onInternetConnectionMissing() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
