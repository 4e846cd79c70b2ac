/*
 * Asks Play for update info as soon as it is constructed and, when an update is available, decides
 * whether to show AppUpdateDialog. The last version code seen is stored in AppUserSettings, so an
 * optional update is offered once per new version while a mandatory one is offered on every check.
 * The context must be an Activity, since it is cast to one for the dialog.
 */
package lt.lanlelin.luminor.update;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.user.AppUserSettings;

public class GoogleUpdateChecker {
    private static final String LOG_TAG = "GoogleUpdateManager";
    private static final int MANDATORY_PRIORITY = 3;

    public GoogleUpdateChecker(Context context) {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory
                .create(context);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                appUpdateInfo -> handleUpdateInfo(appUpdateManager, context, appUpdateInfo));
    }


    private static void handleUpdateInfo(
            AppUpdateManager appUpdateManager,
            Context context,
            AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE) {
            Log.d(LOG_TAG, "Google Update Available: " + appUpdateInfo);
            Log.d(LOG_TAG, "Google Update Priority: " + appUpdateInfo.updatePriority());
            Log.d(LOG_TAG, "Google Update Version Code: " + appUpdateInfo.availableVersionCode());
            int lastUpdateVersion = AppUserSettings.getInstance().getLastCheckedPlayStoreUpdateVersion();
            int updateVersion = appUpdateInfo.availableVersionCode();
            //a priority above MANDATORY_PRIORITY makes the update mandatory
            boolean isMandatory = appUpdateInfo.updatePriority() > MANDATORY_PRIORITY;
            // Records the version before showing anything, so the comparison below still uses the
            // old value. Example: stored 40, available 41, priority 2: the version is saved as 41
            // and the dialog is shown; on the next check 41 equals 41 and nothing is shown.
            if (lastUpdateVersion != updateVersion) {
                AppUserSettings.getInstance().setLastCheckedPlayStoreUpdateVersion(updateVersion);
            }
            if (isMandatory || lastUpdateVersion != updateVersion) {
                AppUpdateDialog.getInstance(
                        isMandatory,
                        appUpdateManager,
                        (Activity) context
                ).showDialog();
            }
        }
    }

}
