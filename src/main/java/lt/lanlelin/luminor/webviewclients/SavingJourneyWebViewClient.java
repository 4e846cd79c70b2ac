package lt.lanlelin.luminor.webviewclients;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import app.user.BuildConfig;
import app.user.AppUserSettings;

/**
 * WebViewClient instance used to handle journey flow.
 */
public class SavingJourneyWebViewClient extends WebViewClient {

    /**
     * The tag used to identify this class in logcat.
     */
    private static final String TAG = "SavingJourneyWWClient";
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
    private SavingJourneyCallback callback;

    /**
     * Resolves the files directory and content resolver for intercepted "mib_sj" requests, so it
     * must not be null by then.
     */
    Context context;

    /**
     * Retrives the callback this client's actions are received by
     *
     * @param callback The callback which will receive the client's actions
     */
    public SavingJourneyWebViewClient(Context context, SavingJourneyCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * This client has no errorReported early exit, so every finished page is processed even after
     * an error.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        String cookies = CookieManager.getInstance().getCookie(url);

        // Only an "Unauthorized" title counts here, and returning early skips cookie storage and
        // onPageComplete.
        String title = view.getTitle();

        // If error has been reported, don't process anymore, but just show the error.
        if (title != null && title.contains("Unauthorized")) {
            errorReported = true;
            callback.onLoadError();
            return;
        }

        // Calling app logged in listener
        callback.onSettingsOpened();

        // Locale.ENGLISH keeps lowercasing stable under locales such as Turkish.
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // Checking if settings page is loaded
        if (loweredUrl.contains("/settings/easyloginsettings") || loweredUrl.contains("/settings/predefinedpayments")
                || loweredUrl.contains("/settings/pushnotifications")) {

            // A settings URL that also contains "/auth/login" is not reported as loaded settings.
            if (!loweredUrl.contains("/auth/login")) {

                // onResumeRequired runs before onProfileSettingsLoaded whenever the app is not
                // marked logged in.
                if (!AppContext.getInstance().isLoggedIn())
                    callback.onResumeRequired();

                // Calling app logged in listener
                callback.onProfileSettingsLoaded();
            }
        }


        // The match runs on the lowercased URL, so the dialog marker is matched regardless of
        // case.
        if (loweredUrl.contains("#home&ui-state=dialog")) {
            callback.onDialogShown();
        }

        CookieUtils.storeCookies(url, cookies, TAG, false, false);

        // This is the last callback for every page whose title has no "Unauthorized".
        callback.onPageComplete();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        view.getTitle();

        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // The page keeps loading, and its onPageFinished still runs because that method does not
        // read the flag.
        if (loweredUrl.contains("error.html")) {
            errorReported = true;
            callback.onLoadError();
            return;
        }

        // If we can check and know, that this is a correct page, let's tell AppUserSettings, that this was the case!
        if (loweredUrl.contains("/authentication/mobile")) {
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
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Main-frame errors are passed on to the empty overload below, so load errors never reach
        // the callback in this client.
        super.onReceivedError(webView, request, error);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (BuildConfig.CONFIG_FLAG) {
            handler.proceed();
        } else {
            // The page is cancelled without notifying the callback.
            handler.cancel();
        }
    }

    @Override
    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A request is served from local files when "mib_sj" appears anywhere in its URL.
        if (request.getUrl().toString().contains("mib_sj")) {

            InputStream ims = null;
            String pathOfFile = "/";
            try {
                pathOfFile += request.getUrl().toString().substring(request.getUrl().toString().lastIndexOf(context.getFilesDir().getAbsolutePath()) + 1);

                // Only files inside the app's files directory may be served
                File file = new File(pathOfFile);
                // Canonical paths resolve ".." and symlinks. The trailing separator stops a
                // sibling such as "files2" from matching the prefix.
                if (!file.getCanonicalPath().startsWith(context.getFilesDir().getCanonicalPath() + File.separator)) {
                    return super.shouldInterceptRequest(view, request);
                }

                // Opening the file from the app's files directory
                ims = new FileInputStream(file);

                // Find the MIME type of the file
                ContentResolver cR = context.getContentResolver();
                // The MIME type comes from the request URI, not the resolved file.
                String type = cR.getType(Uri.parse(request.getUrl().toString()));

                // Tell the webview the MIME type of the file
                WebResourceResponse response = new WebResourceResponse(type, "UTF-8", ims);

                // The webview reads the stream later, so it must stay open
                ims = null;
                // The WebView now owns the stream. Nulling ims above keeps finally from closing
                // it.
                return response;
            } catch (Exception ex) {
                // Any failure, including a missing file, is logged and the request falls back to
                // normal loading.
                ErrorLogger.getInstance().logError(ex);
            } finally {
                try {
                    // This only closes a stream that was opened but not handed to the WebView.
                    if (ims != null)
                        ims.close();
                } catch (Exception ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String loweredUrl = url.toLowerCase(Locale.ENGLISH);

        // No network connection
        if (!AppContext.getInstance().isNetworkAvailable()) {

            // With no network every navigation is cancelled, calling onHomeRedirect before
            // onLogout.
            callback.onHomeRedirect();

            callback.onLogout();

            // Setting error
            errorReported = true;

            return true;
        }

        // If /home called upon a setup/easyLogin flow
        if (loweredUrl.contains("/home")) {
            // Any URL containing "/home", even inside a longer path, redirects home and cancels
            // the navigation.
            errorReported = true;
            callback.onHomeRedirect();
            return true;
        } else if (!Endpoints.getIbHost().equals(Uri.parse(loweredUrl).getHost())) {
            // URLs off the bank host, which also serves the savings journey, open externally.
            errorReported = true;
            callback.openExternalUrl(url);
            return true;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Below API 21 this overload does the same job as the one above, working on the URL
        // string.
        if (url.contains("mib_sj")) {
            InputStream ims = null;
            String pathOfFile = "/";
            try {
                // Uses the same path derivation and fallback as the newer overload.
                pathOfFile += url.substring(url.lastIndexOf(context.getFilesDir().getAbsolutePath()) + 1);

                // Only files inside the app's files directory may be served
                File file = new File(pathOfFile);
                if (!file.getCanonicalPath().startsWith(context.getFilesDir().getCanonicalPath() + File.separator)) {
                    return super.shouldInterceptRequest(view, url);
                }

                // Opening the file from the app's files directory
                ims = new FileInputStream(file);

                // Find the MIME type of the file
                ContentResolver cR = context.getContentResolver();
                String type = cR.getType(Uri.parse(url));

                // Tell the webview the MIME type of the file
                WebResourceResponse response = new WebResourceResponse(type, "UTF-8", ims);

                // The webview reads the stream later, so it must stay open
                ims = null;
                return response;
            } catch (Exception ex) {
                ErrorLogger.getInstance().logError(ex);
            } finally {
                try {
                    if (ims != null)
                        ims.close();
                } catch (Exception ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }

        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // HTTP authentication requests are cancelled.
        handler.cancel();
    }

    /**
     * Callbacks this client's actions are communicated by.
     */
    public interface SavingJourneyCallback {
        /**
         * Show the title of the page.
         *
         * @param title title to show
         */
        void showTitle(String title);

        /**
         * Called on load error.
         */
        void onLoadError();

        /**
         * Called when external url needs to be opened.
         */
        void openExternalUrl(String url);

        /**
         * Called when page loading completes.
         */
        void onPageComplete();

        /**
         * Called when a page has finished loading without an authorization error.
         */
        void onSettingsOpened();

        /**
         * Called when a settings page is loaded while not logged in.
         */
        void onResumeRequired();

        /**
         * Called when settings page is loaded.
         */
        void onSettingsPageLoaded();

        /**
         * Called when profile settings is loaded.
         */
        void onProfileSettingsLoaded();

        /**
         * Called when login page is loaded.
         */
        void onLoginPageShown();

        /**
         * Called when retry is required.
         */
        void onRetryRequired();

        /**
         * Called upon logout.
         */
        void onLogout();

        /**
         * Called when home page is loaded.
         */
        void onHomeRedirect();

        /**
         * Called when dialog is shown.
         */
        void onDialogShown();
    }
}
