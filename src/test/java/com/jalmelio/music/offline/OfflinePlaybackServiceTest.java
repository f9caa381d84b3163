/*
 * Checks that the player behind OfflinePlaybackService's media session takes a queue sent by a
 * MediaController, and that removing the app's task stops the service only after playback is
 * paused. The controller connects to the service's own binder through the shadow application.
 * After each command, Device.until runs the main looper until the session's player shows it. The
 * two task removals must come in this order: one while playing, one after the pause.
 */
package com.jalmelio.music.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackServiceTest {

    @Test
    public void theSessionTakesTheQueueAndTheServiceStopsWhenLeftIdle() throws Exception {
        ServiceController<OfflinePlaybackService> service = Robolectric.buildService(OfflinePlaybackService.class).create();
        // The player is read straight from the session, so the checks see what the controller's
        // commands actually reached.
        Player player = service.get().onGetSession(null).getPlayer();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), OfflinePlaybackService.class);
        // Robolectric delivers no binder on its own; this mapping lets the controller's bind for
        // the session token reach this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        ListenableFuture<MediaController> connecting = new MediaController.Builder(RuntimeEnvironment.getApplication(),
                new SessionToken(RuntimeEnvironment.getApplication(), component)).buildAsync();
        Device.until(connecting::isDone);
        MediaController controller = connecting.get();

        File songs = RuntimeEnvironment.getApplication().getFilesDir();
        controller.setMediaItems(Arrays.asList(
                MediaItem.fromUri(Uri.fromFile(Device.audio(new File(songs, "a.mp3"), 200_000))),
                MediaItem.fromUri(Uri.fromFile(Device.audio(new File(songs, "b.mp3"), 200_000)))), 1, 0);
        controller.prepare();
        controller.play();
        Device.until(() -> player.getMediaItemCount() == 2 && player.isPlaying());
        assertEquals(1, player.getCurrentMediaItemIndex());
        // While playing, removing the task must leave the service running.
        service.get().onTaskRemoved(null);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        controller.pause();
        // The wait lets the pause reach the player before the second removal, which must now stop
        // the service.
        Device.until(() -> !player.getPlayWhenReady());
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
