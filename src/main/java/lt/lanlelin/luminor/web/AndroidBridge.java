package lt.lanlelin.luminor.web;

import android.app.Activity;

import app.user.AppUserSettings;

/**
 * The JavaScript interface that the bank's pages know as "Android": the activity that shows them
 * and the user's settings.
 */
public class AndroidBridge {

    private final Activity activity;
    private final AppUserSettings settings;

    public AndroidBridge(Activity activity, AppUserSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }
}
