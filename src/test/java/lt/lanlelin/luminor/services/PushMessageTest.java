package lt.lanlelin.luminor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A push message handed to the listener service as the messaging host hands it: the notification,
 * a tap on it, and the statistics the stand-in records.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startWorkManager() {
        PushHost.startWorkManager();
    }

    private Notification receive(RemoteMessage message) {
        Robolectric.buildService(ServiceFcmListener.class).create().get().onMessageReceived(message);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    private void tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(IServiceOpenNotification.class, intent).create().handleIntent();
    }

    @Test
    public void messageShowsNotificationAndTapOpensUrlWithStatistics() throws Exception {
        Notification notification = receive(new RemoteMessage.Builder("bank@fcm.googleapis.com")
                .addData("title", "Salary").addData("body", "Your salary arrived")
                .addData("callback", "https://www.bank.example/offers").addData("sendStatistics", "true")
                .addData("pushId", "p-url").build());

        assertEquals("Salary", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your salary arrived", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.actions);

        tap(notification);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.bank.example/offers", opened.getDataString());
        assertEquals(List.of("1", "2"), PushHost.awaitStatistics("p-url", 2));
    }
}
