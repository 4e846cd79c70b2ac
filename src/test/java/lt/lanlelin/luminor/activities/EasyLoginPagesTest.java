package lt.lanlelin.luminor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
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

/**
 * The screens the PIN screen opens for a result: activation (103), unblock (104) and the
 * customer choice (105). WebViews don't fetch here, so the pages' events are played to each
 * screen's client.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyLoginPagesTest {

    private static WebView page(Activity activity) {
        return activity.findViewById(R.id.easy_login_web_view);
    }

    @Test
    public void activationOpensTheDevicesPageAndReturnsOkFromTheSettingsPage() {
        AppUserSettings.getInstance().setDeviceUid("dev-new");
        AppUserSettings.getInstance().setDeviceRegistrationId("token-1");
        ActivateEasyLoginActivity activity = Robolectric.buildActivity(ActivateEasyLoginActivity.class).setup().get();
        WebView web = page(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Endpoints.EASY_LOGIN_ACTIVATE_URL + "?deviceUid=dev-new&deviceName="));
        assertTrue(url, url.endsWith("&deviceRegistrationId=token-1&deviceOS=" + lt.lanlelin.luminor.utils.WebUtils.getPlatform(activity)));

        shadowOf(web).getWebViewClient().onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        assertFalse(AppUserSettings.getInstance().getFirstTimeActivate());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unblockLeavingForTheHomePageAsksTheCallerToClose() {
        PINCodeUnblockActivity activity = Robolectric.buildActivity(PINCodeUnblockActivity.class).setup().get();
        WebView web = page(activity);
        assertEquals(Endpoints.EASY_LOGIN_SETTINGS_URL, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageFinished(web, Endpoints.EASY_LOGIN_SETTINGS_URL);
        assertTrue(AppContext.getInstance().isOfflineMode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Endpoints.MOBILE_BASE_URL + "/home");
        assertEquals(-2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingACustomerMakesItCurrentOnTheServer() throws Exception {
        AppUserSettings.getInstance().setDeviceUid("dev-single");
        HashMap<String, String> customer = new HashMap<>();
        customer.put("id", "1101");
        customer.put("name", "Ona Onaitė");
        customer.put("current", "no");
        customer.put("type", "P");
        AppUserSettings.getInstance().saveCustomers(List.of(customer));
        ChooseAccountActivity activity = Robolectric.buildActivity(ChooseAccountActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.choose_account_list);
        shadowOf(list).performItemClick(0);

        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("yes", AppUserSettings.getInstance().getCustomers().get(0).get("current"));
    }
}
