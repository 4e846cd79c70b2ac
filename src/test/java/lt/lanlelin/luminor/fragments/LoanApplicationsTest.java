/*
 * Walks the loan application flow inside MainActivity. It starts at ApplicationsFragment, moves
 * through the steps hosted by ApplicationStepsFragment, and ends on MessageFragment. The helpers
 * look up the current step in the steps fragment's child manager. They poll the main looper until
 * the expected type appears, since loading and navigation run asynchronously. Submissions are read
 * back from the server's submitted list to check the fields it received. One test clears
 * ApplicationStepsFragment's statics and rebuilds the activity from saved state to act as a new
 * process.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData;

/**
 * The loans tile's screens hosted in MainActivity as the home grid opens them, against the
 * stand-in bank server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoanApplicationsTest {

    /**
     * Both fields are reassigned when the restore test rebuilds the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        // Every test starts with one current customer of type C; the browser test replaces it with
        // type P.
        customer("C");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void customer(String type) {
        HashMap<String, String> customer = new HashMap<>(Map.of("id", "1001", "name", "Jonas", "current", "yes", "type", type));
        AppUserSettings.getInstance().saveCustomers(List.of(customer));
    }

    /** As the home tile opens it: with "application_type" when the tile passes one (0: none). */
    private void openApplications(int type) {
        // Type 0 passes null arguments, not an empty bundle.
        Bundle args = null;
        if (type != 0) {
            args = new Bundle();
            args.putInt("application_type", type);
        }
        activity.showFragment(new ApplicationsFragment(), args, 2);
    }

    /**
     * Buttons on the applications screen stay disabled until its data has loaded, so this polls up
     * to 200 rounds of 50 ms for enabled. It returns the view even if it is still disabled.
     */
    private View loadedButton(int id) throws InterruptedException {
        waitFor(ApplicationsFragment.class);
        for (int i = 0; i < 200 && !view(id).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return view(id);
    }

    /** The current screen, or the current step while the steps are shown. */
    private Fragment screen() {
        Fragment current = activity.getCurrentFragment();
        // isAdded is checked first because getChildFragmentManager throws on a fragment that is
        // not attached.
        if (current instanceof ApplicationStepsFragment && current.isAdded()) {
            return current.getChildFragmentManager().findFragmentById(R.id.application_step_content);
        }
        return current;
    }

    /**
     * Polls for up to about 10 s and does not assert. If another screen is still current, cast
     * throws ClassCastException; if no screen is current, it returns null.
     */
    private <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(screen()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return type.cast(screen());
    }

    /**
     * Ids are looked up in the current screen's view, so a step's views are found only while that
     * step is current.
     */
    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private void type(View section, int id, String text) {
        ((EditText) section.findViewById(id)).setText(text);
    }

    /**
     * The listener is also called directly, so the choice takes effect at once instead of waiting
     * for the spinner's callback.
     */
    private void choose(int spinnerId, int position) {
        Spinner spinner = (Spinner) view(spinnerId);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** Consent, then loan purpose 1 (consumption needs: 500-10000, default 3000; 24 months). */
    private void consentAndPurpose(int application) throws InterruptedException {
        openApplications(application);
        waitFor(ApplicationDetailsFragment.class);
        ((CheckBox) view(R.id.second_step_check_box)).setChecked(true);
        view(R.id.step_2_button).performClick();
        waitFor(ApplicationFormFragment.class);
        choose(R.id.application_loan_form_spinner, 1);
    }

    /**
     * Both figures use the same text id in two different sections, so each section is looked up
     * first; continue is clicked after both are typed.
     */
    private void figures(String income, String liabilities) {
        type(view(R.id.application_income_layout), R.id.application_income_text_view, income);
        type(view(R.id.application_secondary_layout), R.id.application_income_text_view, liabilities);
        view(R.id.rl_continue_button).performClick();
    }

    private String submitAndReadOutcome() throws InterruptedException {
        waitFor(CustomerDataFragment.class);
        // Contact spinner position 2 with an address recorded communicationMethod email in the
        // first test.
        choose(R.id.customer_spinner, 2);
        ((EditText) view(R.id.customerInput)).setText("jonas@example.com");
        view(R.id.button_continue).performClick();
        waitFor(ApplicationSettingsFragment.class);
        view(R.id.settingsSubmit).performClick();
        waitFor(MessageFragment.class);
        return ((TextView) view(R.id.tvLucentMainValue)).getText().toString();
    }

    private static String lastSubmitted() throws Exception {
        // Reads the server's list of received applications and keeps the text from the last
        // application key onward, which is the latest submission. If the key is absent,
        // lastIndexOf gives -1 and substring throws.
        try (InputStream in = new URL(Endpoints.getWwwBaseUrl() + "api/applications/submitted").openStream()) {
            String received = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return received.substring(received.lastIndexOf("\"application\""));
        }
    }

    @Test
    public void consumerCreditGoesThroughTheStepsAndIsRecorded() throws Exception {
        consentAndPurpose(20);
        figures("2000", "300");
        assertEquals("Application submitted. We will contact you.", submitAndReadOutcome());

        String last = lastSubmitted();
        // Each field is matched as literal JSON text, so spacing and value types count; for
        // example, customerID must be an unquoted number.
        for (String field : new String[] {"\"loanType\":\"Consumption needs\"", "\"amount\":\"3000 Eur\"", "\"timeFrame\":\"24 m.\"",
                "\"education\":\"Higher\"", "\"communicationMethod\":\"email\"", "\"email\":\"jonas@example.com\"", "\"token\":\"tok-cc-20\"",
                "\"customerID\":1001", "\"applicationMachineName\":\"consumer_credit\""}) {
            assertTrue(field + " in " + last, last.contains(field));
        }
    }

    @Test
    public void stepsRestoredInANewProcessSubmitWhatWasChosen() throws Exception {
        consentAndPurpose(20);
        figures("2000", "300");
        waitFor(CustomerDataFragment.class);
        Bundle saved = new Bundle();
        // State is saved while the customer data step is current, and the activity is destroyed
        // before a new one is built from that state.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // A new process starts with the statics at their defaults.
        for (Field field : ApplicationStepsFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                // Only int and boolean get non-null values; a static of any other primitive type
                // would make set throw on null.
                field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? (Object) false : null);
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();

        assertEquals("Application submitted. We will contact you.", submitAndReadOutcome());
        String last = lastSubmitted();
        // The restored flow must still submit the chosen application type and amount, with
        // confirmation recorded as true.
        assertTrue(last, last.contains("\"applicationMachineName\":\"consumer_credit\"") && last.contains("\"amount\":\"3000 Eur\"")
                && last.contains("\"confirmation\":true"));
    }

    @Test
    public void stalePrefsTermsGiveAnApplicationTheServerRefuses() throws Exception {
        // Fetches the type 20 data, lowers its ratio to 0.9 and stores it in the activity's
        // private preferences, with a far-future timestamp so the flow uses this cached copy.
        ApplicationData cached = ApiClient.getService().getType20ApplicationData().execute().body();
        cached.getSettings().setRatio(0.9f);
        activity.getPreferences(0).edit().putString("applicationsDataPrefsKey20", new Gson().toJson(cached))
                .putString("applicationsTimeStampPrefsKey20", "9999-12-31 23:59:59").commit();

        consentAndPurpose(20);
        // The form accepts these figures under the cached terms, but the submission is refused.
        figures("1000", "800");
        assertEquals("The application could not be submitted. Please try later.", submitAndReadOutcome());
    }

    @Test
    public void formKeepsAmountInItsLimitsAndChecksIncome() throws Exception {
        consentAndPurpose(20);
        View amount = view(R.id.application_loan_amount_layout);
        // 20000 is above the 10000 maximum, so continue stays disabled until one decrease brings
        // the amount back to 10000.
        type(amount, R.id.application_amount_text_view, "20000");
        figures("300", "100");
        assertFalse(view(R.id.rl_continue_button).isEnabled());

        amount.findViewById(R.id.application_loan_amount_decrease_button).performClick();
        assertEquals("10000", ((EditText) amount.findViewById(R.id.application_amount_text_view)).getText().toString());
        // With 300 income the form shows the low-income message and stays on the form.
        view(R.id.rl_continue_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.income_invalid_message).getVisibility());
        assertEquals("Your income is too low for this loan", ((TextView) view(R.id.income_invalid_message)).getText().toString());
        assertTrue(screen() instanceof ApplicationFormFragment);

        // 1000 income against 401 liabilities passes the form and leads to the affordability
        // refusal.
        figures("1000", "401");
        waitFor(MessageFragment.class);
        assertEquals("Sorry, this loan exceeds what you can afford", ((TextView) view(R.id.tvLucentMainValue)).getText().toString());
    }

    @Test
    public void incomeBeyondWholeNumbersIsRefusedOnTheForm() throws Exception {
        consentAndPurpose(20);
        // 99999999999 is above Integer.MAX_VALUE, 2147483647; the form must show its income error
        // instead of moving on.
        figures("99999999999", "300");
        assertTrue(screen() instanceof ApplicationFormFragment);
        assertEquals(View.VISIBLE, view(R.id.income_invalid_message).getVisibility());
    }

    @Test
    public void customerDataChecksEmailAndPhone() throws Exception {
        openApplications(0);
        // Leasing (type 3) asks how to contact; its button is hidden after loading, the click runs
        // the same code.
        loadedButton(R.id.applications_button_4_2).performClick();
        waitFor(ApplicationDetailsFragment.class);
        ((CheckBox) view(R.id.second_step_check_box)).setChecked(true);
        view(R.id.step_2_button).performClick();
        waitFor(ApplicationFormFragment.class);
        figures("2000", "100");
        waitFor(CustomerDataFragment.class);
        choose(R.id.customer_spinner, 0);

        EditText input = (EditText) view(R.id.customerInput);
        TextView error = (TextView) view(R.id.error_message);
        input.setText("jonas@example");
        // onEditorAction runs the validation that the keyboard's action key would.
        input.onEditorAction(0);
        assertEquals("Invalid e-mail address", error.getText().toString());
        assertFalse(view(R.id.button_continue).isEnabled());

        view(R.id.radios3).findViewById(R.id.option_phone).performClick();
        // Each pair is an input and its expected error, with empty meaning valid. A full +370
        // number, an 8-prefixed number and 12345 pass, while the shorter +370 and 8 forms are
        // refused.
        String[][] phones = {{"+37061234567", ""}, {"861234567", ""}, {"12345", ""}, {"+3706123", "Invalid phone number"}, {"8612", "Invalid phone number"}};
        for (String[] phone : phones) {
            input.setText(phone[0]);
            input.onEditorAction(0);
            assertEquals(phone[0], phone[1], error.getText().toString());
            assertEquals(phone[0], phone[1].isEmpty(), view(R.id.button_continue).isEnabled());
        }

        // Back to email: a text field, so the keyboard types letters.
        view(R.id.radios3).findViewById(R.id.option_email).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void nonBusinessLinksOpenInTheBrowser() throws Exception {
        // With a type P customer and Lithuanian language, the button opens the housing loan
        // address in a browser rather than a screen.
        customer("P");
        AppUserSettings.getInstance().setCurrentUserLanguage("lt_LT");
        openApplications(0);
        loadedButton(R.id.applications_button_6).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Endpoints.HOUSING_LOAN_LT_URL, browser.getDataString());
    }
}
