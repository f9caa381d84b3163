/*
 * Tests the update offer that ScreenActivity shows when StandInServer publishes version 2. Each
 * test opens the dialog with offer() and clicks one of its buttons. It then reads with next() what
 * started afterwards: ApplicationActivity to go on, the unknown-sources setting, or the installer.
 * downloads() lists the actualizaciones folder, so a test can check whether a downloaded file was
 * kept or deleted. The setup raises the published version and goes online, and the teardown puts
 * the version and the served bytes back.
 */
package com.jalmelio.music.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.components.ApplicationActivity;

import com.jalmelio.music.R;
import com.jalmelio.music.ScreenActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    ScreenActivity screen;

    org.robolectric.android.controller.ActivityController<ScreenActivity> started;

    /**
     * The server's real bytes are kept so that restore can undo the tampered file set by the last
     * test.
     */
    final byte[] published = StandInServer.apk;

    @Before
    public void newerVersionPublished() throws Exception {
        StandInServer.up();
        StandInServer.publishedVersion = 2;
        Device.online();
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void restore() {
        // Later tests then see version 1 unless their own setup raises it again.
        StandInServer.publishedVersion = 1;
        StandInServer.apk = published;
    }

    AlertDialog offer() {
        // The previous dialog is remembered so the wait ends only when a new dialog appears, not
        // on one left from earlier in the same test.
        Dialog before = ShadowDialog.getLatestDialog();
        started = Robolectric.buildActivity(ScreenActivity.class).setup();
        screen = started.get();
        // The offer comes after background work, so it is waited for rather than read at once.
        Device.until(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.update_titulo), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    String next() {
        // A one-element array lets the lambda hand the started intent back out.
        Intent[] next = new Intent[1];
        Device.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName();
    }

    File[] downloads() {
        return new File(screen.getExternalFilesDir(null), "actualizaciones").listFiles();
    }

    @Test
    public void laterGoesOnAndSkipIsRemembered() {
        // The negative button ("later") only goes on, and the offer is shown again on the next
        // start.
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ApplicationActivity.class.getName(), next());

        offer().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(ApplicationActivity.class.getName(), next());

        // A third start finds the skip remembered: it goes straight on, and the latest dialog is
        // still the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        assertEquals(ApplicationActivity.class.getName(), next());
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void nowDownloadsChecksAndStartsTheInstaller() {
        // With install permission granted, the positive button leads straight to the installer
        // once the download passes the check.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        Device.until(() -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer gets a content URI from the app's FileProvider, and exactly one downloaded
        // file remains.
        assertEquals("com.jalmelio.music.actualizaciones", install[0].getData().getAuthority());
        assertEquals(1, downloads().length);
    }

    @Test
    public void withoutInstallPermissionItOpensTheSettingAndOnReturnInstallsOrGoesOn() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next());
        assertEquals(screen.getString(R.string.update_permiso), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming stands in for returning from the settings screen. Without
        // permission granted there, the app goes on and does not install.
        started.pause().resume();
        assertEquals(ApplicationActivity.class.getName(), next());

        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next());
        // This time permission is granted while the user is away, so the resume starts the
        // installer's view intent.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        started.pause().resume();
        assertEquals(Intent.ACTION_VIEW, next());
    }

    @Test
    public void aFileThatFailsTheCheckIsDeletedAndTheAppGoesOn() {
        AlertDialog dialog = offer();
        // The served bytes are swapped after the offer is shown but before the click, so the
        // download fails the check.
        StandInServer.apk = "tampered in transit".getBytes(StandardCharsets.UTF_8);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ApplicationActivity.class.getName(), next());
        assertEquals(screen.getString(R.string.update_fallo), ShadowToast.getTextOfLatestToast());
        // The failed file is deleted and the offer dialog is closed.
        assertEquals(0, downloads().length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
