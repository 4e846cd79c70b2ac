/*
 * Launches ActivitySplash with permissions granted and settings preset, then reads which activity
 * it started. One test covers the first-start path: the language chooser, then the tutorial. The
 * other covers how the device's server status changes the route: home while not activated, PIN
 * entry once activated, and PIN state 1 after three PIN checks. route polls the started-activity
 * queue while idling the main looper. call sends a request through the app's RequestManager and
 * waits for it, so the server state changes before the next route.
 */
package lt.lanlelin.luminor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.CheckPinRequest;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;

/**
 * The splash's routing against the stand-in: first start, tutorial, and the device statuses
 * the server gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppUserSettings settings = AppUserSettings.getInstance();

    @Before
    public void deviceWithPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        // With a language set and both tutorials seen, the splash skips the chooser and tutorial
        // by default; the first-start test undoes these one at a time.
        settings.setCurrentUserLanguage("en_US");
        settings.setTutorialSeen(true);
        settings.setWalletsTutorialSeen(true);
        // A stored UID of full length is kept; this one is new to the bank.
        settings.setDeviceUid("NOIMEI-" + UUID.randomUUID() + UUID.randomUUID() + "0123456789");
    }

    /**
     * The splash may route only after background work, so up to 600 tries 20 ms apart (about 12 s)
     * each idle the main looper and check the queue; each poll consumes one started intent, so
     * intents without a component are dropped.
     */
    private Intent route() throws InterruptedException {
        Robolectric.buildActivity(ActivitySplash.class).setup();
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the splash went nowhere");
    }

    private void call(ApiRequest request) throws InterruptedException {
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(request);
        // Waits until the manager reports the request complete, then releases it.
        PINCodeActivityTest.await(() -> manager.isCompleted(id));
        manager.releaseRequest(id);
    }

    @Test
    public void firstStartAsksTheLanguageThenShowsTheTutorial() throws Exception {
        // An empty language makes the splash ask for one; once a language is set, an unseen
        // tutorial comes next.
        settings.setCurrentUserLanguage("");
        assertEquals(LanguageChooserActivity.class.getName(), route().getComponent().getClassName());
        settings.setCurrentUserLanguage("lt_LT");
        settings.setTutorialSeen(false);
        assertEquals(ActivityTutorial.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void routesByTheDeviceStatus() throws Exception {
        Intent home = route();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The default here is true, so false must come from the intent's extra.
        assertFalse(home.getBooleanExtra("access_el_functionalities", true));
        assertEquals(0, settings.getUserElStatus());

        // The bank's activation page, as its user signs in there.
        ApiRequest activation = new ApiRequest(Endpoints.EASY_LOGIN_ACTIVATE_URL, true);
        activation.addParam("deviceUid", settings.getDeviceUid());
        call(activation);
        // What the activation screen's client stores once that page is done.
        settings.setFirstTimeActivate(false);
        Intent pin = route();
        assertEquals(PINCodeActivity.class.getName(), pin.getComponent().getClassName());
        // The default -1 makes a missing extra fail the check against state 0.
        assertEquals(0, pin.getIntExtra("pin_code_activity_state", -1));

        // Three PIN checks with 0000 leave the device at status 2, after which the splash routes
        // to the PIN screen in state 1.
        for (int i = 0; i < 3; i++) {
            call(new CheckPinRequest(settings.getDeviceUid(), "0000", ""));
        }
        Intent blocked = route();
        assertEquals(PINCodeActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals(1, blocked.getIntExtra("pin_code_activity_state", -1));
        assertEquals(2, settings.getUserElStatus());
    }
}
