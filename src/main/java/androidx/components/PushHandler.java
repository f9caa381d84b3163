/*
 * Firebase messaging service that turns incoming notification payloads into local notifications.
 * onMessageReceived takes the title, body and optional image URL and passes them to
 * showNotification. On a new thread, that method downloads the image if one is given, builds a
 * high-priority notification on the "Push" channel that reopens ApplicationActivity, and posts it.
 * Messages without a notification part are ignored.
 */
package androidx.components;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class PushHandler extends FirebaseMessagingService {

    /**
     * New registration tokens are not stored or sent anywhere.
     */
    @Override
    public final void onNewToken(String token) {
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {

            String imageUrl = null;

            if (remoteMessage.getNotification().getImageUrl() != null) {
                imageUrl = remoteMessage.getNotification().getImageUrl().toString();
            }

            showNotification(
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    imageUrl
            );
        }
    }

    public final void showNotification(String title, String content, String imageUrl) {
        // A worker thread is used because the image download is blocking network I/O, which
        // Android does not allow on the main thread.
        new Thread(() -> {

            // IDs range from 0 to 99, so a later notification that draws the same ID replaces the
            // earlier one.
            int notificationID = new Random().nextInt(100);

            Bitmap bigImage = null;

            // A null or empty URL, an IOException, or an undecodable stream leaves bigImage null,
            // and the notification is posted as text only.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bigImage = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();

                } catch (IOException e) {
                }
            }

            Intent intent = new Intent(PushHandler.this, ApplicationActivity.class);
            // CLEAR_TOP brings an existing ApplicationActivity forward and finishes any activities
            // above it, rather than stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(PushHandler.this, 7, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(PushHandler.this, "Push")
                    .setSmallIcon(R.drawable.notification_logo)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // The big-picture style is added only when an image was decoded.
            if (bigImage != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage));
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(PushHandler.this);
            notificationManager.notify(notificationID, builder.build());

        }).start();
    }
}
