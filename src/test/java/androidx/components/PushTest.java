/*
 * Checks that the activity sets up Firebase and asks for notification permission, and that
 * PushHandler turns incoming RemoteMessages into notifications. Setup deletes any FirebaseApp left
 * from earlier tests before opening the activity. Otherwise the single-app count would include
 * instances that persist in the process. message() builds a RemoteMessage from a Bundle; its gcm.n
 * keys mark and fill the notification part.
 */
package androidx.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    ApplicationActivity activity;

    @Before
    public void open() throws Exception {
        StandInServer.up();
        for (FirebaseApp earlier : FirebaseApp.getApps(org.robolectric.RuntimeEnvironment.getApplication())) {
            earlier.delete();
        }
        activity = WebPlayerTest.open();
    }

    List<Notification> posted() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Every message carries a song data field. The gcm.n keys are added only when withNotification
     * is set, with gcm.n.e of 1 marking a notification message, and the image key only for a
     * non-null image.
     */
    static RemoteMessage message(boolean withNotification, String image) {
        Bundle data = new Bundle();
        data.putString("song", "Neon Road");
        if (withNotification) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", "New album");
            data.putString("gcm.n.body", "Night Drive is out");
            if (image != null) {
                data.putString("gcm.n.image", image);
            }
        }
        return new RemoteMessage(data);
    }

    @Test
    public void firebaseIsSetUpOnceFromTheResources() {
        FirebaseApp app = FirebaseApp.getApps(activity).get(0);
        assertEquals(activity.getString(R.string.google_app_id), app.getOptions().getApplicationId());
        assertEquals(activity.getString(R.string.project_id), app.getOptions().getProjectId());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second activity must not add another app, so the count stays at 1.
        Robolectric.buildActivity(ApplicationActivity.class).setup();
        assertEquals(1, FirebaseApp.getApps(activity).size());
    }

    @Test
    public void messagesWithANotificationPartArePostedWithTheirPicture() {
        PushHandler push = Robolectric.buildService(PushHandler.class).create().get();
        // With the picture reachable, the posted notification uses BigPictureStyle.
        push.onMessageReceived(message(true, "https://streaming-site.example/covers/night-drive.png"));
        Device.until(() -> posted().size() == 1);
        Notification shown = posted().get(0);
        assertEquals("New album", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));

        // With the server down the picture cannot be fetched, but a notification is still posted
        // without a style template. The wait accepts either a second notification or the first one
        // updated.
        StandInServer.down();
        push.onMessageReceived(message(true, "https://streaming-site.example/covers/night-drive.png"));
        Device.until(() -> posted().size() == 2 || posted().get(0).extras.getString(Notification.EXTRA_TEMPLATE) == null);
        assertTrue(posted().stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TEMPLATE) == null));

        // A data-only message posts nothing, so the count never passes two.
        push.onMessageReceived(message(false, null));
        assertFalse(posted().size() > 2);
    }
}
