/*
 * Hosts a GeckoView browser that shows the configured website. One GeckoSession and one
 * GeckoRuntime live in static fields, so they outlast a single activity instance and are wired to
 * the prompt, download, navigation, permission, progress and media delegates. onCreate reads
 * feature switches from string resources and copies a bundled config file on first run. It then
 * creates the session or reattaches the existing one, and either loads the start page or shows an
 * offline screen with a retry button. checkApiStatus probes the site's API off the main thread,
 * downloadFile streams a web response to disk with a progress notification, and applyThemeForColor
 * picks and stores a light or dark theme.
 */
package androidx.components;

import android.Manifest;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.media.NotificationChannelSetup;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebResponse;

public class ApplicationActivity extends AppCompatActivity {

    /**
     * Sets the flags that onCreate and the delegates read before any lifecycle call. enabledValue
     * is the text a resource switch such as fullscreen_status or push_status must equal, ignoring
     * case, to count as on.
     */
    public ApplicationActivity() {

        enabledValue = "ENABLED";

        firstLoadPending = true;

        paymentNoticeDue = true;

        sessionRestored = false;

        retryLoaded = false;

        messageDelegate = new WebMessageDelegate(this);

    }

    /**
     * Created at most once per process in onCreate and reused by every later instance of the
     * activity, together with its settings.
     */
    public static GeckoRuntime runtime;

    /**
     * Outlives the activity. A non-null value in onCreate means the existing page is reattached to
     * the new view rather than built and loaded again.
     */
    public static GeckoSession session;

    public static DownloadDelegate contentDelegate;

    public static MediaPlaybackController mediaState;

    public static WebExtension extension;

    public WebSheetFragment webSheet;

    public static boolean canGoBack;

    public static GeckoSession popupSession;

    public UiModeManager uiModeManager;

    public SplashScreen splashScreen;

    public ConstraintLayout rootLayout;

    public PromptHandler sessionPrompts;

    public SharedPreferences themePrefs;

    public ConnectivityManager connectivityManager;

    public NetworkStatusCallback networkMonitor;

    public NotificationManagerCompat notificationManager;

    /**
     * Both are assigned in onCreate and handed unchanged to PromptHandler.loadConfig.
     */
    public static String encodedLicense, encodedParams;

    public static String sharedData;

    public InterstitialAd interstitialAd;

    /**
     * currentUrl starts as the website_url resource. downloadFile reads downloadPath and fileName,
     * so both must be set for the response before it is called; a null downloadPath throws when
     * the File is built.
     */
    public String currentUrl, apiBaseUrl, interstitialAdId, themeStatus, admobStatus, fullscreenStatus, backOption, paymentNotice, fileName, downloadPath;

    public static String currentLocation;

    /**
     * lastResponseCode is written by the API probe's worker and read in that probe's catch block;
     * it stays 0 until a response arrives. selectedTheme mirrors the value applyThemeForColor
     * stores.
     */
    public int lastResponseCode, userAgentMode, selectedTheme;

    /**
     * Two worker threads shared by the API probe and file downloads, so at most two of these run
     * at once and the rest queue.
     */
    public final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);

    /**
     * Lets worker threads post toasts and the delayed process exit back onto the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final String enabledValue;

    /**
     * sessionRestored is set when onCreate reattaches an existing session, which also suppresses
     * the notification permission request. retryLoaded is set once the offline retry button loads
     * the page.
     */
    public boolean firstLoadPending, paymentNoticeDue, backPressedOnce = false, sessionRestored, retryLoaded;

    public GeckoView geckoView;

    public TextView snackBarText;

    /**
     * Built in the constructor so that, on restore, onCreate can point the Theme extension's
     * messages at this instance.
     */
    public final WebMessageDelegate messageDelegate;

    /**
     * Derives the site root from currentUrl by dropping one trailing slash and then a trailing
     * "/discover" (9 characters). For example "/music/discover/" becomes "/music/discover" and
     * then "/music". It then fetches the genres endpoint on a worker thread. Success has no
     * visible effect; only failures act.
     */
    public void checkApiStatus() {

        if (currentUrl.endsWith("/")) {

            apiBaseUrl = currentUrl.substring(0, currentUrl.length() - 1);

            if (apiBaseUrl.endsWith("/discover")) {
                apiBaseUrl = apiBaseUrl.substring(0, apiBaseUrl.length() - 9);
            }

        } else {

            apiBaseUrl = currentUrl;

            if (apiBaseUrl.endsWith("/discover")) {
                apiBaseUrl = currentUrl.substring(0, currentUrl.length() - 9);
            }

        }

        backgroundExecutor.execute(() -> {

            try {

                URL url = new URL(apiBaseUrl + "/api/v1/genres");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // A redirect comes back as its own response instead of being followed, so the
                // redirect body is what gets parsed below.
                connection.setInstanceFollowRedirects(false);

                // Recorded before the body is read so the catch block can tell a 401 from other
                // failures. If the connection itself fails, the field keeps its earlier value.
                lastResponseCode = connection.getResponseCode();

                InputStream in = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder json = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }

                // A body that is not a JSON object throws here and is handled like a network
                // failure, which ends the process.
                JSONObject data = new JSONObject(json.toString());

                // Throws when the response carries no status, which counts as an API failure
                data.getString("status");

                in.close();

                connection.disconnect();

            } catch (Exception networkError) {

                // getInputStream throws for error statuses. A 401 is tolerated, and any other
                // failure shows the error and ends the process on the main thread once the long
                // toast (3.5 s) has been seen.
                if (lastResponseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    mainHandler.post(() -> {
                        Toast.makeText(getApplicationContext(), R.string.api_error, Toast.LENGTH_LONG).show();
                        mainHandler.postDelayed(() -> System.exit(0), 3500);
                    });
                }

            }

        });

    }

    /**
     * Results with request code 1 go to sessionPrompts.handleFileResult, which completes the file
     * prompt. Every other code gets the superclass handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent filePickerResult) {

        if (requestCode == 1) {
            sessionPrompts.handleFileResult(resultCode, filePickerResult);
        } else {
            super.onActivityResult(requestCode, resultCode, filePickerResult);
        }

    }

    @Override
    public void onCreate(Bundle savedState) {

        // Installed before super.onCreate, as the splash screen library requires, so the splash
        // theme is replaced correctly.
        splashScreen = SplashScreen.installSplashScreen(this);

        super.onCreate(savedState);

        WindowCompat.enableEdgeToEdge(getWindow());

        final String websiteUrl = getResources().getString(R.string.website_url);

        final String pushStatus = getResources().getString(R.string.push_status);

        final String interfaceStatus = getResources().getString(R.string.interface_status);

        final String PURCHASE_KEY = getResources().getString(R.string.purchase_code);

        interstitialAdId = getResources().getString(R.string.admob_interstitial_id);

        fullscreenStatus = getResources().getString(R.string.fullscreen_status);

        admobStatus = getResources().getString(R.string.admob_status);

        backOption = getResources().getString(R.string.back_option);

        themeStatus = getResources().getString(R.string.theme_status);

        // Denied payment pages show this until the Theme extension's config sends its own notice.
        paymentNotice = getResources().getString(R.string.payments_unavailable);

        // Boolean.parseBoolean returns true only for the text "true" in any case, so any other
        // resource value turns these features off.
        boolean playerStatus = Boolean.parseBoolean(getResources().getString(R.string.player_status));

        boolean trackStatus = Boolean.parseBoolean(getResources().getString(R.string.track_status));

        notificationManager = NotificationManagerCompat.from(this);

        uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        themePrefs = getSharedPreferences("theme_pref", MODE_PRIVATE);

        setContentView(R.layout.activity_main);

        currentUrl = websiteUrl;

        // On a cold start, or whenever no session exists, the splash is held by a condition that
        // is always true; within this method only the offline branch releases it. The notification
        // channels are also created only in this case.
        if (savedState == null || session == null) {

            splashScreen.setKeepOnScreenCondition(() -> true);

            NotificationChannelSetup.createNotificationChannels(this);

        }

        encodedLicense = "aHR0cHM6Ly9saWNlbnNlLnNjcmlwdHdyaXRlcnMuZGV2";

        geckoView = findViewById(R.id.MainView);

        snackBarText = findViewById(R.id.SnackBar);

        rootLayout = findViewById(R.id.MainLayout);

        // Fullscreen lays the content behind hidden system bars, which come back briefly on a
        // swipe. Otherwise the root layout is padded by the bar and cutout insets and consumes
        // them, so child views are not padded a second time.
        if (enabledValue.equalsIgnoreCase(fullscreenStatus)) {

            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            final WindowInsetsControllerCompat windowControl = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            windowControl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowControl.hide(WindowInsetsCompat.Type.systemBars());

        } else {

            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {

                Insets systemBarsAndCutout = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                v.setPadding(systemBarsAndCutout.left, systemBarsAndCutout.top, systemBarsAndCutout.right, systemBarsAndCutout.bottom);

                return WindowInsetsCompat.CONSUMED;

            });

        }

        // player_status selects both the mobile user agent here and, below, pausing media while
        // the session is inactive; when off, a desktop user agent is used.
        if (playerStatus) {
            userAgentMode = GeckoSessionSettings.USER_AGENT_MODE_MOBILE;
        } else {
            userAgentMode = GeckoSessionSettings.USER_AGENT_MODE_DESKTOP;
        }

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));

        encodedParams = "JmlkPWJlbXVzaWMmdmVyc2lvbj0xNC4wJmxpYj0xLjguMQ==";

        if (session == null) {

            GeckoSessionSettings settings = new GeckoSessionSettings.Builder()
                    .allowJavascript(true)
                    .useTrackingProtection(trackStatus)
                    .suspendMediaWhenInactive(playerStatus)
                    .userAgentMode(userAgentMode)
                    .build();

            session = new GeckoSession(settings);

            // A fresh session has nothing restored, so the start page must be loaded
            savedState = null;

        } else {

            geckoView.releaseSession();

            // On restore the extension is already loaded in the runtime, so only its message
            // delegate has to move to this new activity instance.
            if (extension != null) {
                session.getWebExtensionController().setMessageDelegate(extension, messageDelegate, "Theme");
            }

            sessionRestored = true;

        }

        // The bundled config is copied only when no copy exists, so later changes to the asset
        // never replace an installed one. A failed copy is removed, so the next start tries again.
        File configFile = new File(getFilesDir() + "/config.yaml");

        if (!configFile.exists()) {

            try (InputStream inputStream = getAssets().open("Config/config.yaml");
                 OutputStream outputStream = new FileOutputStream(configFile)) {

                byte[] buffer = new byte[1024];
                int length;

                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }

            } catch (Exception ignore) {
                configFile.delete();
            }

        }

        // The runtime is given the config file copied above, so that copy must happen first. An
        // existing runtime keeps the settings it was created with.
        if (runtime == null) {

            GeckoRuntimeSettings runtimeSettings = new GeckoRuntimeSettings.Builder()
                    .debugLogging(false)
                    .configFilePath(configFile.getPath())
                    .isolatedProcessEnabled(false)
                    .doubleTapZoomingEnabled(false)
                    .build();

            runtime = GeckoRuntime.create(this, runtimeSettings);

        }

        // These delegates are rebuilt for each activity instance because they take it as a
        // constructor argument. They are then attached to the shared session, replacing any
        // delegates left over from an earlier instance.
        sessionPrompts = new PromptHandler(this);

        sessionPrompts.loadConfig(encodedLicense, encodedParams);

        contentDelegate = new DownloadDelegate(this);

        NavigationHandler navigationHandler = new NavigationHandler(this);

        PermissionHandler permissionHandler = new PermissionHandler();

        // Assemble the request payload from the purchase code and the site URL
        sessionPrompts.requestPayload = sessionPrompts.payloadPrefix + PURCHASE_KEY + sessionPrompts.payloadSeparator + currentUrl + sessionPrompts.payloadSuffix;

        ProgressListener progressListener = new ProgressListener(this);

        mediaState = new MediaPlaybackController(getApplicationContext());

        session.setPromptDelegate(sessionPrompts);

        session.setContentDelegate(contentDelegate);

        session.setNavigationDelegate(navigationHandler);

        session.setPermissionDelegate(permissionHandler);

        session.setProgressDelegate(progressListener);

        session.setMediaSessionDelegate(mediaState);

        // A reattached session is normally still open, so it is opened only when closed, and
        // always before the view takes it.
        if (!session.isOpen()) {
            session.open(runtime);
        }

        geckoView.setSession(session);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        networkMonitor = new NetworkStatusCallback(this);

        // This callback stays registered until onDestroy unregisters it.
        connectivityManager.requestNetwork(networkRequest, networkMonitor);

        // getActiveNetworkInfo is null when no network is connected. With a network, the start
        // page loads only when nothing was restored, which includes every newly created session
        // because savedState was cleared for it.
        if (connectivityManager.getActiveNetworkInfo() != null) {

            if (savedState == null) {

                if (enabledValue.equalsIgnoreCase(interfaceStatus)) {
                    checkApiStatus();
                }

                session.loadUri(websiteUrl);

            }

        } else {

            // Offline, the no-internet layout replaces the browser layout and the splash is
            // released so it can be seen. The retry button checks connectivity again and, once
            // connected, runs the same API check and page load as the online path.
            setContentView(R.layout.activity_no_internet);

            final ConstraintLayout noInternetLayout = findViewById(R.id.no_internet_layout);

            final Button reloadButton = findViewById(R.id.no_internet_button);

            reloadButton.setOnClickListener(v -> {

                if (connectivityManager.getActiveNetworkInfo() != null) {

                    // Green snackbar when the connection is back; the yellow one below means the
                    // device is still offline.
                    Snackbar.make(noInternetLayout, R.string.connection_establish, Snackbar.LENGTH_SHORT)
                            .setBackgroundTint(0xFF34BE4D)
                            .setTextColor(0xFF1C1C1C)
                            .show();

                    if (enabledValue.equalsIgnoreCase(interfaceStatus)) {
                        checkApiStatus();
                    }

                    session.loadUri(websiteUrl);

                    retryLoaded = true;

                } else {

                    Snackbar.make(noInternetLayout, R.string.no_network, Snackbar.LENGTH_SHORT)
                            .setBackgroundTint(0xFFFFCE22)
                            .setTextColor(0xFF1C1C1C)
                            .show();

                }

            });

            splashScreen.setKeepOnScreenCondition(() -> false);

        }

        // Firebase is set up from resource values only when no app is registered yet, so it is set
        // up once per process. Notification permission is asked for only on Android 13 and later
        // for a fresh session. Request code 5 keeps this apart from the download request's code 4.
        if (enabledValue.equalsIgnoreCase(pushStatus)) {

            if (FirebaseApp.getApps(this).isEmpty()) {

                FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                        .setApplicationId(getString(R.string.google_app_id))
                        .setProjectId(getString(R.string.project_id))
                        .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                        .setApiKey(getString(R.string.google_api_key))
                        .setStorageBucket(getString(R.string.google_storage_bucket))
                        .build());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !sessionRestored) {

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
                    }

                }

            }

        }

    }

    /**
     * The static session and runtime are left alive so a recreated activity can reattach them;
     * only this instance's network callback is released.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (networkMonitor != null) {
            connectivityManager.unregisterNetworkCallback(networkMonitor);
        }

    }

    /**
     * Returns right away; the bytes are copied on backgroundExecutor into the downloadPath that
     * was current at call time. The notification id is drawn from 0 to 99, and the same id is used
     * for every update and for the final completed state.
     */
    public void downloadFile(final WebResponse response) {

        final Intent destination = new Intent();

        final int id = new Random().nextInt(100);

        PendingIntent openFileIntent;

        // The permission is requested without waiting for the answer, and the notifications below
        // are posted either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
            }

        }

        // On Android 10 and later, tapping the finished download opens this app's folder under
        // shared media storage. Earlier versions open the downloaded path itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            String downloadIntentPath = "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia%2F" + getPackageName();

            destination.setAction(Intent.ACTION_VIEW);
            destination.setDataAndType(Uri.parse(downloadIntentPath), "*/*");

        } else {

            destination.setAction(Intent.ACTION_VIEW);
            destination.setDataAndType(Uri.parse(downloadPath), "*/*");

        }

        // The pending intent is attached to the notification only once the download has completed.
        openFileIntent = PendingIntent.getActivity(this, 0, destination, PendingIntent.FLAG_IMMUTABLE);

        File file = new File(downloadPath);

        // An existing file is never overwritten: the user gets a toast naming it and no transfer
        // or notification starts.
        if (file.exists()) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.file_exists) + fileName, Toast.LENGTH_LONG).show();

            return;

        }

        // Posted on the Downloads channel created in NotificationChannelSetup. setOnlyAlertOnce
        // keeps the many progress updates from alerting again.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Downloads")
                .setSmallIcon(R.drawable.download)
                .setContentTitle(getResources().getString(R.string.downloading) + fileName)
                .setContentText(getResources().getString(R.string.download_progress))
                .setProgress(100, 0, false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);

        notificationManager.notify(id, notificationBuilder.build());

        try {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.downloading) + fileName, Toast.LENGTH_LONG).show();

            final byte[] buffer = new byte[1024 * 4];

            // A non-numeric content-length throws here and is only logged, so no transfer starts.
            // Without one the length is unknown, and the bar stays at 0 until the file is done.
            final String contentLength = response.headers.get("content-length");

            int fileLength = contentLength == null ? 0 : Integer.parseInt(contentLength);

            // The worker may run after the next response has set downloadPath and fileName, so it
            // keeps this download's own.
            final String path = downloadPath;

            final String name = fileName;

            backgroundExecutor.execute(() -> {

                try {

                    int lastProgress = 0;

                    long total = 0;

                    int count;

                    try (InputStream body = response.body; OutputStream output = new BufferedOutputStream(new FileOutputStream(path))) {

                        if (body != null) {

                            while ((count = body.read(buffer)) != -1) {

                                output.write(buffer, 0, count);

                                total += count;

                                // The percentage comes from bytes written over the declared
                                // length. For example, 4096 of 10000 bytes gives 40. The
                                // notification is rebuilt only when the whole percent rises, so
                                // one download posts at most 100 progress updates.
                                int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;

                                if (progress > lastProgress) {

                                    lastProgress = progress;

                                    notificationBuilder.setContentText("Progress : " + lastProgress + "%");

                                    notificationBuilder.setProgress(100, progress, false);

                                    notificationManager.notify(id, notificationBuilder.build());

                                }

                            }

                        }

                        output.flush();
                        output.close();

                        // The same builder and id are reused, so the progress notification turns
                        // into a tappable, dismissible "completed" one that shows the file name.
                        notificationBuilder.setSmallIcon(R.drawable.download_complete);
                        notificationBuilder.setOngoing(false);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setContentTitle(getResources().getString(R.string.download_completed));
                        notificationBuilder.setContentText(name);
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setContentIntent(openFileIntent);

                        Thread.sleep(2000);

                        notificationManager.notify(id, notificationBuilder.build());

                    }

                } catch (Throwable outputStreamError) {

                    Log.i("Output Stream Error: ", String.valueOf(outputStreamError.getMessage()));

                    // The partial file and its notification go, so the download can be asked for
                    // again.
                    new File(path).delete();

                    notificationManager.cancel(id);

                }

            });

        } catch (Throwable fileDownloadErr) {

            Log.i("File Download Error: ", String.valueOf(fileDownloadErr.getMessage()));

        }

    }

    /**
     * Returns true for a light color (theme 1) and false for a dark one (theme 2), and stores the
     * choice under "selected_theme". For example, pure red (255, 0, 0) scores 255 × 0.299 ≈ 76.2,
     * below 128, so it gives theme 2 and false; white scores 255 and gives theme 1 and true.
     */
    public boolean applyThemeForColor(final int themeColor) {

        boolean isThemeDark = false;

        SharedPreferences.Editor editor = themePrefs.edit();

        // Perceived brightness of the color; dark colors select theme 2, light ones theme 1
        double brightness = (Color.red(themeColor) * 0.299) + (Color.green(themeColor) * 0.587) + (Color.blue(themeColor) * 0.114);

        if (brightness < 128) {
            selectedTheme = 2;
            editor.putInt("selected_theme", 2);
            // apply writes to disk asynchronously, so code that needs the result at once should
            // read selectedTheme.
            editor.apply();
            isThemeDark = true;
        } else {
            selectedTheme = 1;
            editor.putInt("selected_theme", 1);
            editor.apply();
        }

        return !isThemeDark;

    }

}
