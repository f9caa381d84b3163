/*
 * Drives the media notification and playback service from a GeckoView page under Robolectric. Each
 * test starts from playing(), which resets shared static flags, opens the player through
 * WebPlayerTest.open, activates a page media session and plays it, then builds MediaService from
 * the intent that playing started. The tests then act through the page, control broadcasts, media
 * buttons, audio focus changes or task removal, and check the static state held by
 * MediaPlaybackController, ApplicationActivity.mediaState, MediaControlReceiver and MediaService.
 */
package androidx.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.MediaSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.media.MediaControlReceiver;
import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {

    GeckoSession session;

    MediaSession page;

    ServiceController<MediaService> service;

    Application app;

    @Before
    public void playing() throws Exception {
        StandInServer.up();
        Device.trapExit();
        // These flags are static, so they would carry over from one test to the next in the same
        // process unless they are set back here.
        MediaPlaybackController.serviceRunning = false;
        MediaControlReceiver.stopRequested = false;
        WebPlayerTest.open();
        app = RuntimeEnvironment.getApplication();
        session = ApplicationActivity.session;
        page = new MediaSession(session);
        // In seconds; the first test expects 245.7 to appear in the metadata as 245000 ms.
        page.duration = 245.7;
        session.getMediaSessionDelegate().onActivated(session, page);
        page.play();
        // Playing must already have asked for MediaService; the service is then built from that
        // same intent and put through create and startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(MediaService.class, started).create().startCommand(0, 1);
    }

    /**
     * Collects the action titles in order, so a whole button row can be compared as one joined
     * string.
     */
    static String[] actions(Notification notification) {
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(notification.actions[i].title);
        }
        return titles;
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast before the caller asserts on its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playRunsTheServiceInTheForegroundAndPauseSwapsInPlay() {
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Previous Pause Next Stop", String.join(" ", actions(foreground)));
        assertTrue(MediaPlaybackController.serviceRunning);

        page.pause();
        // Once paused, the notification is read back by id 101, the same id
        // PromptHandler.onAlertPrompt notifies with, and it must no longer carry
        // FLAG_ONGOING_EVENT.
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        assertEquals("Previous Play Next Stop", String.join(" ", actions(paused)));
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        page.play();
        session.getMediaSessionDelegate().onPositionState(session, page, new MediaSession.PositionState(245.7, 12.9, 1));
        // Both values keep whole seconds only: a duration of 245.7 s becomes 245000 ms and a
        // position of 12.9 s becomes 12000 ms.
        assertEquals(245000, MediaPlaybackController.metadataBuilder.build().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(12000, ApplicationActivity.mediaState.positionMs.longValue());
    }

    @Test
    public void controlBroadcastsAndMediaButtonsReachThePage() {
        broadcast("MUSIC_PAUSE");
        assertFalse(MediaPlaybackController.isPlaying);
        broadcast("MUSIC_PLAY");
        assertTrue(MediaPlaybackController.isPlaying);
        broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(MediaPlaybackController.isPlaying);
        // Next and previous change no flag, so the scripts the session ran are searched for the
        // icon names below.
        broadcast("MUSIC_NEXT");
        broadcast("MUSIC_PREVIOUS");
        assertTrue(session.scripts.stream().anyMatch(script -> script.contains("MediaNextIcon")));
        assertTrue(session.scripts.stream().anyMatch(script -> script.contains("MediaPreviousIcon")));

        MediaSessionCallback buttons = new MediaSessionCallback();
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(buttons.onMediaButtonEvent(key));
        assertTrue(MediaPlaybackController.isPlaying);
        // The same PLAY_PAUSE key toggles: after the noisy broadcast paused playback, the first
        // press plays and the second pauses.
        buttons.onMediaButtonEvent(key);
        assertFalse(MediaPlaybackController.isPlaying);

        buttons.onSeekTo(90500);
        PlaybackStateCompat.Builder state = MediaPlaybackController.playbackStateBuilder;
        // The playback state keeps the exact 90500 ms and reports paused, while positionMs holds
        // only the whole seconds, 90000.
        assertEquals(90500, state.build().getPosition());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.build().getState());
        assertEquals(90000, ApplicationActivity.mediaState.positionMs.longValue());
    }

    @Test
    public void audioFocusPausesResumesAndDucks() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The listener from the last focus request is called directly to play through each kind of
        // focus change.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MediaPlaybackController.isPlaying);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MediaPlaybackController.isPlaying);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking from volume 9 leaves 4, and regaining focus restores the 9 that was there
        // before.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // After the page itself paused, a transient loss followed by a gain must not start
        // playback again.
        page.pause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(MediaPlaybackController.isPlaying);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(MediaService.wasInterrupted);
    }

    @Test
    public void stopReleasesTheSessionAndStopsTheServiceWithoutExiting() {
        broadcast("MUSIC_STOP");
        assertTrue(MediaControlReceiver.stopRequested);
        assertFalse(MediaPlaybackController.mediaSession.isActive());
        assertFalse(ApplicationActivity.mediaState.metadataEnabled);
        // Stop ends the service without exiting the app, unlike the task removal in the next test.
        assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MediaPlaybackController.serviceRunning);
    }

    @Test
    public void removingTheTaskStopsPlaybackAndExitsWithTheVolumeBack() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Removing the task while ducked leaves stopRequested false, makes destroying the service
        // throw Device.Exited, and still brings the volume back to 9.
        service.get().onTaskRemoved(null);
        assertFalse(MediaControlReceiver.stopRequested);
        assertThrows(Device.Exited.class, () -> service.destroy());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
