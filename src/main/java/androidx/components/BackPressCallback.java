/*
 * Handles the system back button for the main activity. While the page can go back and its
 * location contains one of the listed path fragments, back navigates the shared browser session.
 * Otherwise the first press shows a toast and opens a two-second window, and a second press within
 * it stops running media playback or ends the process. The code reads and writes static
 * ApplicationActivity state (canGoBack, currentLocation, session), which NavigationHandler keeps
 * current, plus the activity's backPressedOnce flag.
 */
package androidx.components;

import android.os.Handler;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import app.media.MediaControlReceiver;

public final class BackPressCallback extends OnBackPressedCallback {

    public final ApplicationActivity activity;

    public BackPressCallback(ApplicationActivity activity) {
        // Passing true starts the callback enabled.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (ApplicationActivity.canGoBack) {
            if (ApplicationActivity.currentLocation.contains("/login") || ApplicationActivity.currentLocation.contains("/register") ||
                    ApplicationActivity.currentLocation.contains("/artist/") || ApplicationActivity.currentLocation.contains("/album/") ||
                    ApplicationActivity.currentLocation.contains("/track/") || ApplicationActivity.currentLocation.contains("/radio") ||
                    ApplicationActivity.currentLocation.contains("/library") || ApplicationActivity.currentLocation.contains("/user/") ||
                    ApplicationActivity.currentLocation.contains("/playlist") || ApplicationActivity.currentLocation.contains("/lyrics") ||
                    ApplicationActivity.currentLocation.contains("/genre/")) {

                ApplicationActivity.session.goBack();
            } else {
                // A location outside the listed paths clears canGoBack, so the exit handling below
                // runs in this same call; only NavigationHandler's onCanGoBack sets it again.
                ApplicationActivity.canGoBack = false;
            }
        }
        if (!ApplicationActivity.canGoBack) {
            // A second back press within two seconds stops playback or exits
            if (activity.backPressedOnce) {
                if (MediaPlaybackController.serviceRunning) {
                    // Cleared before the stop, unlike WebMessageDelegate, which sets it to true
                    // before the same stop call.
                    MediaControlReceiver.stopRequested = false;
                    MediaPlaybackController.geckoMediaSession.stop();
                } else {
                    System.exit(0);
                }
            }

            // Checked after the block above, so the press that stops playback does not re-arm the
            // window, because the flag is still true.
            if (!activity.backPressedOnce) {
                activity.backPressedOnce = true;

                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.twice_exit), Toast.LENGTH_SHORT).show();

                // After 2000 ms the flag clears, so a later press counts as a first press again.
                new Handler().postDelayed(() -> activity.backPressedOnce = false, 2000);
            }
        }
    }
}
