package lt.lanlelin.luminor.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.webviewclients.ActivateElWebViewClient;

/**
 * Easy-login activation in the internet bank's pages (PINCodeActivity, request 103). Returns
 * RESULT_OK once the settings or licence page was reached, RESULT_CANCELED when left before, and
 * -2 when the pages went to the bank's home page.
 */
public class ActivateEasyLoginActivity extends FragmentActivity implements ActivateElWebViewClient.ActivateElCallback {

    private WebView webView;
    private TextView titleText;
    private TextView errorText;
    private TextView doneButton;
    private ProgressBar progressBar;
    private boolean activated = false;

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
        webView.setWebViewClient(new ActivateElWebViewClient(this));

        String url = Endpoints.buildDeviceUrl(AppUserSettings.getInstance().getDeviceUid(),
                AppContext.getInstance().getDeviceName(),
                AppUserSettings.getInstance().getDeviceRegistrationId(),
                WebUtils.getPlatform(this));
        WebUtils.getInstance().clearAllCookies(webView);
        WebUtils.getInstance().applyAllCookies(webView, url, CookieUtils.getDefaultCookies());
        webView.loadUrl(url);
    }

    private void leave() {
        setResult(activated ? RESULT_OK : RESULT_CANCELED);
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
    public void onPageLoadStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSettingsPageLoaded() {
        activated = true;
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

    @Override
    public void onSessionEnded() {
        leave();
    }

    @Override
    public void setSettingsMode(int settingsMode) {
        // called when a page has finished loading; mode 1 is the easy-login settings page
        progressBar.setVisibility(View.GONE);
        doneButton.setVisibility(settingsMode == 1 ? View.VISIBLE : View.GONE);
    }

    private class HtmlBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            WebUtils.startBlockedActivityIfBlocked(html, ActivateEasyLoginActivity.this);
        }
    }
}
