package lt.lanlelin.luminor.web;

import app.user.AppUserSettings;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import lt.lanlelin.luminor.activities.MainActivity;

/** Hosts a screen in MainActivity as the home tiles do, and waits for its background work. */
public final class WebTestHost {

    private WebTestHost() {
    }

    public static MainActivity host(Fragment fragment, Bundle args) {
        // The home screen reads the language the first start stored.
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(fragment, args, 2);
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls up to five seconds, running the main looper between tries. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static ShadowPageWebView shadow(WebView webView) {
        return Shadow.extract(webView);
    }

    /** A page's image at url failing to load: a sub-resource error, not one of the page itself. */
    public static void failImage(WebViewClient client, WebView web, String url) {
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? false : null);
        client.onReceivedError(web, image, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }
}
