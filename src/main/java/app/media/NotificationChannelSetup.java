/*
 * Registers the three notification channels the app posts to. Their ids, "Media", "Downloads" and
 * "Push", must match the ids used when notifications are built, as "Downloads" is in
 * ApplicationActivity.downloadFile. Creating a channel that already exists does not create a
 * duplicate, so calling this on each cold start is harmless.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.components.ApplicationActivity;

public abstract class NotificationChannelSetup {

    public static void createNotificationChannels(final ApplicationActivity activity) {

        // Initialize Notification Manager object
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);

        // Construct Media Player Notification Channel
        NotificationChannel mediaChannel = new NotificationChannel("Media", "Media", NotificationManager.IMPORTANCE_LOW);
        // Media controls are shown in full on the lock screen, and the low importance keeps them
        // silent.
        mediaChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mediaChannel.setDescription("Shows Media Control Notification");

        // Construct Download Notification Channel
        NotificationChannel downloadChannel = new NotificationChannel("Downloads", "Downloads", NotificationManager.IMPORTANCE_DEFAULT);
        downloadChannel.setDescription("Shows Download Status Notification");

        // Construct Push Notification Channel
        NotificationChannel pushChannel = new NotificationChannel("Push", "Push", NotificationManager.IMPORTANCE_HIGH);
        pushChannel.setDescription("Shows Push Notification");

        // Create Notification Channels
        notificationManager.createNotificationChannel(mediaChannel);
        notificationManager.createNotificationChannel(downloadChannel);
        notificationManager.createNotificationChannel(pushChannel);

    }

}
