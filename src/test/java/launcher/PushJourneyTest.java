/*
 * Checks push handling on a logged-in home screen: sending the device's token and notification
 * categories to the bank host, and showing a message and opening it. Services the app starts are
 * not run by Robolectric on their own, so runStartedService takes the matching started intent and
 * runs that service by hand. The push host's records are read back through GET /stored, both to
 * compare the sent categories and to follow the statistics rows of one push. Each test logs in
 * through LoggedInHome, whose session the @After method closes.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.PushSettingsFragment;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.services.IServiceOpenNotification;
import lt.lanlelin.luminor.services.ServiceFcmListener;
import lt.lanlelin.luminor.services.ServiceHcmListener;
import lt.lanlelin.luminor.services.ServiceSendPushSettings;

/** Push messages and their registration, with the app run from its start. */
@RunWith(RobolectricTestRunner.class)
public class PushJourneyTest {

    /**
     * The application context, used for its package name, for WorkManager and for the notification
     * manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test when it logs in and closed after it; it stays null until logIn returns.
     */
    private LoggedInHome user;

    @After
    public void closeTheApp() {
        user.close();
    }

    /** What the stand-in's push host has kept (GET /stored). */
    private static JSONObject stored() throws Exception {
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(new ApiRequest("https://cnm.bank.example/stored", true));
        AppJourney.await(() -> manager.isCompleted(id));
        // The body is parsed as one JSON object, and the readers below take its statistics and
        // pushCategories arrays.
        return new JSONObject(manager.getResponseBody(id));
    }

    /**
     * Keeps only this push's rows, in the host's order, each as its type or as type/buttonId; for
     * example, type 3 with button 1 gives "3/1".
     */
    private static List<String> statistics(String pushId) throws Exception {
        List<String> rows = new ArrayList<>();
        JSONArray all = stored().getJSONArray("statistics");
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.getString("pushId").equals(pushId)) {
                rows.add(row.has("buttonId") ? row.getString("type") + "/" + row.getString("buttonId") : row.getString("type"));
            }
        }
        return rows;
    }

    /** The host runs a service the app started. */
    private void runStartedService(Class<?> type) throws Exception {
        Intent started;
        do {
            // Started-service intents are taken from the queue in order, and any for other
            // services are dropped; if the queue runs dry, the null intent throws here.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(type.getName()));
        if (type == IServiceOpenNotification.class) {
            // The notification opener is an IntentService, so its intent is handled directly; any
            // other type is run as ServiceSendPushSettings.
            Robolectric.buildIntentService(IServiceOpenNotification.class, started).create().handleIntent();
        } else {
            ServiceController<ServiceSendPushSettings> service =
                    Robolectric.buildService(ServiceSendPushSettings.class, started).create().startCommand(0, 1);
            // The service sends in the background, so the test waits until it has stopped itself,
            // which marks the send as done.
            AppJourney.await(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    /**
     * The flags are joined in the order important, products, special; for example, "1", "0" and
     * "1" give "101". If several rows match, the last one wins; if none does, the result is null.
     */
    private static String storedCategories(String token) throws Exception {
        JSONArray categories = stored().getJSONArray("pushCategories");
        String sent = null;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject row = categories.getJSONObject(i);
            if (row.getString("deviceId").equals(token)) {
                sent = row.getString("important") + row.getString("products") + row.getString("special");
            }
        }
        return sent;
    }

    /**
     * The device's push token goes to the stand-in with the first login, then its categories;
     * the categories ticked on the drawer's push settings screen are sent when the user leaves it.
     */
    @Test
    public void firstLoginSendsTheRegistrationAndTheCategories() throws Exception {
        // A random token means only this run's row on the host matches it.
        String token = "hms-" + UUID.randomUUID();
        // The token arrives before login, so it is the first login that sends it.
        Robolectric.buildService(ServiceHcmListener.class).create().get().onNewToken(token);
        user = new LoggedInHome().logIn();

        AppJourney.await(() -> AppUserSettings.getInstance().getGcmTokenSent());
        runStartedService(ServiceSendPushSettings.class);
        assertTrue(AppUserSettings.getInstance().isPushSettingsSent());
        // Right after the first login, all three categories are sent as off.
        assertEquals("000", storedCategories(token));

        MainActivity main = user.main;
        // The drawer row with the id row_customers is the one that opens PushSettingsFragment.
        HomeJourneyTest.openDrawer(main).getView().findViewById(R.id.row_customers).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof PushSettingsFragment);
        // Ticking these two boxes turns on the first and third flags, so the next send reads
        // "101".
        main.findViewById(R.id.payments_checkbox).performClick();
        main.findViewById(R.id.promo_checkbox).performClick();
        // Leaving the screen is what starts the send; ticking alone sends nothing.
        main.onBackPressed();
        AppJourney.settle();
        runStartedService(ServiceSendPushSettings.class);
        assertEquals("101", storedCategories(token));
    }

    /**
     * A message handed to the listener service while the app runs shows its notification; a
     * tap opens its dialog in the app, whose button opens the bank page; the stand-in records the
     * statistics.
     */
    @Test
    public void messageWhileTheAppRunsOpensItsDialogAndItsButtonsPage() throws Exception {
        // WorkManager is set up by hand with a delegate instance, so the work the push listener
        // schedules has a WorkManager to use.
        app.getApplicationInfo().processName = app.getPackageName();
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        String pushId = "p-" + UUID.randomUUID();

        // The YesNo template gives the message two buttons, and b1Action sets the first button's
        // target; sendStatistics makes each step be reported under pushId.
        Robolectric.buildService(ServiceFcmListener.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("bank@fcm.googleapis.com").addData("title", "Cards")
                        .addData("message", "Renew your card?").addData("buttonsTemplate", "YesNo")
                        .addData("b1Action", "payments/overview").addData("sendStatistics", "true")
                        .addData("pushId", pushId).build());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last notification posted is taken, in case earlier ones are still listed.
        Notification notification = shown.get(shown.size() - 1);
        assertEquals("Cards", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yes", notification.actions[0].title.toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification would start this intent, so it is handled directly, which shows
        // the message as a dialog in the running app.
        Robolectric.buildIntentService(IServiceOpenNotification.class, tap).create().handleIntent();
        AppJourney.await(() -> main.getSupportFragmentManager().findFragmentByTag("push_message") != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("push_message")).getDialog();
        AppJourney.await(() -> dialog.findViewById(R.id.btn1) != null);
        dialog.findViewById(R.id.btn1).performClick();
        // The dialog's button starts the notification opener again, and running it is what opens
        // the button's page.
        runStartedService(IServiceOpenNotification.class);
        AppJourney.await(() -> main.getCurrentFragment() instanceof WebFunctionPageFragment
                && main.getCurrentFragment().getView() != null);
        // b1Action is appended to the internet bank's address to give the page the WebView loads.
        assertEquals("https://ib.bank.example/payments/overview",
                shadowOf((android.webkit.WebView) main.getCurrentFragment().getView().findViewById(R.id.webview)).getLastLoadedUrl());

        // statistics throws checked exceptions, which the supplier lambda cannot, so they are
        // rethrown as AssertionError.
        AppJourney.await(() -> {
            try {
                return statistics(pushId).size() >= 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Exactly two rows: one of type 1, then type 3 for button 1.
        assertEquals(List.of("1", "3/1"), statistics(pushId));
    }
}
