/*
 * Handles messages from the Theme web extension. Each message arrives as one string whose kinds
 * are marked by separators: "!@*" carries a page colour that recolours the window and system bars;
 * "&@!" carries snackbar, ads and payment-notice fields; "#$^" carries a flag that, when false,
 * stops running media playback. Each kind is checked independently, so one message can hold
 * several. After any message, the activity either restores its main layout or releases the splash
 * screen.
 */
package androidx.components;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.WebExtension;

import app.media.MediaControlReceiver;

public final class WebMessageDelegate implements WebExtension.MessageDelegate {

    public final ApplicationActivity activity;

    public WebMessageDelegate(ApplicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final GeckoResult<Object> onMessage(String nativeApp, Object msg, WebExtension.MessageSender sender) {

        String msgString = String.valueOf(msg);

        // Page colour as red, green and blue parts
        if (msgString.contains("!@*")) {
            if (activity.enabledValue.equalsIgnoreCase(activity.themeStatus)) {
                // Every part must be an integer from 0 to 255. For example, "18!@*18!@*18" becomes
                // {18,18,18} and then "#121212". Only the three numbers around the separators are
                // read, so another kind's text in the message is left out. A non-numeric part
                // throws NumberFormatException.
                int[] splitColor = Arrays.stream(msgString.replaceAll("(?s).*?(\\d+!@\\*\\d+!@\\*\\d+).*", "$1").split("(!@\\*)")).mapToInt(Integer::parseInt).toArray();
                // %02X writes each part as two upper-case hex digits, so {18,18,18} becomes
                // "#121212".
                int colorInteger = Color.parseColor(String.format("#%02X%02X%02X", splitColor[0], splitColor[1], splitColor[2]));

                activity.getWindow().setBackgroundDrawable(new ColorDrawable(colorInteger));

                WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
                // The boolean from applyThemeForColor sets dark icons on both the status and
                // navigation bars when true.
                windowInsetsController.setAppearanceLightStatusBars(activity.applyThemeForColor(colorInteger));
                windowInsetsController.setAppearanceLightNavigationBars(activity.applyThemeForColor(colorInteger));

                // Android 12 and later set the night mode through UiModeManager; older versions
                // use AppCompat's process-wide default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity.uiModeManager.setApplicationNightMode(activity.selectedTheme);
                } else {
                    AppCompatDelegate.setDefaultNightMode(activity.selectedTheme);
                }
            }
        }

        // Snackbar flag, ads flag, action text, snackbar text and notice text
        if (msgString.contains("&@!")) {
            // Fields 0 to 4 are read, and fewer throws ArrayIndexOutOfBoundsException. For
            // example, "true&@!false&@!OK&@!Hello&@!Notice" shows a "Hello" snackbar with an OK
            // action, allows ads and sets the notice to "Notice".
            String[] splitResponse = msgString.split("(&@!)");
            boolean snackBarResult = Boolean.parseBoolean(splitResponse[0]);
            boolean adsResult = Boolean.parseBoolean(splitResponse[1]);
            // NavigationHandler shows this text as a toast when it denies a payment load.
            activity.paymentNotice = splitResponse[4];

            // resetRequired is read only after the 5000 ms delay, so a change within that time
            // still takes effect.
            new Handler().postDelayed(() -> {
                if (snackBarResult && !LicenseState.resetRequired) {
                    Snackbar snackbar = Snackbar.make(activity.geckoView, splitResponse[3], Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAnchorView(activity.snackBarText);
                    snackbar.setAction(splitResponse[2], snack -> snackbar.dismiss());
                    snackbar.setBackgroundTint(0xFFFFCE22);
                    snackbar.setTextColor(0xFF1C1C1C);
                    snackbar.setActionTextColor(0xFF37549C);
                    snackbar.show();
                }
            }, 5000);

            // Ads load only when admobStatus matches the enabled value and the ads flag is false.
            if (activity.enabledValue.equalsIgnoreCase(activity.admobStatus) && !adsResult) {
                // Initialization runs on the background executor, and the load is posted to the
                // main handler because InterstitialAd.load must be called on the main thread.
                activity.backgroundExecutor.execute(() -> {
                    MobileAds.initialize(activity, initializationStatus -> {
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();

                    activity.mainHandler.post(() -> InterstitialAd.load(activity, activity.interstitialAdId, adRequest, new InterstitialLoadCallback(this)));
                });

                // The ad shows only if InterstitialLoadCallback has stored one within 50000 ms; an
                // ad that loads later is kept but not shown by this task.
                new Handler().postDelayed(() -> {
                    if (activity.interstitialAd != null) {
                        activity.interstitialAd.show(activity);
                    }
                }, 50000);
            }
        }

        if (msgString.contains("#$^")) {
            // Only field 0 is read; for example, "false#$^x" marks the stop as requested and stops
            // the media session when the service is running.
            String[] codeResponse = msgString.split("(#\\$\\^)");
            boolean codeResult = Boolean.parseBoolean(codeResponse[0]);

            if (!codeResult) {
                if (MediaPlaybackController.serviceRunning) {
                    MediaControlReceiver.stopRequested = true;
                    MediaPlaybackController.geckoMediaSession.stop();
                }
            }
        }

        // When retryLoaded is set, the content view returns to rootLayout and insets are requested
        // again; otherwise the splash screen's keep condition turns false so it can close.
        if (activity.retryLoaded) {
            activity.setContentView(activity.rootLayout);
            ViewCompat.requestApplyInsets(activity.rootLayout);
            activity.retryLoaded = false;
        } else {
            activity.splashScreen.setKeepOnScreenCondition(() -> false);
        }

        // Returning null sends no reply to the extension.
        return null;
    }
}
