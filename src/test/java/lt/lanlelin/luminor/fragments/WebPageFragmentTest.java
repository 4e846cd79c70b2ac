/*
 * Robolectric tests for WebPageFragment, which sends a b2b callback, given as a path, a parameter
 * string and an HTTP method, to the mobile base URL. GET appends the parameters as a query, while
 * POST sends them as the body, which ShadowPageWebView records in postedUrl and postedBody.
 * Without a method, nothing is loaded. The load happens after a delay, so the tests poll with
 * waitFor.
 */
package lt.lanlelin.luminor.fragments;

import static lt.lanlelin.luminor.web.WebTestHost.host;
import static lt.lanlelin.luminor.web.WebTestHost.shadow;
import static lt.lanlelin.luminor.web.WebTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.web.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class WebPageFragmentTest {

    /**
     * Every test uses the same path and parameters and varies only the method. A null method
     * stores null under b2b_http_method.
     */
    private static Bundle callback(String method) {
        Bundle args = new Bundle();
        args.putString("b2b_callback", "b2bdirect/confirm");
        args.putString("b2b_params", "order=77&sum=12.50");
        args.putString("b2b_http_method", method);
        return args;
    }

    @Test
    public void getCallbackLoadsTheParametersAsQuery() throws Exception {
        MainActivity activity = host(new WebPageFragment(), callback("GET"));
        WebView webView = activity.findViewById(R.id.pageWebView);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The URL is the base, a slash, the callback path, a question mark and the raw parameter
        // string.
        assertEquals(Endpoints.MOBILE_BASE_URL + "/b2bdirect/confirm?order=77&sum=12.50", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void postCallbackPostsTheParametersAndTheLandingPageLogsIn() throws Exception {
        MainActivity activity = host(new WebPageFragment(), callback("POST"));
        WebView webView = activity.findViewById(R.id.pageWebView);
        waitFor(() -> shadow(webView).postedUrl != null);
        // The posted URL has no query, and the body is the parameter string exactly as given.
        assertEquals(Endpoints.MOBILE_BASE_URL + "/b2bdirect/confirm", shadow(webView).postedUrl);
        assertEquals("order=77&sum=12.50", shadow(webView).postedBody);

        // The callback page finishing is what marks the app as logged in.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Endpoints.MOBILE_BASE_URL + "/b2bdirect/confirm");
        assertTrue(AppContext.getInstance().isLoggedIn());
    }

    @Test
    public void callbackWithoutMethodLoadsNothingAndDoesNotCrash() throws Exception {
        // As a deep link without b2b_http_method opens the page.
        MainActivity activity = host(new WebPageFragment(), callback(null));
        WebView webView = activity.findViewById(R.id.pageWebView);
        // Waits a real second past hosting, so the delayed load would have happened, before
        // checking that neither a load nor a post took place.
        long afterDelayedLoad = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > afterDelayedLoad);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertNull(shadow(webView).postedUrl);
    }
}
