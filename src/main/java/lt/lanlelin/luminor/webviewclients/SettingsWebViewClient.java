/*
 * Runs the page lifecycle of a settings-area WebView and reports each event to a
 * SettingsPageListener. onPageStarted clears pageFailed and handles error, close,
 * questionnaire-close and login URLs. onPageFinished reports settings pages, shows the title,
 * stores cookies and passes the HTML to HTMLOUT. shouldOverrideUrlLoading blocks navigation while
 * offline, turns home links into a home redirect, and sends documents from the KREPSELIAI pages
 * and off-host links outside the app. Request interception can also set pageFailed, from the
 * WebView's background thread, when a /krepseliai/padmob/close request passes through.
 */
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
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.CookieUtils;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import app.user.BuildConfig;

public class SettingsWebViewClient extends WebViewClient {
    private static final String TAG = "SettingsWebViewClient";
    private static final boolean debugEnabled = false;
    private static final boolean verboseEnabled = false;

    private SettingsPageListener listener = null;
    /**
     * Set by every error, close, home and external-open path and reset when a page starts. Once
     * true, onPageFinished stops early except on /krepseliai/padmob pages.
     */
    private boolean pageFailed = false;

    public SettingsWebViewClient(SettingsPageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials are never supplied; every HTTP auth challenge is cancelled.
        handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url){

        // The padmob exception lets those pages finish even after a failure was flagged, for
        // example after shouldInterceptRequest saw a /krepseliai/padmob/close request.
        if (pageFailed && !url.toLowerCase().contains("/krepseliai/padmob")) {
            return;
        }
        String currentPageTitle = view.getTitle();
        // error 401
        if (currentPageTitle!=null) {
            if (currentPageTitle.contains("401") || currentPageTitle.contains("Unauthorized")) {
                pageFailed = true;
                listener.showErrorPage();
                return;
            }
        }
        // Progress is hidden only after the 401 check, so the early returns above leave the
        // progress indicator untouched.
        listener.hideProgress();
        String urlLowered = url.toLowerCase(Locale.ENGLISH);
        // Settings pages count only when the URL is not also a login URL. When the app is not
        // marked logged in, progress is shown again right after being hidden, before
        // onSettingsPage runs.
        if((urlLowered.contains("/settings/easyloginsettings")
                || urlLowered.contains("/settings/predefinedpayments") ||
                urlLowered.contains("/settings/pushnotifications")) &&  !urlLowered.contains("/auth/login")){
            if(!AppContext.getInstance().isLoggedIn()){
                listener.showProgress();
            }
            listener.onSettingsPage();
        }
        if(currentPageTitle!=null) {
            // Empty titles and titles containing http, such as a raw URL, are not shown.
            if (currentPageTitle != null && !currentPageTitle.contentEquals("") && !currentPageTitle.contains("http")) {
                listener.showTitle(currentPageTitle);
            }
        }
        // Cookies are stored only for pages that passed the failure and 401 checks.
        CookieUtils.storeCookies(url, CookieManager.getInstance().getCookie(url), TAG, false, false);
        // pass the page HTML to the JavaScript interface
        view.loadUrl(
                "javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        // Runs after the HTML script is queued; that script runs asynchronously, so processHTML
        // may arrive later.
        listener.onPageReady();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        String currentPageTitle = view.getTitle();

        String urlLowered = url.toLowerCase(Locale.ENGLISH);
        // Cleared on every start; the checks below may set it again straight away.
        pageFailed = false;

        if(urlLowered.contains("error.html")){
            pageFailed = true;
            listener.showErrorPage();
            return;
        }

        // This close URL marks the load as failed, so its onPageFinished does nothing. It then
        // closes and skips the remaining checks, including onLoadStarted.
        if( urlLowered.contains("/krepseliai/padmob/close") ){
            pageFailed = true;
            listener.onCloseAction();
            return;
        }

        // Unlike the close URL above, this one falls through, so the skip-PIN, login and
        // onLoadStarted handling still run for it.
        if(urlLowered.contains("anketa/close")){
            pageFailed = true;
            listener.onHomeRedirect();
        }


        // This client only sets skip-PIN to true and never clears it.
        if(urlLowered.contains("/authentication/mobile")){
            AppUserSettings.getInstance().setSkipPinCodeRequirement(true);
        }

        // Reaching the login page clears the logged-in state and removes the fullLoginSessionToken
        // cookie before the listener is told.
        if(urlLowered.contains("/auth/login")){
            AppContext.getInstance().setLoggedIn(false);
            AppUserSettings.getInstance().removeCookie("fullLoginSessionToken");
            listener.onLoginPage();

        }
        // Reached on every start except error.html and the padmob close URL.
        listener.onLoadStarted();
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
        // Subresource errors are ignored; only a main-frame failure shows the error page.
        if (!request.isForMainFrame()) {
            return;
        }
        pageFailed = true;
        listener.showErrorPage();
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // This overload carries no frame information, so every error it reports counts as a page
        // failure.
        pageFailed = true;
        listener.showErrorPage();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if(BuildConfig.CONFIG_FLAG){
            handler.proceed();
        }else {
            handler.cancel();
            pageFailed = true;
            listener.showErrorPage();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        String urlLowered = url.toLowerCase(Locale.ENGLISH);
        // Being offline takes precedence over every other rule: the listener gets a home redirect
        // followed by a blocked-navigation notice, and nothing loads.
        if(!AppContext.getInstance().isNetworkAvailable()){
            listener.onHomeRedirect();
            listener.onNavigationBlocked();
            pageFailed = true;
            return true;
        }

        // Any URL whose path or query contains /home is turned into a home redirect instead of
        // loading.
        if(urlLowered.contains("/home")) {
            pageFailed = true;
            listener.onHomeRedirect();
            return true;
        }
        // Document links open externally only while the current page is under KREPSELIAI_URL and
        // the target is not that exact URL; the padmob login and close URLs stay inside. The
        // current URL is matched as written, while the target is lowercased before both tests.
        if(view!=null && view.getUrl()!=null) {
            String vUrl = view.getUrl();
            if (vUrl.contains(Endpoints.KREPSELIAI_URL) && !urlLowered.equals(Endpoints.KREPSELIAI_URL)) {
                if(!urlLowered.contains("/krepseliai/padmob/login")
                        && !urlLowered.contains("/krepseliai/padmob/close")) {
                    // documents are opened outside the app
                    if (urlLowered.contains("document.aspx")
                            || urlLowered.contains("menuclicked")
                            || urlLowered.contains("doctname")) {
                        pageFailed = true;
                        listener.openUrlExternally(url);
                        return true;
                    }
                }
            }
        }


        // URLs starting with this fixed prefix always open externally, before the host rule below
        // is reached.
        if(urlLowered.startsWith("https://bank.example")){
            pageFailed = true;
            listener.openUrlExternally(url);
            return true;
        }


        // A missing host or path becomes an empty string, so tel: and similar URLs open externally
        // unless their path contains one of the two allowed segments. The host must equal the IB
        // host exactly, ignoring case, so a.h opens externally for host h. Padmob and
        // questionnaire paths stay in the WebView on any host.
        Uri parsedUri = Uri.parse(url);
        String urlHost = parsedUri.getHost() == null ? "" : parsedUri.getHost();
        String urlPath = parsedUri.getPath() == null ? "" : parsedUri.getPath().toLowerCase(Locale.ENGLISH);
        if(!urlHost.equalsIgnoreCase(Endpoints.getIbHost())
                && !urlPath.contains("/krepseliai/padmob")
                && !urlPath.contains("/anketa/questionnaire") ) {
            pageFailed = true;
            listener.openUrlExternally(url);
            return true;
        }
        return false;
    }
    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Called for every request, including subresources, so the close flag can be set by
        // requests that are not top-level navigations. Both overloads return the superclass
        // result, so no response is replaced.
        WebResourceRequest req = request;
        if(req.getUrl().toString().contains("/krepseliai/padmob/close")){
            pageFailed = true;
        }
        return super.shouldInterceptRequest(view, request);
    }
    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        // Older overload with the same rule as the one above.
        if(url.contains("/krepseliai/padmob/close")){
            pageFailed = true;
        }
        return super.shouldInterceptRequest(view, url);
    }

    public interface SettingsPageListener{
        void openUrlExternally(String url);
        void onSessionReset();
        void onLoginPage();
        void onPageReady();
        void onHomeRedirect();
        void onCloseAction();
        void onNavigationBlocked();
        void onSettingsPage();

        void showTitle(String title);
        void showProgress();
        void hideProgress();
        void showErrorPage();

        void onLoadStarted();
    }
}
