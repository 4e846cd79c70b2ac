package lt.lanlelin.luminor.webviewclients;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.CookieUtils;
import app.user.BuildConfig;
import app.user.AppUserSettings;

/**
 * WebViewClient instance used to handle PIN code unblock flow.
 */
public class PinCodeUnblockWebViewClient extends WebViewClient {

    /**
     * The tag used to identify this class in logcat.
     */
    private static final String TAG = "PINCodeUnblockWVC";
    /**
     * If true verbose logging is enabled in this class.
     */
    private static final boolean VERBOSE_LOGGING = false;
    /**
     * If true trace logging is enabled in this class.
     */
    private static final boolean TRACE_LOGGING = false;

    /**
     * Distinguishes between major page load errors.
     */
    private boolean errorReported = false;

    /**
     * The callback of this client.
     */
    private PinCodeUnblockCallback callback;

    /**
     * Retrieves the callback this client's actions are received by
     *
     * @param callback The callback which will receive the client's actions
     */
    public PinCodeUnblockWebViewClient(PinCodeUnblockCallback callback) {
        // Receives every navigation and error event. It is never null-checked, so it must not be
        // null.
        this.callback = callback;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // HTTP authentication requests are cancelled.
        handler.cancel();
    }

    /**
     * After an error the flag stays set until the next page starts, so the failed page skips login
     * state, offline mode, cookies and the HTML hand-off.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // If an error was reported already, let's exit.
        if (errorReported) {
            return;
        }

        // A 401 page is reported as a load error before any of the settings side effects run.
        String title = view.getTitle();

        // If error has been reported, don't process anymore, but just show the error.
        if (title != null && (title.contains("401") || title.contains("Unauthorized"))) {
            errorReported = true;
            callback.onLoadError();
            return;
        }

        // Locale.ENGLISH keeps lowercasing stable under locales such as Turkish.
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // Checking if settings page is loaded
        if (loweredUrl.contains("/settings/easyloginsettings")) {
            // Seems like user is logged in, so user can use app
            AppContext.getInstance().setLoggedIn(true);

            // Calling app logged in listener
            callback.onSettingsPageLoaded();

            // Enable offline mode
            AppContext.getInstance().setOfflineMode(true);

            // Notifying the unblock listener
            callback.onUnblockSettings();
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
        // A new page starts with a clean error state.
        errorReported = false;

        // Locale.ENGLISH keeps lowercasing stable under locales such as Turkish.
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // If we get an error page loaded
        if (loweredUrl.contains("error.html")) {
            // The page keeps loading, but the flag makes its later onPageFinished do nothing.
            // onPageLoadStarted is skipped for it.
            errorReported = true;
            callback.onLoadError();
            return;
        }

        // If we can check and know, that this is a correct page, let's tell AppUserSettings, that this was the case!
        if (loweredUrl.contains("/authentication/mobile")) {
            // This only ever sets the flag to true and never clears it.
            AppUserSettings.getInstance().setSkipPinCodeRequirement(true);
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

        // Calling listener
        callback.onPageLoadStarted();
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are reported; sub-resource failures are ignored.
        if (!request.isForMainFrame()) {
            return;
        }
        errorReported = true;
        callback.onLoadError();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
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
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // If /home called upon a setup/easyLogin flow
        if (loweredUrl.contains("/home")) {
            // Any URL containing "/home", even inside a longer path, ends the flow. The flag makes
            // onPageFinished ignore the aborted page.
            errorReported = true;
            callback.onHomePageShown();
            return true;
        } else if (Uri.parse(url).getHost() == null
                || !Uri.parse(url).getHost().equalsIgnoreCase(Endpoints.getIbHost())) {
            // The host test compares the URL's host. URLs on other hosts go to openLink, and
            // returning true keeps them out of this view.
            errorReported = true;
            callback.openLink(url);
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
    public interface PinCodeUnblockCallback {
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
         * Called when link is opened.
         */
        void openLink(String url);

        /**
         * Called when unblock starts.
         */
        void onUnblockStarted();

        /**
         * Called when the unblock flow reaches the settings page.
         */
        void onUnblockSettings();

        /**
         * Called when page load starts.
         */
        void onPageLoadStarted();

        /**
         * Called when settings page is loaded.
         */
        void onSettingsPageLoaded();

        /**
         * Called when login page is shown.
         */
        void onLoginPageShown();

        /**
         * Called when home page is shown.
         */
        void onHomePageShown();
    }
}
