/*
 * Mirrors a Gecko session's page-load progress on a linear indicator, showing it on each update
 * and hiding it once loading completes.
 */
package app.media;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.mozilla.geckoview.GeckoSession;

public final class ProgressBarDelegate implements GeckoSession.ProgressDelegate {

    public final LinearProgressIndicator progressIndicator;

    public ProgressBarDelegate(LinearProgressIndicator progressBar) {

        progressIndicator = progressBar;

    }

    @Override
    public void onProgressChange(final GeckoSession session, final int progress) {

        progressIndicator.setProgress(progress);
        progressIndicator.show();

        // show runs first, so only a value of exactly 100 leaves the bar hidden.
        if (progress == 100) {
            progressIndicator.hide();
        }

    }

}
