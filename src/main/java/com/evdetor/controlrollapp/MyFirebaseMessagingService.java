/*
 * Turns incoming push messages into app actions. onMessageReceived takes KeyCroll from the data
 * payload and the title and body from the notification payload. When the key is non-empty, it
 * posts a local notification and passes the key to MainActivity.updateMyActivity. Both methods
 * catch every exception and log it through tools.log_croll with codes EX 0001 and EX 0002 instead
 * of rethrowing.
 */
package com.evdetor.controlrollapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TAG:";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            String KEY_CROLL = "";

            if (remoteMessage.getData().size() > 0) {
                KEY_CROLL = remoteMessage.getData().get("KeyCroll");
            }
            String mBody = "";
            String mTitle = "";
            // Messages that carry only data keep an empty title and body.
            if (remoteMessage.getNotification() != null) {
                mBody = remoteMessage.getNotification().getBody();
                mTitle = remoteMessage.getNotification().getTitle();
            }

            // A posted notification is not required for the update call: a non-RONDA key still
            // reaches updateMyActivity.
            if (!KEY_CROLL.isEmpty()) {
                sendNotification(mBody, mTitle, KEY_CROLL);
                MainActivity.updateMyActivity(this.getApplicationContext(), KEY_CROLL);
            }
        }catch(Exception e){
            tools.log_croll(this.getApplicationContext(), "EX 0001-" + e.getMessage());
        }
    }

    private void sendNotification(String messageBody, String title, String KEY_CROLL) {
        try {
            // Only keys whose first "¶" field is exactly "RONDA" produce a notification, for
            // example "RONDA¶12".
            if (!KEY_CROLL.isEmpty() && KEY_CROLL.split("¶")[0].equals("RONDA")) {
                // Masking keeps the low 8 bits, so the id is 0 to 255; a clock value of 1000 ms
                // gives 1000 & 255 = 232. The same id serves as the PendingIntent request code and
                // the notification id.
                int id_notf = (int) (System.currentTimeMillis() & 0xFF); //id generar dinamicamente...
                Intent intent = new Intent(this, MainActivity.class);

                intent.putExtra("KeyCroll", KEY_CROLL);
                // FLAG_UPDATE_CURRENT puts this KeyCroll into any existing PendingIntent that has
                // the same request code and intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), id_notf, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = new Notification.Builder(this.getApplicationContext())
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent).build();
                // With auto-cancel, tapping the notification opens MainActivity with KeyCroll and
                // also removes the notification.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(id_notf, n);
            }
        }catch(Exception e){
            tools.log_croll(this.getApplicationContext(), "EX 0002-" + e.getMessage());
        }
    }
}
