package lt.lanlelin.luminor.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.webviewclients.PinCodeUnblockWebViewClient;

/**
 * Unblocks easy login in the internet bank's easy-login settings, after a full login there
 * (PINCodeActivity, request 104). Returns RESULT_OK once the settings page was reached,
 * RESULT_CANCELED when left before, and -2 when the pages went to the bank's home page.
 */
public class PINCodeUnblockActivity extends FragmentActivity implements PinCodeUnblockWebViewClient.PinCodeUnblockCallback {

    private WebView webView;
    private TextView titleText;
    private TextView errorText;
    private TextView doneButton;
    private ProgressBar progressBar;
    private boolean unblocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_login_web);
        webView = (WebView) findViewById(R.id.easy_login_web_view);
        titleText = (TextView) findViewById(R.id.easy_login_title);
        errorText = (TextView) findViewById(R.id.easy_login_error);
        errorText.setText(AppContext.getInstance().getLocalizedText(R.string.easy_login_page_error));
        doneButton = (TextView) findViewById(R.id.easy_login_done);
        doneButton.setText(AppContext.getInstance().getLocalizedText(R.string.easy_login_done));
        doneButton.setOnClickListener(v -> leave());
        progressBar = (ProgressBar) findViewById(R.id.easy_login_progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
        webView.setWebViewClient(new PinCodeUnblockWebViewClient(this));

        WebUtils.getInstance().clearAllCookies(webView);
        WebUtils.getInstance().applyAllCookies(webView, Endpoints.EASY_LOGIN_SETTINGS_URL, CookieUtils.getDefaultCookies());
        webView.loadUrl(Endpoints.EASY_LOGIN_SETTINGS_URL);
    }

    private void leave() {
        setResult(unblocked ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            leave();
        }
    }

    @Override
    public void showTitle(String title) {
        progressBar.setVisibility(View.GONE);
        titleText.setText(title);
    }

    @Override
    public void onLoadError() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void openLink(String url) {
        WebUtils.openUrl(url, this);
    }

    @Override
    public void onUnblockStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUnblockSettings() {
        unblocked = true;
    }

    @Override
    public void onPageLoadStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSettingsPageLoaded() {
        doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoginPageShown() {
        // the page itself asks for the internet bank login
    }

    @Override
    public void onHomePageShown() {
        setResult(-2);
        finish();
    }

    private class HtmlBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            WebUtils.startBlockedActivityIfBlocked(html, PINCodeUnblockActivity.this);
        }
    }
}
