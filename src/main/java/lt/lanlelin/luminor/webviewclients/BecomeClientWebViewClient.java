package lt.lanlelin.luminor.webviewclients;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.util.Locale;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.CookieUtils;
import app.user.BuildConfig;
import app.user.AppUserSettings;

/**
 * Like an {@link ActivateElWebViewClient}, but used for the become client flow.
 */
public class BecomeClientWebViewClient extends WebViewClient {

    /**
     * The tag used to identify this class in logcat.
     */
    private static final String TAG = "BecomeClientWvClient";
    /**
     * Enables verbose logging in this class.
     */
    private static final boolean VERBOSE_LOGGING = false;
    /**
     * Enables trace logging in this class.
     */
    private static final boolean TRACE_LOGGING = false;
    /**
     * The callback of this client.
     */
    private final BecomeClientWebViewClient.BecomeClientCallback callback;
    /**
     * Distinguishes between major page load errors.
     */
    private boolean errorReported = false;

    /**
     * Retrives the callback this client's actions are received by
     *
     * @param callback The callback which will receive the client's actions
     */
    public BecomeClientWebViewClient(BecomeClientWebViewClient.BecomeClientCallback callback) {
        // Receives every navigation and error event. It is never null-checked, so it must not be
        // null.
        this.callback = callback;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
        // HTTP authentication requests are cancelled.
        handler.cancel();
    }

    /**
     * After any error the flag stays set for the life of this client, so later pages skip the
     * title, cookies and HTML hand-off.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // If an error was reported already, let's exit immediately!
        if (errorReported) {
            return;
        }

        // A 401 page is reported as a load error before its title is shown or its cookies are
        // stored.
        String title = view.getTitle();

        // If error has been reported, don't process anymore, but just show the error.
        if (title != null && (title.contains("401") || title.contains("Unauthorized"))) {
            errorReported = true;
            callback.onLoadError();
            return;
        }

        // Getting the title of the page
        if (title != null && !title.contentEquals("") && !title.contains("http")) {
            // And showing it
            callback.showTitle(title);
        }

        // Cookies are saved after each page that passes the checks above, so the session outlives
        // this WebView.
        String cookies = CookieManager.getInstance().getCookie(url);
        CookieUtils.storeCookies(url, cookies, TAG, false, false);

        // Passing the loaded HTML to the JavaScript interface
        view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Locale.ENGLISH keeps lowercasing stable under locales such as Turkish.
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // If we get an error page, return error.
        if (loweredUrl.contains("error.html")) {
            // Loading is stopped so the error page itself is never finished or processed.
            errorReported = true;
            callback.onLoadError();
            view.stopLoading();
            return;
        }

        // If we can check and know, that this is a correct page, let's tell AppUserSettings, that this was the case!
        if (loweredUrl.contains("/authentication/mobile")) {
            // This only ever sets the flag to true and never clears it.
            AppUserSettings
                    .getInstance()
                    .setSkipPinCodeRequirement(true);
        }

        // If we get /auth/login url, let's ask for full login again!
        if (loweredUrl.contains("/auth/login")) {
            // Handling login page
            AppContext.getInstance().setLoggedIn(false);

            // Removing full login token cookie
            AppUserSettings
                    .getInstance()
                    .removeCookie("fullLoginSessionToken");

            // Notifying the login page listener
            callback.onLoginPageShown();
        }
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // The base implementation passes main-frame errors to the deprecated overload below, which
        // reports them. Sub-resource errors are not reported.
        super.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
        if (BuildConfig.CONFIG_FLAG) {
            handler.proceed();
        } else {
            // The page is cancelled and reported as a load error. The base handler is not called.
            handler.cancel();
            errorReported = true;
            callback.onLoadError();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only "/home" is intercepted here. There is no host check, so other links load inside
        // this WebView.
        if (url.toLowerCase(Locale.ENGLISH).contains("/home")) {
            errorReported = true;
            callback.onHomePageShown();
            return true;
        }

        return false;
    }

    /**
     * Before API 23 errors arrive only through this overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // If we get an error! Old handler!
        errorReported = true;
        callback.onLoadError();
    }

    /**
     * Callbacks this client's actions are communicated by.
     */
    public interface BecomeClientCallback {
        /**
         * Shows title of the page.
         *
         * @param title title to show
         */
        void showTitle(String title);

        /**
         * Called on load error.
         */
        void onLoadError();

        /**
         * Called when settings page is loaded.
         */
        void onSettingsPageLoaded();

        /**
         * Called when login page is loaded.
         */
        void onLoginPageShown();

        /**
         * Called when home page is loaded.
         */
        void onHomePageShown();
    }
}
