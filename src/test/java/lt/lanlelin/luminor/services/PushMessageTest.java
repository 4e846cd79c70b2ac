/*
 * Hands push messages to ServiceFcmListener.onMessageReceived and reads back the notification that
 * the NotificationManager shadow recorded. A tap is replayed by running IServiceOpenNotification
 * with the intent saved in the notification's PendingIntent. What a tap starts is taken from the
 * application shadow's queues of started activities and services. Statistics for a pushId are
 * polled back from the server through PushHost. PushHost.startWorkManager runs before every test,
 * so each test gets a fresh WorkManager.
 */
package lt.lanlelin.luminor.services;

import app.user.AppUserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;

/**
 * A push message handed to the listener service as the messaging host hands it: the notification,
 * a tap on it, and the statistics the stand-in records.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Application context used to reach the notification service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startWorkManager() {
        PushHost.startWorkManager();
    }

    /**
     * A new listener service is built for every message. The newest notification is taken as the
     * last recorded one; if nothing was posted, get(-1) throws and the test fails here.
     */
    private Notification receive(RemoteMessage message) {
        Robolectric.buildService(ServiceFcmListener.class).create().get().onMessageReceived(message);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    /**
     * A fresh service instance handles each tap this way, so no state carries over from an earlier
     * tap.
     */
    private void tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(IServiceOpenNotification.class, intent).create().handleIntent();
    }

    /** A tap handled by a service instance that already handled an earlier tap. */
    private static void tap(IServiceOpenNotification service, Notification notification) {
        // Calling onHandleIntent on the same instance keeps whatever that instance holds from its
        // previous tap.
        service.onHandleIntent(shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void messageShowsNotificationAndTapOpensUrlWithStatistics() throws Exception {
        // An https callback, statistics switched on and a pushId that the statistics rows are
        // filtered by.
        Notification notification = receive(new RemoteMessage.Builder("bank@fcm.googleapis.com")
                .addData("title", "Salary").addData("body", "Your salary arrived")
                .addData("callback", "https://www.bank.example/offers").addData("sendStatistics", "true")
                .addData("pushId", "p-url").build());

        assertEquals("Salary", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your salary arrived", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without a buttonsTemplate the notification has no action buttons.
        assertNull(notification.actions);

        tap(notification);
        // An https callback is opened as ACTION_VIEW with the URL as the intent data.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.bank.example/offers", opened.getDataString());
        // awaitStatistics polls, for up to about ten seconds, until this push has two rows, and
        // they must be these two types in this order.
        assertEquals(List.of("1", "2"), PushHost.awaitStatistics("p-url", 2));
    }

    /**
     * Uses the "message" key instead of title and body, and the YesNo template. Only button 1 has
     * an action, so button 2 exercises a button without one.
     */
    private static RemoteMessage withButtons(String pushId) {
        return new RemoteMessage.Builder("bank@fcm.googleapis.com").addData("message", "Renew your card?")
                .addData("buttonsTemplate", "YesNo").addData("b1Action", "https://www.bank.example/cards")
                .addData("sendStatistics", "true").addData("pushId", pushId).build();
    }

    @Test
    public void buttonsMessageOpensItsDialogInTheAppAndItsButtonSendsStatistics() throws Exception {
        Notification notification = receive(withButtons("p-dialog"));
        // The YesNo template produces two notification actions, Yes first and No second.
        assertEquals("Yes", notification.actions[0].title.toString());
        assertEquals("No", notification.actions[1].title.toString());

        tap(notification);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A buttons message opens MainActivity instead of a URL. NEW_TASK is needed because the
        // activity is started from a service, not from another activity.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The home screen reads the language the first start stored.
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        // The tap's intent is given to MainActivity so that it shows the message dialog. Idling
        // the main looper lets the dialog fragment's transaction commit before the lookup by tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("push_message");
        Dialog shown = dialog.getDialog();
        assertEquals("Renew your card?", ((TextView) shown.findViewById(R.id.messageView)).getText().toString());
        shown.findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Other services (push settings) may have been started before the dialog's.
        Intent callback;
        // Services are drained in start order until IServiceOpenNotification is reached. If none
        // was started, the queue answers null and the loop fails the test with a
        // NullPointerException.
        do {
            callback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!IServiceOpenNotification.class.getName().equals(callback.getComponent().getClassName()));
        // Button 1's callback is the b1Action URL from the message data.
        assertEquals("https://www.bank.example/cards", callback.getStringExtra("callback"));
        // Button rows read "type/buttonId/buttonTitle", here button 1 with the title Yes.
        assertEquals(List.of("1", "3/1/Yes"), PushHost.awaitStatistics("p-dialog", 2));
    }

    @Test
    public void runningAppShowsTheDialogAndAButtonWithoutActionOnlyRecordsAndClears() throws Exception {
        // The home screen reads the language the first start stored.
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        // MainActivity is already running when the push arrives, so the tap must show the dialog
        // in this existing activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Notification notification = receive(withButtons("p-running"));

        tap(notification);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("push_message"));

        // The No button's own PendingIntent, not the notification's content intent, run through a
        // fresh service.
        Intent no = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(IServiceOpenNotification.class, no).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A button without an action clears the notification and starts no activity; it only
        // records its statistics row.
        assertEquals(0, shadowOf(manager).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of("1", "3/2/No"), PushHost.awaitStatistics("p-running", 2));
        // Tears the activity down so it does not outlive this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void tapsInTheBackgroundOpenTheBannerCommandTheBankPageOrTheApp() {
        tap(receive(new RemoteMessage.Builder("bank").addData("body", "Credit")
                .addData("callback", "bankapp://MIB_ConsumerCredit").build()));
        Intent banner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("lt.lanlelin.luminor.activities.ActivitySplash", banner.getComponent().getClassName());
        assertEquals("/MIB_ConsumerCredit", banner.getStringExtra("smart_banners_command"));
        assertTrue((banner.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        tap(receive(new RemoteMessage.Builder("bank").addData("body", "Pay").addData("callback", "payments/overview").build()));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://ib.bank.example/payments/overview", page.getStringExtra("url"));

        // A push with no callback opens ActivitySplash with no extras at all.
        tap(receive(new RemoteMessage.Builder("bank").addData("body", "Hello").build()));
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("lt.lanlelin.luminor.activities.ActivitySplash", plain.getComponent().getClassName());
        assertNull(plain.getExtras());
    }

    @Test
    public void aPushThatReusesANotificationIdOpensItsOwnCallback() {
        // Resetting the stored notification id to 7 before each push makes the second push get the
        // same id as the first. Its tap must still open the second push's own URL.
        AppUserSettings.getInstance().setNotificationId(7);
        receive(new RemoteMessage.Builder("bank").addData("body", "Offers")
                .addData("callback", "https://www.bank.example/offers").build());
        AppUserSettings.getInstance().setNotificationId(7);
        Notification second = receive(new RemoteMessage.Builder("bank").addData("body", "Loans")
                .addData("callback", "https://www.bank.example/loans").build());

        tap(second);
        assertEquals("https://www.bank.example/loans",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLaterTapOnTheSameServiceForgetsTheEarlierBanner() {
        // One service instance handles both taps, unlike the tap helper that builds a new one each
        // time.
        IServiceOpenNotification service = Robolectric.buildIntentService(IServiceOpenNotification.class).create().get();
        tap(service, receive(new RemoteMessage.Builder("bank").addData("body", "Credit")
                .addData("callback", "BankApp://MIB_ConsumerCredit").build()));
        Intent banner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("/MIB_ConsumerCredit", banner.getStringExtra("smart_banners_command"));

        // The second push has no callback, and its splash intent must carry no extras, so the
        // first tap's banner command is not kept.
        tap(service, receive(new RemoteMessage.Builder("bank").addData("body", "Hello").build()));
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("lt.lanlelin.luminor.activities.ActivitySplash", plain.getComponent().getClassName());
        assertNull(plain.getExtras());
    }
}
