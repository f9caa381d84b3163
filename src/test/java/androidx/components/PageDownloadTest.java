/*
 * Feeds WebResponse objects to the content delegate's onExternalResponse to check how the activity
 * saves downloads into its first external media directory. The tests cover file naming from
 * headers or the URL, the start toast, progress and completion notifications, refusal when the
 * file exists, and cleanup after a broken stream. Every response body is the same 10,000-byte
 * array, so a saved file is correct when its bytes equal song or its length equals song.length.
 * Downloads run on the activity's backgroundExecutor, so tests poll with Device.until. The After
 * method shuts that executor down and waits before the next test.
 */
package androidx.components;

import static androidx.components.WebPlayerTest.SITE;
import static androidx.components.WebPlayerTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PageDownloadTest {

    ApplicationActivity activity;

    /**
     * Body of every response; saved files are compared against it byte for byte or by its length
     * of 10,000.
     */
    final byte[] song = new byte[10_000];

    @Before
    public void open() throws Exception {
        StandInServer.up();
        // Called before the activity opens; saved() later resolves names against
        // getExternalMediaDirs()[0].
        Device.mediaDir();
        activity = WebPlayerTest.open();
    }

    /** Downloads still running end before the next test starts. */
    @After
    public void downloadsDone() throws Exception {
        // shutdown still runs tasks already queued but accepts no new ones. The queued-download
        // test calls this method directly to wait for all four of its downloads, and the wait
        // gives up after ten seconds.
        activity.backgroundExecutor.shutdown();
        activity.backgroundExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Header keys are lower case. A null disposition leaves the name to the URI, and withLength
     * false omits content-length to exercise saving with no known size.
     */
    WebResponse response(String uri, String disposition, boolean withLength) {
        Map<String, String> headers = new HashMap<>();
        if (disposition != null) {
            headers.put("content-disposition", disposition);
        }
        if (withLength) {
            headers.put("content-length", String.valueOf(song.length));
        }
        // A fresh stream per call, so each response reads its body from the start.
        return new WebResponse(uri, headers, new ByteArrayInputStream(song));
    }

    File saved(String name) {
        return new File(activity.getExternalMediaDirs()[0], name);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aNamedResponseIsSavedWithProgressAndDoneNotifications() throws Exception {
        ApplicationActivity.session.getContentDelegate().onExternalResponse(ApplicationActivity.session,
                response("https://streaming-site.example/download/7", "attachment; filename=\"Neon Road.mp3\"", true));
        // Checked with no wait, so the start toast is raised during the call itself. The name
        // comes from the quoted filename parameter.
        assertEquals(text(R.string.downloading) + "Neon Road.mp3", ShadowToast.getTextOfLatestToast());
        // Polls until the first notification's title turns to download_completed; its text carries
        // the file name.
        Device.until(() -> !notifications().isEmpty() && text(R.string.download_completed).equals(
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Neon Road.mp3", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(song, Files.readAllBytes(saved("Neon Road.mp3").toPath()));
    }

    @Test
    public void downloadsQueuedBehindRunningOnesLandInTheirOwnFiles() throws Exception {
        // The latch blocks the first two bodies inside read. The last two downloads must therefore
        // queue behind them. countDown releases everything, and downloadsDone waits for all four
        // to finish.
        CountDownLatch release = new CountDownLatch(1);
        String[] names = {"One", "Two", "Three", "Four"};
        for (int i = 0; i < names.length; i++) {
            // The first two hold both workers until all four are asked for.
            boolean held = i < 2;
            // Each body waits on the latch only when held and then reads normally. An interruption
            // is rethrown as IOException because read may throw only that checked type.
            activity.contentDelegate.onExternalResponse(ApplicationActivity.session, new WebResponse(SITE + "/download/" + i,
                    response(SITE, "attachment; filename=\"" + names[i] + ".mp3\"", true).headers, new ByteArrayInputStream(song) {
                        @Override
                        public int read(byte[] buffer) throws java.io.IOException {
                            try {
                                if (held) {
                                    release.await();
                                }
                            } catch (InterruptedException e) {
                                throw new java.io.IOException(e);
                            }
                            return super.read(buffer, 0, buffer.length);
                        }
                    }));
        }
        release.countDown();
        downloadsDone();
        for (String name : names) {
            // The name doubles as the assertion message, so a failure shows which of the four
            // files differs.
            assertArrayEquals(name, song, Files.readAllBytes(saved(name + ".mp3").toPath()));
        }
    }

    @Test
    public void filesAreNamedFromTheirUrlOrTheirFirstFilename() {
        // The percent-encoded path segment is decoded: quiet%20hours.mp3 is saved as "quiet
        // hours.mp3".
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session,
                response("https://streaming-site.example/files/quiet%20hours.mp3", null, true));
        Device.until(() -> saved("quiet hours.mp3").length() == song.length);
        // "50% off" holds a % that is not a valid escape; the name is kept as it stands rather
        // than rejected.
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session,
                response("https://streaming-site.example/files/50% off.mp3", null, true));
        Device.until(() -> saved("50% off.mp3").length() == song.length);
        // Both filename and filename* are present, and both give "Blue Rooms.mp3". The file
        // appears under that name.
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session,
                response(SITE + "/download/8", "attachment; filename=\"Blue Rooms.mp3\"; filename*=UTF-8''Blue%20Rooms.mp3", true));
        Device.until(() -> saved("Blue Rooms.mp3").length() == song.length);
    }

    @Test
    public void anExistingFileIsRefused() throws Exception {
        // A one-byte file exists first. The download is refused with the file_exists toast, the
        // file keeps its single byte, and no notification is posted.
        Files.write(saved("Neon Road.mp3").toPath(), new byte[]{1});
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session,
                response("https://streaming-site.example/download/7", "attachment; filename=\"Neon Road.mp3\"", true));
        assertEquals(text(R.string.file_exists) + "Neon Road.mp3", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved("Neon Road.mp3").length());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aResponseWithoutLengthIsSavedAllTheSame() throws Exception {
        // Without content-length the download still completes and posts the completed
        // notification; the name decodes to "window seat.mp3".
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session,
                response("https://streaming-site.example/files/window%20seat.mp3", null, false));
        Device.until(() -> text(R.string.download_completed).equals(notifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        assertArrayEquals(song, Files.readAllBytes(saved("window seat.mp3").toPath()));
    }

    @Test
    public void aDownloadBrokenOffLeavesNothingBehindAndCanBeAskedForAgain() throws Exception {
        // The body hands out one 4096-byte chunk, then throws once pos has moved past zero,
        // breaking the download partway. The wait needs both the partial file deleted and no
        // notification left.
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session, new WebResponse(SITE + "/download/7",
                response(SITE, "attachment; filename=\"Neon Road.mp3\"", true).headers, new ByteArrayInputStream(song) {
                    @Override
                    public int read(byte[] buffer) throws java.io.IOException {
                        if (pos > 0) {
                            throw new java.io.IOException("connection reset");
                        }
                        return super.read(buffer, 0, 4096);
                    }
                }));
        Device.until(() -> notifications().isEmpty() && !saved("Neon Road.mp3").exists());
        // The same name is requested again and saved in full, so the failed attempt left nothing
        // that blocks a retry.
        activity.contentDelegate.onExternalResponse(ApplicationActivity.session,
                response(SITE + "/download/7", "attachment; filename=\"Neon Road.mp3\"", true));
        Device.until(() -> saved("Neon Road.mp3").length() == song.length);
    }
}
