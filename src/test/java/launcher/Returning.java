package launcher;

import java.util.UUID;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.LanguageChooserActivity;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.fragments.MainFragment;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.RequestManager;

/**
 * A returning user's state before launch() (language, tutorials seen, a full-length device UID),
 * and the ways from the launcher to the home grid: as a device that is not activated, or through
 * the PIN screen once the stand-in's activation page has activated it.
 */
final class Returning {

    private Returning() {
    }

    /** Leaves no user behind for the tests that come after: stored settings and the session flags. */
    static void forget() {
        AppUserSettings.getInstance().clearAll();
        AppContext.getInstance().setKeepAlive(false);
        AppContext.getInstance().setLoggedIn(false);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String freshUid() {
        return "NOIMEI-" + UUID.randomUUID() + UUID.randomUUID() + "0123456789";
    }

    /** A user past the first start on a device the bank knows by this UID. */
    static void user(String uid, boolean activated) {
        AppUserSettings settings = AppUserSettings.getInstance();
        settings.setCurrentUserLanguage("en_US");
        settings.setTutorialSeen(true);
        settings.setWalletsTutorialSeen(true);
        settings.setDeviceUid(uid);
        settings.setFirstTimeActivate(!activated);
    }

    /** The bank's activation page for this device, as its user signs in there. */
    static void activate(String uid) throws InterruptedException {
        ApiRequest activation = new ApiRequest(Endpoints.EASY_LOGIN_ACTIVATE_URL, true);
        activation.addParam("deviceUid", uid);
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(activation);
        AppJourney.await(() -> manager.isCompleted(id));
        manager.releaseRequest(id);
    }

    /** Lets the app's clock run, as animations and timers need. */
    static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Runs the app, with its clock, until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            pass(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app never got there");
        }
    }

    static void type(PINCodeActivity pin, String digits) throws InterruptedException {
        AppJourney.await(() -> pin.findViewById(R.id.digit_1).isShown());
        int[] keys = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
                R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};
        for (char c : digits.toCharArray()) {
            pin.findViewById(keys[c - '0']).performClick();
        }
    }

    /** Runs the journey until the home grid shows. */
    static MainActivity home(AppJourney journey) throws Exception {
        MainActivity main = journey.until(MainActivity.class);
        AppJourney.await(() -> main.getCurrentFragment() instanceof MainFragment
                && main.getCurrentFragment().getView() != null && main.findViewById(R.id.frame_card_balance) != null);
        return main;
    }

    /** The first start: English on the language chooser, the tutorial's two pages, the home grid. */
    static MainActivity firstStartInEnglish(AppJourney journey) throws Exception {
        journey.until(LanguageChooserActivity.class).findViewById(R.id.language_en).performClick();
        ActivityTutorial tutorial = journey.until(ActivityTutorial.class);
        tutorial.findViewById(R.id.tutorial_next).performClick();
        tutorial.findViewById(R.id.tutorial_next).performClick();
        return home(journey);
    }

    /** From the launcher to the home grid of a device that is not activated. */
    static MainActivity homeNotActivated() throws Exception {
        user(freshUid(), false);
        return home(new AppJourney().launch());
    }

    /** From the launcher through the PIN screen (PIN 1234) to the home grid, easy-login functions open. */
    static MainActivity homeAfterPin(String uid) throws Exception {
        user(uid, true);
        AppJourney journey = new AppJourney().launch();
        type(journey.until(PINCodeActivity.class), "1234");
        return home(journey);
    }
}
