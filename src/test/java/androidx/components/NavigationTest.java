/*
 * Drives the GeckoView navigation delegate that the activity installs, to check three things:
 * which pages and subframes are refused as payment pages, which text the refusal toast shows, and
 * how a new-window request becomes a sheet with its own session. A last test checks that a refused
 * licence keeps payments denied. Each test starts StandInServer and opens the activity through
 * WebPlayerTest.open. It then reads the delegate back from the static ApplicationActivity.session.
 * Tests therefore drive and assert on static state shared through ApplicationActivity as well as
 * on the activity instance.
 */
package androidx.components;

import static androidx.components.WebPlayerTest.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    ApplicationActivity activity;

    GeckoSession.NavigationDelegate navigation;

    @Before
    public void openWithNotice() throws Exception {
        StandInServer.up();
        activity = WebPlayerTest.open();
        // Taken from the shared session so the tests exercise the delegate the activity installed,
        // not one they build themselves.
        navigation = ApplicationActivity.session.getNavigationDelegate();
    }

    /**
     * Calls the Theme message delegate directly, as the page's extension would. The last &@! field
     * is the notice text that later denials show in their toast.
     */
    void notice() {
        activity.messageDelegate.onMessage("Theme", "false&@!true&@!OK&@!Welcome&@!Payments are not available", null);
    }

    /**
     * Reads the delegate's answer through a one-element array used as the lambda's out-parameter.
     * The result is null if the GeckoResult has not completed by the time accept returns.
     */
    AllowOrDeny subframe(String uri) {
        AllowOrDeny[] answer = new AllowOrDeny[1];
        navigation.onSubframeLoadRequest(ApplicationActivity.session, new GeckoSession.NavigationDelegate.LoadRequest(uri))
                .accept(value -> answer[0] = value);
        return answer[0];
    }

    @Test
    public void aPaymentPageDeniedBeforeAnyConfigShowsTheAppsNotice() {
        // With no config message sent yet, the toast falls back to the app's own
        // payments_unavailable string. The location stays at SITE because the load was denied.
        ApplicationActivity.session.loadUri(SITE + "/checkout");
        Device.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(WebPlayerTest.text(R.string.payments_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(SITE, ApplicationActivity.currentLocation);
    }

    @Test
    public void paymentPagesAndFramesAreDeniedWithTheNotice() {
        // The notice is sent first, so the toast text below comes from the message and not from
        // the app resource.
        notice();
        ApplicationActivity.session.loadUri(SITE + "/pricing");
        Device.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Payments are not available", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE, ApplicationActivity.currentLocation);

        // The page denial left the count at 1, and these two denied frames raise it only to 2.
        // After the fresh navigation below, the next denied frame raises it to 3. The final count
        // of 3 also shows that the allowed embed added no toast.
        assertEquals(AllowOrDeny.DENY, subframe("https://js.stripe.com/v3"));
        assertEquals(AllowOrDeny.DENY, subframe("https://www.paypal.com/sdk"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(AllowOrDeny.ALLOW, subframe("https://streaming-site.example/embed"));

        ApplicationActivity.session.loadUri(SITE + "/discover");
        // Waits until the location changes so the next frame check runs on the new page.
        Device.until(() -> (SITE + "/discover").equals(ApplicationActivity.currentLocation));
        assertEquals(AllowOrDeny.DENY, subframe("https://js.stripe.com/v3"));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void aNewWindowOpensInASheetWithItsOwnSession() {
        GeckoSession[] popup = new GeckoSession[1];
        // onNewSession hands the popup session back through a GeckoResult. The test opens it on
        // the shared runtime itself, then idles the main looper so the sheet's callbacks run.
        navigation.onNewSession(ApplicationActivity.session, SITE + "/login").accept(session -> popup[0] = session);
        popup[0].open(ApplicationActivity.runtime);
        shadowOf(Looper.getMainLooper()).idle();

        // The popup is stored statically and shares the main session's prompt and content
        // delegates. The sheet's progress bar reads 100 once loading ends.
        assertSame(ApplicationActivity.popupSession, popup[0]);
        assertSame(activity.sessionPrompts, popup[0].getPromptDelegate());
        assertSame(ApplicationActivity.contentDelegate, popup[0].getContentDelegate());
        LinearProgressIndicator progress = activity.webSheet.getView().findViewById(R.id.progress);
        assertEquals(100, progress.getProgress());

        // Dismissing the sheet has to close the popup session, checked once the looper has run the
        // dismiss.
        activity.webSheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup[0].isOpen());
    }

    @Test
    public void aRefusedLicenceShowsItsNoticeAndKeepsPaymentsDenied() {
        // The config is sent and the first load awaited, so the licence request below starts with
        // no stored response headers.
        notice();
        Device.until(() -> !activity.firstLoadPending);
        assertNull(activity.sessionPrompts.responseHeaders[0]);

        // loadConfig then sendRequest issue the licence request. The header slot turning non-null
        // marks its reply, and resetRequired staying false shows that this refusal asks for no
        // reset.
        activity.sessionPrompts.loadConfig(StandInServer.LICENCE, ApplicationActivity.encodedParams);
        activity.sessionPrompts.sendRequest();
        Device.until(() -> activity.sessionPrompts.responseHeaders[0] != null);
        assertFalse(LicenseState.resetRequired);

        // The next navigation shows the refusal dialog and clears the stored headers again.
        ApplicationActivity.session.loadUri(SITE + "/discover");
        Device.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(Device.shows(notice.getWindow().getDecorView(), "This purchase code is not valid for this site."));
        assertNull(activity.sessionPrompts.responseHeaders[0]);

        // This is the first toast in this test: the checkout load is still denied and the location
        // stays on /discover.
        ApplicationActivity.session.loadUri(SITE + "/checkout");
        Device.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(SITE + "/discover", ApplicationActivity.currentLocation);
    }
}
