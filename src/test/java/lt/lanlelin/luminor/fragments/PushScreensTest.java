/*
 * Robolectric tests for the push-notification settings screen and the onboarding dialog, both
 * hosted in a MainActivity built for each test instance. The category flags and the sent flag live
 * in the AppUserSettings singleton, which the screens read and write, so each test sets the flags
 * it depends on. Saving settings, or enabling them from onboarding, starts
 * ServiceSendPushSettings, which the tests find in the application's queue of started services.
 * The main looper is idled after each show or click so that fragment transactions and dialogs
 * complete before the assertions run.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.services.ServiceSendPushSettings;

/**
 * The push settings screen, opened from the drawer, and the onboarding dialog, hosted in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreensTest {

    /**
     * A field initializer, so JUnit's new instance per test gives every test its own fully set-up
     * activity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Process-wide singleton, so values set in one test are still there in later ones unless a
     * test overwrites them.
     */
    private final AppUserSettings settings = AppUserSettings.getInstance();

    private PushSettingsFragment openSettings() {
        PushSettingsFragment fragment = new PushSettingsFragment();
        // The idle commits the transaction so the screen's views can be found.
        main.showFragment(fragment, null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private String startedService() {
        // Takes the next service started by the application; if none was started, the chained
        // calls throw on null, so a passing call shows that a service start happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void settingsSaveTheToggledCategoryAndSendThem() {
        // Both categories start on and marked as sent, so the click must turn exactly one off and
        // the save must clear the sent flag.
        settings.setReceiveImportantMessages(true);
        settings.setReceiveProductsMessages(true);
        settings.setPushSettingsSent(true);
        PushSettingsFragment fragment = openSettings();
        assertEquals("Push notifications", ((TextView) main.findViewById(R.id.main_title)).getText().toString());

        // The payments checkbox controls the important-messages flag: after the click and save,
        // only that flag is false, the sent flag is cleared and the send service is started.
        main.findViewById(R.id.payments_checkbox).performClick();
        fragment.saveSettings();
        assertFalse(settings.getReceiveImportantMessages());
        assertTrue(settings.getReceiveProductsMessages());
        assertFalse(settings.isPushSettingsSent());
        assertEquals(ServiceSendPushSettings.class.getName(), startedService());
    }

    @Test
    public void withNotificationsOffTheCategoriesLockAndLeadToTheSystemSettings() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off at the system level, the screen disables the category checkbox,
        // shows the info layout and raises an alert. The alert's positive button opens the app's
        // system notification settings.
        shadowOf(manager).setNotificationsEnabled(false);
        openSettings();
        assertFalse(main.findViewById(R.id.payments_checkbox).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.payments_info_layout).getVisibility());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void onboardingEnablesEveryCategoryOrOpensTheSettings() {
        // The flag starts false so the enable button visibly turns it on. The dialog must also be
        // dismissed, which the null lookup by tag confirms.
        settings.setReceiveSpecialMessages(false);
        PushOnboardingDialogFragment onboarding = new PushOnboardingDialogFragment();
        onboarding.show(main.getSupportFragmentManager(), PushOnboardingDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        onboarding.getDialog().findViewById(R.id.enableButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getReceiveSpecialMessages());
        assertEquals(ServiceSendPushSettings.class.getName(), startedService());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PushOnboardingDialogFragment.TAG));

        // A new dialog is needed because the first was dismissed; its settings link opens
        // PushSettingsFragment in the activity.
        PushOnboardingDialogFragment again = new PushOnboardingDialogFragment();
        again.show(main.getSupportFragmentManager(), PushOnboardingDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        again.getDialog().findViewById(R.id.settingsTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof PushSettingsFragment);
    }
}
