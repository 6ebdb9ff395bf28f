/*
 * Receives Firebase Cloud Messaging data messages and turns each one into a local notification,
 * and hands each new registration token to LSUserHandlerUtil. onMessageReceived reads the optional
 * badge and alert fields from the data map and passes them to handleNotification.
 * handleNotification fetches the NotificationManager, creates the high-importance channel on first
 * use where the platform has channels, and posts a notification that opens GaltaTraVideoActivity
 * when tapped. The manager and channel are kept in fields, and createNotificationChannel relies on
 * handleNotification having set the manager first.
 */
package com.galtatra.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galtatra.GaltaTraVideoActivity;
import com.galtatra.R;
import com.galtatra.ui.NotificationChannelFactory;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LSFCMListenerService extends FirebaseMessagingService {
    private static final String TAG = "LSFCMListenerService";

    private static final String CHANNEL_ID = "galtatra";

    private final static String NOTIF_PARAM_BADGE = "badge";
    private final static String NOTIF_PARAM_ALERT = "alert";
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Data values arrive as strings, so getInt converts them; for example "3" becomes 3. A
            // value that is not a number throws JSONException, which is logged, and no
            // notification is posted.
            JSONObject jo = new JSONObject(remoteMessage.getData());
            int badge = jo.has(NOTIF_PARAM_BADGE) ? jo.getInt(NOTIF_PARAM_BADGE) : 0;
            String alert = jo.has(NOTIF_PARAM_ALERT) ? jo.getString(NOTIF_PARAM_ALERT) : null;
            handleNotification(getApplicationContext(), badge, alert);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LSUserHandlerUtil.setDeviceToken(token);
    }

    private void handleNotification(Context context, int badge, String alert) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before the builder below asks for its id, so it is created the
        // first time a notification is handled on API 26 and above.
        if (notificationChannel == null && hasNotificationChannel()) {
            createNotificationChannel();
        }

        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(context, GaltaTraVideoActivity.class);
        // The same intent and request code 0 are used for every message, so all these
        // notifications open the activity the same way.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = hasNotificationChannel() ?
                new NotificationCompat.Builder(context, notificationChannel.getId()) :
                new NotificationCompat.Builder(context);

        builder.setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(alert)
                .setNumber(badge)
                .setContentIntent(contentIntent)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setAutoCancel(true);

        // The id comes from the alert text, so a second message with the same text replaces the
        // first notification instead of adding one. Every message without an alert shares id 0.
        int notId = alert != null ? alert.hashCode() : 0;
        notificationManager.notify(notId, builder.build());
    }


    private Boolean hasNotificationChannel() {
        // N_MR1 is API 25, so this is true from API 26, where notification channels exist.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    private void createNotificationChannel() {
        // The user-visible name of the channel.
        CharSequence name = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        notificationChannel = NotificationChannelFactory.create(CHANNEL_ID, name, importance);
        // Configure the notification channel
        notificationChannel.setLightColor(Color.parseColor("#3F51B5")); // Sets the notification light color for notifications posted to this channel, if the device supports this feature.
        notificationChannel.setShowBadge(true);  // Sets whether notifications posted to this channel show a badge on the launcher icon
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
