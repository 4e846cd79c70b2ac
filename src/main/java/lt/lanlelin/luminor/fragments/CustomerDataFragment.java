/*
 * Collects a loan applicant's details on one screen: an education choice from a spinner, two
 * single-choice radio groups and, depending on applicationsType, a contact email or phone number
 * typed into a text field. onCreate pulls the labels, options and error messages from
 * ApplicationsRepository through loadData, and prefills the contact values from the device's
 * accounts and phone line. onCreateView then binds the views and fills them through updateViews.
 * Every text edit, radio change and spinner pick re-runs validation and sets the continue button's
 * state. A click packs the selected indexes and contact values into a LoanSummary and sends it to
 * the parent fragment's MediaListener. emailAddress and phoneNumber are shared state that follows
 * the input field while its option is checked, so switching options brings back what was typed
 * before.
 */
package lt.lanlelin.luminor.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.regex.Pattern;

import callbacks.MediaListener;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.custom.HintSpinnerAdapter;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData2;
import lt.lanlelin.luminor.objects.applications.datafromxml.Message;
import lt.lanlelin.luminor.utils.FontManager;
import model.LoanSummary;

public class CustomerDataFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "o";
    /**
     * Parent fragment callback, set in onAttach and cleared in onDetach; onClick sends the built
     * LoanSummary through it.
     */
    private MediaListener listener;


    RadioGroup firstRadioGroup;
    RadioGroup secondRadioGroup;
    RadioButton firstRadioButton;
    RadioButton secondRadioButton;
    RelativeLayout continueButton;
    RadioGroup thirdRadioGroup;
    TextView errorView;
    EditText inputField;
    Spinner spinner;

    View firstSection;
    View secondSection;
    View thirdSection;
    View rootView;

    TextView titleView;
    TextView thirdHeaderView;
    TextView secondHeaderView;
    TextView firstHeaderView;
    TextView mainTitleView;
    TextView firstLabelView;


    /**
     * Selects the screen variant: 2 hides the contact section and skips input validation, 3 shows
     * an email/phone choice, and 1 or 20 hide the choice and show a fixed email label above the
     * field.
     */
    int applicationsType;
    private boolean isParsingSuccessful;


    String title;
    String defaultItem;
    ArrayList<String> spinnerItems;
    String firstLabel;
    ArrayList<String> firstOptions;
    Integer firstDefaultIndex;
    String secondLabel;
    Integer secondDefaultIndex;

    ArrayList<String> secondOptions;
    String thirdLabel;
    /**
     * Starts at 0 and is replaced from the repository only for types 2 and 3; updateViews applies
     * it only for type 3.
     */
    Integer thirdDefaultIndex = 0;
    ArrayList<String> radioLabels;
    String fourthLabel;
    String emailHint;
    String numberHint;
    String numberError;
    String fixedText;
    String emailError;
    private LoanSummary customerData;
    /**
     * Prefilled in onCreate and overwritten by afterTextChanged while the matching contact option
     * is checked.
     */
    String emailAddress;
    String phoneNumber;
    /**
     * -1 means the user never picked a real education item, so updateViews falls back to the
     * trailing hint item; otherwise this position is restored when the views are refilled, as on a
     * locale change.
     */
    int selectedSpinnerPosition = -1;


    @Override
    public boolean isLoggingEnabled() {
        return true;
    }

    @Override
    public String getLogTag() {
        return CustomerDataFragment.class.getSimpleName();
    }

    /**
     * Type 2 has no contact input, so it always passes. Otherwise the email button's id selects
     * email validation, and any other state validates the text as a phone number, including the
     * phone button or no checked button (id -1).
     */
    private boolean isInputValid() {
        int id = thirdRadioGroup.getCheckedRadioButtonId();
        boolean valid;

        if (applicationsType == 2) {
            valid = true;
        } else if (id == R.id.option_email) {
            valid = isValidEmail(inputField.getText());
        } else {
            valid = isValidPhone(inputField.getText().toString());
        }

        return valid;
    }

    /**
     * Returns the first account of type "com.google" whose name looks like an email address, or an
     * empty string when GET_ACCOUNTS is not granted or no name matches.
     */
    private String getAccountEmail() {
        String accountEmail = "";

        if (getContext().checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");

            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    accountEmail = account.name;
                    break;
                }
            }
        }

        return accountEmail;
    }

    /**
     * Empty or null text fails before the pattern runs, so an untouched field is never valid.
     */
    private boolean isValidEmail(CharSequence email) {
        boolean validEmail = !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return validEmail;
    }

    /**
     * Traced: "+37061234567" has length 12 and only digits after the plus, so it passes the first
     * branch; "861234567" (length 9) passes the second; "861234" starts with 8 but has the wrong
     * length and is also excluded from the third branch; "+44123" fails everything because "+" is
     * not a digit; an empty string fails all three.
     */
    private boolean isValidPhone(String phone) {
        // accepts +370 with 8 more digits, 8 with 8 more digits, or any other digits-only number
        if (phone.startsWith("+370") && phone.length() == 12 && phone.substring(1, 12).matches("[0-9]+")) {
            return true;
        } else if (phone.startsWith("8") && phone.length() == 9 && phone.substring(1, 9).matches("[0-9]+")) {
            return true;
        } else if (!phone.startsWith("+370") && !phone.startsWith("8") && phone.matches("[0-9]+")) {
            return true;
        }

        return false;
    }


    /**
     * Writes the three keys that checkArguments requires; customerData travels as a Gson JSON
     * string and is parsed back into a LoanSummary there.
     */
    public static CustomerDataFragment newInstance(int applicationsType, boolean applicationsIsParsingSuccessful, LoanSummary customerData) {

        Bundle arguments = new Bundle();
        arguments.putInt("applicationsType", applicationsType);
        Gson gson = new Gson();
        arguments.putString("customerData", gson.toJson(customerData));
        arguments.putBoolean("applicationsIsParsingSuccessful", applicationsIsParsingSuccessful);

        CustomerDataFragment fragment = new CustomerDataFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void updateInputForSelectedRadio() {
        // Finds the checked button's position in the group; with none checked, findViewById(-1)
        // yields null and the index is -1, which falls into the email branch below.
        int selectedOptionIndex = thirdRadioGroup.indexOfChild(thirdRadioGroup.findViewById(thirdRadioGroup.getCheckedRadioButtonId()));

        //Clear values
        inputField.setBackgroundResource(R.drawable.applications_25_backgroundcustomerdataemailfieldactivefocused);
        // Clears any error styling left by showValidationErrors, since the field's meaning may be
        // about to change.
        errorView.setText("");

        if (selectedOptionIndex == 1) {
            inputField.setHint(numberHint);
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
            // setText fires afterTextChanged, which writes the same text back into phoneNumber
            // because the phone option is the checked one.
            inputField.setText(phoneNumber);
        } else {
            inputField.setText(emailAddress);
            inputField.setHint(emailHint);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    /**
     * Reads every label and option from the repository's application data; useLocalized is passed
     * to each lookup and is false on first creation, true after a locale change. Several branches
     * read applicationsType, so the arguments must already be parsed when onCreate calls this.
     */
    private void loadData(boolean useLocalized) {

        ApplicationData2 data = ApplicationsRepository.getInstance().getApplicationData();

        firstLabel = data.getEducation().getLabels().getAppPage().getValueByCurrentLanguage(useLocalized);
        defaultItem = data.getEducation().getData().getDefaultSelect().getValueByCurrentLanguage(useLocalized);
        spinnerItems = data.getEducation().getData().getSelect().getValuesByFlag(useLocalized);
        secondLabel = data.getWorkContractType().getLabels().getAppPage().getValueByCurrentLanguage(useLocalized);
        firstDefaultIndex = data.getWorkContractType().getData().getDefaultSelect();
        firstOptions = data.getWorkContractType().getData().getSelect().getValuesByFlag(useLocalized);
        thirdLabel = data.getRealEstateStatus().getLabels().getAppPage().getValueByCurrentLanguage(useLocalized);
        secondDefaultIndex = data.getRealEstateStatus().getData().getDefaultSelect();
        secondOptions = data.getRealEstateStatus().getData().getSelect().getValuesByFlag(useLocalized);

        if (applicationsType == 3 || applicationsType == 2) {
            fourthLabel = data.getCommunicationMethod().getLabels().getAppPage().getValueByCurrentLanguage(useLocalized);

            if (applicationsType == 2 || applicationsType == 3) {
                radioLabels = data.getCommunicationMethod().getData().getSelect().getValuesByFlag(useLocalized);
                thirdDefaultIndex = data.getCommunicationMethod().getData().getDefaultSelect();
            }
        }

        // Only types 1 and 20 load the fixed email label; numberHint below is loaded only for
        // types 2 and 3, so other types leave it null.
        if (applicationsType == 1 || applicationsType == 20) {
            fixedText = data.getEmail().getLabels().getAppPage().getValueByCurrentLanguage(useLocalized);
        }

        emailHint = data.getEmail().getPlaceholder().getValueByCurrentLanguage(useLocalized);

        if (applicationsType == 3 || applicationsType == 2) {
            numberHint = data.getPhoneNumber().getPlaceholder().getValueByCurrentLanguage(useLocalized);
        }

        ArrayList<Message> messages = ApplicationsRepository.getInstance().getMessages().getMessages();

        // The first message is the phone-number error and the second the email error; each takes
        // the first value of its localized list.
        numberError = messages.get(0).getValueByCurrentLanguage(useLocalized).get(0);
        emailError = ApplicationsRepository.getInstance().getMessages().getMessages().get(1).getValueByCurrentLanguage(useLocalized).get(0);

        title = AppContext.getInstance().getLocalizedText(R.string.fragment_customer_data_title);

        int SPINNER_ITEM_LIMIT = 6;
        // Keeps only the first six options. Example: nine options become the first six, and once
        // the hint is appended below the spinner holds seven items, with the hint at index 6.
        if (spinnerItems.size() > SPINNER_ITEM_LIMIT) { // if more than 6 elements, filter items down to 6
            ArrayList<String> firstItems = new ArrayList<>();

            for (int i = 0; i < SPINNER_ITEM_LIMIT; i++) {
                firstItems.add(spinnerItems.get(i));
            }

            // The copy above is needed because the same list is cleared and then refilled.
            spinnerItems.clear();

            for (int i = 0; i < SPINNER_ITEM_LIMIT; i++) {
                spinnerItems.add(firstItems.get(i));
            }
        }

        // The hint item always goes last; updateViews selects size() - 1 to show it, and
        // updateContinueButton keeps the button disabled while it is selected.
        spinnerItems.add(defaultItem);
    }

    /**
     * Pushes the loaded texts into the views; runs after bindViews and again on every locale
     * change. The section headers take secondLabel, thirdLabel and fourthLabel, one slot shifted
     * from their field names.
     */
    private void updateViews() {
        mainTitleView.setText(title);
        firstLabelView.setText(firstLabel);

        firstHeaderView.setText(secondLabel);

        secondHeaderView.setText(thirdLabel);

        thirdHeaderView.setText(fourthLabel);

        // Only type 3 shows the email/phone choice, so only then are its buttons relabeled;
        // radioLabels must hold at least two entries.
        if (applicationsType == 3) {
            firstRadioButton = thirdRadioGroup.findViewById(R.id.option_email);
            secondRadioButton = thirdRadioGroup.findViewById(R.id.option_phone);
            firstRadioButton.setText(radioLabels.get(0));
            secondRadioButton.setText(radioLabels.get(1));
            firstRadioButton.setTypeface(FontManager.getInstance().getBoldTypeface());
            secondRadioButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        }

        //SPINNER
        ArrayAdapter<String> adapter = new HintSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, spinnerItems);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (selectedSpinnerPosition == -1) {
            // With no earlier pick, the trailing hint item is shown.
            spinner.setSelection(spinnerItems.size() - 1);
        } else {
            spinner.setSelection(selectedSpinnerPosition);
        }


        //FIRST GROUP
        firstRadioButton = firstSection.findViewById(R.id.option_email);
        secondRadioButton = firstSection.findViewById(R.id.option_phone);
        // Each section reuses the option_email and option_phone ids for its two buttons, so
        // lookups are scoped to the section; firstOptions and secondOptions must each hold at
        // least two entries.
        firstRadioButton.setText(firstOptions.get(0));
        secondRadioButton.setText(firstOptions.get(1));
        firstRadioButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        secondRadioButton.setTypeface(FontManager.getInstance().getBoldTypeface());

        //SECOND GROUP
        firstRadioButton = secondRadioGroup.findViewById(R.id.option_email);
        secondRadioButton = secondRadioGroup.findViewById(R.id.option_phone);
        firstRadioButton.setText(secondOptions.get(0));
        secondRadioButton.setText(secondOptions.get(1));
        firstRadioButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        secondRadioButton.setTypeface(FontManager.getInstance().getBoldTypeface());


        // select the default contact option
        if (applicationsType == 3) {
            // bindViews already attached the listener, so checking the default fires
            // onCheckedChanged, which reconfigures the input for the chosen option.
            thirdRadioGroup.check(thirdRadioGroup.getChildAt(thirdDefaultIndex).getId());
        }

        // Called directly as well, so types without the visible choice still get a hint, input
        // type and prefilled text.
        updateInputForSelectedRadio();

        // Types 1 and 20 keep the input field but hide the choice and replace its header with the
        // fixed email text.
        if (applicationsType == 20 || applicationsType == 1) {
            thirdHeaderView.setText(fixedText);
            thirdRadioGroup.setVisibility(View.GONE);
        }
        if (applicationsType == 2) {
            thirdHeaderView.setVisibility(View.GONE);
            thirdRadioGroup.setVisibility(View.GONE);
            inputField.setVisibility(View.GONE);
        }
    }

    /**
     * Enables the button only when the contact input is valid and the spinner is off its hint
     * item; otherwise it shows a flat colour and disables clicks.
     */
    private void updateContinueButton() {
        logDebug("handleContinueButton(), isEnabled=");

        if (isInputValid() && !spinner.getSelectedItem().toString().equals(defaultItem)) {
            continueButton.setBackgroundResource(R.drawable.applications_25_backgroundcustomerdatactivenext);
            continueButton.setEnabled(true);
        } else {
            continueButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.applications_25_btestdark));
            continueButton.setEnabled(false);
        }
    }

    private void hideKeyboard() {
        // Nothing to hide when no view has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the device's line number only with the permission that matches the API level:
     * READ_PHONE_STATE up to API 29 (Q), READ_PHONE_NUMBERS above it. Without that permission an
     * empty string is returned.
     */
    private String getPhoneNumber() {
        String phoneNumber = "";

        TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        boolean isPhoneNumberPermission = false; // >29
        boolean isReadPhoneStatePermission = false; // <=29

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            isReadPhoneStatePermission = true;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
            isPhoneNumberPermission = true;
        }

        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && isReadPhoneStatePermission) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && isPhoneNumberPermission)) {
            phoneNumber = tMgr.getLine1Number();
        }

        return phoneNumber;
    }


    /**
     * Looks views up inside their own section, because all three sections share the
     * question_header and options_radioGroup ids.
     */
    private void bindViews() {

        firstSection = rootView.findViewById(R.id.radios1);
        secondSection = rootView.findViewById(R.id.radios2);
        thirdSection = rootView.findViewById(R.id.radios3);
        View containerSection = rootView.findViewById(R.id.customer_container);
        continueButton = containerSection.findViewById(R.id.button_continue);

        titleView = rootView.findViewById(R.id.fragment_title);

        firstLabelView = rootView.findViewById(R.id.label_push);
        firstHeaderView = firstSection.findViewById(R.id.question_header);
        secondHeaderView = secondSection.findViewById(R.id.question_header);
        thirdHeaderView = thirdSection.findViewById(R.id.question_header);

        mainTitleView = containerSection.findViewById(R.id.label_continue);
        inputField = rootView.findViewById(R.id.customerInput);

        firstRadioGroup = firstSection.findViewById(R.id.options_radioGroup);
        secondRadioGroup = secondSection.findViewById(R.id.options_radioGroup);
        thirdRadioGroup = thirdSection.findViewById(R.id.options_radioGroup);

        errorView = rootView.findViewById(R.id.error_message);


        // Defaults are checked before the listeners are attached at the end of this method, so
        // these calls trigger no validation; firstDefaultIndex and secondDefaultIndex come from
        // loadData, which must have run first.
        firstRadioGroup.check(firstRadioGroup.getChildAt(firstDefaultIndex).getId());
        secondRadioGroup.check(secondRadioGroup.getChildAt(secondDefaultIndex).getId());

        spinner = rootView.findViewById(R.id.customer_spinner);

        //apply bold font
        firstLabelView.setTypeface(FontManager.getInstance().getBoldTypeface());
        firstHeaderView.setTypeface(FontManager.getInstance().getBoldTypeface());
        secondHeaderView.setTypeface(FontManager.getInstance().getBoldTypeface());
        firstHeaderView.setTypeface(FontManager.getInstance().getBoldTypeface());
        thirdHeaderView.setTypeface(FontManager.getInstance().getBoldTypeface());
        mainTitleView.setTypeface(FontManager.getInstance().getBoldTypeface());
        inputField.setTypeface(FontManager.getInstance().getBoldTypeface());

        //listeners
        inputField.setOnEditorActionListener(this);
        inputField.addTextChangedListener(this);
        spinner.setOnItemSelectedListener(this);
        thirdRadioGroup.setOnCheckedChangeListener(this);
        firstRadioGroup.setOnCheckedChangeListener(this);
        secondRadioGroup.setOnCheckedChangeListener(this);
        continueButton.setOnClickListener(this);

    }


    @Override
    public boolean onEditorAction(TextView inputfield, int actionId, KeyEvent keyEvent) {
        logDebug("onEditorAction()");

        showValidationErrors();
        updateContinueButton();
        return false;
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Stores the text into the contact value that matches the checked option; with no checked
        // button (index -1) neither is updated, but the button state is still refreshed.
        int checkedRadio = thirdRadioGroup.indexOfChild(thirdRadioGroup.findViewById(thirdRadioGroup.getCheckedRadioButtonId()));

        if (checkedRadio == 0) {
            emailAddress = inputField.getText().toString();
        } else if (checkedRadio == 1) {
            phoneNumber = inputField.getText().toString();
        }

        updateContinueButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int a, int b, int c) {

    }

    @Override
    public boolean checkArguments(Bundle arguments) {
        logDebug("parseArguments()");

        if (getArguments() == null
                || !getArguments().containsKey("applicationsType")
                || !getArguments().containsKey("customerData")
                || !getArguments().containsKey("applicationsIsParsingSuccessful")) {
            return false;
        }

        applicationsType = getArguments().getInt("applicationsType");
        boolean applicationsIsParsingSuccessful = getArguments().getBoolean("applicationsIsParsingSuccessful");
        isParsingSuccessful = applicationsIsParsingSuccessful;
        String customerDataAsString = getArguments().getString("customerData");
        Gson gson = new Gson();
        customerData = gson.fromJson(customerDataAsString, LoanSummary.class);

        return true;
    }

    /**
     * Shows an error only for non-empty invalid text, so an empty field stays neutral; the message
     * follows the checked option, and any index other than 0 gets the phone error.
     */
    public void showValidationErrors() {

        boolean isValid = isInputValid();
        if (!isValid && !inputField.getText().toString().equals("")) {
            inputField.setBackgroundResource(R.drawable.applications_25_backgroundcustomerdatainputerror);
            int selectedOptionIndex = thirdRadioGroup.indexOfChild(thirdRadioGroup.findViewById(thirdRadioGroup.getCheckedRadioButtonId()));
            //email option
            if (selectedOptionIndex == 0) {
                errorView.setText(emailError);
            } else {
                errorView.setText(numberError);
            }

        } else {
            inputField.setBackgroundResource(R.drawable.applications_25_backgroundcustomerdataemailfieldactivefocused);
            errorView.setText("");
        }
    }

    /**
     * Reloads with localized values and refills the views; the spinner returns to
     * selectedSpinnerPosition if the user had picked a real item.
     */
    public void onLocaleChange() {
        logDebug("onLocaleChange()");
        loadData(true);
        updateViews();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof MediaListener) {
            listener = (MediaListener) getParentFragment();
        } else {
            throw new RuntimeException("IApplicationStepsFragmentListener not implemented in parent");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        hideKeyboard();


        // Only the contact group changes what the input field accepts; changes in the other two
        // groups just trigger revalidation.
        if (radioGroup.hashCode() == thirdRadioGroup.hashCode()) {
            updateInputForSelectedRadio();
        }


        updateContinueButton();
        showValidationErrors();
    }


    @Override
    public void onClick(View view) {
        showValidationErrors();

        if (isInputValid()) {
            listener.onMediaSource(buildCustomerData());
        }

        hideKeyboard();
    }

    /**
     * Collects answer positions: the spinner position and each group's checked-button index, with
     * -1 for the contact group when type 2 hides it. Contact values are passed as held in the
     * fields and are not reread from the input.
     */
    private LoanSummary buildCustomerData() {

        int spinnerIndex = spinner.getSelectedItemPosition();

        int firstRadioId = firstRadioGroup.getCheckedRadioButtonId();
        int firstRadioGroupIndex = firstRadioGroup.indexOfChild(firstSection.findViewById(firstRadioId));
        int secondRadioId = secondRadioGroup.getCheckedRadioButtonId();
        int secondRadioGroupIndex = secondRadioGroup.indexOfChild(secondSection.findViewById(secondRadioId));

        int thirdRadioGroupIndex;
        if (applicationsType != 2) {
            int thirdRadioId = thirdRadioGroup.getCheckedRadioButtonId();
            thirdRadioGroupIndex = thirdRadioGroup.indexOfChild(thirdRadioGroup.findViewById(thirdRadioId));
        } else {
            thirdRadioGroupIndex = -1;
        }


        return new LoanSummary(spinnerIndex, firstRadioGroupIndex, secondRadioGroupIndex, thirdRadioGroupIndex, phoneNumber, emailAddress);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        logDebug("onCreate()");
        super.onCreate(savedInstanceState);
        // Loads the non-localized values and prefills both contact values before any view exists,
        // so updateInputForSelectedRadio can show them when the views are filled.
        loadData(false);
        phoneNumber = getPhoneNumber();
        emailAddress = getAccountEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_customer_data, container, false);

        bindViews();
        updateViews();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment keeps no reference to its parent.
        this.listener = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        hideKeyboard();

        // Picking the hint item leaves the remembered position unchanged, so it only ever holds a
        // real item's index.
        if (!spinner.getSelectedItem().toString().equals(defaultItem)) {
            selectedSpinnerPosition = i;
        }
        updateContinueButton();
        showValidationErrors();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

}
