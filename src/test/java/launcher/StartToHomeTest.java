/*
 * Drives the app from its launch the way a user would, on the new install that the rule gives each
 * test. The first test chooses English and reaches the home grid unactivated. It then activates
 * the device by calling the activation endpoint with the device UID, sets the flag the activation
 * screen would set, relaunches and expects the PIN screen. The second test picks Lithuanian and
 * checks the tutorial, home tile and currency exchange texts in that language once the rates load.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.ActivitySplash;
import lt.lanlelin.luminor.activities.LanguageChooserActivity;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.fragments.CurrencyExchangeFragment;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;

/**
 * From the app's start: the first start's language choice and tutorial lead to the home grid for
 * a device that is not activated, and a start after activation leads to the PIN screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartToHomeTest {

    /**
     * Each test starts on new settings and a new database, and the ones from before are restored
     * afterwards, so the language and activation state set here stay out of other test classes.
     */
    @Rule
    public final TestRule install = ReturningUser.newInstall();

    /**
     * Casts without a check, so a view that is not a TextView throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void firstStartThroughLanguageAndTutorialToHomeThenPinOnceActivated() throws Exception {
        AppJourney journey = new AppJourney().launch();
        MainActivity main = Returning.firstStartInEnglish(journey);
        assertEquals("en_US", AppUserSettings.getInstance().getCurrentUserLanguage());
        // Status 0 is also what ActivitySplashTest asserts for a device that is not activated.
        assertEquals(0, AppUserSettings.getInstance().getUserElStatus());
        assertTrue(main.findViewById(R.id.menu_list_view_pager).isShown());

        // The bank's activation page for this device, and what the activation screen stores.
        String uid = AppUserSettings.getInstance().getDeviceUid();
        // Only checks that the first start generated a UID of at least 88 characters; that UID is
        // then activated below.
        assertTrue(uid.length() >= 88);
        ApiRequest activation = new ApiRequest(Endpoints.EASY_LOGIN_ACTIVATE_URL, true);
        activation.addParam("deviceUid", uid);
        RequestManager manager = AppContext.getInstance().getRequestManager();
        // sendRequest returns an id that is polled until the manager reports it complete, so the
        // server has the device activated before the relaunch.
        long id = manager.sendRequest(activation);
        AppJourney.await(() -> manager.isCompleted(id));
        // With this flag false, the next splash treats the device as activated and routes to the
        // PIN screen instead of the home grid.
        AppUserSettings.getInstance().setFirstTimeActivate(false);

        // The first journey is closed before the second launch, which goes through the splash
        // again.
        journey.close();
        AppJourney again = new AppJourney().launch();
        PINCodeActivity pin = again.until(PINCodeActivity.class);
        // The digit keys may show only after the PIN screen's start-up work, so the wait comes
        // before the visibility check.
        AppJourney.await(() -> pin.findViewById(R.id.digit_1).isShown());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.digit_1).getVisibility());
        again.close();
    }

    @Test
    public void lithuanianChosenOnTheFirstStartShowsTutorialHomeAndCurrencyInLithuanian() throws Exception {
        AppJourney journey = new AppJourney().launch();
        journey.until(LanguageChooserActivity.class).findViewById(R.id.language_lt).performClick();

        ActivityTutorial tutorial = journey.until(ActivityTutorial.class);
        // After the first next, the second page's label is already in Lithuanian, so the choice
        // applies during the tutorial; the second tap below leaves the tutorial.
        tutorial.findViewById(R.id.tutorial_next).performClick();
        AppJourney.settle();
        assertEquals("Niekam nesakykite savo PIN kodo", text(tutorial.findViewById(R.id.tutorialSecondLabel)));
        tutorial.findViewById(R.id.tutorial_next).performClick();

        MainActivity main = Returning.home(journey);
        assertEquals("lt_LT", AppUserSettings.getInstance().getCurrentUserLanguage());
        View currency = main.findViewById(R.id.frame_money_request_listing);
        assertEquals("Valiutų keitimas", text(currency.findViewById(R.id.grid_item_label)));

        currency.performClick();
        // The fragment appears before the rates request ends, so the wait also needs the stored
        // update date, the hidden progress bar and the rendered last-update text; reading the
        // texts earlier would race with the request.
        AppJourney.await(() -> main.getCurrentFragment() instanceof CurrencyExchangeFragment
                && !AppUserSettings.getInstance().getCurrenciesValuesLastUpdateDate().isEmpty()
                && main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && text(main.findViewById(R.id.lastUpdateTextView)).endsWith("nuo atnaujinimo"));
        assertEquals("Valiutų skaičiuoklė", text(main.findViewById(R.id.headerTextView)));
        // The exact text, leading space included, is the one for an update that has only just
        // happened.
        assertEquals(" kelios sekundės nuo atnaujinimo", text(main.findViewById(R.id.lastUpdateTextView)));
    }
}
