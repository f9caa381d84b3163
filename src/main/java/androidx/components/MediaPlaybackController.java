/*
 * Mirrors media playback reported by a GeckoView page into an Android MediaSessionCompat and a
 * media-style notification with id 101, and starts or stops MediaService to host them. onActivated
 * must run first: it stores the GeckoView sessions in static fields and, while the service is not
 * running, creates the notification builder and the MediaSessionCompat that the other callbacks
 * and loadAlbumArt use. onPlay and onPause swap the notification's play/pause action and ask the
 * page for track details by script. onPositionState pushes duration and position, and onStop tears
 * down the session and the service. MediaSessionCallback reads and drives the same static fields.
 */
package androidx.components;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.MediaSession;

public final class MediaPlaybackController implements MediaSession.Delegate {
    public final Context context;
    public final NotificationManagerCompat notificationManager;
    /**
     * Each control gets its own request code (1 to 5) and broadcast action, so the five
     * PendingIntents stay distinct. All five are immutable.
     */
    public final PendingIntent previousIntent;
    public final PendingIntent pauseIntent;
    public final PendingIntent playIntent;
    public final PendingIntent nextIntent;
    public final PendingIntent stopIntent;
    public PendingIntent contentIntent;
    /**
     * Two worker threads run page scripts and album-art downloads, so two such tasks can run at
     * the same time.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public MediaSessionCompat.Token sessionToken;
    public Bitmap albumArt = null;
    public String lastTitle = "none";
    public String lastArtist = "none";
    /**
     * Both fields hold milliseconds and are filled in by onPositionState; they stay null until the
     * first position update.
     */
    public Long positionMs;
    public Long durationMs;
    public boolean active = false;
    /**
     * Cleared by onStop and set again by onPlay. While it is false, onPause and onPositionState
     * leave the notification and the metadata alone.
     */
    public boolean metadataEnabled = true;
    /**
     * The static fields below are shared with MediaSessionCallback, which uses them to control the
     * page and to update the playback state.
     */
    public static MediaSession geckoMediaSession;
    public static MediaSessionCompat mediaSession;
    public static NotificationCompat.Builder notificationBuilder;
    public static final PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
    public static final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    public static GeckoSession geckoSession;
    public static boolean isPlaying = false;
    public static boolean serviceRunning = false;
    /**
     * Guards the Stop custom action so it is added to the static playbackStateBuilder at most once
     * per process. Adding it on every activation would append duplicates.
     */
    public static boolean needsCustomStopAction = true;
    public static boolean positionFeatureEnabled = false;
    public MediaPlaybackController(final Context context) {
        this.context = context.getApplicationContext();

        notificationManager = NotificationManagerCompat.from(this.context);
        
        previousIntent = PendingIntent.getBroadcast(this.context, 1, new Intent("MUSIC_PREVIOUS"), PendingIntent.FLAG_IMMUTABLE);
        pauseIntent = PendingIntent.getBroadcast(this.context, 2, new Intent("MUSIC_PAUSE"), PendingIntent.FLAG_IMMUTABLE);
        playIntent = PendingIntent.getBroadcast(this.context, 3, new Intent("MUSIC_PLAY"), PendingIntent.FLAG_IMMUTABLE);
        nextIntent = PendingIntent.getBroadcast(this.context, 4, new Intent("MUSIC_NEXT"), PendingIntent.FLAG_IMMUTABLE);
        stopIntent = PendingIntent.getBroadcast(this.context, 5, new Intent("MUSIC_STOP"), PendingIntent.FLAG_IMMUTABLE);
        
    }
    @Override
    public void onActivated(final GeckoSession session, final MediaSession mediaSession) {

        MediaPlaybackController.geckoMediaSession = mediaSession;
        MediaPlaybackController.geckoSession = session;

        this.active = true;
        // Reset on each activation; only onFeatures turns it back on.
        MediaPlaybackController.positionFeatureEnabled = false;

        // If the service is already running, the existing builder and session are kept and reused
        // rather than replaced.
        if (!serviceRunning) {


        MediaPlaybackController.notificationBuilder = new NotificationCompat.Builder(this.context, "Media");
        
        MediaPlaybackController.mediaSession = new MediaSessionCompat(this.context, "MediaService");
 
        sessionToken = MediaPlaybackController.mediaSession.getSessionToken();

        // The built state is discarded. The call only leaves these actions on the shared builder,
        // so every later build() carries them.
        MediaPlaybackController.playbackStateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            ).build();

        if (MediaPlaybackController.needsCustomStopAction) {
            MediaPlaybackController.playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("Custom_Stop", "Stop", R.drawable.stop).build());

            MediaPlaybackController.needsCustomStopAction = false;
        }
        

        Intent openAppIntent = new Intent(this.context, ApplicationActivity.class);

        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping the notification opens ApplicationActivity and clears any activities above an
        // existing instance.
        contentIntent = PendingIntent.getActivity(
                this.context,
                6,
                openAppIntent,
                PendingIntent.FLAG_IMMUTABLE
                );

        // The compact view shows action indices 0, 1 and 2, which onPlay and onPause fill with
        // Previous, Pause or Play, and Next. Stop, at index 3, appears only in the expanded
        // notification.
        MediaPlaybackController.notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(sessionToken)
                .setShowActionsInCompactView(0, 1, 2)
        ).setSmallIcon(R.drawable.notification_logo)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // Lock screen visibility
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent);

        }
        


    }

    @Override
    public void onFeatures(final GeckoSession session, final MediaSession mediaSession, final long features) {

        // Only a feature mask equal to exactly 959 enables the position feature. Any other mask
        // leaves the flag as onActivated reset it.
        if (features == 959L) {
            MediaPlaybackController.positionFeatureEnabled = true;
        }

    }

    @Override
    public void onPlay(final GeckoSession session, final MediaSession mediaSession) {

        isPlaying = true;
        this.metadataEnabled = true;

        // Runs a script in the page that reads the song, artist and cover image source and reports
        // them through alert() as one separated string.
        this.executor.execute(() -> session.loadUri("javascript:var artist = document.querySelector('[class=\"flex-auto overflow-hidden whitespace-nowrap\"]').querySelector('[class=\"overflow-hidden overflow-ellipsis text-xs text-muted\"]').innerText;var song = document.querySelector('[class=\"overflow-hidden overflow-ellipsis text-sm font-medium\"]').innerText;var image = document.querySelector('[class=\"h-36 w-36 rounded object-cover bg-fg-base/4 object-cover block\"]').currentSrc;alert(song +'#$^' + artist +'#$^' + image);"));
        // While playing, index 1 becomes Pause, and setOngoing(true) keeps the notification from
        // being swiped away.
        MediaPlaybackController.notificationBuilder.clearActions()
                .addAction(R.drawable.previous, "Previous", previousIntent)
                .addAction(R.drawable.pause, "Pause", pauseIntent)
                .addAction(R.drawable.next, "Next", nextIntent)
                .addAction(R.drawable.stop, "Stop", stopIntent)
                .setOngoing(true);

        // When the service is not yet running, the first play starts MediaService in the
        // foreground and returns without posting the notification here. Later plays, with the
        // service running, post it directly.
        if (!serviceRunning) {

        final Intent intent = new Intent(this.context, MediaService.class);

        this.context.startForegroundService(intent);

        return;

        }

        notificationManager.notify(101, MediaPlaybackController.notificationBuilder.build());

        // After an interruption, audio focus is requested again through MediaService. If the
        // request is refused or only delayed, the page's media is paused.
        if (MediaService.wasInterrupted) {
   
               final int result = MediaService.audioManager.requestAudioFocus(MediaService.focusRequest);
   
               if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
   
                   MediaPlaybackController.geckoMediaSession.pause();
   
               }
   
       }

    }

    @Override
    public void onPause(final GeckoSession session, final MediaSession mediaSession) {

        isPlaying = false;

        // After onStop, pause events no longer touch the notification until onPlay sets the flag
        // again.
        if (this.metadataEnabled) {
        // Asks the page for an element's aria-valuenow value and reports it through alert() with a
        // suffix, but only when the value is non-empty.
        this.executor.execute(() -> session.loadUri("javascript:var pause = document.querySelector('[class=\\\"absolute bottom-0 left-0 right-0 min-w-42\\\"]').getAttribute('aria-valuenow');if (pause != null && pause !== ''){alert(pause+'$!*');}"));
        // Index 1 becomes Play, and setOngoing(false) lets the user dismiss the notification while
        // paused.
        MediaPlaybackController.notificationBuilder.clearActions()
                .addAction(R.drawable.previous, "Previous", previousIntent)
                .addAction(R.drawable.play, "Play", playIntent)
                .addAction(R.drawable.next, "Next", nextIntent)
                .addAction(R.drawable.stop, "Stop", stopIntent)
                .setOngoing(false);

                notificationManager.notify(101, MediaPlaybackController.notificationBuilder.build());

        }
    }

    @Override
    public void onStop(GeckoSession session, MediaSession mediaSession) {

        // Teardown happens only while the service runs. The state goes to stopped at position 0,
        // the session is deactivated and released, metadata updates stop, and the service is
        // stopped.
        if (serviceRunning) {
      
        MediaPlaybackController.playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);
        MediaPlaybackController.mediaSession.setPlaybackState(MediaPlaybackController.playbackStateBuilder.build());

        MediaPlaybackController.mediaSession.setActive(false);
        MediaPlaybackController.mediaSession.release();

        this.metadataEnabled = false;

        final Intent intent = new Intent(this.context, MediaService.class);
        this.context.stopService(intent);
        }

    }

    @Override
    public void onPositionState(final GeckoSession session, final MediaSession mediaSession, final MediaSession.PositionState state) {
        // GeckoView reports seconds as doubles. Casting before multiplying drops the fraction, so
        // 215.8 s becomes 215000 ms.
        this.durationMs = (long)state.duration * 1000;
        this.positionMs = (long)state.position * 1000;

        if (this.metadataEnabled) {
            
        MediaPlaybackController.metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this.durationMs);

        MediaPlaybackController.mediaSession.setMetadata(MediaPlaybackController.metadataBuilder.build());

        notificationManager.notify(101, MediaPlaybackController.notificationBuilder.build());

        }

        // Position reaches the playback state only while playing. When paused,
        // MediaSessionCallback.onSeekTo sets the paused position.
        if (isPlaying) {
            MediaPlaybackController.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, this.positionMs, 1);
            MediaPlaybackController.mediaSession.setPlaybackState(MediaPlaybackController.playbackStateBuilder.build());
        }

    }

    public void loadAlbumArt(final String url) {

        // Downloads and decodes the image off the calling thread, then publishes it both as album
        // art and as the notification's large icon.
        this.executor.execute(() -> {

            try {
                HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                albumArt = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (IOException e) {
               // keep the previous album art
            }

            // On IOException the previous bitmap is published again. If the bytes are not an
            // image, decodeStream returns null and null is published.
            MediaPlaybackController.metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
    
            MediaPlaybackController.mediaSession.setMetadata(MediaPlaybackController.metadataBuilder.build());

            MediaPlaybackController.notificationBuilder.setLargeIcon(albumArt);

            notificationManager.notify(101, MediaPlaybackController.notificationBuilder.build());
           
        });

    }

    public String[] trackInfo = new String[]{"none", "none", "none"};

}
