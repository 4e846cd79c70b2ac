/*
 * Runs a WebView's page lifecycle and reports each event to a PageListener. onPageStarted clears
 * the shared pageFailed flag and reacts to error, close and login URLs. onPageFinished shows the
 * page title, stores cookies and passes the page HTML to the JavaScript interface named HTMLOUT.
 * shouldOverrideUrlLoading keeps links on the internet-banking host inside the view and sends
 * other links out. Error callbacks, a 401 title and every navigation taken out of the view set
 * pageFailed, after which onPageFinished only hides progress. Several URL substrings switch the
 * global skip-PIN-code setting in AppUserSettings.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.util.Locale;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.CookieUtils;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import app.user.BuildConfig;

public class PageWebViewClient extends WebViewClient {
    private static final String TAG = "f";

    private static final boolean debugEnabled = false;
    private static final boolean verboseEnabled = false;
    final String javascriptCloseScript = "javascript:myFunction = function(){ HTMLOUT.close(); }; window.close = myFunction;";


    private PageListener listener = null;
    /**
     * Shared by every callback below. It is set by any error, by a 401 title and by any navigation
     * taken away from the WebView, and only onPageStarted clears it.
     */
    private boolean pageFailed = false;

    public PageWebViewClient(PageListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
        // Credentials are never supplied; every HTTP auth challenge is cancelled.
        handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url){
        // route window.close() to the JavaScript interface
        view.loadUrl(javascriptCloseScript);

        // Progress is hidden before the pageFailed check, so the spinner also goes away for failed
        // pages.
        listener.hideProgress();

        String currentPageTitle = view.getTitle();
        String urlLowered = url.toLowerCase(Locale.ENGLISH);
        // pageFailed is reset in onPageStarted, so after a failure the steps below are skipped
        // until the next page starts.
        if (pageFailed) {
            return;
        }
        // Skip-PIN is only ever switched on here. onPageStarted has already set it for this load,
        // so these pages override a false set there; for example, .../Mobile/Deposits/Step2?x=1
        // lowercases to a match on the second substring and sets it true.
        if(urlLowered.contains("signtemplate") ||
                urlLowered.contains("/mobile/deposits/step2")){
            AppUserSettings.getInstance().setSkipPinCodeRequirement(true);
        }
        if (currentPageTitle!=null) {
            // A title containing 401 or Unauthorized counts as an auth failure. The flag and the
            // early return skip the deposits check, the title, cookies, HTML hand-off and
            // onPageReady.
            if (currentPageTitle.contains("401") || currentPageTitle.contains("Unauthorized")) {
                pageFailed = true;
                listener.showErrorPage();
                return;
            }
        }

        // Every candidate path is lowercased, so the match ignores case. The questionnaire path
        // counts only when the URL is not also a login URL:
        // .../auth/login?returnUrl=/anketa/questionnaire contains both and is not reported.
        if( urlLowered.contains(Endpoints.LOCAL_PAYMENT_STEP1_PATH.toLowerCase(Locale.ENGLISH))
                || urlLowered.contains("/mobile/easylogin/predefinedtemplatelocalpayment/step1".toLowerCase(Locale.ENGLISH))
                || urlLowered.contains("mobile/b2bdirect".toLowerCase(Locale.ENGLISH))
                || urlLowered.contains("/mobile/aml".toLowerCase(Locale.ENGLISH))
                ||  (urlLowered.contains("/anketa/questionnaire".toLowerCase(Locale.ENGLISH))
                    && !urlLowered.contains("/auth/login") )
        ){
            listener.onDepositsReached();
        }
        if(currentPageTitle!=null) {
            // Empty titles and titles containing http, such as a raw URL, are not passed on.
            if (currentPageTitle != null && !currentPageTitle.contentEquals("") && !currentPageTitle.contains("http")) {
                listener.showTitle(currentPageTitle);
            }
        }

        // Cookies are stored only for pages that got past the failure checks above.
        CookieUtils.storeCookies(url, CookieManager.getInstance().getCookie(url), TAG, false, false);
        // pass the page HTML to the JavaScript interface
        view.loadUrl(
                "javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        // onPageReady runs last, after the HTML script has been queued. The script runs
        // asynchronously, so processHTML may arrive after this call.
        listener.onPageReady();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        String urlLowered = url.toLowerCase(Locale.ENGLISH);
        // Reset first so that every new load starts clean; a later error or 401 for this load sets
        // it again.
        pageFailed = false;
        // A URL containing error.html is reported as a failure, and the remaining checks,
        // including onUrlChanged, are skipped.
        if(urlLowered.contains("error.html")){
            pageFailed = true;
            listener.showErrorPage();
            return;
        }

        if(urlLowered.contains("anketa/close")){
            listener.onCloseAction2();
        }
        // Unlike onPageFinished, this sets skip-PIN both ways on every start, so it stays true
        // only while one of these three pages, or a page onPageFinished marks, is loading.
        if(urlLowered.contains("/authentication/mobile")
                || urlLowered.contains("/payments/local/step3")
                || urlLowered.contains("/cardactivate/confirm")){
            AppUserSettings.getInstance().setSkipPinCodeRequirement(true);
        }else{
            AppUserSettings.getInstance().setSkipPinCodeRequirement(false);
        }
        // Reaching the login page ends the session locally: the logged-in state is cleared and the
        // stored fullLoginSessionToken cookie is removed before the listener is told.
        if(urlLowered.contains("/auth/login")){
            AppContext.getInstance().setLoggedIn(false);
            AppUserSettings.getInstance().removeCookie("fullLoginSessionToken");
            listener.onLoginPage();
        }
        // The listener receives the lowercased URL, not the original.
        listener.onUrlChanged(urlLowered);
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload also reports subresource errors. Only main-frame failures replace the page
        // with the error view.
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

        // Checked case-sensitively on the raw URL, before lowercasing. Setting pageFailed means
        // any onPageFinished before the next onPageStarted does nothing past hiding progress.
        if(url.contains("ReturnToSellerWithRedirect")) {
            pageFailed = true;
            listener.openUrlExternally(url);
            return true;
        }
        String urlLowered = url.toLowerCase(Locale.ENGLISH);
        // Any URL whose path or query contains /home is not loaded; the listener's close action
        // runs instead.
        if(urlLowered.contains("/home") || urlLowered.contains("/easylogin/home")) {
            pageFailed = true;
            listener.onCloseAction2();
            return true;
        }
        // Links off the host leave the app: tel: links go to the dialer and everything else to an
        // external handler. Returning false lets the WebView load same-host URLs itself.
        if(!isIbHost(url)) {
            pageFailed = true;
            if(urlLowered.contains("tel:")){
                listener.dialPhone(url);
            }else {
                listener.openUrlExternally(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Matches the host without regard to case and also accepts subdomains. With ibHost h, both a.h
     * and H match, but xh does not, because the suffix must begin with a dot. URLs that have no
     * parsed host, such as tel:, return false.
     */
    private static boolean isIbHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ENGLISH);
        String ibHost = Endpoints.getIbHost().toLowerCase(Locale.ENGLISH);
        return host.equals(ibHost) || host.endsWith("." + ibHost);
    }

    public interface PageListener {
        void openUrlExternally(String url);
        void onSessionReset();
        void onLoginPage();
        void onPageReady();
        void onDepositsReached();
        void onCloseAction();
        void onCloseAction2();
        void onUrlChanged(String url);

        void showTitle(String title);
        void hideProgress();
        void showErrorPage();
        void dialPhone(String url);
    }
}
