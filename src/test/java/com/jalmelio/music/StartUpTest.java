package com.jalmelio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.components.ApplicationActivity;

import com.jalmelio.music.offline.DownloadsActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Brings the server back after each test, since some take it down or point the check
     * elsewhere.
     */
    @After
    public void serverBackUp() throws Exception {
        StandInServer.up();
    }

    static Intent launch() {
        Device.online();
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The next activity starts only after the background check finishes, so the wait captures
        // it inside the condition and returns it.
        Device.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void siteUpOpensTheWebPlayer() throws Exception {
        StandInServer.up();
        assertEquals(ApplicationActivity.class.getName(), launch().getComponent().getClassName());
        // A successful check also leaves offline.pass in the files directory, which the downloads
        // catalogue relies on.
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "offline.pass").isFile());
    }

    @Test
    public void siteUnreachableOpensDownloads() {
        StandInServer.down();
        assertEquals(DownloadsActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aSlowCheckOffersTheDownloadsMeanwhile() throws Exception {
        // A loopback socket with backlog 1 that the test never reads or writes; pointing
        // standin.port at it leaves the check waiting with no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("standin.port", String.valueOf(silent.getLocalPort()));
            Device.online();
            ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
            Button downloads = screen.findViewById(R.id.arranque_descargas);
            assertEquals(View.GONE, downloads.getVisibility());
            // After seven seconds of main-looper time the screen switches to the arranque_tardando
            // text and shows the downloads button, which opens DownloadsActivity and finishes the
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals(screen.getString(R.string.arranque_tardando), ((TextView) screen.findViewById(R.id.arranque_texto)).getText().toString());
            assertEquals(View.VISIBLE, downloads.getVisibility());
            downloads.performClick();
            assertEquals(DownloadsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void leavingWhileTheSiteIsCheckedGoesNowhere() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("standin.port", String.valueOf(silent.getLocalPort()));
            Device.online();
            // The screen is destroyed right after setup while the check is pending; joining the
            // thread named "comprobar-conexion" lets the check end, and idling then runs its
            // result, which must start no activity.
            ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().pause().stop().destroy().get();
            for (Thread check : Thread.getAllStackTraces().keySet()) {
                if (check.getName().equals("comprobar-conexion")) {
                    check.join();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }
}
