/*
 * Checks the update prompt that MainActivity shows on start. AppUpdateManagerFactory.create is
 * shadowed to return a FakeAppUpdateManager built fresh in setUp; instrumentedPackages lets
 * Robolectric shadow that Play class. start() launches MainActivity, idles the main looper and
 * returns the latest AlertDialog, or null when no prompt was shown. Each test sets what Play
 * offers before calling start().
 */
package lt.lanlelin.luminor.update;

import app.user.AppUserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;

/** The update prompt that MainActivity's start asks Play for, with Play's own fake as the store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatePromptTest.ShadowUpdateManagerFactory.class,
        instrumentedPackages = "com.google.android.play.core.appupdate")
public class UpdatePromptTest {

    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowUpdateManagerFactory {
        /**
         * Static because the shadowed static create has no access to the test instance; setUp
         * replaces it before every test.
         */
        static FakeAppUpdateManager play;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return play;
        }
    }

    private FakeAppUpdateManager play;
    private MainActivity host;

    @Before
    public void setUp() {
        play = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        ShadowUpdateManagerFactory.play = play;
        // Clears dialogs recorded earlier so that getLatestAlertDialog cannot answer a previous
        // test's prompt.
        ShadowAlertDialog.reset();
    }

    private AlertDialog start() {
        // The home screen reads the language the first start stored.
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        // Kept so that a test can finish this activity before starting another one.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void priorityAboveThreeIsMandatoryAndUpdatesImmediately() {
        // Priority 4 is above three, so the prompt can't be cancelled and its second button reads
        // "Exit".
        play.setUpdateAvailable(90);
        play.setUpdatePriority(4);
        AlertDialog dialog = start();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Exit", ((Button) dialog.findViewById(R.id.cancel)).getText().toString());

        // Update closes the prompt and starts Play's immediate flow.
        dialog.findViewById(R.id.update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(play.isImmediateFlowVisible());

        // MainActivity.restart closes the screen and starts a new one: it asks again there.
        host.finish();
        // A new MainActivity shows the mandatory prompt again for the same version.
        assertTrue(start().isShowing());
    }

    @Test
    public void optionalUpdateIsOfferedOncePerVersion() {
        // Priority 3 gives a cancelable prompt with "Not now", and declining starts no update
        // flow.
        play.setUpdateAvailable(91);
        play.setUpdatePriority(3);
        AlertDialog dialog = start();
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("Not now", ((Button) dialog.findViewById(R.id.cancel)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(play.isImmediateFlowVisible());

        ShadowAlertDialog.reset();
        // Starting again with the same version 91 shows no prompt, because it was already declined
        // once.
        assertNull(start());
    }

    @Test
    public void noUpdateNoPrompt() {
        play.setUpdateNotAvailable();
        // With no update available, no dialog is shown at all.
        assertNull(start());
    }
}
