package launcher;

import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.fragments.MainFragment;

/**
 * A returning user of a device that the stand-in has just activated: the app started from its
 * launcher, the PIN typed, the home grid with the easy-login functions open.
 */
final class LoggedInHome {

    final AppJourney journey = new AppJourney();
    final String deviceUid = Returning.freshUid();
    MainActivity main;

    LoggedInHome logIn() throws Exception {
        Returning.activate(deviceUid);
        Returning.user(deviceUid, true);
        Returning.type(journey.launch().until(PINCodeActivity.class), "1234");
        main = journey.until(MainActivity.class);
        AppJourney.await(this::atHome);
        return this;
    }

    boolean atHome() {
        return main.getCurrentFragment() instanceof MainFragment && main.getCurrentFragment().getView() != null
                && main.getCurrentFragment().isVisible();
    }

    /** Closes the app and leaves the device as before its first start, for the tests that follow. */
    void close() {
        journey.close();
        Returning.forget();
    }
}
