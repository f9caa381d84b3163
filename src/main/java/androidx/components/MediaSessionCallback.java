/*
 * Routes commands from media controllers and media button events to the GeckoView page through the
 * static fields of MediaPlaybackController, so its onActivated must have set them first. Play,
 * pause, seek and stop go to GeckoView's MediaSession. Next and previous are done by scripts that
 * click the page's own buttons.
 */
package androidx.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import app.media.MediaControlReceiver;

public final class MediaSessionCallback extends MediaSessionCompat.Callback {

    @Override
    public void onPlay() {

        MediaPlaybackController.geckoMediaSession.play();

    }

    @Override
    public void onPause() {

        MediaPlaybackController.geckoMediaSession.pause();

    }

    @Override
    public void onSkipToNext() {

        // The script clicks the parent of the element with the next-track test id. If no such
        // element exists, the script fails and nothing is clicked.
        MediaPlaybackController.geckoSession.loadUri("javascript:document.querySelector('[data-testid=\"MediaNextIcon\"]').parentElement.click();");

    }

    @Override
    public void onSkipToPrevious() {

        MediaPlaybackController.geckoSession.loadUri("javascript:document.querySelector('[data-testid=\"MediaPreviousIcon\"]').parentElement.click();");

    }

    @Override
    public void onSeekTo(long position) {
       
        
        // While paused, onPositionState no longer updates the playback state, so the new position
        // is published here at once.
        if (!MediaPlaybackController.isPlaying) {

            MediaPlaybackController.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 1);
            MediaPlaybackController.mediaSession.setPlaybackState(MediaPlaybackController.playbackStateBuilder.build());

        }

        // Controllers send milliseconds and GeckoView takes seconds, so 90500 ms becomes 90.5 s.
        // Passing false asks for a precise seek rather than a fast one.
        MediaPlaybackController.geckoMediaSession.seekTo(position / 1000.0, false);
        
    }

    @Override
    public void onCustomAction(final String action, final Bundle extras) {

     // Matches the custom action id registered in MediaPlaybackController.onActivated. The
     // receiver's stop flag is set before the page is told to stop.
     if (action.equals("Custom_Stop")) {
        MediaControlReceiver.stopRequested = true;
        MediaPlaybackController.geckoMediaSession.stop();
    }

    }

    @Override
    public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {

        final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event != null) {

            // Only key-down events are handled, and every one is consumed, even for key codes not
            // listed. Key-up events and intents without a KeyEvent go to the default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Toggles based on the last state reported by MediaPlaybackController's
                        // onPlay or onPause.
                        if (MediaPlaybackController.isPlaying) {
                            MediaPlaybackController.geckoMediaSession.pause();
                        } else {
                            MediaPlaybackController.geckoMediaSession.play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        MediaPlaybackController.geckoSession.loadUri("javascript:document.querySelector('[data-testid=\"MediaNextIcon\"]').parentElement.click();");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        MediaPlaybackController.geckoSession.loadUri("javascript:document.querySelector('[data-testid=\"MediaPreviousIcon\"]').parentElement.click();");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        MediaPlaybackController.geckoMediaSession.play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        MediaPlaybackController.geckoMediaSession.pause();
                        break;
                }
    
                return true;

            }

        }

        return super.onMediaButtonEvent(mediaButtonEvent);

    }

}
