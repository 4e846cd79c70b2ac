/*
 * Runs the home-screen widget end to end under Robolectric. Widgets are created through
 * ShadowAppWidgetManager and taps are broadcasts to WidgetProvider. The main looper is idled so
 * that posted updates land before a widget's view is read back. State passes through the
 * AppUserSettings singleton, whose widget state the tests expect to be 1 while connecting and 0
 * when locked, and through the static WidgetService.isRunning. Countdowns are passed by moving
 * Robolectric's clock with idleFor instead of waiting.
 */
package lt.lanlelin.luminor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.PINCodeActivityTest;
import lt.lanlelin.luminor.activities.WidgetPINCodeActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Idling first applies any widget update that is still queued, so the view returned is the
     * latest one drawn.
     */
    private View widget(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(id);
    }

    /**
     * The intent names WidgetProvider explicitly, so only the provider receives it. Idling
     * afterwards runs both its onReceive work and any updates it posted.
     */
    private void tap(String action) {
        app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinOnTheWidgetShowsTheBalanceUntilTheCountdownLocksIt() throws Exception {
        // These settings are stored before the widget is created, so its first layout is drawn
        // from them.
        AppUserSettings.getInstance().setDeviceUid("dev-active");
        AppUserSettings.getInstance().setFirstTimeActivate(false);
        AppUserSettings.getInstance().setUserElStatus(1);
        // Asks for one widget and keeps its id from the returned array.
        int id = widgets.createWidgets(WidgetProvider.class, R.layout.widget, 1)[0];
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_lock_layout).getVisibility());

        tap("ACTION_WIDGET_CHECK_CONNECTION");
        // The tap must have queued exactly this activity start; getNextStartedActivity takes it
        // off the queue.
        Intent pinIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPINCodeActivity.class.getName(), pinIntent.getComponent().getClassName());
        // Passing the widget's own intent lets the activity see whatever extras the provider put
        // in it.
        WidgetPINCodeActivity pin = Robolectric.buildActivity(WidgetPINCodeActivity.class, pinIntent).setup().get();
        // Typing before the numpad is shown would be lost, so the test waits for it first.
        PINCodeActivityTest.await(() -> pin.findViewById(R.id.numpad_panel).getVisibility() == View.VISIBLE);
        PINCodeActivityTest.type(pin, "1234");
        PINCodeActivityTest.await(pin::isFinishing);

        View shown = widget(id);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.widget_unlock_layout).getVisibility());
        assertEquals("1523.45 EUR", ((TextView) shown.findViewById(R.id.widget_unlock_data)).getText().toString());

        // Starts the countdown directly by calling onHandleWork with an empty intent, without
        // queuing the job.
        Robolectric.buildService(WidgetService.class).create().get().onHandleWork(new Intent());
        // Advances the clock one second past the widgetUnlockTime resource, in milliseconds. If
        // that resource were N, the clock moves N+1000 ms, so the countdown end is surely crossed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.widgetUnlockTime) + 1000));
        assertEquals(0, AppUserSettings.getInstance().getWidgetState());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_lock_layout).getVisibility());
    }

    @Test
    public void offlineTapShowsConnectingForThreeSeconds() {
        AppUserSettings.getInstance().setDeviceUid("dev-active");
        int id = widgets.createWidgets(WidgetProvider.class, R.layout.widget, 1)[0];
        // A null active network makes the device look offline to the provider.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        tap("ACTION_WIDGET_CHECK_CONNECTION");
        assertEquals(1, AppUserSettings.getInstance().getWidgetState());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_connecting_data).getVisibility());

        // Moving exactly three seconds must already be enough for the connecting state to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, AppUserSettings.getInstance().getWidgetState());
        assertEquals(View.GONE, widget(id).findViewById(R.id.widget_connecting_data).getVisibility());
    }

    @Test
    public void theServiceCountsAsRunningUntilTheCountdownEndsNotUntilItIsDestroyed() {
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        service.get().onHandleWork(new Intent());
        // Destroying the service must not clear isRunning; the flag follows the countdown started
        // by onHandleWork.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WidgetService.isRunning());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.widgetUnlockTime) + 1000));
        // The same unlock time plus one second ends the countdown and clears the flag.
        assertFalse(WidgetService.isRunning());
    }
}
