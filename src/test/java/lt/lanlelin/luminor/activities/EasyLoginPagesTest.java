/*
 * Starts each easy-login screen directly and drives it through its WebViewClient's callbacks, as a
 * loading page would: page started and finished, URL overrides, and a failed image played through
 * WebTestHost. It then checks the URL each screen loaded, the settings it changed and the result
 * it set. Activation must return OK once the settings page finishes, even after an image failed on
 * an earlier page. Unblock returns -2 and finishes when the page leaves for the mobile home, and
 * shows a done button on the settings page. Choosing a customer calls the server and marks that
 * customer current.
 */
package lt.lanlelin.luminor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.web.WebTestHost;

/**
 * The screens the PIN screen opens for a result: activation (103), unblock (104) and the
 * customer choice (105). WebViews don't fetch here, so the pages' events are played to each
 * screen's client.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyLoginPagesTest {

    /**
     * All three screens use the same WebView id.
     */
    private static WebView page(Activity activity) {
        return activity.findViewById(R.id.easy_login_web_view);
    }

    @Test
    public void activationOpensTheDevicesPageAndReturnsOkFromTheSettingsPage() {
        // The UID and registration id are set before the screen starts because its first URL is
        // built from them; the assertions fix deviceUid first and deviceRegistrationId then
        // deviceOS last, leaving the device name between them unchecked.
        AppUserSettings.getInstance().setDeviceUid("dev-new");
        AppUserSettings.getInstance().setDeviceRegistrationId("token-1");
        ActivateEasyLoginActivity activity = Robolectric.buildActivity(ActivateEasyLoginActivity.class).setup().get();
        WebView web = page(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Endpoints.EASY_LOGIN_ACTIVATE_URL + "?deviceUid=dev-new&deviceName="));
        assertTrue(url, url.endsWith("&deviceRegistrationId=token-1&deviceOS=" + lt.lanlelin.luminor.utils.WebUtils.getPlatform(activity)));

        // Finishing the settings page clears the first-activation flag, which the splash reads to
        // route to the PIN screen, and makes back return RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        assertFalse(AppUserSettings.getInstance().getFirstTimeActivate());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void activationStillReturnsOkFromTheSettingsPageAfterAnImageFailedToLoad() {
        ActivateEasyLoginActivity activity = Robolectric.buildActivity(ActivateEasyLoginActivity.class).setup().get();
        WebView web = page(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String first = shadowOf(web).getLastLoadedUrl();
        // The failed image is played between the first page's start and finish, in the order a
        // real load would give.
        client.onPageStarted(web, first, null);
        WebTestHost.failImage(client, web, Endpoints.BASE_URL + "/img/logo.png");
        client.onPageFinished(web, first);

        client.onPageStarted(web, Endpoints.EASY_LOGIN_SETTINGS_URL, null);
        client.onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        // The WebView stays visible after the failed image, and back still gives OK.
        assertEquals(View.VISIBLE, web.getVisibility());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unblockLeavingForTheHomePageAsksTheCallerToClose() {
        PINCodeUnblockActivity activity = Robolectric.buildActivity(PINCodeUnblockActivity.class).setup().get();
        WebView web = page(activity);
        // Unblock opens the settings URL directly instead of the activation page.
        assertEquals(Endpoints.EASY_LOGIN_SETTINGS_URL, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        assertTrue(AppContext.getInstance().isOfflineMode());
        // Leaving for MOBILE_BASE_URL plus /home ends the screen with -2, which differs from
        // RESULT_OK (-1) and RESULT_CANCELED (0).
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Endpoints.MOBILE_BASE_URL + "/home");
        assertEquals(-2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unblockIsDoneOnTheSettingsPageAfterAnExternalLinkWasOpened() {
        PINCodeUnblockActivity activity = Robolectric.buildActivity(PINCodeUnblockActivity.class).setup().get();
        WebView web = page(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, Endpoints.BASE_URL + "/auth/login", null);
        client.onPageFinished(web, Endpoints.BASE_URL + "/auth/login");
        // Returning true keeps this link out of the WebView; it is opened as another activity's
        // data URI instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.bank.example/en/terms"));
        assertEquals("https://www.bank.example/en/terms", shadowOf(activity).getNextStartedActivity().getDataString());

        client.onPageStarted(web, Endpoints.EASY_LOGIN_SETTINGS_URL, null);
        client.onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        // The done button shows only on the settings page, and clicking it gives RESULT_OK.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.easy_login_done).getVisibility());
        activity.findViewById(R.id.easy_login_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void choosingACustomerMakesItCurrentOnTheServer() throws Exception {
        AppUserSettings.getInstance().setDeviceUid("dev-single");
        HashMap<String, String> customer = new HashMap<>();
        customer.put("id", "1101");
        customer.put("name", "Ona Onaitė");
        customer.put("current", "no");
        customer.put("type", "P");
        // Saved before the screen starts because its list is built from the stored customers; the
        // one customer starts with current "no".
        AppUserSettings.getInstance().saveCustomers(List.of(customer));
        ChooseAccountActivity activity = Robolectric.buildActivity(ChooseAccountActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.choose_account_list);
        // Clicking the only row sends the choice to the server.
        shadowOf(list).performItemClick(0);

        // Up to 300 polls 20 ms apart (about 6 s) idle the main looper so the server's answer is
        // delivered, stopping once the activity finishes.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored list is updated, so the chosen customer now has current "yes".
        assertEquals("yes", AppUserSettings.getInstance().getCustomers().get(0).get("current"));
    }
}
