/*
 * Exercises the push path. Firebase RemoteMessage data maps are handed straight to
 * LSFCMListenerService, and the tests then inspect what the shadow NotificationManager holds. The
 * alert text is expected to become the notification text and its hashCode the notification id. The
 * badge becomes the notification number, and a tap starts GaltaTraVideoActivity. The tests also
 * cover the token saved through onNewToken and the menu's own token fetch failing without a
 * backend.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galtatra.push.LSFCMListenerService;
import com.galtatra.utils.LSUserHandlerUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The host's part: Firebase delivering a data message to the app's service. */
    private static void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // data holds keys and values in turn. An odd count would read one past the end when it
        // reaches the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // setupService runs the service through its creation lifecycle. The message is then passed
        // in directly instead of arriving from Firebase.
        Robolectric.setupService(LSFCMListenerService.class).onMessageReceived(message.build());
    }

    private static boolean logged(String tag, String message) {
        // Matches by prefix, so a caller can check only the fixed start of a longer log line.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(message));
    }

    @Test
    public void pushOpensLauncherTokenIsStoredAndMenuFetchFailureIsLogged() throws Exception {
        deliver("alert", "New letters to trace", "badge", "3");
        // The test finds the notification by the alert's hashCode, because that is the id the
        // service is expected to use.
        Notification posted = shadowOf(notifications).getNotification("New letters to trace".hashCode());
        assertEquals("New letters to trace", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(android.R.drawable.stat_notify_chat, posted.getSmallIcon().getResId());
        assertEquals(3, posted.number);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(posted.getChannelId()).getImportance());
        // Sending the content PendingIntent records the launch on the application shadow, which is
        // then read as the next started activity.
        posted.contentIntent.send();
        assertEquals(GaltaTraVideoActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildService(LSFCMListenerService.class).create().get().onNewToken("device-token-1");
        assertEquals("device-token-1", LSUserHandlerUtil.getDeviceToken());

        // Without a Firebase backend the menu's own token fetch fails; it is logged, the token kept.
        Robolectric.setupActivity(GaltatraFrameActivity.class);
        // The token fetch answers on another thread. The loop idles the looper and sleeps for up
        // to 250 × 20 ms, about five seconds, and stops as soon as the failure line is logged.
        for (int i = 0; i < 250 && !logged("FrameActivity", "Fetching FCM registration token failed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(logged("FrameActivity", "Fetching FCM registration token failed"));
        assertEquals("device-token-1", LSUserHandlerUtil.getDeviceToken());
    }

    @Test
    public void notificationIdFollowsAlertAndABadBadgeDropsTheMessage() {
        deliver("alert", "Hello", "badge", "1");
        deliver("alert", "Hello", "badge", "2");
        // Both messages carry the same alert and therefore share one id. The second replaces the
        // first, leaving one notification with number 2.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(2, shadowOf(notifications).getNotification("Hello".hashCode()).number);

        deliver("badge", "4");
        // A message without an alert is expected to be posted under id 0 with no text, which
        // raises the count to 2.
        Notification silent = shadowOf(notifications).getNotification(0);
        assertNull(silent.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(2, shadowOf(notifications).size());

        deliver("alert", "Other", "badge", "many");
        // The unparsable badge "many" stops this message before anything is posted, so the count
        // stays at 2 and the log shows the rejected value.
        assertEquals(2, shadowOf(notifications).size());
        assertTrue(logged("WelvelinKit", "Value many at badge"));
    }
}
