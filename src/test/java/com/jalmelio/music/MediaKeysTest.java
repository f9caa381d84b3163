/*
 * Checks the bridge between the web player's page media session and Android media controls.
 * WebPlayerButtons registers a broadcast receiver, the activity installs WebPlayerSpy as the
 * GeckoSession media delegate, and the built-in extension's "mediakeys" message delegate accepts
 * page frames. Page metadata becomes Android metadata plus a colour message to connected frames,
 * and gestures from a frame or button broadcasts come back to frames as "accion" messages. A
 * single test walks this path in order, since each step relies on state the previous one left.
 */
package com.jalmelio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.components.ApplicationActivity;
import androidx.components.MediaPlaybackController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediaKeysTest {

    /** Android's media session, keeping what the app publishes on it. */
    static final class RecordingSession extends MediaSessionCompat {

        /**
         * Last metadata passed to setMetadata, read back by the assertions.
         */
        MediaMetadataCompat metadata;

        /**
         * The callback the app registered, kept so the test can call onPlay as a media button
         * would.
         */
        Callback callback;

        RecordingSession() {
            super(RuntimeEnvironment.getApplication(), "recording");
        }

        @Override
        public void setMetadata(MediaMetadataCompat metadata) {
            this.metadata = metadata;
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }
    }

    /** A page frame's end of a port, keeping what the app posts to it. */
    static final class PagePort extends WebExtension.Port {

        /**
         * Each posted message as its JSON string, in posting order, so a whole list compares as
         * one string.
         */
        final List<String> received = new ArrayList<>();

        @Override
        public void postMessage(JSONObject message) {
            received.add(message.toString());
        }
    }

    /**
     * Two seconds of main-looper time let posted work run before the next step.
     */
    void pass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Counts registered receivers whose filter lists the action; the test expects exactly one
     * after install.
     */
    long receiversFor(Application app, String action) {
        return shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(action)).count();
    }

    @Test
    public void theBridgeFollowsTheWebPlayer() throws Exception {
        StandInServer.up();
        Application app = RuntimeEnvironment.getApplication();
        WebPlayerButtons.install(app);
        assertEquals(1, receiversFor(app, "MUSIC_NEXT"));

        Robolectric.buildActivity(ApplicationActivity.class).setup();
        Device.until(() -> ApplicationActivity.currentLocation != null);
        pass();
        GeckoSession session = ApplicationActivity.session;
        assertTrue(session.getMediaSessionDelegate() instanceof WebPlayerSpy);
        WebExtension[] extension = new WebExtension[1];
        // ensureBuiltIn delivers its result through accept; the one-element array carries it out
        // of the lambda to look up the bridge's delegate.
        ApplicationActivity.runtime.getWebExtensionController().ensureBuiltIn("resource://android/assets/MediaKeys/", "mediakeys@allmusic")
                .accept(found -> extension[0] = found);
        WebExtension.MessageDelegate bridge = session.getWebExtensionController().getMessageDelegate(extension[0], "mediakeys");
        assertNotNull(bridge);

        MediaSession page = new MediaSession(session);
        session.getMediaSessionDelegate().onActivated(session, page);
        RecordingSession android = new RecordingSession();
        // The recording session replaces the controller's static one after activation, and pass()
        // gives the app time to register its callback on it before onPlay is invoked.
        MediaPlaybackController.mediaSession = android;
        pass();
        android.callback.onPlay();
        assertTrue(MediaPlaybackController.isPlaying);

        PagePort frame = new PagePort();
        // A port whose postMessage throws stands for a frame that has gone; connecting it after
        // the working frame checks that its failure does not stop messages reaching the other
        // frame.
        WebExtension.Port broken = new WebExtension.Port() {
            @Override
            public void postMessage(JSONObject message) {
                throw new IllegalStateException("frame gone");
            }
        };
        bridge.onConnect(frame);
        bridge.onConnect(broken);

        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.rgb(200, 100, 50));
        session.getMediaSessionDelegate().onMetadata(session, page, new MediaSession.Metadata("Neon Road", "Lumen", "Night Drive", new MediaSession.Image(cover)));
        // The position state's 215.5 seconds becomes a duration of 215500 milliseconds in the
        // Android metadata.
        session.getMediaSessionDelegate().onPositionState(session, page, new MediaSession.PositionState(215.5, 3, 1));
        assertEquals("Neon Road", android.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Lumen", android.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Night Drive", android.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(215500, android.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(android.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        // Only the working frame records messages; once the cover arrives it holds a single colour
        // message.
        assertEquals("[{\"color\":\"#6e371b\"}]", frame.received.toString());

        // frame.delegate is what the bridge set on connect. A "gesto" message from the frame and a
        // MUSIC_NEXT broadcast aimed at this package each come back as an "accion" message once
        // the looper has run the broadcast.
        frame.delegate.onPortMessage("{\"gesto\":\"anterior\"}", frame);
        app.sendBroadcast(new Intent("MUSIC_NEXT").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"color\":\"#6e371b\"}, {\"accion\":\"anterior\"}, {\"accion\":\"siguiente\"}]", frame.received.toString());

        // After the working frame disconnects, pulsar reports false.
        frame.delegate.onDisconnect(frame);
        assertEquals(false, MediaKeysBridge.pulsar("siguiente"));
    }
}
