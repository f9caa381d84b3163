/*
 * Turns media broadcast actions into actions on the web page. Next and previous run a script that
 * clicks the parent element of the matching player icon. Pause, play and stop go through the Gecko
 * media session, and the audio-becoming-noisy broadcast pauses just like the pause action.
 * stopRequested records a user stop so that MediaService.onDestroy stops playback instead of
 * ending the process. Actions that are null or not listed are ignored.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.components.MediaPlaybackController;

public final class MediaControlReceiver extends BroadcastReceiver {

    public static boolean stopRequested;

    @Override
    public void onReceive(Context context, Intent intent) {

        final String intentAction = intent.getAction();

        if (intentAction != null) {

            switch (intentAction) {
                case "MUSIC_NEXT": {
                    MediaPlaybackController.geckoSession.loadUri("javascript:document.querySelector('[data-testid=\"MediaNextIcon\"]').parentElement.click();");
                    break;
                }
                case "MUSIC_PREVIOUS": {
                    MediaPlaybackController.geckoSession.loadUri("javascript:document.querySelector('[data-testid=\"MediaPreviousIcon\"]').parentElement.click();");
                    break;
                }
                case "MUSIC_PAUSE":
                case android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
                    MediaPlaybackController.geckoMediaSession.pause();
                    break;
                }
                case "MUSIC_PLAY": {
                    MediaPlaybackController.geckoMediaSession.play();
                    break;
                }
                case "MUSIC_STOP": {
                    stopRequested = true;
                    MediaPlaybackController.geckoMediaSession.stop();
                    break;
                }
            }

        }

    }

}
