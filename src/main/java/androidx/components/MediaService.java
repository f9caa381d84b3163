/*
 * Foreground service that keeps web media playing in the background. It asks for audio focus for
 * the Gecko media session and pauses, ducks or resumes playback as focus changes. It also
 * registers MediaControlReceiver for the notification button actions and the noisy-audio
 * broadcast. It relies on the notification builder, sessions and playing flag that
 * MediaPlaybackController keeps in static fields, and sets that class's serviceRunning flag while
 * it runs. On destroy it restores ducked volume and then either stops the Gecko session, after a
 * stop request, or ends the whole process.
 */
package androidx.components;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.content.ContextCompat;

import app.media.MediaControlReceiver;

import org.mozilla.geckoview.MediaSession;

public class MediaService extends Service {

    public static boolean wasInterrupted;

    /**
     * stayPausedOnGain decides whether a later focus gain resumes playback. duckedByFocus and
     * savedVolume let a halved volume be restored exactly.
     */
    public boolean stayPausedOnGain = false, duckedByFocus = false;

    public static AudioManager audioManager;

    public MediaControlReceiver mediaReceiver;

    public int savedVolume;

    public static AudioFocusRequest focusRequest;

    public IntentFilter receiverFilter;

    @Override
    public void onCreate() {

        // After a transient loss stayPausedOnGain is true only when nothing was playing, so GAIN
        // resumes only interrupted playback.
        AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS: {
                    wasInterrupted = true;
                    MediaPlaybackController.geckoMediaSession.pause();
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    stayPausedOnGain = !MediaPlaybackController.isPlaying;
                    wasInterrupted = true;
                    MediaPlaybackController.geckoMediaSession.pause();
                    break;
                }
                // Ducking halves the music stream volume with integer division, so 7 becomes 3.
                // Setting stayPausedOnGain means the next GAIN only restores the volume, since
                // playback was never paused.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    duckedByFocus = true;
                    stayPausedOnGain = true;
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN: {
                    if (duckedByFocus) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        duckedByFocus = false;
                    }
                    if (!stayPausedOnGain) {
                        MediaPlaybackController.geckoMediaSession.play();
                    }
                    break;
                }
            }

        };

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // setWillPauseWhenDucked(true) tells the system not to duck automatically, so the CAN_DUCK
        // case lowers the volume itself. A delayed gain is accepted, but onStartCommand pauses
        // playback while focus is pending.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();

        mediaReceiver = new MediaControlReceiver();

        receiverFilter = new IntentFilter();

        receiverFilter.addAction("MUSIC_PREVIOUS");
        receiverFilter.addAction("MUSIC_PAUSE");
        receiverFilter.addAction("MUSIC_PLAY");
        receiverFilter.addAction("MUSIC_NEXT");
        receiverFilter.addAction("MUSIC_STOP");
        receiverFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // Not exported, so broadcasts from other apps are not delivered, while system broadcasts
        // such as becoming-noisy still are.
        ContextCompat.registerReceiver(this, mediaReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        final MediaSessionCompat mediaSession = MediaPlaybackController.mediaSession;

        // Media button callbacks are attached only if MediaPlaybackController has already created
        // its session.
        if (mediaSession != null) {

            mediaSession.setCallback(new MediaSessionCallback());

            mediaSession.setActive(true);

        }

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        MediaPlaybackController.serviceRunning = false;

        audioManager.abandonAudioFocusRequest(focusRequest);

        // No GAIN follows once focus is abandoned, so a ducked volume is restored here.
        if (duckedByFocus) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            duckedByFocus = false;
        }

        unregisterReceiver(mediaReceiver);

        if (MediaControlReceiver.stopRequested) {

            if (ApplicationActivity.mediaState.metadataEnabled) {
                MediaPlaybackController.geckoMediaSession.stop();
            }

        } else {

            System.exit(0);

        }

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final int serviceNotificationId = 101;

        MediaPlaybackController.serviceRunning = true;

        // A started foreground service must show its notification promptly. Without a builder
        // there is nothing to show, so the service stops instead.
        if (MediaPlaybackController.notificationBuilder != null) {
            startForeground(serviceNotificationId, MediaPlaybackController.notificationBuilder.build());
        } else {
            stopSelf();
        }

        final int focusResult = audioManager.requestAudioFocus(focusRequest);

        // Playback continues only when focus is granted outright; a failed or delayed grant pauses
        // it.
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED || focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {

            MediaPlaybackController.geckoMediaSession.pause();

        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Clearing the flag makes a later onDestroy take the process-exit path rather than the
        // user-stop path. Without a Gecko session the service stops itself directly.
        MediaControlReceiver.stopRequested = false;

        final MediaSession geckoMediaSession = MediaPlaybackController.geckoMediaSession;

        if (geckoMediaSession != null) {
            geckoMediaSession.stop();
        } else {
            stopSelf();
        }

        super.onTaskRemoved(rootIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is only started.
        return null;

    }

}
