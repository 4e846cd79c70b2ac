/*
 * Hosts FragmentSettingsWebView in MainActivity through the WebTestHost helpers, with
 * ShadowPageWebView recording what the WebView posts. The tests check whether the fragment posts,
 * loads or ignores a page, depending on its address and the session. Each test passes the address
 * as the settings_url argument. It then waits for a post or a load, or sleeps and checks that
 * neither happened.
 */
package lt.lanlelin.luminor.fragments;

import static lt.lanlelin.luminor.web.WebTestHost.host;
import static lt.lanlelin.luminor.web.WebTestHost.idle;
import static lt.lanlelin.luminor.web.WebTestHost.shadow;
import static lt.lanlelin.luminor.web.WebTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.web.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class FragmentSettingsWebViewTest {

    /**
     * Builds the only argument these tests give the fragment: the page address under settings_url.
     */
    private static Bundle page(String url) {
        Bundle args = new Bundle();
        args.putString("settings_url", url);
        return args;
    }

    @Test
    public void basketLoginIsPostedWithTheEasyLoginSession() throws Exception {
        // No customers are stored, keep-alive is on and an easyLoginSessionToken cookie is saved.
        // Under these conditions the basket login is posted with that token in its body.
        AppUserSettings.getInstance().clearCustomers();
        AppContext.getInstance().setKeepAlive(true);
        AppUserSettings.getInstance().saveCookies(Collections.singletonList(CookieUtils.createCookie("easyLoginSessionToken", "easy-1")));
        MainActivity activity = host(new FragmentSettingsWebView(), page(Endpoints.KREPSELIAI_LOGIN_URL));
        WebView webView = activity.findViewById(R.id.wbSettings);
        waitFor(() -> shadow(webView).postedUrl != null);

        assertEquals(Endpoints.KREPSELIAI_LOGIN_URL, shadow(webView).postedUrl);
        String body = shadow(webView).postedBody;
        // The body must start with a signing field, the saved token and the Android release, and
        // end with an app descriptor; the text between them is not checked.
        assertTrue(body, body.startsWith("SIGN=YOUR_PADMOB_SIGN_KEY&SESSION_TOKEN=easy-1&SRC=Android " + Build.VERSION.RELEASE + " "));
        assertTrue(body, body.endsWith(" APP 7.1 prod"));
    }

    @Test
    public void questionnaireLoginLoadsNothingWhileLoggedOut() throws Exception {
        MainActivity activity = host(new FragmentSettingsWebView(), page(Endpoints.getIbOrigin() + "/anketa/login"));
        WebView webView = activity.findViewById(R.id.wbSettings);
        // Nothing is expected to happen, so the test sleeps a fixed 700 ms and idles instead of
        // polling for a condition.
        Thread.sleep(700);
        idle();
        assertNull(shadow(webView).postedUrl);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void drawerPageIsFetchedWithCookiesAndTheClientDrivesTheHost() throws Exception {
        MainActivity activity = host(new FragmentSettingsWebView(), page(Endpoints.PREDEFINED_PAYMENTS_URL));
        WebView webView = activity.findViewById(R.id.wbSettings);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(Endpoints.PREDEFINED_PAYMENTS_URL, shadowOf(webView).getLastLoadedUrl());
        // The cookie stored for the page's address must include requestSender=app.
        assertTrue(CookieManager.getInstance().getCookie(Endpoints.PREDEFINED_PAYMENTS_URL).contains("requestSender=app"));

        // The fragment's WebViewClient is called directly to play page events.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A finished drawer page marks the app as logged in and shows the logout button.
        client.onPageFinished(webView, Endpoints.PREDEFINED_PAYMENTS_URL);
        assertTrue(AppContext.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_logout).getVisibility());

        // A page start on the basket close path makes the fragment leave the host.
        client.onPageStarted(webView, Endpoints.getIbOrigin() + "/krepseliai/padmob/close", null);
        waitFor(() -> activity.getCurrentFragment() == null);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }
}
