/*
 * Drives MainActivity through Robolectric to check two things: its fragment stack and toolbar, and
 * how a url extra on the launching intent picks the first screen. Each test builds the activity
 * with setup(). After each navigation call it idles the main looper, so posted fragment
 * transactions have run before getCurrentFragment is read.
 */
package lt.lanlelin.luminor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.fragments.MainFragment;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void screensStackAndReturnHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment first = new Fragment();
        Fragment second = new Fragment();

        // Two plain fragments are pushed with different last arguments. After the drawer back the
        // first is current again, and one popBackStack leaves the home MainFragment, so first sits
        // directly above home on the stack.
        activity.showFragment(first, null, 2);
        activity.showFragment(second, null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, activity.getCurrentFragment());

        activity.handleDrawerBack(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, activity.getCurrentFragment());

        activity.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);

        // An empty subtitle hides the subtitle view rather than showing blank text, as the GONE
        // check expects.
        activity.setToolbarTitle("Rates", "");
        assertEquals("Rates", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_subtitle).getVisibility());
    }

    @Test
    public void pushedBankPageOpensInTheWebFunctionScreen() {
        // The url extra alone makes the activity open a WebFunctionPageFragment. That fragment
        // must receive the url unchanged, plus the integer 11 under easylogin_web_function.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://ib.bank.example/payments/overview");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getCurrentFragment();
        assertEquals(WebFunctionPageFragment.class, page.getClass());
        assertEquals(11, page.getArguments().getInt("easylogin_web_function"));
        assertEquals("https://ib.bank.example/payments/overview", page.getArguments().getString("url"));
    }
}
