package launcher;

import java.util.UUID;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.fragments.MainFragment;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.RequestManager;

/**
 * A returning user of a device that the stand-in has just activated: the app started from its
 * launcher, the PIN typed, the home grid with the easy-login functions open.
 */
final class LoggedInHome {

    final AppJourney journey = new AppJourney();
    final String deviceUid = ("NOIMEI-" + UUID.randomUUID() + UUID.randomUUID() + UUID.randomUUID()).substring(0, 90);
    MainActivity main;

    LoggedInHome logIn() throws Exception {
        AppUserSettings settings = AppUserSettings.getInstance();
        settings.setCurrentUserLanguage("en_US");
        settings.setTutorialSeen(true);
        settings.setWalletsTutorialSeen(true);
        settings.setDeviceUid(deviceUid);
        ApiRequest activation = new ApiRequest(Endpoints.EASY_LOGIN_ACTIVATE_URL, true);
        activation.addParam("deviceUid", deviceUid);
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(activation);
        AppJourney.await(() -> manager.isCompleted(id));
        settings.setFirstTimeActivate(false);

        PINCodeActivity pin = journey.launch().until(PINCodeActivity.class);
        AppJourney.await(() -> pin.findViewById(R.id.digit_1).isShown());
        for (int digit : new int[]{R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4}) {
            pin.findViewById(digit).performClick();
        }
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
        AppUserSettings.getInstance().clearAll();
    }
}
