// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import android.graphics.Bitmap;

/**
 * The page's media session. Its controls report back to the session's media session delegate, as
 * the page's player would once it acted on them.
 */
public class MediaSession {

    public final GeckoSession session;

    /** The length of the page's current media, in seconds, as the page last reported it. */
    public double duration;

    public MediaSession(final GeckoSession session) {
        this.session = session;
    }

    public void play() {
        final Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) {
            delegate.onPlay(session, this);
        }
    }

    public void pause() {
        final Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) {
            delegate.onPause(session, this);
        }
    }

    public void stop() {
        final Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) {
            delegate.onStop(session, this);
        }
    }

    public void seekTo(final double time, final boolean fast) {
        final Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) {
            delegate.onPositionState(session, this, new PositionState(duration, time, 1.0));
        }
    }

    /** The page's own next-track handler changes the track; no page plays here. */
    public void nextTrack() {
    }

    /** The page's own previous-track handler changes the track; no page plays here. */
    public void previousTrack() {
    }

    public interface Delegate {

        default void onActivated(final GeckoSession session, final MediaSession mediaSession) {
        }

        default void onDeactivated(final GeckoSession session, final MediaSession mediaSession) {
        }

        default void onMetadata(final GeckoSession session, final MediaSession mediaSession, final Metadata meta) {
        }

        default void onFeatures(final GeckoSession session, final MediaSession mediaSession, final long features) {
        }

        default void onPlay(final GeckoSession session, final MediaSession mediaSession) {
        }

        default void onPause(final GeckoSession session, final MediaSession mediaSession) {
        }

        default void onStop(final GeckoSession session, final MediaSession mediaSession) {
        }

        default void onPositionState(final GeckoSession session, final MediaSession mediaSession, final PositionState state) {
        }

        default void onFullscreen(final GeckoSession session, final MediaSession mediaSession, final boolean enabled, final ElementMetadata meta) {
        }
    }

    public static class Metadata {

        public final String title, artist, album;

        public final Image artwork;

        public Metadata(final String title, final String artist, final String album, final Image artwork) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artwork = artwork;
        }
    }

    public static class PositionState {

        public final double duration, position, playbackRate;

        public PositionState(final double duration, final double position, final double playbackRate) {
            this.duration = duration;
            this.position = position;
            this.playbackRate = playbackRate;
        }
    }

    public static class ElementMetadata {
    }

    /**
     * An image the page offers, handed over as the bitmap it decodes to.
     */
    public static class Image {

        private final Bitmap bitmap;

        public Image(final Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public GeckoResult<Bitmap> getBitmap(final int maxSize) {
            return GeckoResult.fromValue(bitmap);
        }
    }
}
