/*
 * Shows a savings web page in a WebView and keeps the host activity's toolbar, progress bar and
 * back navigation in step with it. Before a load, the session cookies are rebuilt from stored user
 * settings. A WebChromeClient watches load progress. It fades the page out while a new page loads.
 * At 100% it fades the page back in after a short background delay and asks the page to send its
 * HTML to a bridge that extracts a subtitle. A second JavaScript bridge lets the page open a goal
 * operation page or start an image picker, and proceedImage turns a picked image into a saved file
 * whose path goes back to the page. Callbacks from SavingJourneyWebViewClient drive title updates,
 * error handling, login state and navigation on MainActivity, and the title and subtitle fields
 * are shared by all of these paths.
 */
package lt.lanlelin.luminor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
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
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.webviewclients.SavingJourneyWebViewClient;

public class SavingJourneyFragment extends BaseFragment implements SavingJourneyWebViewClient.SavingJourneyCallback {

    private static final String TAG = "SavingJourneyFragment";
    /**
     * Gates the Log.d calls throughout the class; isLoggingEnabled reports the same value to the
     * base class.
     */
    private static boolean debug;
    private View rootView;
    WebView webView;
    RelativeLayout layout;
    private ProgressBar progressBar;
    private Animation fadeIn;
    private Animation fadeOut;
    private Animation webFadeIn;
    private Animation webFadeOut;
    private String goalId;
    /**
     * True until the first progress report under 50, so only the very first load skips the web
     * fade-out.
     */
    private boolean firstLoad = true;
    private String title = "";
    private String subtitle = "";
    /**
     * The delay task started when progress reaches 100; it is null when none is pending, and a new
     * load cancels it.
     */
    private FinishTask photoTask = null;
    /**
     * Set when the delay task is cancelled, so the next load skips the fade-out; onPostExecute
     * clears it again.
     */
    private boolean cancelled = false;
    /**
     * True between loads. It turns false at the first progress report under 50 and true again at
     * 100, so each phase runs once per load.
     */
    private boolean ready = true;
    /**
     * Set by onLoadError or onResumeRequired and not cleared anywhere in this class; after that,
     * progress handling and further error handling stop.
     */
    private boolean errorShown = false;
    private boolean pending = true;
    /**
     * Target of loadPage and the URL passed to applyAllCookies; it starts empty, so onCreateView
     * sets it before the first loadPage.
     */
    private String currentUrl = "";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (debug) Log.d(TAG, "onCreateView: ");
        // The order matters: initViews needs rootView, the progress callbacks use the animations,
        // and refreshSession applies cookies for currentUrl, which must be set before loadPage.
        rootView = inflater.inflate(R.layout.fragment_savings_journey, container, false);
        initViews();
        initializeAnimations();
        setCurrentUrl(Endpoints.SAVINGS_JOURNEY_URL);
        loadPage();
        return rootView;
    }

    private void initViews() {
        if (debug) Log.d(TAG, "initViews: ");
        layout = rootView.findViewById(R.id.rellay);
        webView = rootView.findViewById(R.id.savingsWebView);
        // This fragment is passed as the client's callback, and the callback methods near the end
        // of the class are its handlers.
        webView.setWebViewClient(new SavingJourneyWebViewClient(getContext(), this));
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (debug) Log.d(TAG, "progress: " + newProgress);
                // A new load is detected at the first progress value under 50 while ready is true;
                // e.g. reports of 10 then 30 run this block once, at 10, because ready is then
                // false.
                if ((newProgress < 50) && (ready) && (!errorShown)) {
                    ready = false;
                    if (debug) Log.d(TAG, "progress: < 100");
                    if (photoTask != null) {
                        photoTask.cancel(true);
                        cancelled = true;
                    }
                    // firstLoad is cleared here, so only the first load and loads that interrupted
                    // the delay task skip the fade-out animation.
                    if (firstLoad || cancelled) {
                        firstLoad = false;
                    } else {
                        webView.startAnimation(webFadeOut);
                    }
                } else if ((newProgress == 100) && (!ready) && (!errorShown) && (!AppContext.getInstance().isNeedsUpdate())) {
                    if (debug) Log.d(TAG, "pageReached100()");
                    ready = true;
                    if (debug) Log.d(TAG, "progress: 100");
                    // The task waits 100 ms off the UI thread and then fades the page in from
                    // onPostExecute.
                    photoTask = new FinishTask();
                    photoTask.execute();
                    // Hand the page HTML to the HTMLOUT bridge to read the subtitle
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (debug) Log.d(TAG, "onReceivedTitle() title=" + title);
                try {
                    String newTitle = view.getTitle();
                    // Empty titles, titles containing "http", and titles that start with {{ or end
                    // with }} are ignored, so "{{goal.name}}" leaves the previous title in place.
                    if ((newTitle != null) && (newTitle.length() > 0) && !newTitle.contains("http") && !newTitle.startsWith("{{") && !newTitle.endsWith("}}")) {
                        if (debug)
                            Log.d(TAG, "onReceivedTitle() updateTitle() newTitle=" + newTitle + "; mPageSubtitle=" + subtitle);
                        showTitle(newTitle);
                        // Pushes the stored title at once; the subtitle may still be empty until
                        // processHTML runs.
                        updateTitle(SavingJourneyFragment.this.title, subtitle);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the two bridges below and for the javascript: URLs this class
        // loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        // HTMLOUT is called by the javascript: URL in onProgressChanged; Android exposes
        // proceedGoalOperation and addPhoto to the page.
        webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
        webView.addJavascriptInterface(new AndroidBridge(), "Android");
        progressBar = rootView.findViewById(R.id.progressBar2);
        // Seeds the stored title with a localized notice text until a page title arrives.
        showTitle(AppContext.getInstance().getLocalizedText(R.string.NotifyInfo));
    }

    /**
     * Builds four animations that pair the web view with the progress bar. Fading the page out
     * starts the progress bar fading in, and fading the page in starts the progress bar fading
     * out, so one shows while the other hides.
     */
    private void initializeAnimations() {
        if (debug) Log.d(TAG, "initializeAnimations()");
        fadeIn = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(), R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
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
        // setDuration overrides the resource's duration: 1000 ms for both fade-ins, 500 ms for
        // both fade-outs.
        fadeIn.setDuration(1000);

        fadeOut = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(), R.anim.fade_out);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        fadeOut.setDuration(500);

        webFadeIn = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(), R.anim.fade_in);
        webFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.startAnimation(fadeOut);
                webView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        webFadeIn.setDuration(1000);

        webFadeOut = AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(), R.anim.fade_out);
        webFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so onPageComplete, which only calls showWebView for
                // GONE, leaves the page hidden until webFadeIn plays.
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        webFadeOut.setDuration(500);

    }

    /**
     * Cookies are rebuilt for currentUrl before the request, so the load carries the current
     * session token.
     */
    private void loadPage() {
        if (debug) Log.d(TAG, "loadPage()");
        refreshSession();
        webView.loadUrl(currentUrl);
    }

    public void hideLayout() {
        if (debug) Log.d(TAG, "hideLayout: ");
        layout.setVisibility(View.INVISIBLE);
    }

    public void showWebView() {
        if (debug) Log.d(TAG, "hidePageLoader()");
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void setCurrentUrl(String url) {
        if (debug) Log.d(TAG, "setCurrentUrl: ");
        this.currentUrl = url;
    }

    /**
     * Switches to the deposits overview page and adds only the default cookies on top of the
     * existing ones, without the clearing that refreshSession does.
     */
    private void loadFunctionPage() {
        if (debug) Log.d(TAG, "loadFunctionPage: ");
        List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
        setCurrentUrl(Endpoints.DEPOSITS_OVERVIEW_URL);
        WebUtils.getInstance().applyAllCookies(webView, currentUrl, cookies);
        webView.loadUrl(currentUrl);
    }

    /**
     * Clears cookies and cache, then applies the default cookies plus a session token cookie for
     * currentUrl. The token comes from the keep-alive login setting when AppContext reports
     * keep-alive, and from the regular session setting otherwise.
     */
    private void refreshSession() {
        WebUtils.getInstance().clearAllCookies(webView);
        List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
        HttpCookie easyCookie = CookieUtils.createCookie("dnb_session_token",
                AppContext.getInstance().isKeepAlive()
                        ? AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken")
                        : AppUserSettings.getInstance().getCookieValue("iNORDSess"));
        cookies.add(easyCookie);
        webView.clearCache(true);
        WebUtils.getInstance().clearAllCookies(webView);
        WebUtils.getInstance().applyAllCookies(webView, currentUrl, cookies);
    }

    public boolean onBackClicked() {
        Log.d(TAG, "onBackClicked: " + webView.getUrl());
        if (webView.getUrl() == null) return false;
        if (webView.getUrl().toLowerCase().contains("/goal/")) {
            webView.loadUrl(Endpoints.SAVINGS_JOURNEY_URL);
            return true;
        } else if (webView.getUrl().toLowerCase().equals(Endpoints.SAVINGS_JOURNEY_URL)) {
            return false;
        } else {
            try {
                // A URL that java.net.URL cannot parse makes the catch below return false.
                if (new URL(webView.getUrl()).getPath().length() == 0) {
                    return false;
                }
                if ((new URL(webView.getUrl())).getPath().length() != 1) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Reloads the URL the web view shows now, not the currentUrl field (the local variable shadows
     * it); a null or empty URL skips the reload.
     */
    public void onLocaleChanged() {
        if (debug) Log.d(TAG, "onLocaleChange()");
        refreshSession();
        String currentUrl = webView.getUrl();
        if (currentUrl != null && !currentUrl.contentEquals("")) {
            webView.loadUrl(currentUrl);
        }
    }

    /**
     * Delays the fade-in by 100 ms in the background. onPostExecute runs on the UI thread, plays
     * webFadeIn and clears photoTask. onCancelled marks cancelled so the next load skips the
     * fade-out.
     */
    private class FinishTask extends AsyncTask<Void, Void, Void> {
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
            if (debug) Log.d(TAG, "finishedAsyncTask onPostExecute()");
            photoTask = null;
            webView.startAnimation(webFadeIn);
            cancelled = false;
        }

        @Override
        protected void onCancelled() {
            if (debug) Log.d(TAG, "finishedAsyncTask onCancelled()");
            cancelled = true;
            photoTask = null;
        }

        @Override
        protected void onPreExecute() {
            if (debug) Log.d(TAG, "finishedAsyncTask onPreExecute()");
        }

    }

    /**
     * JavascriptInterface methods run on a WebView background thread, which is why
     * proceedGoalOperation posts its page load to the UI thread.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void proceedGoalOperation(String id) {
            if (debug) Log.d(TAG, "proceedGoalOperation() id=" + id);
            // Kept for onDialogShown, which appends it to the blank savings URL.
            goalId = id;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SavingJourneyFragment.this.loadFunctionPage();
                }
            });
        }

        @JavascriptInterface
        public void addPhoto() {
            if (debug) Log.d(TAG, "addPhoto: ");
            openFileChooser();
        }
    }

    /**
     * Sets the skip-PIN-code flag in user settings before the picker opens. The chooser is started
     * through getActivity(), so its result with request code 109 arrives at the activity's
     * onActivityResult rather than the fragment's.
     */
    private void openFileChooser() {
        if (debug) Log.d(TAG, "showFileChooser: ");
        AppUserSettings.getInstance().setSkipPinCodeRequirement(true);
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 109);
    }

    /**
     * Checks the picked URI's extension, then calls the page's loadPhoto(). Glide decodes the
     * image to fit within 1000x1000 while keeping its aspect ratio, so a 3000x2000 image becomes
     * 1000x667. The bitmap is then saved as a PNG and its path is passed to the page's
     * getPhotoUrl.
     */
    public void proceedImage(final Intent data) {
        if (debug) Log.d(TAG, "proceedImage: ");
        final Uri uri = data.getData();
        if (isImageUri(uri)) {
            webView.loadUrl("javascript:loadPhoto()");
            Glide.with(this)
                    .asBitmap()
                    .override(1000, 1000)
                    .centerInside()
                    .load(uri)
                    .listener(new RequestListener<Bitmap>() {
                        // Returning false lets Glide continue its normal failure handling after
                        // the toast; a detached fragment skips the toast.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Bitmap> target, boolean isFirstResource) {
                            Activity activity = getActivity();
                            if (activity == null) return false;
                            ToastHelper.showOrUpdateTextToast(activity, activity.getLayoutInflater(), getContext().getString(R.string.ImageLoadError), Toast.LENGTH_SHORT);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Bitmap resource, @NonNull Object model, Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                            if (debug) Log.d(TAG, "onResourceReady: ");
                            // Compression and file writing run on a separate thread so the
                            // listener returns at once; the path goes back to the UI thread
                            // because WebView must be used there.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    final String path = saveBitmapToFile(resource);
                                    Activity activity = getActivity();
                                    if (activity == null) return;
                                    activity.runOnUiThread(() -> sendPhotoUrl(path));
                                }

                                private void sendPhotoUrl(String path) {
                                    // The path comes from saveBitmapToFile and is empty only when
                                    // the files directory could not be read.
                                    webView.loadUrl("javascript:getPhotoUrl('" + path + "')");
                                }
                            };
                            thread.start();
                            return false;
                        }
                    })
                    .submit();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showOrUpdateTextToast(getActivity(), getActivity().getLayoutInflater(), getContext().getString(R.string.ImageLoadError), Toast.LENGTH_SHORT);
                    }
                });

            }
        }
    }

    /**
     * Decides by file extension alone. For content URIs the display name from the content resolver
     * is used; when that yields nothing, the URI path is used instead. The text after the last dot
     * is tested with case-sensitive contains, so "IMG_1.jpeg" gives "jpeg" and passes, and a name
     * without a dot is tested whole.
     */
    public boolean isImageUri(Uri uri) {
        String name = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content") && getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    int index = name == null ? -1 : name.lastIndexOf('.');
                    if (index != -1) {
                        name = name.substring(index + 1);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (name == null) {
            name = uri.getPath();
            if (name != null) {
                int index = name.lastIndexOf('.');
                if (index != -1) {
                    name = name.substring(index + 1);
                }
            }
        }
        return (name != null) && (name.contains("jpeg") || name.contains("jpg") || name.contains("gif") || name.contains("png"));
    }

    /**
     * Writes a PNG (the quality of 100 has no effect for this lossless format) into the app's
     * private files directory. The name is a prefix plus the current millisecond time, so two
     * saves in the same millisecond share one name and the second replaces the first. Write errors
     * are logged and the path is still returned; only a failure to read the files directory yields
     * an empty string.
     */
    private String saveBitmapToFile(Bitmap bitmapImage) {
        String filename = "mib_sj" + Long.toString(new Date().getTime());
        FileOutputStream outputStream = null;
        try {
            outputStream = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }
        try {
            return getActivity().getFilesDir().getAbsolutePath() + "/" + filename;
        } catch (Exception e) {
            return "";
        }
    }

    private class HtmlBridge {
        /**
         * Processes HTML source of the current page
         *
         * @param html - HTML source
         */
        @JavascriptInterface
        public void processHTML(String html) {
            if (debug) Log.d(TAG, "processHTML(), html=" + html);
            WebUtils.startBlockedActivityIfBlocked(html, getContext());
            // Captures the content of a meta tag written exactly in this attribute order and
            // quoting; the lazy group stops at the first closing quote-and-bracket, so <meta
            // name="subtitle" content="My goal"> yields "My goal".
            Pattern pattern = Pattern.compile("<meta name=\"subtitle\" content=\"(.+?)\">");
            Matcher matcher = pattern.matcher(html);
            String found = null;
            if (matcher.find()) {
                try {
                    found = WebUtils.stripHtml(matcher.group(1));
                } catch (IllegalStateException e) {
                    found = "";
                }
            }
            // found stays null when no tag matched, and then the stored subtitle is sent unchanged
            // instead of being overwritten.
            final String pageSubtitle = found;
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (debug) Log.d(TAG, "run updateTitle()");
                            if (pageSubtitle != null) subtitle = pageSubtitle;
                            updateTitle(SavingJourneyFragment.this.title, subtitle);
                            // Both values are reset after the push, so the next page starts with
                            // an empty title and subtitle.
                            title = "";
                            subtitle = "";
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Any exception is swallowed, including a host that is not a MainActivity or a detached
     * fragment, so a title update never throws to its callers.
     */
    private void updateTitle(String mPageTitle, String mPageSubtitle) {
        if (debug) Log.d(TAG, "updateTitle: ");
        try {
            ((MainActivity) getActivity()).setToolbarTitle(mPageTitle, mPageSubtitle);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only stores the title; it reaches the toolbar at the next updateTitle call from
     * onReceivedTitle, processHTML or onPageComplete.
     */
    @Override
    public void showTitle(String title) {
        if (debug) Log.d(TAG, "onGotTitle()" + title);
        this.title = title;
    }

    @Override
    public void onLoadError() {
        if (debug) Log.d(TAG, "onErrorOccurred()");
        if (!errorShown) {
            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.ErrorConnectionProblem, Toast.LENGTH_SHORT);
            errorShown = true;
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // If the fragment is detached during the wait, getActivity() is null and the resulting
            // exception is logged by the outer catch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((MainActivity) getActivity()).handleLoadingError();
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }

            }).start();
        }
    }

    @Override
    public void onPageComplete() {
        if (debug) Log.d(TAG, "onFinished()");
        if (pending) {
            pending = false;
        }

        if (webView.getVisibility() == View.GONE) {
            showWebView();
        }
        updateTitle(title, subtitle);
        title = "";
        subtitle = "";
    }

    @Override
    public void onSettingsOpened() {
        if (debug) Log.d(TAG, "onAuthenticated: ");
        ((MainActivity) getActivity()).onUserLoggedIn();
    }

    @Override
    public void onResumeRequired() {
        if (debug) Log.d(TAG, "onSessionExpired()");
        if (!errorShown) {
            errorShown = true;
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((MainActivity) getActivity()).resetSession();
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }

            }).start();
        }
    }

    @Override
    public void onSettingsPageLoaded() {
        if (debug) Log.d(TAG, "onCurrentUrlChanged: ");
        if (webView.getUrl() != null) {
            // Locale.ENGLISH keeps lowercasing independent of the device locale; the stored URL is
            // then used by later refreshSession and loadPage calls.
            setCurrentUrl(webView.getUrl().toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public void onProfileSettingsLoaded() {
        if (debug) Log.d(TAG, "onRequiredPageFinished()");
        // Marks the app as logged in through AppContext before MainActivity updates its menu and
        // content.
        AppContext.getInstance().setLoggedIn(true);
        ((MainActivity) getActivity()).showLogoutMenu();
        ((MainActivity) getActivity()).showMainContent();
    }

    @Override
    public void onLoginPageShown() {
        if (debug) Log.d(TAG, "onHideLogout()");
        ((MainActivity) getActivity()).hideLogoutMenu();
    }

    @Override
    public void onRetryRequired() {
        if (debug) Log.d(TAG, "onShowLogout()");
        ((MainActivity) getActivity()).showLogoutMenu();
    }

    @Override
    public void onLogout() {
        if (debug) Log.d(TAG, "onNoNetworkAvailable()");
        ToastHelper.showOrUpdateToast(getContext(), getActivity().getLayoutInflater(), R.string.ErrorLogoutOccurred, 2);
        // After the logout toast, the user is sent back by popping MainActivity's back stack.
        onHomeRedirect();
    }

    @Override
    public void onHomeRedirect() {
        if (debug) Log.d(TAG, "onUserRedirectedToHome()");
        ((MainActivity) getActivity()).popBackStack();
    }

    @Override
    public void onDialogShown() {
        // Appends the id from the last proceedGoalOperation; if none has arrived, goalId is null
        // and string concatenation gives a URL ending in "null".
        setCurrentUrl(Endpoints.SAVINGS_BLANK_URL + goalId);
        loadPage();
    }

    @Override
    public void openExternalUrl(String url) {
        WebUtils.openUrl(url, getActivity());
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isLoggingEnabled() {
        return debug;
    }

    @Override
    public boolean checkArguments(Bundle arguments) {
        // Accepts any arguments bundle, including null, so the fragment needs no arguments.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds cookies for currentUrl on every resume, e.g. after returning from the image
        // picker, without reloading the page.
        refreshSession();
    }
}
