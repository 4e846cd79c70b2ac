package lt.lanlelin.luminor.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.CookieUtils;
import lt.lanlelin.luminor.utils.WebUtils;

/**
 * An easy-login page of the internet bank that the PIN screen opens (activation, unblocking):
 * the page in a WebView with the default cookies, its title, progress and error, and the result.
 * Returns RESULT_OK once the page's goal was reached, RESULT_CANCELED when left before, and -2
 * when the pages went to the bank's home page.
 */
public abstract class EasyLoginPageActivity extends FragmentActivity {

    protected WebView webView;
    protected TextView doneButton;
    protected ProgressBar progressBar;
    private TextView titleText;
    private TextView errorText;
    /** Set once the page's goal was reached. */
    protected boolean done = false;

    protected abstract WebViewClient createClient();

    protected abstract String pageUrl();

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
        webView.setWebViewClient(createClient());

        String url = pageUrl();
        WebUtils.getInstance().clearAllCookies(webView);
        WebUtils.getInstance().applyAllCookies(webView, url, CookieUtils.getDefaultCookies());
        webView.loadUrl(url);
    }

    protected void leave() {
        setResult(done ? RESULT_OK : RESULT_CANCELED);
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

    public void showTitle(String title) {
        titleText.setText(title);
    }

    public void onLoadError() {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
    }

    public void openLink(String url) {
        WebUtils.openUrl(url, this);
    }

    public void onPageLoadStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onLoginPageShown() {
        // the page itself asks for the internet bank login
    }

    public void onHomePageShown() {
        setResult(-2);
        finish();
    }

    private class HtmlBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            WebUtils.startBlockedActivityIfBlocked(html, EasyLoginPageActivity.this);
        }
    }
}
