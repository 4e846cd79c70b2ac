/*
 * Robolectric tests for WebFunctionPageFragment, which picks the page to load from
 * easylogin_web_function and shows it in a WebView shadowed by ShadowPageWebView so the tests can
 * set the page title. The tests cover the cookies and the three JavaScript bridges set up on load,
 * and the title and subtitle taken from the page. They also drive the WebViewClient by hand:
 * finished pages, a login redirect, external and tel links, and a load error. A last test covers
 * back navigation through the WebView history. idle runs posted UI work before the assertions.
 */
package lt.lanlelin.luminor.fragments;

import static lt.lanlelin.luminor.web.WebTestHost.host;
import static lt.lanlelin.luminor.web.WebTestHost.idle;
import static lt.lanlelin.luminor.web.WebTestHost.shadow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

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
public class WebFunctionPageFragmentTest {

    /**
     * Arguments carrying only the web function number: 1 loads the accounts overview, and 2 is
     * used with account statement history.
     */
    private static Bundle function(int fn) {
        Bundle args = new Bundle();
        args.putInt("easylogin_web_function", fn);
        return args;
    }

    @Test
    public void accountsTileLoadsOverviewWithCookiesBridgesAndPageTitles() {
        // Logged in and holding a saved session cookie, the overview URL's cookie jar must hold
        // requestSender=app, B8AuthType=pin and that cookie together.
        AppContext.getInstance().setLoggedIn(true);
        AppUserSettings.getInstance().saveCookies(Collections.singletonList(CookieUtils.createCookie("iNORDSess", "full-1")));
        MainActivity activity = host(new WebFunctionPageFragment(), function(1));
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals(Endpoints.ACCOUNTS_OVERVIEW_URL, shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(Endpoints.ACCOUNTS_OVERVIEW_URL);
        assertTrue(cookies, cookies.contains("requestSender=app") && cookies.contains("B8AuthType=pin")
                && cookies.contains("iNORDSess=full-1"));
        for (String bridge : new String[]{"HTMLOUT", "Android", "WalletNativeAndroid"}) {
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }

        // The title is read from the WebView when the page finishes. The subtitle comes from a
        // meta tag named subtitle in the HTML passed through the HTMLOUT bridge.
        shadow(webView).title = "Accounts";
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Endpoints.ACCOUNTS_OVERVIEW_URL);
        ((WebFunctionPageFragment.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT"))
                .processHTML("<head><meta name=\"subtitle\" content=\"LT12 3456\"></head>");
        idle();
        assertEquals("Accounts", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertEquals("LT12 3456", ((TextView) activity.findViewById(R.id.main_subtitle)).getText().toString());
    }

    @Test
    public void clientReactionsLoginDepositsLinksAndErrors() {
        MainActivity activity = host(new WebFunctionPageFragment(), function(5));
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A finished payment page marks the app as logged in and shows the logout button.
        client.onPageFinished(webView, Endpoints.LOCAL_PAYMENT_URL);
        assertTrue(AppContext.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_logout).getVisibility());

        // A page starting on an auth/login path logs the app out and starts an activity for result
        // with code 101.
        client.onPageStarted(webView, "https://ib.bank.example/auth/login", null);
        assertFalse(AppContext.getInstance().isLoggedIn());
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A foreign https link opens outside with ACTION_VIEW and a tel link opens the dialler;
        // both return true. A page under the mobile base URL returns false and stays in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/pay"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+37060000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(webView, Endpoints.MOBILE_BASE_URL + "/localpayment/step2"));

        // A load error on the page sends the activity back to MainFragment once the looper runs.
        client.onReceivedError(webView, -2, "offline", Endpoints.LOCAL_PAYMENT_URL);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void backRefusesHomePagesAndLeavesTheScreen() {
        MainActivity activity = host(new WebFunctionPageFragment(), function(2));
        WebView webView = activity.findViewById(R.id.webview);
        WebFunctionPageFragment page = (WebFunctionPageFragment) activity.getCurrentFragment();

        // With two statement entries in history, back goes back inside the WebView: it returns
        // true and calls goBack once.
        shadowOf(webView).pushEntryToHistory(Endpoints.ACCOUNT_STATEMENT_URL);
        shadowOf(webView).pushEntryToHistory(Endpoints.ACCOUNT_STATEMENT_URL + "/details");
        assertTrue(page.goBackInWebView());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // When the previous entry is the easy-login home page, goBackInWebView refuses with false
        // and leaves for MainFragment instead.
        shadowOf(webView).pushEntryToHistory(Endpoints.MOBILE_BASE_URL + "/easylogin/home");
        shadowOf(webView).pushEntryToHistory(Endpoints.ACCOUNT_STATEMENT_URL);
        assertFalse(page.goBackInWebView());
        idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }
}
