/*
 * Checks the dialogs and small screens MainActivity shows from home: the location notice, the user
 * switch list, the accounts list and the edit-mode header. Each test builds its own activity with
 * Robolectric and sets state in the AppContext and AppUserSettings singletons. It idles the main
 * looper after each show or click, because dialog fragments are added and removed through posted
 * transactions. The recreation tests check which dialogs survive the activity being rebuilt.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

    /**
     * The text assertions compare English strings.
     */
    @Before
    public void languageChosenOnTheFirstStart() {
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a customer map with the id, name, current and type keys used for stored customers
     * here; type is always P.
     */
    private static HashMap<String, String> customer(String id, String name, String current) {
        HashMap<String, String> c = new HashMap<>();
        c.put("id", id);
        c.put("name", name);
        c.put("current", current);
        c.put("type", "P");
        return c;
    }

    @Test
    public void locationNoticeShowsOnceAndOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Country code 3 with location enabled shows the notice. The slash in the user name
        // appears as a hyphen in the notice text.
        AppContext.getInstance().setCountryCode("3");
        AppContext.getInstance().setUserName("Jonas/Jonaitis");
        AppContext.getInstance().setLocationEnabled(true);

        // Called twice to prove the notice is added once; the count covers every
        // NoticeDialogFragment, not just the one found by tag.
        activity.showDialogIfNeeded();
        idle();
        activity.showDialogIfNeeded();
        idle();
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NoticeDialogFragment.TAG);
        long notices = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NoticeDialogFragment).count();
        assertEquals(1, notices);
        TextView content = notice.getView().findViewById(R.id.txtNoticeContent);
        assertTrue(content.getText().toString().startsWith("Jonas-Jonaitis,"));

        // The settings button opens the system location settings, closes the notice and clears the
        // location flag.
        notice.getView().findViewById(R.id.btnSettings).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NoticeDialogFragment.TAG));
        assertFalse(AppContext.getInstance().isLocationEnabled());
    }

    @Test
    public void locationNoticeClosesAtOnceOutsideCountriesOneAndThree() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With country code 0, the check leaves no notice but still clears the location flag.
        AppContext.getInstance().setCountryCode("0");
        AppContext.getInstance().setLocationEnabled(true);

        activity.showDialogIfNeeded();
        idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NoticeDialogFragment.TAG));
        assertFalse(AppContext.getInstance().isLocationEnabled());
    }

    @Test
    public void locationNoticeOutlivesRecreationAndStillCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppContext.getInstance().setCountryCode("3");
        AppContext.getInstance().setUserName("Jonas/Jonaitis");
        AppContext.getInstance().setLocationEnabled(true);
        controller.get().showDialogIfNeeded();
        idle();

        // After recreate the fragment manager restores the notice, whose dialog is still showing
        // and whose dismiss button still closes it.
        MainActivity activity = controller.recreate().get();
        idle();
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NoticeDialogFragment.TAG);
        assertTrue(notice.getDialog().isShowing());
        notice.getView().findViewById(R.id.btnDismiss).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(NoticeDialogFragment.TAG));
    }

    @Test
    public void switchUserListMarksCurrentAndReportsPickOrCancel() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<HashMap<String, String>> customers = new ArrayList<>();
        customers.add(customer("1001", "Jonas Jonaitis", "no"));
        customers.add(customer("1002", "UAB Medžio Darbai", "yes"));
        final List<String> heard = new ArrayList<>();
        SwitchUserDialogFragment.SwitchUserListener listener = new SwitchUserDialogFragment.SwitchUserListener() {
            @Override
            public void selectUser(int position) {
                heard.add("select " + position);
            }

            @Override
            public void dismissSwitch() {
                heard.add("dismiss");
            }
        };

        // The listener and customer list go in only through this constructor.
        SwitchUserDialogFragment dialog = new SwitchUserDialogFragment(listener, customers);
        dialog.show(activity.getSupportFragmentManager(), SwitchUserDialogFragment.TAG);
        idle();
        ListView users = dialog.getView().findViewById(R.id.lvUsers);
        // Rows are built straight from the adapter. The customer marked yes shows the check and
        // the other hides it.
        View second = users.getAdapter().getView(1, null, users);
        assertEquals("UAB Medžio Darbai", ((TextView) second.findViewById(R.id.contentLanguageName)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.contentLanguageNameCheck).getVisibility());
        assertEquals(View.GONE, users.getAdapter().getView(0, null, users).findViewById(R.id.contentLanguageNameCheck).getVisibility());
        // Clicking row 0 reports position 0 to the listener and closes the dialog.
        users.performItemClick(null, 0, 0);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SwitchUserDialogFragment.TAG));

        dialog = new SwitchUserDialogFragment(listener, customers);
        dialog.show(activity.getSupportFragmentManager(), SwitchUserDialogFragment.TAG);
        idle();
        dialog.getView().findViewById(R.id.btnDismiss).performClick();
        idle();
        // The listener must hear the pick and then the dismissal, exactly once each and in that
        // order.
        assertEquals("[select 0, dismiss]", heard.toString());

        // Rebuilt by the system without its list, the dialog closes.
        new SwitchUserDialogFragment(listener, customers).show(activity.getSupportFragmentManager(), SwitchUserDialogFragment.TAG);
        idle();
        activity = controller.recreate().get();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SwitchUserDialogFragment.TAG));
    }

    @Test
    public void accountsTileListsTheStoredCustomers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<HashMap<String, String>> customers = new ArrayList<>();
        customers.add(customer("1101", "Ona Onaitė", "yes"));
        // Customers are saved after the activity exists but before the accounts screen is shown,
        // so the screen must read them when it opens.
        AppUserSettings.getInstance().saveCustomers(customers);

        activity.showFragment(new AccountsFragment(), new Bundle(), 2);
        idle();

        ListView list = activity.findViewById(R.id.accounts_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ona Onaitė", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("name"));
        // Opening the accounts screen also sets the toolbar title.
        assertEquals("My customers", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void editModeHeaderSavesAndRestores() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Edit mode turns the title into the Save label and shows the subtitle; leaving it hides
        // both.
        activity.setEditMode(true);
        assertEquals("Save", ((TextView) activity.getTitleView()).getText().toString());
        assertEquals(View.VISIBLE, activity.getSubtitleView().getVisibility());

        activity.setEditMode(false);
        assertEquals(View.GONE, activity.getTitleView().getVisibility());
        assertEquals(View.GONE, activity.getSubtitleView().getVisibility());
    }
}
