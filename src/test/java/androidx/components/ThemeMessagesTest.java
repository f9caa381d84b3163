/*
 * Sends strings to the activity's Theme web-extension message delegate and checks what each kind
 * changes. Colour messages set the window and bar colours, the stored theme and the splash screen.
 * A config message sets the notice and the interstitial, and a stop flag halts playback. The
 * delegate is registered once the extension is available, so most tests first wait for
 * ApplicationActivity.extension. Fields use the separators seen in the strings: !@* between colour
 * channels, #$^ before a trailing flag, and &@! between config fields.
 */
package androidx.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.core.view.WindowCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.MediaSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.media.MediaControlReceiver;
import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeMessagesTest {

    ApplicationActivity activity;

    @Before
    public void open() throws Exception {
        StandInServer.up();
        activity = WebPlayerTest.open();
    }

    void message(String text) {
        // Looks the delegate up through the session's controller, so messages reach whatever the
        // activity registered.
        ApplicationActivity.session.getWebExtensionController()
                .getMessageDelegate(ApplicationActivity.extension, "Theme").onMessage("Theme", text, null);
    }

    boolean splashKept() {
        // dispatchOnPreDraw returns true when a pre-draw listener cancels the draw. That is true
        // before the first colour message and false after it.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void theExtensionIsRegisteredOnceAfterTheFirstPage() {
        Device.until(() -> ApplicationActivity.extension != null);
        GeckoSession.ProgressDelegate progress = ApplicationActivity.session.getProgressDelegate();
        assertSame(activity.messageDelegate, ApplicationActivity.session.getWebExtensionController()
                .getMessageDelegate(ApplicationActivity.extension, "Theme"));
        // The delegate is removed, then a later page load is simulated. Its staying null shows the
        // activity registers the delegate only once.
        ApplicationActivity.session.getWebExtensionController().setMessageDelegate(ApplicationActivity.extension, null, "Theme");
        progress.onPageStart(ApplicationActivity.session, WebPlayerTest.SITE + "/discover");
        progress.onPageStop(ApplicationActivity.session, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ApplicationActivity.session.getWebExtensionController().getMessageDelegate(ApplicationActivity.extension, "Theme"));
    }

    @Test
    public void aColourMessageSetsTheWindowTheBarsAndTheStoredTheme() {
        Device.until(() -> ApplicationActivity.extension != null);
        assertTrue(splashKept());
        // 18 is 0x12, giving opaque 0xFF121212. This dark colour turns light status bars off and
        // stores theme 2, and UiModeManager night mode 2 is MODE_NIGHT_YES.
        message("18!@*18!@*18");
        assertFalse(splashKept());
        assertEquals(0xFF121212, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        View decor = activity.getWindow().getDecorView();
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightStatusBars());
        assertEquals(2, activity.themePrefs.getInt("selected_theme", 0));
        assertEquals(2, shadowOf(activity.getSystemService(UiModeManager.class)).getApplicationNightMode());

        // A light colour turns light navigation bars on and stores theme 1.
        message("250!@*250!@*240");
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightNavigationBars());
        assertEquals(1, activity.themePrefs.getInt("selected_theme", 0));

        // A trailing #$^true field does not stop the colour applying: 40 is 0x28 per channel.
        message("40!@*40!@*40#$^true");
        assertEquals(0xFF282828, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void aConfigMessageShowsTheNoticeAndTheInterstitial() {
        Device.until(() -> ApplicationActivity.extension != null);
        // The last &@! field becomes paymentNotice. The second-to-last is shown after five seconds
        // of main-looper time.
        message("true&@!false&@!Got it&@!Offline mode is here&@!Payments are not available");
        assertEquals("Payments are not available", activity.paymentNotice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Device.shows(activity.geckoView.getRootView(), "Offline mode is here"));
        // Once the interstitial has loaded, another 45 seconds of looper time brings up its
        // dialog.
        Device.until(() -> activity.interstitialAd != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(Device.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "interstitial-unit"));
    }

    @Test
    public void aFalseStopFlagStopsRunningPlaybackAndARetryRestoresTheLayout() {
        Device.until(() -> ApplicationActivity.extension != null);
        GeckoSession session = ApplicationActivity.session;
        MediaSession page = new MediaSession(session);
        session.getMediaSessionDelegate().onActivated(session, page);
        page.play();
        // Sets the service as running and the retry layout as loaded, so the stop message has both
        // to undo.
        MediaPlaybackController.serviceRunning = true;
        activity.retryLoaded = true;
        activity.setContentView(R.layout.activity_no_internet);

        // The false flag requests a stop and deactivates the media session. It also swaps the
        // no-internet layout back for the main one and clears retryLoaded.
        message("false#$^0");
        assertTrue(MediaControlReceiver.stopRequested);
        assertFalse(MediaPlaybackController.mediaSession.isActive());
        assertNotNull(activity.findViewById(R.id.MainView));
        assertFalse(activity.retryLoaded);
    }
}
