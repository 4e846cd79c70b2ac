/*
 * Hosts a WebView that loads one web function chosen by the "easylogin_web_function" argument,
 * mapping it to a URL and a pageType that later governs Back handling. onCreateView binds views,
 * reads arguments and builds animations; onViewCreated then installs a PageWebViewClient, a
 * progress-driven chrome client that swaps the WebView and progress bar, two JavaScript interfaces
 * and the wallet bridge, and loads the page with freshly applied cookies. The page client reports
 * titles, errors, login and session events through the PageListener methods, while page scripts
 * call back through the HTMLOUT interface for the subtitle and close. goBackInWebView lets the
 * host activity, which must be a MainActivity, decide whether Back stays in web history or leaves,
 * using canGoBackTo's URL rules.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.net.HttpCookie;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.mobilewallet.WalletWebBridge;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.web.AndroidBridge;
import lt.lanlelin.luminor.webviewclients.PageWebViewClient;

public class WebFunctionPageFragment extends BaseFragment implements PageWebViewClient.PageListener, RefreshListener {
    private static final String TAG = "WebFunctionPageFragment";
    private static final boolean DEBUG = false;
    /**
     * Stays -1 when the argument is absent, which sends loadPageForFunction to its default case
     * with an empty URL.
     */
    private int webFunction = -1;
    /**
     * Set only by loadPageForFunction and 0 until then; canGoBackTo has special rules only for
     * values 1 to 5.
     */
    private int pageType;
    /**
     * Recorded once, at the first load start seen by the chrome client; 0 means none has been
     * recorded yet.
     */
    private long pageLoadStartTime = 0;

    /**
     * Set by showTitle and pushed to the toolbar together with subtitle by onRefresh and
     * processHTML.
     */
    private String title = "";
    private String subtitle = "";
    /**
     * Starts as the URL chosen by loadPageForFunction and is replaced by the WebView's own URL in
     * reloadCurrentPage; onResume reapplies cookies for this value.
     */
    private String url = "";
    /**
     * Lower-cased copy of the WebView's URL, updated by hideProgress.
     */
    private String currentUrl = "";
    /**
     * Lets the first load start without hiding the WebView; cleared at that first start.
     */
    private boolean initialLoad = true;
    /**
     * True between loads; the chrome client clears it at a load start below 50% and sets it again
     * at 100%.
     */
    private boolean pageFinished = true;
    /**
     * Once set by onCloseAction2, the chrome client stops swapping views, so the progress state
     * left by showProgress stays.
     */
    private boolean loadingDone = false;
    /**
     * Limits the error toast to one per fragment instance and, like loadingDone, freezes the
     * chrome client's view swaps.
     */
    private boolean toastShown = false;
    private boolean returnToSavingJourney = false;

    private ProgressBar progressBar;
    private WebView webView;
    private WalletWebBridge mobileWallet;

    /**
     * Built in setupAnimations; their listeners chain into each other so web and progress fades
     * run as pairs.
     */
    private Animation showProgressAnimation;
    private Animation hideProgressAnimation;
    private Animation showWebAnimation;
    private Animation hideWebAnimation;

    private View rootView;

    /**
     * Leaves the progress bar showing with no path back in this class except the chrome client,
     * which both callers block by setting toastShown or loadingDone first. It also clears the
     * skip-PIN requirement and calls handleDrawerBack(false) on the activity.
     */
    private void showProgress() {
        AppUserSettings.getInstance().setSkipPinCodeRequirement(false);
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        ((MainActivity) getActivity()).handleDrawerBack(false);
    }

    /**
     * Whether the web view may navigate back from page to toBackPage.
     */
    private boolean canGoBackTo(String toBackPage, String page) {
        // Both URLs are expected lower-cased, which goBackInWebView does. The checks run in order
        // and the first match decides: general rules on the target (toBackPage) or current page
        // come before the pageType rules. Example: pageType 3, current
        // ".../easylogin/payments/predefined/step3", target
        // ".../easylogin/payments/predefined/step2": no general rule matches, so the pageType 3
        // branch returns false. Any target containing "/home", including "/easylogin/home", is
        // refused immediately.
        if (webView.canGoBack()) {
            if (toBackPage.contains("/home")) {
                return false;
            } else if (toBackPage.contains("/auth/choose")) {
                return false;
            } else if (page.contains("/easylogin/home")) {
                return false;
            } else if (toBackPage.contains("/settings/changepin")) {
                return false;
            } else if (toBackPage.contains("/auth/pin")) {
                return false;
            } else if (toBackPage.contains("/auth/login")) {
                return false;
            } else if (page.contains("/auth/login") && (!toBackPage.contains("/easylogin/payments/predefined"))) {
                return false;
            } else if (toBackPage.contains("/authentication/mobile")) {
                return false;
            } else if (page.contains("/authentication/mobile")) {
                return false;
            } else if (page.contains("/settings/easyloginsettings")) {
                return false;
            } else if (toBackPage.contains("/authentication/entervasco")) {
                return false;
            } else if (page.contains("/authentication/entervasco")) {
                return false;
            } else if (page.contains("/easyloginactivation/activate")) {
                return false;
            } else if (toBackPage.contains("/authentication/smartid")) {
                return false;
            } else if (toBackPage.contains("/deposits/step2")) {
                return false;
            } else if (pageType == 1) {
                if (page.contains("/easylogin/accounts/selectaccounts")
                        || page.contains("/easylogin/accounts/overview")) {
                    return false;
                } else {
                    return true;
                }
            } else if (pageType == 2) {
                if (page.contains("/easylogin/accounts/selectaccounts")) {
                    return false;
                } else {
                    return true;
                }
            } else if (pageType == 3) {
                if (toBackPage.contains("/easylogin/payments/predefined/step2")) {
                    return false;
                } else if (toBackPage.contains("/easylogin/payments/predefined/step3")) {
                    return false;
                } else {
                    return true;
                }
            } else if (pageType == 4) {
                // Any current page under "/easylogin/payments/between" blocks Back, as do the
                // accounts overview and account selection pages.
                if (page.contains("/easylogin/accounts/overview")
                        || page.contains("/easylogin/accounts/selectaccounts")
                        || page.contains("/easylogin/payments/between")
                        || (!page.contains("/easylogin/payments/between/step2")
                        && page.contains("/easylogin/payments/between/step3"))) {
                    return false;
                } else {
                    return true;
                }
            } else if (pageType == 5) {
                // Unlike the other checks, this one compares the whole URL to LOCAL_PAYMENTS_URL
                // exactly rather than as a substring.
                if (page.contains("/localpayment/step1")
                        || page.contentEquals(Endpoints.LOCAL_PAYMENTS_URL)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // Page types other than 1 to 5 allow Back whenever no general rule refused it.
                return true;
            }
        } else {
            // With no web history, Back never stays in the WebView.
            return false;
        }
    }

    /**
     * Reading arguments passed via fragment bundle
     */
    private void readArguments() {
        // Missing keys keep the field defaults (-1 and false); the "url" argument is read
        // separately, in case 11 of loadPageForFunction.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("easylogin_web_function")) {
            webFunction = arguments.getInt("easylogin_web_function");
        }

        if (arguments != null && arguments.containsKey("return_to_saving_journey")) {
            returnToSavingJourney = arguments.getBoolean("return_to_saving_journey");
        }
    }

    /**
     * Runs whenever Back should leave the web page. With the saving-journey flag set it pops the
     * fragment back stack; otherwise it hands Back to the activity's drawer handling and clears
     * skip-PIN. Loading is stopped in both cases so a pending page does not keep loading after
     * leaving.
     */
    private void finishBackNavigation() {
        if (returnToSavingJourney) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ((MainActivity) getActivity()).handleDrawerBack(true);
            AppUserSettings.getInstance().setSkipPinCodeRequirement(false);
        }

        webView.stopLoading();
    }

    /**
     * Durations set here override the animation resources: 1000 ms for fade-ins and 500 ms for
     * fade-outs. Visibility changes sit in the start and end callbacks, so a fading view becomes
     * visible when its fade-in starts and disappears only when its fade-out ends.
     */
    private void setupAnimations() {
        showProgressAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
        showProgressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showProgressAnimation.setDuration(1000);

        hideProgressAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out);
        hideProgressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideProgressAnimation.setDuration(500);

        showWebAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
        showWebAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Showing the page starts the progress fade-out; the mirror case is in
                // hideWebAnimation below.
                progressBar.startAnimation(hideProgressAnimation);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showWebAnimation.setDuration(1000);

        hideWebAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out);
        hideWebAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.startAnimation(showProgressAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideWebAnimation.setDuration(500);
    }

    @SuppressLint("NewApi")
    private void bindViews() {
        webView = rootView.findViewById(R.id.webview);
        progressBar = rootView.findViewById(R.id.pb_page);
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.luminor_main_purple_color));
    }

    /**
     * All WebView cookies are cleared and only the default set is reapplied for the chosen URL
     * before loading, so each function starts from the same cookies. Example: webFunction 4 loads
     * PAYMENTS_BETWEEN_URL with pageType 4, which selects the pageType 4 Back rules.
     */
    private void loadPageForFunction() {
        WebUtils.getInstance().clearAllCookies(webView);
        List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
        switch (webFunction) {
            case 1: {
                // Cases 1 and 9 prefer the logged-in URL; if the session is neither logged in nor
                // keep-alive, url keeps its previous value ("" on first load).
                if (AppContext.getInstance().isLoggedIn()) {
                    url = Endpoints.ACCOUNTS_OVERVIEW_URL;
                } else if (AppContext.getInstance().isKeepAlive()) {
                    url = Endpoints.EASY_ACCOUNTS_OVERVIEW_URL;
                }

                pageType = 1;
                break;
            }

            case 2: {
                url = Endpoints.ACCOUNT_STATEMENT_URL;
                pageType = 2;
                break;
            }

            case 3: {
                url = Endpoints.PAYMENTS_PREDEFINED_URL;
                pageType = 3;
                break;
            }

            case 4: {
                url = Endpoints.PAYMENTS_BETWEEN_URL;
                pageType = 4;
                break;
            }

            case 5: {
                url = Endpoints.LOCAL_PAYMENT_URL;
                pageType = 5;
                break;
            }

            case 6: {
                url = Endpoints.PAYMENTS_OVERVIEW_URL;
                pageType = 6;
                break;
            }

            case 7: {
                url = Endpoints.DEPOSITS_OVERVIEW_URL;
                pageType = 7;
                break;
            }

            case 8: {
                url = Endpoints.CREDITS_OVERVIEW_URL;
                pageType = 8;
                break;
            }
            case 9: {
                if (AppContext.getInstance().isLoggedIn()) {
                    url = Endpoints.ACCOUNTS_SHARE_URL;
                } else if (AppContext.getInstance().isKeepAlive()) {
                    url = Endpoints.EASY_ACCOUNTS_SHARE_URL;
                }

                pageType = 9;
                break;
            }
            case 10: {
                url = Endpoints.CURRENCY_EXCHANGE_URL;
                pageType = 10;
                break;
            }

            case 11: {
                // Loads a caller-supplied URL; without a "url" argument, url keeps its previous
                // value.
                if (getArguments().containsKey("url")) {
                    url = getArguments().getString("url");
                }
                pageType = 11;
                break;
            }

            case 13: {
                // Unlike cases 1 and 9, keep-alive is checked before logged-in here.
                if (AppContext.getInstance().isKeepAlive()) {
                    url = Endpoints.EASY_PENSIONS_BALANCE_URL;
                } else if (AppContext.getInstance().isLoggedIn()) {
                    url = Endpoints.PENSIONS_BALANCE_URL;
                }
                pageType = 13;
                break;
            }
            case 15: {
                url = Endpoints.CARDS_URL;
                pageType = 15;
                break;
            }
            // Covers -1 and every unlisted value such as 12 or 14; pageType keeps its previous
            // value.
            default: {
                url = "";
                break;
            }
        }

        WebUtils.getInstance().applyAllCookies(webView, url, cookies);
        webView.loadUrl(url);
    }

    /**
     * mobileWallet exists only after onViewCreated ran with an attached activity, which this
     * method and the other wallet methods below depend on.
     */
    public void showMobileWalletPage(final int isDefault) {
        mobileWallet.sendSetDefaultResponse(isDefault);
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Swaps visibility at once, without the fade animations.
     */
    public void showWebProgress() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        ((MainActivity) getActivity()).setToolbarTitle(title, subtitle);
    }

    @Override
    public void onUrlChanged(String url) {
    }

    @Override
    public void showTitle(String pageTitle) {
        // Only stored here; the toolbar is updated later by processHTML or onRefresh.
        title = pageTitle;
    }

    @Override
    public void showErrorPage() {
        // Without an activity nothing happens and toastShown stays false, so a later error can
        // still show the toast.
        if (!toastShown) {
            if (getActivity() != null) {
                ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                        R.string.technical_problem, Toast.LENGTH_SHORT);
                toastShown = true;
                showProgress();
            }
        }
    }

    @Override
    public void onPageReady() {
    }

    @Override
    public void onCloseAction() {
        ((MainActivity) getActivity()).popBackStack();
    }

    @Override
    public void hideProgress() {
        // Only records the lower-cased URL; the visibility changes happen in the chrome client.
        if (webView != null && webView.getUrl() != null) {
            setCurrentUrl(webView.getUrl().toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public void onDepositsReached() {
        // Marks the session as logged in when this page is reached without a login
        try {
            if (((MainActivity) getActivity()).getCurrentFragment() instanceof WebFunctionPageFragment) {
                if (!AppContext.getInstance().isLoggedIn()) {
                    onSessionReset();
                    AppContext.getInstance().setLoggedIn(true);
                    ((MainActivity) getActivity()).onUserLoggedIn();
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onLoginPage() {
        // A failure to open the login page is logged, not rethrown.
        try {
            ((MainActivity) getActivity()).openLoginPage();
        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }
    }

    @Override
    public void onSessionReset() {
        // Also called from onDepositsReached; failures are logged, not rethrown.
        try {
            ((MainActivity) getActivity()).resetSession();
        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }
    }

    @Override
    public void onCloseAction2() {
        // Runs once per fragment instance; loadingDone keeps the chrome client from showing the
        // WebView again.
        if (!loadingDone) {
            loadingDone = true;
            showProgress();
        }
    }

    @Override
    public void openUrlExternally(String url) {
        WebUtils.openUrl(url, getActivity());
    }

    @Override
    public void dialPhone(String url) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isLoggingEnabled() {
        return DEBUG;
    }

    @Override
    public boolean checkArguments(Bundle arguments) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields survive configuration changes, while onCreateView
        // runs again and rebinds the views.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the app is in the foreground, a zero-duration empty animation replaces the
        // fragment transition so the change appears at once.
        if (AppContext.isInForeground()) {
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound before setupAnimations so the animation listeners have views to act on
        // when they fire.
        rootView = inflater.inflate(R.layout.web_function_page_fragment, container, false);
        bindViews();
        readArguments();
        setupAnimations();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Only the HTMLOUT interface is removed here; the skip-PIN requirement is cleared on
            // destroy as well.
            webView.removeJavascriptInterface("HTMLOUT");
        }
        AppUserSettings.getInstance().setSkipPinCodeRequirement(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the default cookies for the loaded URL without clearing existing ones; if
        // nothing has been loaded it only logs.
        if (webView != null && url != null && !url.isEmpty()) {
            List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
            WebUtils.getInstance().applyAllCookies(webView, url, cookies);
        } else {
            Log.d(TAG, "wvMain ir mURL is null. Not setting cookies in onResume");
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client, chrome client and JavaScript interfaces are installed before
        // loadPageForFunction so the first load already sees them.
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A load start is progress below 50% while the previous load has finished. On the
                // first load it only clears initialLoad; on later loads it hides the page and
                // shows the bar. Example: navigation reports 10, which hides the page, then 100,
                // which shows it again. Values from 50 to 99 are ignored, and if a load never
                // reaches 100, pageFinished stays false and further starts are ignored.
                if (newProgress < 50 && pageFinished && !toastShown && !loadingDone) {
                    pageFinished = false;
                    if (pageLoadStartTime == 0) {
                        pageLoadStartTime = System.currentTimeMillis();
                    }

                    if (!initialLoad) {
                        webView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        initialLoad = false;
                    }
                } else if (newProgress == 100 && !pageFinished && !toastShown && !loadingDone) {
                    pageFinished = true;
                    if (!loadingDone) {
                        webView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes close and processHTML to page scripts under the name HTMLOUT.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The Android bridge and wallet bridge are created only when an activity is attached.
            webView.addJavascriptInterface(new AndroidBridge(activity, AppUserSettings.getInstance()), "Android");
            mobileWallet = new WalletWebBridge(activity, webView);
        }

        loadPageForFunction();
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public boolean goBackInWebView() {
        // Returns true only when it navigated back inside the WebView; false means the fragment
        // itself handled leaving through finishBackNavigation or popBackStack. A null current URL
        // sets urlEx, which takes the else branch. At history index 0 there is no previous entry,
        // so the lookup fails and the catch ends back navigation.
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        webView.getUrl();
        boolean urlEx = false;
        String url = "";
        String urlBack = null;
        try {
            url = webView.getUrl().toLowerCase(Locale.ENGLISH);
        } catch (Exception ex) {
            urlEx = true;
        }

        if (backForwardList.getSize() > 0 && !urlEx) {
            int backIdx = backForwardList.getCurrentIndex();
            try {
                urlBack = backForwardList.getItemAtIndex(backIdx - 1).getUrl().toLowerCase(Locale.ENGLISH);
            } catch (Exception ex) {
                finishBackNavigation();
                return false;
            }

            if (canGoBackTo(urlBack, url)) {
                // Questionnaire pages pop the fragment even when the web history would allow going
                // back.
                if (url.contains("/anketa/questionnaire")) {
                    ((MainActivity) getActivity()).popBackStack();
                    return false;
                }

                webView.goBack();
                return true;
            } else {
                finishBackNavigation();
                return false;
            }
        } else {
            try {
                finishBackNavigation();
            } catch (Exception ex) {
                ErrorLogger.getInstance().logError(ex);
            }

            return false;
        }
    }

    public void reloadCurrentPage() {
        List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
        // url is replaced with the page actually shown, so later cookie work in onResume targets
        // it. The cache and cookies are cleared, the defaults reapplied and the page reloaded;
        // nothing happens when no page is loaded.
        url = webView.getUrl();
        if (url != null && !url.contentEquals("")) {
            webView.clearCache(true);
            WebUtils.getInstance().clearAllCookies(webView);
            WebUtils.getInstance().applyAllCookies(webView, url, cookies);
            webView.loadUrl(url);
        }
    }

    public void runMobileWalletAction(final int functionType) {
        mobileWallet.sendEncryptedPayloadResponse(functionType);
    }

    public void updateMobileWalletState(final int isRemoved) {
        mobileWallet.sendDeleteTokenResponse(isRemoved);
    }

    public void handleMobileWalletEvent(final int isFinished) {
        mobileWallet.sendPushTokenizeResponse(isFinished);
    }

    public class MyJavaScriptInterface {
        @JavascriptInterface
        public void close() {
            Log.e(TAG, "close()");
            // Only the cards function (15) reacts; it reloads the cards page if this fragment is
            // still the current one, and other functions only log the call.
            if (webFunction == 15) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (((MainActivity) getActivity()).getCurrentFragment() instanceof WebFunctionPageFragment) {
                                    webView.loadUrl(Endpoints.CARDS_URL);
                                }
                            } catch (Exception ex) {
                                ErrorLogger.getInstance().logError(ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }

        @JavascriptInterface
        public void processHTML(String html) {
            WebUtils.startBlockedActivityIfBlocked(html, getContext());
            // Takes the subtitle from the first meta tag written exactly in this form; the
            // non-greedy group stops at the first closing quote and bracket. Example: <meta
            // name="subtitle" content="Savings"> gives "Savings". When find fails, group throws
            // IllegalStateException and the subtitle becomes "".
            Pattern patternAdd = Pattern.compile("<meta name=\"subtitle\" content=\"(.+?)\">");
            Matcher att = patternAdd.matcher(html);
            att.find();

            try {
                subtitle = WebUtils.stripHtml(att.group(1));
            } catch (IllegalStateException ex) {
                subtitle = "";
            }

            try {
                // The toolbar shows the stored title with the new subtitle only while this
                // fragment is the current one.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (((MainActivity) getActivity()).getCurrentFragment() instanceof WebFunctionPageFragment) {
                                ((MainActivity) getActivity()).setToolbarTitle(title, subtitle);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.getInstance().logError(ex);
                        }
                    }
                });
            } catch (Exception ex) {
                ErrorLogger.getInstance().logError(ex);
            }
        }
    }

}
