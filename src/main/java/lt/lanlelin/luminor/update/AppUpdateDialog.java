/*
 * Shows a Play in-app update prompt tied to one Activity and starts the update flow when the user
 * accepts. getInstance keeps a single shared dialog object and replaces it whenever a different
 * Activity asks. The object holds the Activity only weakly, so showDialog and startUpdate check
 * that it is still alive before using it. The mandatory flag decides the texts, whether the dialog
 * can be cancelled, and whether the second button exits the process or just closes the dialog. The
 * update is requested only after the manager returns fresh AppUpdateInfo.
 */
package lt.lanlelin.luminor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import java.lang.ref.WeakReference;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;

public class AppUpdateDialog {

    private static final Object lock = new Object();
    private static AppUpdateDialog instance;
    /**
     * Weak reference so this singleton does not keep a finished Activity in memory.
     */
    private final WeakReference<Activity> activityRef;
    private final AppUpdateManager appUpdateManager;
    private final boolean mandatory;
    private AlertDialog dialog;

    private AppUpdateDialog(Boolean isMandatory, AppUpdateManager appUpdateManager, Activity activity) {
        this.mandatory = isMandatory;
        this.appUpdateManager = appUpdateManager;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Reuses the instance only while it belongs to the same Activity. The mandatory flag and
     * manager passed on a reuse are ignored, so a second call with the same Activity keeps the
     * first call's settings.
     */
    public static synchronized AppUpdateDialog getInstance(
            boolean isMandatory,
            AppUpdateManager appUpdateManager,
            Activity activity) {

        if (instance == null || instance.activityRef.get() != activity) {
            synchronized (lock) {
                if (instance == null || instance.activityRef.get() != activity) {
                    instance = new AppUpdateDialog(isMandatory, appUpdateManager, activity);
                }
            }
        }
        return instance;
    }

    private void startUpdate(Activity activity, AppUpdateInfo appUpdateInfo) {
        try {
            // The same value 1 is passed both as the update type for AppUpdateOptions and as the
            // request code returned to the Activity's result callback.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    activity,
                    AppUpdateOptions.defaultOptions(1), 1);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void startUpdate() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> AppUpdateDialog.this.startUpdate(activity, appUpdateInfo));
    }

    public void showDialog() {
        Activity activity = activityRef.get();
        // Returns early if a dialog is already on screen, so repeated calls do not stack dialogs,
        // or if the Activity is gone or finishing.
        if (dialog != null && dialog.isShowing() || activity == null || activity.isFinishing()) {
            return;
        }
        String updateDescription, buttonText;
        if (mandatory) {
            updateDescription = AppContext.getInstance().getLocalizedText(R.string.S_MANDATORY_UPDATE_TEXT);
            buttonText = AppContext.getInstance().getLocalizedText(R.string.S_UPDATE_EXIT);
        } else {
            updateDescription = AppContext.getInstance().getLocalizedText(R.string.S_OPTIONAL_UPDATE_TEXT);
            buttonText = AppContext.getInstance().getLocalizedText(R.string.S_UPDATE_CANCEL);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        View dialogView = LayoutInflater
                .from(activityRef.get())
                .inflate(R.layout.app_update_dialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(AppContext.getInstance().getLocalizedText(R.string.S_UPDATE_TITLE));
        ((TextView) dialogView.findViewById(R.id.description)).setText(updateDescription);
        Button updateButton = dialogView.findViewById(R.id.update);
        updateButton.setText(AppContext.getInstance().getLocalizedText(R.string.S_TEXT_UPDATE));
        Button cancelButton = dialogView.findViewById(R.id.cancel);
        cancelButton.setText(buttonText);
        builder.setView(dialogView);
        dialog = builder.create();
        // A mandatory dialog cannot be dismissed with back or an outside tap, leaving only its two
        // buttons.
        dialog.setCancelable(!mandatory);
        dialog.show();
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpdate();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mandatory) {
                    System.exit(0);
                } else {
                    dialog.dismiss();
                }
            }
        });

    }
}
