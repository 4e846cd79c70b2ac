/*
 * Drives the app through Robolectric from its launch to check the PIN screen on its own: a correct
 * PIN on an activated device, three wrong PINs in a row, and a blocked device unblocked through
 * the easy-login settings page. The tests share the Returning helpers, which set stored user state
 * before launch and enter PINs. They also share the request manager, which talks to the bank host.
 * Each test leaves settings and session flags in the app's singletons, so the @After method wipes
 * them before the next test.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.activities.PINCodeUnblockActivity;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.RequestManager;

/**
 * From the app's start: an activated device's PIN opens the home grid with its customer and
 * quick balance; wrong PINs are refused until the stand-in blocks the device, whose next start
 * shows the blocked panel; a blocked device unblocked on the easy-login settings page gets its
 * numpad back.
 */
@RunWith(RobolectricTestRunner.class)
public class PinJourneyTest {

    /**
     * Runs after every test, passed or failed, so the next test's launch does not find a stored
     * user, language or keep-alive flag left by this one.
     */
    @After
    public void forget() {
        Returning.forget();
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
     * is not under root, so a layout change fails the test at once.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pinOpensHomeWithTheCustomerAndTheQuickBalance() throws Exception {
        // A fresh random UID keeps this device apart from devices that other tests activated or
        // blocked on the host.
        String uid = Returning.freshUid();
        Returning.activate(uid);
        MainActivity main = Returning.homeAfterPin(uid);

        // The drawer's list title is the first place the customer's name appears after login, so
        // waiting on it also waits for the customers to load.
        AppJourney.await(() -> text(main.getWindow().getDecorView(), R.id.menu_list_title).equals("Rasa Naujokė"));
        AppJourney.await(() -> AppUserSettings.getInstance().getCustomers().size() == 1
                && "3001".equals(AppUserSettings.getInstance().getCustomers().get(0).get("id")));

        View balance = main.findViewById(R.id.frame_card_balance);
        // The quick balance only loads once its tile is tapped, so the amount is awaited after the
        // click and not before.
        balance.performClick();
        AppJourney.await(() -> text(balance, R.id.balances_amount).equals("250.00"));
        assertEquals("EUR", text(balance, R.id.balances_caption));
    }

    @Test
    public void wrongPinsAreRefusedUntilTheDeviceIsBlocked() throws Exception {
        String uid = Returning.freshUid();
        Returning.activate(uid);
        // The device is activated on the host first; the stored user is then marked activated, so
        // the launch goes to the PIN screen and not to activation.
        Returning.user(uid, true);
        AppJourney journey = new AppJourney().launch();
        PINCodeActivity pin = journey.until(PINCodeActivity.class);

        Returning.type(pin, "9999");
        // Lets 1.5 s of main-looper time pass, in fifteen 100 ms steps, so the wrong-PIN feedback
        // ends before the next entry.
        Returning.pass(1500);
        assertTrue(pin.findViewById(R.id.numpad_panel).isShown());
        assertFalse(pin.isFinishing());
        Returning.type(pin, "9999");
        Returning.pass(1500);
        Returning.type(pin, "9999");
        // The third wrong PIN is the one that blocks the device: the activation panel replaces the
        // numpad.
        AppJourney.await(() -> pin.findViewById(R.id.activation_panel).isShown());
        assertFalse(pin.findViewById(R.id.numpad_panel).isShown());

        // A second launch checks that the block was kept, and not only shown by the first
        // activity.
        PINCodeActivity blocked = new AppJourney().launch().until(PINCodeActivity.class);
        AppJourney.await(() -> blocked.findViewById(R.id.activation_panel).isShown());
        assertTrue(!blocked.findViewById(R.id.numpad_panel).isShown());
        assertEquals(2, AppUserSettings.getInstance().getUserElStatus());
    }

    /** The easy-login settings page as the WebView fetches it; with a uid, as its form posts that device. */
    private static String settingsPage(String uid) throws InterruptedException {
        ApiRequest page = new ApiRequest(Endpoints.EASY_LOGIN_SETTINGS_URL, true);
        if (uid != null) {
            page.setMethod("POST");
            page.addParam("deviceUid", uid);
        }
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(page);
        AppJourney.await(() -> manager.isCompleted(id));
        String body = manager.getResponseBody(id);
        manager.releaseRequest(id);
        return body;
    }

    @Test
    public void unblockOnTheSettingsPageBringsBackTheNumpad() throws Exception {
        // A fixed UID of the same length as freshUid's: 23 characters of prefix plus 66 zeros make
        // 89, and freshUid gives 7 + 36 + 36 + 10 = 89.
        String uid = "NOIMEI-journey-blocked-" + "0".repeat(66);
        Returning.user(uid, true);
        AppJourney journey = new AppJourney().launch();
        PINCodeActivity pin = journey.until(PINCodeActivity.class);
        AppJourney.await(() -> pin.findViewById(R.id.unblock_button).isShown());
        pin.findViewById(R.id.unblock_button).performClick();
        PINCodeUnblockActivity unblock = journey.until(PINCodeUnblockActivity.class);
        WebView web = unblock.findViewById(R.id.easy_login_web_view);
        // The unblock screen opens the settings page itself, so the page's URL is the last one its
        // WebView loaded.
        assertEquals(Endpoints.EASY_LOGIN_SETTINGS_URL, shadowOf(web).getLastLoadedUrl());

        String form = "<form method=\"post\" action=\"" + Uri.parse(Endpoints.EASY_LOGIN_SETTINGS_URL).getPath()
                + "\"><input type=\"hidden\" name=\"deviceUid\" value=\"" + uid + "\">";
        assertTrue(settingsPage(null).contains(form));
        String answer = settingsPage(uid);
        // The body is passed as the failure message, so a failing run shows what the host
        // answered.
        assertTrue(answer, answer.contains("<p id=\"status\">Unblocked</p>") && !answer.contains(form));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView renders nothing, so the page-load callbacks are fired by hand;
        // only after onPageFinished does the done button show.
        client.onPageStarted(web, Endpoints.EASY_LOGIN_SETTINGS_URL, null);
        client.onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        assertTrue(unblock.findViewById(R.id.easy_login_done).isShown());
        unblock.findViewById(R.id.easy_login_done).performClick();
        // Robolectric does not pass a finished activity's result back to its caller, so the
        // unblock screen's result code is delivered to the PIN screen by hand.
        shadowOf(pin).receiveResult(unblock.getIntent(), shadowOf(unblock).getResultCode(), null);

        AppJourney.await(() -> pin.findViewById(R.id.numpad_panel).isShown());
        Returning.type(pin, "2468");
        Returning.home(journey);
    }
}
