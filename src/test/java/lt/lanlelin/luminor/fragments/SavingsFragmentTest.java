/*
 * Robolectric tests for the savings options screen. Each test sets English, clears the stored
 * customers, builds MainActivity, shows SavingsFragment with optional arguments and idles the
 * looper. Clicking an option opens either the savings journey or a web function page whose
 * arguments carry easylogin_web_function. A savings_type argument opens its option straight away,
 * unless a business customer is current, in which case the screen stays and the to-myself option
 * is hidden.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SavingsFragmentTest {

    private MainActivity open(Bundle args) {
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        // Clearing customers means no business customer is current unless a test saves one
        // afterwards.
        AppUserSettings.getInstance().clearCustomers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(new SavingsFragment(), args, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void optionsOpenTheJourneyAndTheirWebFunctions() {
        MainActivity activity = open(null);
        activity.findViewById(R.id.option_open_savings_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SavingJourneyFragment);

        // Going back returns to the savings screen so a second option can be tried in the same
        // activity.
        activity.handleDrawerBack(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.option_to_user_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = activity.getCurrentFragment().getArguments();
        // The to-user option opens web function 7 and asks that it return to the saving journey
        // afterwards.
        assertEquals(7, args.getInt("easylogin_web_function"));
        assertTrue(args.getBoolean("return_to_saving_journey"));
    }

    @Test
    public void savingsTypeFromTheTileOpensItsOptionUnlessHiddenForBusiness() {
        Bundle args = new Bundle();
        // savings_type 3 moves on at once to web function 13, without a click.
        args.putInt("savings_type", 3);
        MainActivity activity = open(args);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, activity.getCurrentFragment().getArguments().getInt("easylogin_web_function"));

        // A current customer of type C is saved, and a second activity is built after that, so the
        // screen sees this customer when it opens.
        HashMap<String, String> business = new HashMap<>();
        business.put("id", "1002");
        business.put("name", "UAB");
        business.put("type", "C");
        business.put("current", "yes");
        AppUserSettings.getInstance().saveCustomers(Collections.singletonList(business));
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.showFragment(new SavingsFragment(), args, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.getCurrentFragment() instanceof SavingsFragment);
        // With that customer, the same arguments leave the user on SavingsFragment, and the
        // to-myself option is gone.
        assertEquals(View.GONE, other.findViewById(R.id.option_to_myself_layout).getVisibility());
    }
}
