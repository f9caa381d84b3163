package androidx.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {

    /**
     * The address the activity is expected to load first; open() and several tests wait until
     * currentLocation equals it exactly, so any other form of the address would not satisfy those
     * waits.
     */
    static final String SITE = "https://streaming-site.example";

    /**
     * Runs before every test: the server comes up so the API check passes unless a test takes it
     * down, exits are trapped so the exit tests can catch Device.Exited, and static state is
     * cleared.
     */
    @Before
    public void freshProcess() throws Exception {
        StandInServer.up();
        Device.trapExit();
        fresh();
    }

    /** The web player's state as a new process has it: tests share one JVM per class. */
    static void fresh() {
        ApplicationActivity.session = null;
        ApplicationActivity.runtime = null;
        ApplicationActivity.extension = null;
        ApplicationActivity.currentLocation = null;
        ApplicationActivity.canGoBack = false;
    }

    /**
     * Clears state, builds and resumes the activity, and returns only once the site's address is
     * current, so callers can use ApplicationActivity.session straight away.
     */
    static ApplicationActivity open() {
        fresh();
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        Device.until(() -> SITE.equals(ApplicationActivity.currentLocation));
        return activity;
    }

    /**
     * Resolves a string resource through the test application, so assertions compare against the
     * same text the app shows.
     */
    static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void opensTheSiteWithItsSettingsAndDelegates() {
        ApplicationActivity activity = open();
        GeckoSession session = ApplicationActivity.session;
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_MOBILE, session.settings.userAgentMode);
        assertTrue(session.settings.useTrackingProtection && session.settings.suspendMediaWhenInactive);
        assertSame(activity.sessionPrompts, session.getPromptDelegate());
        assertSame(ApplicationActivity.contentDelegate, session.getContentDelegate());
        assertTrue(session.getNavigationDelegate() instanceof NavigationHandler);
        assertTrue(session.getPermissionDelegate() instanceof PermissionHandler);
        assertTrue(session.getProgressDelegate() instanceof ProgressListener);
        assertTrue(session.isOpen());
        assertSame(session, activity.geckoView.getSession());
        // The response code arrives after the page loads, so the test waits for 200 rather than
        // asserting right after setup.
        Device.until(() -> activity.lastResponseCode == 200);
    }

    @Test
    public void failedApiCheckEndsTheApp() {
        // With the server down the activity shows the api_error toast; four seconds of main-looper
        // time then let its delayed exit run, which throws Device.Exited out of the lambda.
        StandInServer.down();
        assertThrows(Device.Exited.class, () -> {
            Robolectric.buildActivity(ApplicationActivity.class).setup();
            Device.until(() -> text(R.string.api_error).equals(ShadowToast.getTextOfLatestToast()));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        });
        assertEquals(text(R.string.api_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkShowsRetryUntilTheNetworkIsBack() {
        ConnectivityManager connectivity = Device.online();
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The saved NetworkInfo is removed so the activity sees no active network, and it is put
        // back before the second click.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        Button retry = activity.findViewById(R.id.no_internet_button);

        // A click while offline keeps the no_network message on screen and loads nothing, so
        // currentLocation stays null.
        retry.performClick();
        Device.until(() -> Device.shows(retry.getRootView(), text(R.string.no_network)));
        assertNull(ApplicationActivity.currentLocation);

        // With the network restored, the same button loads the site and the activity records that
        // the retry did the loading.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        retry.performClick();
        Device.until(() -> SITE.equals(ApplicationActivity.currentLocation));
        assertTrue(activity.retryLoaded);
    }

    @Test
    public void backStepsThroughListedSectionsThenTakesTwoPresses() {
        ApplicationActivity activity = open();
        // Loading a section page gives the session a history, so the first back press goes back to
        // the site's root rather than counting towards exit.
        ApplicationActivity.session.loadUri(SITE + "/album/7");
        Device.until(() -> ApplicationActivity.canGoBack);

        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.until(() -> SITE.equals(ApplicationActivity.currentLocation));

        // At the root the first press only shows the twice_exit toast; the second press ends the
        // app.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(text(R.string.twice_exit), ShadowToast.getTextOfLatestToast());
        assertThrows(Device.Exited.class, () -> activity.getOnBackPressedDispatcher().onBackPressed());
    }

    @Test
    public void aSinglePressForgetsItselfAfterTwoSeconds() {
        ApplicationActivity activity = open();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.backPressedOnce);
        // 2100 ms is just past the two-second window, so the earlier press is forgotten and the
        // next one counts as a first press again, leaving backPressedOnce true instead of exiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.backPressedOnce);
    }

    @Test
    public void networkSnackbarsAndPagePermissions() {
        ApplicationActivity activity = open();
        activity.networkMonitor.onLost(null);
        Device.until(() -> Device.shows(activity.geckoView.getRootView(), text(R.string.internet_lost)));
        // The test clears firstLoadPending before calling onAvailable and expects
        // internet_restored with it cleared.
        activity.firstLoadPending = false;
        activity.networkMonitor.onAvailable(null);
        Device.until(() -> Device.shows(activity.geckoView.getRootView(), text(R.string.internet_restored)));

        // Each request's answer arrives through accept and is stored by index; slot copies i
        // because the lambda needs an effectively final variable. The values 5, 4 and 0 are
        // expected to get allow, allow and deny in that order.
        Integer[] answers = new Integer[3];
        int[] permissions = {5, 4, 0};
        for (int i = 0; i < 3; i++) {
            int slot = i;
            new PermissionHandler().onContentPermissionRequest(ApplicationActivity.session,
                    new GeckoSession.PermissionDelegate.ContentPermission(permissions[i])).accept(value -> answers[slot] = value);
        }
        assertEquals(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW, (int) answers[0]);
        assertEquals(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW, (int) answers[1]);
        assertEquals(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY, (int) answers[2]);
    }
}
