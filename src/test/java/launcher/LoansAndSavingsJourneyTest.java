/*
 * Walks the loans and savings tiles from the home screen of a new device's private customer, with
 * the ReturningUser.newInstall rule wrapping each test. The loans test fills every step of a
 * credit limit application through view, which waits for the expected screen, looking inside the
 * steps container's child fragment while one is shown. It then reads the server's record of
 * submitted applications and checks that the last one carries the entered values. The savings test
 * checks which screen and web function each savings option opens.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.constants.Endpoints;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.ApplicationDetailsFragment;
import lt.lanlelin.luminor.fragments.ApplicationFormFragment;
import lt.lanlelin.luminor.fragments.ApplicationSettingsFragment;
import lt.lanlelin.luminor.fragments.ApplicationStepsFragment;
import lt.lanlelin.luminor.fragments.ApplicationsFragment;
import lt.lanlelin.luminor.fragments.CustomerDataFragment;
import lt.lanlelin.luminor.fragments.MessageFragment;
import lt.lanlelin.luminor.fragments.SavingJourneyFragment;
import lt.lanlelin.luminor.fragments.SavingsFragment;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;

/**
 * From the app's start: the loans and savings tiles, each opened after the session
 * check with the stand-in, for the new device's private customer (3001).
 */
@RunWith(RobolectricTestRunner.class)
public class LoansAndSavingsJourneyTest {

    @Rule
    public final TestRule install = ReturningUser.newInstall();

    /**
     * Set at the start of each test; screen() and view() read it, so they must not run before
     * that.
     */
    private MainActivity main;

    /** The current screen, or the current step while the application's steps are shown. */
    private Fragment screen() {
        Fragment current = main.getCurrentFragment();
        // While the steps container is added, the real step lives in its child fragment manager at
        // application_step_content, so a type check against the outer fragment would never match a
        // step.
        if (current instanceof ApplicationStepsFragment && current.isAdded()) {
            return current.getChildFragmentManager().findFragmentById(R.id.application_step_content);
        }
        return current;
    }

    private View view(Class<? extends Fragment> screen, int id) throws InterruptedException {
        // Waits until the wanted screen is current and inflated, then looks up the id inside it.
        AppJourney.await(() -> screen.isInstance(screen()) && screen().getView() != null);
        return screen().getView().findViewById(id);
    }

    @Test
    public void loansTileLeadsThroughTheStepsToASubmissionTheStandInRecords() throws Exception {
        main = ReturningUser.home();
        ReturningUser.tap(main, R.id.frame_uninstall); // tile 2131296553, loans

        // A private customer's hub: the credit limit (type 1) is the product applied for in the app.
        View creditLimit = view(ApplicationsFragment.class, R.id.applications_button_7);
        // The button is enabled only after the hub loads its data; a click before that would be
        // ignored.
        AppJourney.await(creditLimit::isEnabled);
        creditLimit.performClick();
        ((CheckBox) view(ApplicationDetailsFragment.class, R.id.second_step_check_box)).setChecked(true);
        view(ApplicationDetailsFragment.class, R.id.step_2_button).performClick();

        ((EditText) view(ApplicationFormFragment.class, R.id.application_income_layout).findViewById(R.id.application_income_text_view)).setText("2000");
        ((EditText) view(ApplicationFormFragment.class, R.id.application_secondary_layout).findViewById(R.id.application_income_text_view)).setText("100");
        view(ApplicationFormFragment.class, R.id.rl_continue_button).performClick();

        Spinner education = (Spinner) view(CustomerDataFragment.class, R.id.customer_spinner);
        education.setSelection(2);
        // The listener is called directly so that position 2 reaches the fragment now, not on a
        // later layout pass.
        education.getOnItemSelectedListener().onItemSelected(education, null, 2, 2);
        ((EditText) view(CustomerDataFragment.class, R.id.customerInput)).setText("rasa@example.com");
        view(CustomerDataFragment.class, R.id.button_continue).performClick();
        view(ApplicationSettingsFragment.class, R.id.settingsSubmit).performClick();

        TextView outcome = (TextView) view(MessageFragment.class, R.id.tvLucentMainValue);
        assertEquals("Application submitted. We will contact you.", outcome.getText().toString());
        String received;
        // Reads every submitted application, then keeps only the text from the last application
        // key onwards, so an earlier submission cannot satisfy the checks.
        try (InputStream in = new URL(Endpoints.getWwwBaseUrl() + "api/applications/submitted").openStream()) {
            received = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String last = received.substring(received.lastIndexOf("\"application\""));
        for (String field : new String[] {"\"amount\":\"1000 Eur\"", "\"familyIncome\":\"2000 Eur\"", "\"email\":\"rasa@example.com\"",
                "\"customerID\":3001", "\"applicationMachineName\":\"credit_limit\"", "\"token\":\"tok-cl-1\""}) {
            assertTrue(field + " in " + last, last.contains(field));
        }
    }

    @Test
    public void savingsTileOptionsOpenTheJourneyAndTheDepositsFunction() throws Exception {
        main = ReturningUser.home();
        ReturningUser.tap(main, R.id.frame_money_send_listing); // tile 2131296566, savings

        view(SavingsFragment.class, R.id.option_open_savings_layout).performClick();
        // settle lets the fragment transaction run before the type check. Back then returns to the
        // savings screen for the second option, which opens web function 7.
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof SavingJourneyFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        view(SavingsFragment.class, R.id.option_to_user_layout).performClick();
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof WebFunctionPageFragment);
        assertEquals(7, main.getCurrentFragment().getArguments().getInt("easylogin_web_function"));
    }
}
