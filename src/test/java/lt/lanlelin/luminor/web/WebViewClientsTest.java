/*
 * Checks the URL rules of three WebView clients by feeding them page starts and link clicks, and
 * comparing what each returns and which listener methods it calls. `listener` builds a dynamic
 * proxy for a client's listener interface that only appends each called method's name to `calls`.
 * Each test then compares the whole recorded sequence in order. JUnit 4 builds a new instance for
 * every test method, so `calls` and `view` start fresh each time.
 */
package lt.lanlelin.luminor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.webviewclients.PageWebViewClient;
import lt.lanlelin.luminor.webviewclients.SavingJourneyWebViewClient;
import lt.lanlelin.luminor.webviewclients.SettingsWebViewClient;

/** The clients' URL rules: login page, home, external links, error page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewClientsTest {

    /**
     * Records listener calls in the order they happen, duplicates included, so the final
     * assertEquals checks both which callbacks fired and their order.
     */
    private final List<String> calls = new ArrayList<>();
    private final WebView view = new WebView(RuntimeEnvironment.getApplication());
    /**
     * Every in-bank URL below is this origin plus a path.
     */
    private static final String IB = Endpoints.getIbOrigin();

    /**
     * The handler returns null whether or not `add` succeeds, so it only suits methods returning
     * void or an object. A method returning a primitive would throw NullPointerException when the
     * proxy unboxes null. Object methods such as toString also pass through here and would be
     * recorded.
     */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> calls.add(method.getName()) ? null : null));
    }

    @Test
    public void pageClient() {
        PageWebViewClient client = new PageWebViewClient(listener(PageWebViewClient.PageListener.class));
        // Set first, so the assertion after loading the login page shows that the client cleared
        // the flag.
        AppContext.getInstance().setLoggedIn(true);
        client.onPageStarted(view, IB + "/auth/login", null);
        assertFalse(AppContext.getInstance().isLoggedIn());
        assertTrue(client.shouldOverrideUrlLoading(view, IB + "/mobile/easylogin/home"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
        assertFalse(client.shouldOverrideUrlLoading(view, IB + "/mobile/accounts/overview"));
        client.onPageStarted(view, IB + "/error.html", null);
        // Read in order, the expected list puts onLoginPage and onUrlChanged before
        // onCloseAction2, so both come from the login page start. The overview link adds nothing,
        // and the error page adds only showErrorPage, without onUrlChanged.
        assertEquals(Arrays.asList("onLoginPage", "onUrlChanged", "onCloseAction2", "openUrlExternally", "showErrorPage"), calls);
    }

    @Test
    public void pageClientCarriesOnAfterAnExternalLinkAndAFailedImage() {
        PageWebViewClient client = new PageWebViewClient(listener(PageWebViewClient.PageListener.class));
        client.onPageStarted(view, IB + "/mobile/accounts/overview", null);
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
        // After an external link has been handed off, the next in-bank page must still report
        // onUrlChanged.
        client.onPageStarted(view, IB + "/mobile/cards/list", null);
        WebTestHost.failImage(client, view, IB + "/img/card.png");
        client.onPageFinished(view, IB + "/mobile/cards/list");
        // The failed image adds no call; finishing the page adds hideProgress, showTitle and
        // onPageReady in that order.
        assertEquals(Arrays.asList("onUrlChanged", "openUrlExternally", "onUrlChanged", "hideProgress", "showTitle", "onPageReady"), calls);
    }

    @Test
    public void settingsClient() {
        SettingsWebViewClient client = new SettingsWebViewClient(listener(SettingsWebViewClient.SettingsPageListener.class));
        client.onPageStarted(view, IB + "/auth/login", null);
        assertTrue(client.shouldOverrideUrlLoading(view, IB + "/mobile/home"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://bank.example/en/terms"));
        // Unlike the terms link, this URL stays in the WebView and records nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://partner.example/krepseliai/padmob/list"));
        client.onPageStarted(view, IB + "/error.html", null);
        assertEquals(Arrays.asList("onLoginPage", "onLoadStarted", "onHomeRedirect", "openUrlExternally", "showErrorPage"), calls);
    }

    @Test
    public void savingJourneyClient() {
        SavingJourneyWebViewClient client = new SavingJourneyWebViewClient(view.getContext(),
                listener(SavingJourneyWebViewClient.SavingJourneyCallback.class));
        client.onPageStarted(view, IB + "/auth/login", null);
        assertTrue(client.shouldOverrideUrlLoading(view, Endpoints.SAVINGS_JOURNEY_URL + "home"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
        assertFalse(client.shouldOverrideUrlLoading(view, Endpoints.SAVINGS_JOURNEY_URL + "goal/3"));
        client.onPageStarted(view, IB + "/error.html", null);
        // Here a login page start records only onLoginPageShown, with no separate load-started
        // call.
        assertEquals(Arrays.asList("onLoginPageShown", "onHomeRedirect", "openExternalUrl", "onLoadError"), calls);
    }
}
