/*
 * Handles Firebase Cloud Messaging events. onNewToken drops the stored token and may pass the new
 * one straight to the map screen. onMessageReceived acts only on messages with a notification
 * part: it downloads the optional image in the same call and hands the title, body and bitmap to
 * showNotification. showNotification makes sure a high-importance channel exists and posts a
 * notification that opens MapActivity in a fresh task.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FirebaseMessageReceiver extends FirebaseMessagingService {
    @Override
    public void onNewToken(String tkn) {
        // The kept token goes, so the map's next resume sends the new one; a logged-in map sends it now.
        getSharedPreferences(DataService.ADDRESS, MODE_PRIVATE).edit().remove("token").apply();
        // The new token is sent at once only when FCMActive, loggedIn and a non-null mapActivity
        // all hold; otherwise only the removal happens.
        if (DataService.FCMActive && DataService.loggedIn && DataService.mapActivity != null) DataService.mapActivity.save_token(tkn);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bitmap b;
        // Data-only messages, which have no notification part, produce nothing here.
        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getNotification().getImageUrl() == null) {
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), null);
            } else {
                HttpURLConnection connection;
                b = null;
                // An IOException leaves b null, and so does data that BitmapFactory cannot decode;
                // either way the notification is still posted, just without a picture.
                try {
                    URL url = new URL(remoteMessage.getNotification().getImageUrl().toString());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    b = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                } catch (IOException e) {
                }
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), b);
            }
        }
    }

    public void showNotification(String title, String body, Bitmap bitmap) {
        Intent notifyIntent = new Intent(this, MapActivity.class);
        // NEW_TASK with CLEAR_TASK means a tap clears the app's existing task and starts
        // MapActivity as its root. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent, and FLAG_IMMUTABLE is required on Android 12 and later.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Both channel creations use the same id and name. Once the channel exists, recreating it
        // only updates its name and description, so lights, vibration and lock-screen settings
        // stay as first created.
        NotificationChannel notificationChannel = new NotificationChannel("notification_Taxi1820Ferdousdriver_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("نوتیفیکیشن ها از " + getString(R.string.app_name));
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(notificationChannel);


        // On Android 8.0 and later the channel's vibration settings apply, not setVibrate. Because
        // of setAutoCancel(false) a tap leaves the notification in place, and setOnlyAlertOnce
        // stops a replacement from alerting again while the old one is still shown.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "notification_Taxi1820Ferdousdriver_channel")
                .setSmallIcon(R.mipmap.logo_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setContentIntent(notifyPendingIntent);


        NotificationManager manager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("notification_Taxi1820Ferdousdriver_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        // The fixed id 0 makes each new notification replace the previous one, not stack beside
        // it.
        manager.notify(0, notification.build());

    }
}
