/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived chooses
 * how to post it by Android version, creating the notification channel first on Android 8.0 and
 * later. getNotificationCompat builds the shared content from the message's "title", "body" and
 * "image" data entries, with a tap action that opens MainActivity.
 */
package es.renleza.vallorifull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReceiveNotificationHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("Notification", "Notification Received!");

        // From Android 8.0 (API 26) a notification needs a registered channel. Creating it again
        // on each message with the same ID only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Notificaciones generales";
            String description = "The default channel of the app";
            String channelID = getString(R.string.default_notification_channel_id);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // The fixed ID 10001 means each new message replaces the previous notification instead
            // of stacking beside it.
            notificationManager.notify(10001, getNotificationCompat(remoteMessage)
                    .setChannelId(getString(R.string.default_notification_channel_id))
                    .build());

        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

            notificationManagerCompat.notify(10001, getNotificationCompat(remoteMessage)
                    .build());

        }
    }



    private NotificationCompat.Builder getNotificationCompat(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        // Together these flags start MainActivity in a fresh task, discarding any activities
        // already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with no flags. The intent carries no extras, so reusing an existing
        // matching PendingIntent gives the same result.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap myBitmap = null;

        // Runs on the calling thread. Any failure, including a missing "image" entry (new
        // URL(null) throws MalformedURLException), leaves myBitmap null, so the notification is
        // posted without a picture.
        try {
            URL url = new URL(remoteMessage.getData().get("image"));
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
        }

        // PRIORITY_HIGH only affects versions before Android 8.0; from then on the channel's
        // IMPORTANCE_DEFAULT governs.
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.icono)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLargeIcon(myBitmap)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // bigLargeIcon(null) hides the large icon in the expanded view, so the image isn't shown
        // twice.
        if (myBitmap != null)
            notificationCompat.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(myBitmap)
                    .bigLargeIcon(null));

        return notificationCompat;

    }
}
