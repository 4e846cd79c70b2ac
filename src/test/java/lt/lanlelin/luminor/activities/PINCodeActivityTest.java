/*
 * Exercises the PIN entry screen through Robolectric. Each test seeds the device uid and user
 * status in AppUserSettings, launches the activity with state 0 and should_exit set, and taps
 * digits on the numpad. It then polls until the asynchronous login settles. Outcomes are read from
 * the started intent, the stored settings and the visibility of panels. The results depend on how
 * the server treats each device uid: with dev-active, 1234 logs in and 9999 is refused, and
 * dev-blocked leads to the blocked panel.
 */
package lt.lanlelin.luminor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.requests.TerminateSessionRequest;

/**
 * The PIN screen as the splash starts it (start: state 0, should_exit), against the stand-in's
 * devices.
 */
@RunWith(RobolectricTestRunner.class)
public class PINCodeActivityTest {

    /**
     * The settings are written before the activity is built, so they are in place whenever it
     * reads them. Every test opened here uses user status 1.
     */
    private PINCodeActivity open(String deviceUid) {
        AppUserSettings.getInstance().setDeviceUid(deviceUid);
        AppUserSettings.getInstance().setUserElStatus(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PINCodeActivity.class)
                .putExtra("pin_code_activity_state", 0)
                .putExtra("pin_code_should_exit", true);
        return Robolectric.buildActivity(PINCodeActivity.class, intent).setup().get();
    }

    /**
     * Each character picks the button whose id sits at index c - '0', so '7' clicks digit_7. The
     * pin must hold only the characters 0 to 9, or the index falls outside the ten-element array.
     */
    public static void type(android.app.Activity activity, String pin) {
        int[] digits = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
                R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};
        for (char c : pin.toCharArray()) {
            activity.findViewById(digits[c - '0']).performClick();
        }
    }

    /**
     * Each of up to 300 rounds sleeps 20 ms of real time for background threads, then advances the
     * paused main looper by 100 ms so posted and delayed UI work runs. If the condition still
     * fails after about 6 s of wall time, the final assert fails the test.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void activatedDeviceLogsInAndOpensHomeWithItsCustomers() throws Exception {
        PINCodeActivity activity = open("dev-active");
        type(activity, "1234");

        // Finishing marks a completed login; getNextStartedActivity then returns the intent that
        // opened the home screen.
        await(activity::isFinishing);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("access_el_functionalities", false));
        // After a successful login three customers are stored and one authentication is counted.
        // The GCM token flag is set later, so it gets its own wait.
        assertEquals(3, AppUserSettings.getInstance().getCustomers().size());
        assertEquals(Integer.valueOf(1), AppUserSettings.getInstance().getTimesAuthenticatedUsingEl());
        await(() -> AppUserSettings.getInstance().getGcmTokenSent());
    }

    @Test
    public void wrongPinShakesAndClearsTheDots() throws Exception {
        PINCodeActivity activity = open("dev-active");
        type(activity, "9999");

        // The wait reads the dot's drawable resource id through the Robolectric shadow, because
        // the drawable object itself exposes no resource id.
        await(() -> shadowOf(activity.findViewById(R.id.pin_dot_1).getBackground()).getCreatedFromResId() == R.drawable.pin_dot_selected);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.numpad_panel).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the wrong PIN the entry is cleared, so one further digit leaves pin_dot_1 with the
        // unselected drawable.
        type(activity, "1");
        assertEquals(R.drawable.pin_dot, shadowOf(activity.findViewById(R.id.pin_dot_1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void blockedDeviceShowsTheBlockedPanel() throws Exception {
        PINCodeActivity activity = open("dev-blocked");
        type(activity, "1111");

        // For a blocked device the activation panel replaces the numpad, and no other screen is
        // started.
        await(() -> activity.findViewById(R.id.activation_panel).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.numpad_panel).getVisibility() != View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void widgetLoginWhoseBalanceIsRefusedOffersRetry() throws Exception {
        AppUserSettings.getInstance().setDeviceUid("dev-active");
        AppUserSettings.getInstance().setUserElStatus(1);
        // The widget path shows a balance for the current customer, so one customer marked current
        // is saved before launch.
        AppUserSettings.getInstance().saveCustomers(List.of(new HashMap<>(Map.of("id", "1001", "name", "", "current", "yes", "type", "P"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetPINCodeActivity.class)
                .putExtra("INTENT_FROM_WIDGET", true)
                .putExtra("INTENT_FROM_WIDGET_NOT_ACTIVATED", false);
        WidgetPINCodeActivity activity = Robolectric.buildActivity(WidgetPINCodeActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.numpad_panel).getVisibility() == View.VISIBLE);

        type(activity, "1234");
        // the session ends on the server between the PIN check and the balance: the balance gets 401
        AppContext.getInstance().getRequestManager().sendRequest(new TerminateSessionRequest());

        // A refused balance must keep the activity open, showing the balance panel and a retry
        // button instead of finishing.
        await(() -> activity.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.balance_panel).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
