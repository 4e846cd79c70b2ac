package lt.lanlelin.luminor.activities;

import android.view.View;
import android.webkit.WebViewClient;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.webviewclients.ActivateElWebViewClient;

/**
 * Easy-login activation in the internet bank's pages (PINCodeActivity, request 103): done once the
 * settings or licence page was reached.
 */
public class ActivateEasyLoginActivity extends EasyLoginPageActivity implements ActivateElWebViewClient.ActivateElCallback {

    @Override
    protected WebViewClient createClient() {
        return new ActivateElWebViewClient(this);
    }

    @Override
    protected String pageUrl() {
        return Endpoints.buildDeviceUrl(AppUserSettings.getInstance().getDeviceUid(),
                AppContext.getInstance().getDeviceName(),
                AppUserSettings.getInstance().getDeviceRegistrationId(),
                WebUtils.getPlatform(this));
    }

    @Override
    public void onSettingsPageLoaded() {
        done = true;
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
}
