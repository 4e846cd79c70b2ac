package lt.lanlelin.luminor.activities;

import android.view.View;
import android.webkit.WebViewClient;

import app.constants.Endpoints;
import lt.lanlelin.luminor.webviewclients.PinCodeUnblockWebViewClient;

/**
 * Unblocks easy login in the internet bank's easy-login settings, after a full login there
 * (PINCodeActivity, request 104): done once the settings page was reached.
 */
public class PINCodeUnblockActivity extends EasyLoginPageActivity implements PinCodeUnblockWebViewClient.PinCodeUnblockCallback {

    @Override
    protected WebViewClient createClient() {
        return new PinCodeUnblockWebViewClient(this);
    }

    @Override
    protected String pageUrl() {
        return Endpoints.EASY_LOGIN_SETTINGS_URL;
    }

    @Override
    public void showTitle(String title) {
        progressBar.setVisibility(View.GONE);
        super.showTitle(title);
    }

    @Override
    public void onUnblockStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUnblockSettings() {
        done = true;
    }

    @Override
    public void onSettingsPageLoaded() {
        doneButton.setVisibility(View.VISIBLE);
    }
}
