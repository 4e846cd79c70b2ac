/*
 * Hosts a WebView for settings and embedded portal pages, and passes page events from
 * SettingsWebViewClient to the hosting activity through SettingsFragmentListener. onCreateView
 * chooses the URL. onViewCreated installs the clients and two JavaScript bridges, then runs
 * loadWebPage 500 ms later on the UI thread. Progress callbacks fade between the progress bar and
 * the WebView, steered by loadPending, firstLoad, taskCancelled and busy. Title and subtitle build
 * up from client callbacks and the HTMLOUT bridge, and are cleared after each notification.
 * handleBack either steps back in WebView history or tears the screen down.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.net.HttpCookie;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.constants.AppConstants;
import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.web.AndroidBridge;
import lt.lanlelin.luminor.webviewclients.SettingsWebViewClient;

/**
 * Each SettingsPageListener callback either updates local view state or forwards straight to the
 * activity listener.
 */
public class FragmentSettingsWebView extends BaseFragment implements SettingsWebViewClient.SettingsPageListener {

    private static final String TAG = FragmentSettingsWebView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private View rootView;

    /**
     * Assigned in onAttach. Every method that calls it assumes the fragment is still attached.
     */
    private SettingsFragmentListener listener;
    /**
     * title and subtitle are reset to "" after each notifyActivity, so a later page never shows
     * stale text.
     */
    private String subtitle = "";
    private String title = "";

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Set during the 500 ms delay of showErrorPage and onCloseAction, and it also mutes the
     * progress animations. onCloseAction never clears it.
     */
    private boolean busy = false;
    /**
     * The page loadWebPage opens, set once in onCreateView. setRetainInstance keeps it across
     * configuration changes.
     */
    private String url;
    /**
     * The lowercased URL last recorded by hideProgress. It stays "" until the first call.
     */
    private String currentUrl = "";

    private Animation progressFadeIn;
    private Animation progressFadeOut;
    private Animation webViewFadeIn;
    private Animation webViewFadeOut;
    /**
     * The pending 100 ms fade-in delay, or null when none is queued.
     */
    private DelayTask animationTask =  null;
    /**
     * True once a pending fade-in was cancelled, which makes the next load start skip its
     * fade-out.
     */
    private boolean taskCancelled = false;
    private boolean firstLoad = true;
    /**
     * True while waiting for a load to start (progress under 50); false while waiting for it to
     * reach 100.
     */
    private boolean loadPending = true;
    private boolean firstVisit = true;
    /**
     * Set in onPause for basket portal pages, so that onResume reloads from url.
     */
    private boolean resumeReload = false;

    /**
     * False for portal and questionnaire URLs. This stops the fade-in and the title notifications
     * from the HTML bridge.
     */
    private boolean titleEnabled = true;

    /**
     * Builds four chained fades: the WebView fade-out starts the progress fade-in and hides the
     * WebView at its end, and the WebView fade-in shows the WebView and starts the progress
     * fade-out. The explicit durations (1000 ms in, 500 ms out) override the resource values.
     */
    private void initAnimations() {
        progressFadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in_medium);
        progressFadeIn.setAnimationListener(new Animation.AnimationListener() {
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
        progressFadeIn.setDuration(1000);

        progressFadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out_medium);
        progressFadeOut.setAnimationListener(new Animation.AnimationListener() {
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
        progressFadeOut.setDuration(500);

        webViewFadeIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in_medium);
        webViewFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.startAnimation(progressFadeOut);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        webViewFadeIn.setDuration(1000);

        webViewFadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out_medium);
        webViewFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.startAnimation(progressFadeIn);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        webViewFadeOut.setDuration(500);
    }

    @SuppressLint("NewApi")
    private void initViews() {
        webView = (WebView) rootView.findViewById(R.id.wbSettings);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pSettingsProgress);

        // Paints the background colour so the area matches the screen before any page draws.
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SettingsBackground));
    }

    /**
     * Clears every cookie before applying the defaults, so only the default cookies go with this
     * request. The two login paths are POSTed with the session form, but only if keep-alive or a
     * login is active. Otherwise nothing is loaded. The check is case-sensitive on url as given.
     */
    private void loadWebPage() {
        WebUtils.getInstance().clearAllCookies(webView);
        List<HttpCookie> precookies = CookieUtils.getDefaultCookies();
        WebUtils.getInstance().applyAllCookies(webView, url, precookies);
        if (url.contains("/krepseliai/padmob/login") || url.contains("/anketa/login")) {
            if (AppContext.getInstance().isKeepAlive() || AppContext.getInstance().isLoggedIn()) {
                webView.postUrl(url, buildPostData(url));
            }
        } else {
            webView.loadUrl(url);
        }
    }

    public static FragmentSettingsWebView newInstance() {
        return new FragmentSettingsWebView();
    }

    /**
     * Forwards only while MainActivity's current fragment is a settings web view. Any exception,
     * such as a host that is not MainActivity or no activity at all, is logged instead of thrown.
     */
    private void notifyActivity(String title, String subtitle) {
        try {
            if (((MainActivity) getActivity()).getCurrentFragment() instanceof FragmentSettingsWebView) {
                listener.onEvent(title, subtitle);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    /**
     * Compares the string forms of the interfaces that clazz itself declares, so interfaces
     * declared only on superclasses don't count.
     */
    public static boolean implementsInterface(Class<?> clazz, Class<?> interfaceClass) {
        for (Class<?> c : clazz.getInterfaces()) {
            if (c.toString().equals(interfaceClass.toString())) {
                return true;
            }
        }
        return false;
    }

    // Going back is not allowed from or into login, PIN and embedded portal pages
    private boolean canGoBackTo(String url, String currentUrl) {
        return webView.canGoBack()
                && !url.contains("/home")
                && !url.contains("/auth/choose")
                && !url.contains("/settings/changepin")
                && !url.contains("/auth/pin")
                && !url.contains("/auth/login")
                && !currentUrl.contains("/auth/login")
                && !url.contains("/authentication/mobile")
                && !currentUrl.contains("/authentication/mobile")
                && !currentUrl.contains("/settings/easyloginsettings")
                && !currentUrl.contains("/krepseliai/padmob")
                && !currentUrl.contains("/krepseliai/verslui/padmob")
                && !currentUrl.contains("/krepseliai/padmob/login")
                && !currentUrl.contains("/anketa/questionnaire")
                && !currentUrl.contains("/anketa/login")
                && !currentUrl.contains("/settings/pushnotifications")
                && !url.contains("/authentication/entervasco")
                && !currentUrl.contains("/authentication/entervasco")
                && !currentUrl.contains("/easyloginactivation/activate")
                && !url.contains("/settings/predefinedstep1")
                && !url.contains("/authentication/smartid")
                && !url.contains("/settings/predefinedstep2");
    }

    /**
     * Removes the HTMLOUT bridge first so the closing page can no longer call processHTML. It then
     * tells the listener the screen closed, clears the skip-PIN flag and halts loading.
     */
    private void cleanUpWebView() {
        webView.removeJavascriptInterface("HTMLOUT");
        listener.onSettingsClosed();
        AppUserSettings.getInstance().setSkipPinCodeRequirement(false);
        webView.stopLoading();
    }

    /**
     * Returns true only when it stepped back in history; every other path cleans up and returns
     * false. Example: with history [.../settings/changepin, .../settings/x] at index 1, the
     * previous URL contains changepin, so the screen closes. At index 0 the lookup of index -1
     * fails and also closes.
     */
    public boolean handleBack() {
        boolean canGoBack = false;
        WebBackForwardList list = webView.copyBackForwardList();

        webView.getUrl();

        boolean listNullUrl = false;

        String _url = "";
        String currUrl = "";

        try {
            // A null current URL throws here and is treated like an empty history.
            _url = webView.getUrl().toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            listNullUrl = true;
        }

        if (list.getSize() > 0 && !listNullUrl) {
            int currentIndex = list.getCurrentIndex();

            try {
                WebHistoryItem item = list.getItemAtIndex(currentIndex - 1);

                currUrl = item.getUrl().toLowerCase(Locale.ENGLISH);
            } catch (Exception e) {
                cleanUpWebView();
                return false;
            }

            if (canGoBackTo(currUrl, _url)) {
                webView.goBack();
                canGoBack = true;
            } else {
                cleanUpWebView();
                return false;
            }
        } else {
            // Cleanup is guarded because it calls into the listener and the WebView, which may
            // already be torn down.
            try {
                cleanUpWebView();
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
            return false;
        }

        return canGoBack;
    }

    /**
     * Clears the cache and cookies, reapplies the defaults, then loads the current URL with a GET,
     * even for pages first reached by POST. On portal and questionnaire pages it sets needsUpdate,
     * which blocks the fade-in at 100 %. An empty URL reloads nothing.
     */
    public void reloadCurrentPage() {
        List<HttpCookie> precookies = CookieUtils.getDefaultCookies();
        String url = webView.getUrl();
        String _url = url;
        _url = _url.toLowerCase(Locale.ENGLISH);
        if (_url.contains("/krepseliai/padmob") || _url.contains("/anketa/questionnaire")) {
            AppContext.getInstance().setNeedsUpdate(true);
        }
        if (!url.contentEquals("")) {
            webView.clearCache(true);

            WebUtils.getInstance().clearAllCookies(webView);
            WebUtils.getInstance().applyAllCookies(webView, url, precookies);

            webView.loadUrl(url);
        }
    }

    // Form body for the signed session hand-over to the embedded portals
    public byte[] buildPostData(String url) {
        String session;

        // Keep-alive sessions send the easy-login token cookie; other sessions send the standard
        // session cookie.
        if (AppContext.getInstance().isKeepAlive()) {
            session = AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken");
        } else {
            session = AppUserSettings.getInstance().getCookieValue("iNORDSess");
        }

        String sign = null;

        if (url.contains("/krepseliai/padmob/login")) {
            sign = "YOUR_PADMOB_SIGN_KEY";
        } else {
            sign = "YOUR_DEFAULT_SIGN_KEY";
        }

        String userType = null;
        userType = AppUserSettings.getInstance().getCurrentCustomerType();

        String postData;
        // Only a keep-alive session with customer type P or C adds CUSTOMER_TYPE. The other two
        // branches build the same string.
        if (userType != null && (userType.equals("P") || userType.equals("C"))) {
            if (AppContext.getInstance().isKeepAlive()) {
                // Values are joined without URL encoding. Example: token abc and type P give
                // SIGN=<sign>&SESSION_TOKEN=abc&CUSTOMER_TYPE=P&SRC=Android <release> followed by
                // the fixed app label and the environment.
                postData = "SIGN=" + sign + "&SESSION_TOKEN=" + session + "&CUSTOMER_TYPE=" + userType + "&SRC=Android " + android.os.Build.VERSION.RELEASE + " DNB APP 7.1 " + AppConstants.getEnvironment();
            } else {
                postData = "SIGN=" + sign + "&SESSION_TOKEN=" + session + "&SRC=Android " + android.os.Build.VERSION.RELEASE + " DNB APP 7.1 " + AppConstants.getEnvironment();
            }
        } else {
            postData = "SIGN=" + sign + "&SESSION_TOKEN=" + session + "&SRC=Android " + android.os.Build.VERSION.RELEASE + " DNB APP 7.1 " + AppConstants.getEnvironment();
        }

        // Encoded with the platform default charset.
        return postData.getBytes();
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Switches at once with no animation. Using GONE lets onPageReady notice the hidden WebView
     * and restore it.
     */
    public void showProgress2() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTitle(String title) {
        this.title = title;
    }

    @Override
    public void showErrorPage() {
        // Calls made while busy are dropped. After 500 ms the UI thread clears busy and tells the
        // listener the page is ready. If the fragment has detached, getActivity fails and the
        // error is logged.
        if (!busy) {
            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.error_title, 0);

            busy = true;
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                try {
                                    listener.onPageReady();
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onPageReady() {
        if (firstVisit) {
            firstVisit = false;
        }

        // Restores a WebView hidden by showProgress2 or the error path.
        if (webView.getVisibility() == View.GONE) {
            showWebView();
        }

        notifyActivity(title, subtitle);
        title = "";
        subtitle = "";
    }

    @Override
    public void showProgress() {
        listener.showProgress();
    }

    @Override
    public void onCloseAction() {
        // Uses the same 500 ms hide-then-callback pattern as the error path, but leaves busy set.
        // Later error and close calls, and all progress fades, are then ignored.
        if (!busy) {
            busy = true;
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onCloseRequested();
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
            });

            thread.start();
        }
    }

    @Override
    public void onLoadStarted() {
        // Portal and questionnaire pages blank the toolbar with single spaces and switch to the
        // spinner at once instead of fading.
        if (url != null) {
            if (url.toLowerCase().contains("/krepseliai/padmob") || url.toLowerCase().contains("/anketa/questionnaire") || url.toLowerCase().contains("/anketa/login")) {
                notifyActivity(" ", " ");
                showProgress2();
            }
        }
    }

    @Override
    public void hideProgress() {
        // Records the lowercased current URL for getCurrentUrl and does not touch the progress
        // bar.
        if (webView.getUrl() != null) {
            setCurrentUrl(webView.getUrl().toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public void onSettingsPage() {
        // Marks the user logged in before the listener resets the session and opens settings.
        AppContext.getInstance().setLoggedIn(true);
        listener.onSessionReset();
        listener.onSettingsOpened();
    }

    @Override
    public void onLoginPage() {
        listener.onLoginPage();
    }

    @Override
    public void onSessionReset() {
        listener.onSessionReset();
    }

    @Override
    public void onNavigationBlocked() {
        ToastHelper.showOrUpdateToast(getContext(), getActivity().getLayoutInflater(), R.string.navigation_blocked, 2);
        onHomeRedirect();
    }

    @Override
    public void onHomeRedirect() {
        listener.onHomeRedirect();
    }

    @Override
    public void openUrlExternally(String url) {
        WebUtils.openUrl(url, getActivity());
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
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (SettingsFragmentListener) (activity);
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + "must implement OnSettingsFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance and its flags across configuration changes while the view is
        // rebuilt.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the app is in the foreground, a zero-length animation makes fragment transitions
        // instant.
        if (AppContext.isInForeground()) {
            Animation emptyAnim = new Animation() {
            };
            emptyAnim.setDuration(0);
            return emptyAnim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings_web_view, container, false);
        // When arguments are present, url comes only from "settings_url". With no arguments it
        // falls back to the easy-login settings endpoint.
        if (getArguments() != null) {
            url = getArguments().getString("settings_url");
            if (url != null) {
                if (url.toLowerCase().contains("/krepseliai/padmob") || url.toLowerCase().contains("/anketa/questionnaire") || url.toLowerCase().contains("/anketa/login")) {
                    titleEnabled = false;
                    notifyActivity(" ", " ");
                }
            }
        } else {
            url = Endpoints.EASY_LOGIN_SETTINGS_URL;
        }

        initViews();
        initAnimations();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen always drops the skip-PIN flag and switches off the notifications
        // flag.
        AppUserSettings.getInstance().setSkipPinCodeRequirement(false);
        if (AppContext.getInstance().isNotificationsEnabled()) {
            AppContext.getInstance().setNotificationsEnabled(false);
        }
    }

    @Override
    public void onPause() {
        if (webView.getUrl() != null) {
            // A basket portal page is marked for a full reload on resume, which POSTs the session
            // form again through loadWebPage.
            if (webView.getUrl().toLowerCase().contains("/krepseliai/padmob")) {
                resumeReload = true;
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeReload) {
            resumeReload = false;
            loadWebPage();
        }
    }

    /**
     * Waits 100 ms off the UI thread, then fades the WebView in. Cancelling it sets taskCancelled
     * so the next load skips its fade-out.
     */
    private class DelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            animationTask = null;
            webView.startAnimation(webViewFadeIn);
            taskCancelled = false;
        }

        @Override
        protected void onCancelled() {
            taskCancelled = true;
            animationTask = null;
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new SettingsWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: a load reports 10 %, so loadPending turns false, any queued fade-in is
                // cancelled, and the WebView fades out unless this is the first load or a fade-in
                // was cancelled. At 100 % loadPending returns to true and the delayed fade-in is
                // queued. If titleEnabled is false or needsUpdate is set, loadPending stays false
                // and later loads trigger no fades.
                if (newProgress < 50 && loadPending && !busy) {
                    loadPending = false;
                    if (animationTask != null) {
                        animationTask.cancel(true);
                        taskCancelled = true;
                    }
                    if (!firstLoad && !taskCancelled) {
                        webView.startAnimation(webViewFadeOut);
                    } else {
                        firstLoad = false;
                    }
                } else if (newProgress == 100 && !loadPending && !busy && titleEnabled && !AppContext.getInstance().isNeedsUpdate()) {
                    loadPending = true;
                    animationTask = new DelayTask();
                    animationTask.execute();
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // HTMLOUT receives page HTML through HtmlBridge.processHTML. The Android bridge is added
        // only when an activity is present.
        webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            webView.addJavascriptInterface(new AndroidBridge(activity, AppUserSettings.getInstance()), "Android");
        }


        // Delays the first load by 500 ms and runs it on the UI thread. If the fragment has
        // detached by then, the failure is logged and nothing loads.
        Thread reloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadWebPage();
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        });

        reloadThread.start();
    }

    /**
     * Called by page JavaScript on a WebView background thread, so all state changes are posted to
     * the UI thread.
     */
    public class HtmlBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            // Blocked pages are checked before any subtitle handling.
            WebUtils.startBlockedActivityIfBlocked(html, getContext());

            //get latest subtitle
            String pattern = "<meta name=\"subtitle\" content=\"(.+?)\">";
            // Requires exactly this attribute order and double quotes. Example: <meta
            // name="subtitle" content="Cards"> yields Cards after stripHtml. With no match the old
            // subtitle is kept.
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(html);
            String found = null;
            if (m.find()) {
                try {
                    found = WebUtils.stripHtml(m.group(1));
                } catch (IllegalStateException e) {
                    found = "";
                }
            }
            final String latestSubtitle = found;
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latestSubtitle != null) {
                            subtitle = latestSubtitle;
                        }
                        // Portal and questionnaire pages skip the notification, so their blank
                        // toolbar stays. Any failure during it is ignored.
                        if(titleEnabled && !webView.getUrl().contains("/krepseliai/padmob") && !webView.getUrl().contains("/anketa/questionnaire")) {
                            try {
                                notifyActivity(title, subtitle);
                                title = "";
                                subtitle = "";
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Lowercased, and "" until hideProgress first records a URL.
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Shows the page at once with no fade, used when showProgress2 or the error path hid it.
     */
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
