/*
 * Offers a full-screen dialog that either turns on push messages or opens the in-app push settings
 * screen. Pressing enable first checks whether system notifications are on. If they are, it turns
 * on all three message categories in AppUserSettings, starts ServiceSendPushSettings and dismisses
 * itself. If they are off, it shows a second alert that can take the user to the system
 * notification settings. The settings link replaces this dialog with PushSettingsFragment through
 * MainActivity, and every text is localized through AppContext.
 */
package lt.lanlelin.luminor.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.services.ServiceSendPushSettings;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import app.user.AppUserSettings;

public class PushOnboardingDialogFragment extends DialogFragment {

    public static final String TAG = "v";

    /**
     * Positive button of the notifications-off alert: it opens the system notification settings
     * and closes only that alert, so the onboarding dialog is still there when the user comes back
     * and can press enable again.
     */
    private void onPositiveClicked(DialogInterface dialog, int id) {
        WebUtils.openNotificationSettings(getContext());
        dialog.dismiss();
    }

    private void onEnableClicked(View view) {
        enablePush();
    }

    private void onSettingsClicked(View view) {
        openPushSettings();
    }

    /**
     * The three flags are written only when the system reports that notifications are enabled;
     * otherwise nothing is stored and the onboarding dialog stays open behind the alert.
     */
    private void enablePush() {
        if (WebUtils.areNotificationsEnabled(AppContext.getInstance())) {
            AppUserSettings.getInstance().setReceiveImportantMessages(true);
            AppUserSettings.getInstance().setReceiveProductsMessages(true);
            AppUserSettings.getInstance().setReceiveSpecialMessages(true);
            // The service is started only after all three flags have been stored.
            Intent intent = new Intent(getContext(), ServiceSendPushSettings.class);
            getContext().startService(intent);
            dismiss();
        } else {
            // The Holo light dialog theme wrapper sets the alert's look apart from the dialog
            // fragment's own theme.
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(AppContext.getInstance().getLocalizedText(R.string.no_push_settings_title))
                    .setMessage(AppContext.getInstance().getLocalizedText(R.string.no_push_settings_message))
                    .setNegativeButton(AppContext.getInstance().getLocalizedText(R.string.cancel), (dialog, id) -> onNegativeClicked(dialog, id))
                    .setPositiveButton(AppContext.getInstance().getLocalizedText(R.string.go_to_settings), (dialog, id) -> onPositiveClicked(dialog, id))
                    .create().show();
        }
    }

    /**
     * Casts the host to MainActivity, so this only works over that activity; the dialog is
     * dismissed after the settings fragment has been requested.
     */
    private void openPushSettings() {
        ((MainActivity) getActivity()).showFragment(new PushSettingsFragment(), null, 1);
        dismiss();
    }

    /**
     * Negative button of the notifications-off alert: it cancels just the alert and changes no
     * setting.
     */
    private static void onNegativeClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The title feature has to be requested before the dialog content is set, so this happens
        // before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.fragment_push_dialog, container);
        final TextView title = ((TextView) view.findViewById(R.id.title));
        title.setTypeface(FontManager.getInstance().getRegularTypeface());
        title.setText(AppContext.getInstance().getLocalizedText(R.string.push_onboarding_dialog_title));
        final TextView description = ((TextView) view.findViewById(R.id.enableSubtitle));
        description.setText(AppContext.getInstance().getLocalizedText(R.string.push_onboarding_description));
        description.setTypeface(FontManager.getInstance().getRegularTypeface());
        Button enableButton = (Button) view.findViewById(R.id.enableButton);
        enableButton.setText(AppContext.getInstance().getLocalizedText(R.string.push_onboarding_enable_push));
        enableButton.setOnClickListener(v -> onEnableClicked(v));
        TextView settingsButton = (TextView) view.findViewById(R.id.settingsTextView);
        settingsButton.setText(AppContext.getInstance().getLocalizedText(R.string.push_onboarding_open_settings));
        settingsButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        settingsButton.setOnClickListener(v -> onSettingsClicked(v));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both dimensions match the parent, so this dialog covers the whole screen, unlike the
        // exit dialog, which only fills the width.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
