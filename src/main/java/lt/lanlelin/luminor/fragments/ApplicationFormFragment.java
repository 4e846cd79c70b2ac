/*
 * Builds a loan application form in which the user sets an amount, an optional term, income and
 * liabilities, and, for application type 20, picks a loan purpose from a spinner. loadConfig runs
 * in onCreate, before any views exist, and reads limits, labels and hints from the shared
 * ApplicationsRepository. onCreateView then finds the views, registers this fragment as their
 * click, focus, editor, text and spinner listener, and refreshViews writes the loaded values into
 * them. Every input change re-runs validateContinueButton, which enables continue only when every
 * rule passes. On continue, income is checked against its minimum and then income times ratio
 * against liabilities. An affordable application goes to the parent's MediaListener as a
 * LoanFigures; otherwise a MessageFragment opens.
 */
package lt.lanlelin.luminor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;

import callbacks.MediaListener;
import app.constants.RetryConfig;
import model.LoanFigures;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.HintSpinnerAdapter;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData2;
import lt.lanlelin.luminor.objects.applications.datafromxml.LoanLimits;
import lt.lanlelin.luminor.objects.applications.datafromxml.LoanTypes;
import lt.lanlelin.luminor.utils.FontManager;

/**
 * One set of handlers serves every widget because the fragment itself is the listener for all of
 * them; attaching fails unless the parent fragment implements MediaListener.
 */
public class ApplicationFormFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * The parent fragment that receives the finished LoanFigures; it is set in onAttach and
     * cleared in onDetach.
     */
    private MediaListener listener;
    /**
     * Deserialized from the arguments' JSON in checkArguments.
     */
    private LoanFigures applicationData;
    /**
     * The current term and amount, either parsed from the inputs or set by the stepper buttons;
     * they are null until a default is loaded and 0 when their field is empty.
     */
    Integer timeFrame;
    Integer amount;
    /**
     * Selects the form variant. 20 shows the spinner and the term, 2 and 3 show the term, and 1
     * removes the term section. The value also indexes the RetryConfig fallback arrays.
     */
    Integer applicationsType;
    private boolean parsingSuccessful;

    ArrayList<String> spinnerItems;
    String noticeText;
    String firstLabel;
    String sectionTitle;
    String timeFrameTitle;
    String continueLabel;
    String secondLabel;
    View rootView;
    TextView titleView;
    TextView firstLabelView;
    TextView secondLabelView;
    TextView continueLabelView;
    TextView timeFrameLabel;
    TextView incomeErrorView;
    EditText amountInput;
    EditText incomeInput;
    EditText timeFrameEdit;
    EditText secondaryInput;
    View amountSection;
    View timeFrameSection;
    /**
     * Amount and term limits are loaded in loadConfig from repository data, or from RetryConfig
     * when the data is null; for type 20, onItemSelected replaces them for each spinner choice.
     */
    Integer minAmount;
    Integer maxAmount;
    Integer defaultAmount;
    Integer amountStep;
    Integer maxTimeFrame;
    Integer minTimeFrame;
    Integer defaultTimeFrame;
    Integer timeFrameStep;
    String incomeHint;
    /**
     * The multiplier applied to income in isLoanAffordable; a repository ratio of 0 falls back to
     * the RetryConfig entry.
     */
    double ratio;
    /**
     * When this is null no minimum applies, and validateIncome accepts any positive income.
     */
    Integer minimumIncome;
    String secondInputHint;
    RelativeLayout continueButton;
    ImageView amountIncreaseButton;
    ImageView amountDecreaseButton;
    ImageView timeFrameIncreaseButton;
    ImageView timeFrameDecreaseButton;
    Spinner typeSpinner;
    TextView headerView;
    String headerTitle;
    /**
     * Placeholder spinner text. While it is selected, the amount and term sections stay hidden and
     * continue stays disabled.
     */
    String defaultItem;
    LinearLayout containerLayout;
    RadioGroup timeFrameGroup;
    /**
     * The last real spinner position, kept so setupSpinner can restore it when views are
     * refreshed; -1 makes it select the placeholder.
     */
    int selectedIndex = -1;
    RadioButton radioButton;
    /**
     * Stored so that onViewCreated can reapply a block requested before the views existed.
     */
    private boolean applicationsBlocked = false;

    /**
     * LoanFigures travels in the bundle as Gson JSON; checkArguments requires all three keys.
     */
    public static ApplicationFormFragment newInstance(int applicationsType, boolean isParsingSuccessful, LoanFigures data) {
        Bundle args = new Bundle();
        args.putInt("applicationsType", applicationsType);
        args.putString("applicationsData", new Gson().toJson(data));
        args.putBoolean("applicationsIsParsingSuccessful", isParsingSuccessful);
        ApplicationFormFragment fragment = new ApplicationFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getLogTag() {
        return ApplicationFormFragment.class.getSimpleName();
    }

    @Override
    public boolean isLoggingEnabled() {
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        logDebug("afterTextChanged()");
        // The same watcher is attached to the amount, term, income and liability fields, so an
        // edit in any of them re-parses amount and term. Empty text counts as 0, which then fails
        // a configured minimum in validateContinueButton.
        amount = (amountInput.getText().toString().equals("") ? 0 : Integer.parseInt(amountInput.getText().toString()));
        // timeFrameEdit is null for type 1, where the term section is removed.
        if (timeFrameEdit != null) {
            timeFrame = (timeFrameEdit.getText().toString().equals("") ? 0 : Integer.parseInt(timeFrameEdit.getText().toString()));
        }
        validateContinueButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public boolean checkArguments(Bundle arguments) {
        logDebug("parseArguments()");
        // The bundle is read through getArguments(). Unless all three keys are present, false is
        // returned and no field is set.
        if (getArguments() != null && getArguments().containsKey("applicationsType") && getArguments().containsKey("applicationsData") && getArguments().containsKey("applicationsIsParsingSuccessful")) {
            applicationsType = getArguments().getInt("applicationsType");
            parsingSuccessful = getArguments().getBoolean("applicationsIsParsingSuccessful");
            applicationData = new Gson().fromJson(getArguments().getString("applicationsData"), LoanFigures.class);
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        logDebug("onAttach()");
        super.onAttach(context);
        // The parent fragment, not the activity, must implement MediaListener; otherwise the
        // exception stops attachment.
        if (getParentFragment() instanceof MediaListener) {
            listener = (MediaListener) getParentFragment();
        } else {
            throw new RuntimeException("IApplicationStepsFragmentListener not implemented in parent");
        }
    }

    @Override
    public void onClick(View v) {
        logDebug("onClick()");
        if (v == amountIncreaseButton) {
            // Clamps the stepped value into [minAmount, maxAmount]. For example, with min 500, max
            // 10000, step 100 and amount 9950, the sum 10050 becomes 10000. setText then fires
            // afterTextChanged, which parses amount again from the text.
            amount = (amount + amountStep < minAmount) ? minAmount : ((amount + amountStep > maxAmount) ? maxAmount : amount + amountStep);
            amountInput.setText(String.valueOf(amount));
        } else if (v == amountDecreaseButton) {
            // For example, amount 550 minus step 100 gives 450, which is below min 500, so the
            // result is 500.
            amount = (amount - amountStep < minAmount) ? minAmount : ((amount - amountStep > maxAmount) ? maxAmount : amount - amountStep);
            amountInput.setText(String.valueOf(amount));
        } else if (v == timeFrameIncreaseButton) {
            // The term is clamped into [minTimeFrame, maxTimeFrame] the same way; these buttons
            // exist only when initTimeFrameViews ran.
            timeFrame = (timeFrame + timeFrameStep < minTimeFrame) ? minTimeFrame : ((timeFrame + timeFrameStep > maxTimeFrame) ? maxTimeFrame : timeFrame + timeFrameStep);
            timeFrameEdit.setText(String.valueOf(timeFrame));
        } else if (v == timeFrameDecreaseButton) {
            timeFrame = (timeFrame - timeFrameStep < minTimeFrame) ? minTimeFrame : ((timeFrame - timeFrameStep > maxTimeFrame) ? maxTimeFrame : timeFrame - timeFrameStep);
            timeFrameEdit.setText(String.valueOf(timeFrame));
        } else if (v == continueButton) {
            // Income is checked only once the button is enabled. validateIncome also shows or
            // hides the income error as a side effect, so the user sees why nothing happened.
            if (continueButton.isEnabled() && validateIncome()) {
                // The keyboard is hidden before leaving the form, whichever way the affordability
                // check goes.
                hideKeyboard();
                if (isLoanAffordable()) {
                    listener.onMediaItem(buildInputData());
                } else {
                    // An unaffordable loan opens a MessageFragment with messageType 2 instead of
                    // passing data to the listener.
                    Bundle args = new Bundle();
                    args.putInt("messageType", 2);
                    ((MainActivity) getActivity()).showFragment(new MessageFragment(), args, 2);
                }
            }
        }
        // Runs after every click so that the button state follows values changed by the steppers.
        validateContinueButton();
    }

    private boolean isLoanAffordable() {
        // Both values are parsed as long and empty fields count as 0. For example, income 1000
        // with ratio 0.4 allows liabilities up to 400, so 400 passes and 401 fails.
        long income = incomeInput.getText().toString().equals("") ? 0 : Long.parseLong(incomeInput.getText().toString());
        long loan = secondaryInput.getText().toString().equals("") ? 0 : Long.parseLong(secondaryInput.getText().toString());

        return (income * ratio >= loan);
    }

    private boolean validateIncome() {
        long monthlyIncome = 0;
        // Any parse failure, including empty text or a number beyond int range, leaves income at 0
        // and therefore invalid.
        try {
            monthlyIncome = Integer.parseInt(incomeInput.getText().toString().trim());
        } catch (Exception e) {
        }

        // Income must be positive and, when a minimum is set, at least that minimum. A minimum of
        // 300 rejects 250 and accepts 300.
        boolean isIncomeValid = (monthlyIncome > 0
                               && ((minimumIncome == null)
                                || (monthlyIncome >= minimumIncome)));

        if (isIncomeValid) {
            incomeInput.setBackgroundResource(2131230949);
            incomeErrorView.setVisibility(View.INVISIBLE);
        } else {
            incomeInput.setBackgroundResource(2131230826);
            incomeErrorView.setVisibility(View.VISIBLE);
        }

        return isIncomeValid;
    }

    private LoanFigures buildInputData() {
        logDebug("getInputData()");
        // The locals shadow the amount and timeFrame fields, so the data comes fresh from the
        // field text rather than from the stored values.
        int amount = Integer.parseInt(amountInput.getText().toString());
        int timeFrame = 0;
        int income;
        int loan;

        if (timeFrameEdit != null) {
            timeFrame = Integer.parseInt(timeFrameEdit.getText().toString());

        } else if (timeFrameGroup != null) {
            int selectedRadioButtonId = timeFrameGroup.getCheckedRadioButtonId();
            RadioButton selectedRadioButton = rootView.findViewById(selectedRadioButtonId);
            timeFrame = Integer.parseInt(selectedRadioButton.getText().toString());
        }
        // Income and liabilities are parsed as int here, while isLoanAffordable uses long; empty
        // text gives 0.
        income = (!incomeInput.getText().toString().equals("")) ? Integer.parseInt(incomeInput.getText().toString()) : 0;
        loan  = (!secondaryInput.getText().toString().equals("")) ? Integer.parseInt(secondaryInput.getText().toString()) : 0;
        // The spinner position becomes the loan type index stored in LoanFigures.
        int spinnerPos = typeSpinner.getSelectedItemPosition();

        LoanFigures data = new LoanFigures(spinnerPos, amount, timeFrame, income, loan);
        return data;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        logDebug("onCreate()");
        super.onCreate(savedInstanceState);
        // Loading here, before onCreateView, makes limits and labels available when initViews and
        // refreshViews run.
        loadConfig(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug("onCreate()");
        rootView = inflater.inflate(2131492938, container, false);
        // initViews must run first, because refreshViews writes into the views it finds.
        initViews();
        refreshViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        logDebug("onDetach()");
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its parent.
        listener = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        logDebug("onEditorAction()");
        // Done clears focus from amount and term, which triggers the clamping in onFocusChange.
        // Returning false lets the default editor action run as well.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountInput.clearFocus();
            if (timeFrameEdit != null) {
                timeFrameEdit.clearFocus();
            }
        }
        validateContinueButton();
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        logDebug("onFocusChange()");
        // Only the amount and term inputs register this listener, so any view other than
        // amountInput is treated as the term. The method runs both when focus is gained and when
        // it is lost.
        EditText view = (EditText) v;
        Integer max;
        Integer min = null;
        try {
            if (v == amountInput) {
                max = maxAmount;
                min = minAmount;
            } else {
                max = maxTimeFrame;
                min = minTimeFrame;
            }
            // An out-of-range value snaps to the nearest limit; for example, a term of 400 with
            // max 360 becomes 360. setText then fires afterTextChanged again.
            int value = Integer.parseInt(view.getText().toString());
            if (value > max) {
                view.setText(String.valueOf(max));
            } else if (value < min) {
                view.setText(String.valueOf(min));
            }
        } catch (NumberFormatException e) {
            // min is assigned before parsing, so empty or non-numeric text is reset to the minimum
            // whenever one is known.
            if (min != null) {
                view.setText(String.valueOf(min));
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The keyboard is hidden on every spinner change, including the programmatic selection
        // made in setupSpinner.
        hideKeyboard();
        if (!typeSpinner.getSelectedItem().toString().equals(defaultItem)) {
            selectedIndex = i;
            amountSection.setVisibility(View.VISIBLE);
            timeFrameSection.setVisibility(View.VISIBLE);
            LoanLimits limits = null;
            LoanTypes types = ApplicationsRepository.getInstance().getLoanSettings().getLoanTypesSettings();
            // Position i selects the repository's settings: 0 is getRealEstatePurchaseOrRepair, 1
            // is getConsumptionNeeds and 2 is getCarPurchase. The placeholder sits after these and
            // is handled by the else branch.
            if (i == 0) {
                limits = types.getRealEstatePurchaseOrRepair();
            } else if (i == 1) {
                limits = types.getConsumptionNeeds();
            } else if (i == 2) {
                limits = types.getCarPurchase();
            }
            defaultAmount = limits.getAmountDefault();
            minAmount = limits.getMinAmount();
            maxAmount = limits.getMaxAmount();
            amountStep = limits.getAmountStep();
            // The amount and term both reset to the chosen type's defaults, so switching types
            // discards values typed earlier.
            amount = defaultAmount;
            amountInput.setText(Integer.toString(amount));
            // maxAmount changes with the type, so the amount field's digit limit is rebuilt.
            applyMaxLengthFilter();
            defaultTimeFrame = limits.getTermDefault();
            minTimeFrame = limits.getMinTerm();
            maxTimeFrame = limits.getMaxTerm();
            timeFrameStep = limits.getTermStep();
            timeFrame = defaultTimeFrame;
            // timeFrameEdit exists here because type 20 always builds the term views.
            timeFrameEdit.setText(Integer.toString(timeFrame));
        } else {
            // Choosing the placeholder hides both sections; validateContinueButton then disables
            // continue.
            amountSection.setVisibility(View.GONE);
            timeFrameSection.setVisibility(View.GONE);
        }
        validateContinueButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies a block set through setBlockApplications before the views were created.
        setBlockApplications(applicationsBlocked);
    }

    public void onLocaleChange() {
        logDebug("onLocaleChange()");
        // Reloads the text with isLocaleChange true and then refreshes the views; refreshViews
        // also resets the term to its default.
        loadConfig(true);
        refreshViews();
    }

    public void loadConfig(boolean isLocaleChange) {
        ApplicationData2 applicationData = ApplicationsRepository.getInstance().getApplicationData();
        // The spinner list is rebuilt from config on each load, then trimmed and given the
        // placeholder in updateSpinnerItems.
        if (applicationsType == 20) {
            headerTitle = applicationData.getLoanType().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChange);
            defaultItem = applicationData.getLoanType().getData().getDefaultSelect().getValueByCurrentLanguage(isLocaleChange);
            spinnerItems = applicationData.getLoanType().getData().getSelect().getValuesByFlag(isLocaleChange);
        }
        sectionTitle = applicationData.getAmount().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChange);
        // For every type except 20, each amount limit uses the config value, or the RetryConfig
        // array entry at index applicationsType when that value is null. Type 20 gets its amount
        // limits in onItemSelected instead.
        if (applicationsType != 20) {
            if (applicationData.getAmount().getData().getDefaultValue() == null) {
                defaultAmount = RetryConfig.getMaxDelays()[applicationsType];
            } else {
                defaultAmount = applicationData.getAmount().getData().getDefaultValue();
            }
            if (applicationData.getAmount().getData().getMin() == null) {
                minAmount = RetryConfig.getInitialTimeouts()[applicationsType];
            } else {
                minAmount = applicationData.getAmount().getData().getMin();
            }
            if (applicationData.getAmount().getData().getMax() == null) {
                maxAmount = RetryConfig.getMaxTimeouts()[applicationsType];
            } else {
                maxAmount = applicationData.getAmount().getData().getMax();
            }
            if (applicationData.getAmount().getData().getStep() == null) {
                amountStep = RetryConfig.getInitialDelays()[applicationsType];
            } else {
                amountStep = applicationData.getAmount().getData().getStep();
            }
        }
        // Type 20 loads only the term title here; types 2 and 3 also load the term limits with the
        // same null fallback; type 1 has no term.
        if (applicationsType == 20) {
            timeFrameTitle = applicationData.getTimeFrameInput().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChange);
        } else if (applicationsType == 3 || applicationsType == 2) {
            timeFrameTitle = applicationData.getTimeFrameInput().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChange);
            if (applicationData.getTimeFrameInput().getData().getDefaultValue() == null) {
                defaultTimeFrame = RetryConfig.getRetryLimits()[applicationsType];
            } else {
                defaultTimeFrame = applicationData.getTimeFrameInput().getData().getDefaultValue();
            }
            if (applicationData.getTimeFrameInput().getData().getMin() == null) {
                minTimeFrame = RetryConfig.getRetryCounts()[applicationsType];
            } else {
                minTimeFrame = applicationData.getTimeFrameInput().getData().getMin();
            }
            if (applicationData.getTimeFrameInput().getData().getMax() == null) {
                maxTimeFrame = RetryConfig.getRetryIntervals()[applicationsType];
            } else {
                maxTimeFrame = applicationData.getTimeFrameInput().getData().getMax();
            }
            if (applicationData.getTimeFrameInput().getData().getStep() == null) {
                timeFrameStep = RetryConfig.getRetryDelays()[applicationsType];
            } else {
                timeFrameStep = applicationData.getTimeFrameInput().getData().getStep();
            }
        }
        firstLabel = applicationData.getFamilyIncome().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChange);
        incomeHint = applicationData.getFamilyIncome().getPlaceholder().getValueByCurrentLanguage(isLocaleChange);
        secondLabel = applicationData.getFamilyLiabilities().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChange);
        secondInputHint = applicationData.getFamilyLiabilities().getPlaceholder().getValueByCurrentLanguage(isLocaleChange);
        // A repository ratio of exactly 0 is treated as unset and replaced by the RetryConfig
        // entry for this type.
        ratio = (ApplicationsRepository.getInstance().getLoanSettings().getRatio() == 0 ? RetryConfig.getBackoffFactors()[applicationsType] : ApplicationsRepository.getInstance().getLoanSettings().getRatio());
        continueLabel = AppContext.getInstance().getLocalizedText(2131689542);
        try {
            // The first text of message 5 becomes the income error text; any failure along this
            // chain leaves it null.
            noticeText = ApplicationsRepository.getInstance().getMessages().getMessages().get(5).getValueByCurrentLanguage(isLocaleChange).get(0);
        } catch (Exception e) {
            noticeText = null;
        }
        try {
            // If any link in the chain is missing, minimumIncome stays null and the minimum check
            // is skipped.
            minimumIncome = ApplicationsRepository.getInstance().getApplicationData().getFamilyIncome().getData().getMin();
        } catch (Exception e) {
            minimumIncome = null;
        }
        if (applicationsType == 20) {
            updateSpinnerItems();
        }
    }

    public void refreshViews() {
        titleView.setText(sectionTitle);
        firstLabelView.setText(firstLabel);
        secondLabelView.setText(secondLabel);
        continueLabelView.setText(continueLabel);
        // Skipped while amount is still null, as it is for type 20 before any spinner choice.
        if (amount != null) {
            amountInput.setText(Integer.toString(amount));
        }
        incomeInput.setHint(incomeHint);
        incomeErrorView.setText(noticeText);
        secondaryInput.setHint(secondInputHint);
        if (applicationsType == 20 || applicationsType == 3 || applicationsType == 2) {
            // Every refresh resets the term to its default. For type 20 that default may still be
            // null, which is why the check below exists.
            timeFrame = defaultTimeFrame;
            timeFrameLabel.setText(timeFrameTitle);
            if (timeFrame != null) {
                timeFrameEdit.setText(Integer.toString(timeFrame));
            }
        }
        if (applicationsType == 20) {
            typeSpinner.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            // Runs on every refresh; setupSpinner restores the last real choice or selects the
            // placeholder.
            setupSpinner();
        }
    }

    public void setBlockApplications(boolean blockApplications) {
        // Null checks let this run before the views exist; the stored flag is applied again in
        // onViewCreated.
        logDebug("updateBlockApplications() blockApplications=" + blockApplications);

        applicationsBlocked = blockApplications;
        if (amountInput != null) {
            amountInput.setEnabled(!blockApplications);
        }
        if (incomeInput != null) {
            incomeInput.setEnabled(!blockApplications);
        }
        if (secondaryInput != null) {
            secondaryInput.setEnabled(!blockApplications);
        }
        if (timeFrameEdit != null) {
            timeFrameEdit.setEnabled(!blockApplications);
        }
        // Steppers are blocked by removing their click listeners rather than by disabling them.
        setButtonClickable(amountIncreaseButton);
        setButtonClickable(amountDecreaseButton);
        setButtonClickable(timeFrameIncreaseButton);
        setButtonClickable(timeFrameDecreaseButton);
        validateContinueButton();
        // validateContinueButton may have just enabled continue, so a block forces it off
        // afterwards.
        if (blockApplications) {
            setContinueEnabled(false);
        }
    }

    public void validateContinueButton() {
        logDebug("validateContinueButton()");
        // The button starts enabled, and any failed rule turns it off. Each check is skipped while
        // its limits or field are still null, so the method can run during setup.
        boolean isEnabled = true;
        // For example, with min 500 and max 10000, an amount of 450 or 12000 disables continue.
        if ((minAmount != null) && (maxAmount != null) && (amount != null) && ((amount < minAmount) || (amount > maxAmount))) {
            isEnabled = false;
        }
        if ((timeFrameEdit != null) && (minTimeFrame != null) && (maxTimeFrame != null) && (timeFrame != null) && ((timeFrame < minTimeFrame) || (timeFrame > maxTimeFrame))) {
            isEnabled = false;
        }
        if ((incomeInput != null) && incomeInput.getText().toString().equals("")) {
            isEnabled = false;
        }
        if ((secondaryInput != null) && secondaryInput.getText().toString().equals("")) {
            isEnabled = false;
        }
        // Type 20 also requires a real spinner item rather than the placeholder.
        if ((applicationsType != null) && (applicationsType == 20) && (typeSpinner != null) && (typeSpinner.getSelectedItem() != null) && typeSpinner.getSelectedItem().toString().equals(defaultItem)) {
            isEnabled = false;
        }
        setContinueEnabled(isEnabled);
    }

    private void applyMaxLengthFilter() {
        // Limits the number of digits to the length of maxAmount. A max of 25000 allows 5 digits,
        // so 30000 still fits the filter and is caught by the range check in
        // validateContinueButton.
        if ((maxAmount != null) && (maxAmount != Integer.MAX_VALUE)) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(String.valueOf(maxAmount).length());
            amountInput.setFilters(filters);
        }
    }

    /**
     * Does nothing before the views exist. The enabled state uses a drawable background, and the
     * disabled state uses a plain color.
     */
    private void setContinueEnabled(boolean isEnabled) {
        logDebug("handleContinueButton(), isEnabled=" + isEnabled);
        if (continueButton == null) {
            return;
        }
        continueButton.setEnabled(isEnabled);
        if (isEnabled) {
            continueButton.setBackgroundResource(2131231147);
        } else {
            continueButton.setBackgroundColor(ContextCompat.getColor(getContext(), 2131100089));
        }
    }

    private void hideKeyboard() {
        logDebug("hideKeyboard()");
        // Hides the keyboard only when some view in the activity holds focus.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private void setupSpinner() {
        headerView.setText(headerTitle);
        // A new adapter is set on every refresh so that localized items appear.
        ArrayAdapter<String> adapter = new HintSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        // With no earlier choice, the last item is selected; updateSpinnerItems always appends the
        // placeholder there.
        if (selectedIndex == -1) {
            typeSpinner.setSelection(spinnerItems.size() - 1);
        } else {
            typeSpinner.setSelection(selectedIndex);
        }
    }

    private void initViews() {
        logDebug("initViews()");

        amountSection = rootView.findViewById(R.id.application_loan_amount_layout);
        timeFrameSection = rootView.findViewById(R.id.application_project_layout);
        View incomeSection = rootView.findViewById(R.id.application_income_layout);
        View secondarySection = rootView.findViewById(R.id.application_secondary_layout);
        View continueSection = rootView.findViewById(R.id.application_continue_layout);

        containerLayout = (LinearLayout) rootView.findViewById(R.id.application_root_layout);

        // Sections are located first, and their child views are then found inside them. This is
        // needed because several sections reuse layouts with the same IDs.
        continueButton = continueSection.findViewById(R.id.rl_continue_button);
        typeSpinner = rootView.findViewById(R.id.application_loan_form_spinner);
        amountIncreaseButton = amountSection.findViewById(R.id.application_loan_amount_increase_button);
        amountDecreaseButton = amountSection.findViewById(R.id.application_loan_amount_decrease_button);

        headerView = rootView.findViewById(R.id.application_loan_form_title);
        titleView = amountSection.findViewById(R.id.section_title);
        firstLabelView = incomeSection.findViewById(R.id.bold_label);
        secondLabelView = secondarySection.findViewById(R.id.bold_label);
        continueLabelView = continueSection.findViewById(R.id.button_label);

        headerView.setTypeface(FontManager.getInstance().getBoldTypeface());
        titleView.setTypeface(FontManager.getInstance().getBoldTypeface());
        firstLabelView.setTypeface(FontManager.getInstance().getBoldTypeface());
        secondLabelView.setTypeface(FontManager.getInstance().getBoldTypeface());
        continueLabelView.setTypeface(FontManager.getInstance().getBoldTypeface());

        amountInput = amountSection.findViewById(R.id.application_amount_text_view);
        incomeInput = incomeSection.findViewById(R.id.application_income_text_view);
        incomeErrorView = (TextView) incomeSection.findViewById(R.id.income_invalid_message);
        // The liabilities section reuses the income layout, so its input shares the income input's
        // ID and is looked up inside secondarySection.
        secondaryInput = secondarySection.findViewById(R.id.application_income_text_view);

        incomeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        secondaryInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        amountInput.setTypeface(FontManager.getInstance().getBoldTypeface());
        incomeInput.setTypeface(FontManager.getInstance().getBoldTypeface());
        secondaryInput.setTypeface(FontManager.getInstance().getBoldTypeface());

        // amount starts from the defaultAmount loaded in onCreate; for type 20 it stays null until
        // a spinner choice.
        amount = defaultAmount;

        amountIncreaseButton.setOnClickListener(this);
        amountDecreaseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        amountInput.setOnFocusChangeListener(this);
        amountInput.setOnEditorActionListener(this);
        amountInput.addTextChangedListener(this);

        incomeInput.addTextChangedListener(this);
        secondaryInput.addTextChangedListener(this);

        typeSpinner.setOnItemSelectedListener(this);

        // Applied now for the types whose maxAmount was set by loadConfig; type 20 sets it again
        // in onItemSelected.
        applyMaxLengthFilter();

        // Only types 20, 2 and 3 build the term views. Type 1 removes the term section, and
        // timeFrameEdit stays null for it.
        if (applicationsType == 20) {
            initConsumerLoanViews();
        } else if (applicationsType == 1) {
            initCreditLimitViews();
        } else if (applicationsType == 3) {
            initLeasingViews();
        } else if (applicationsType == 2) {
            initMortgageViews();
        }
    }

    private void initConsumerLoanViews() {
        logDebug("initConsumerLoanViews()");
        initTimeFrameViews();
    }

    private void initCreditLimitViews() {
        logDebug("initCreditLimitViews()");
        // Removing the view from its parent means the term section never shows for this type.
        containerLayout.removeView(timeFrameSection);
    }

    private void initLeasingViews() {
        logDebug("initLeasingViews()");
        initTimeFrameViews();
    }

    private void initMortgageViews() {
        logDebug("initMortgageViews()");
        initTimeFrameViews();
    }

    private void initTimeFrameViews() {
        logDebug("initTimeFrameViews()");
        // The term section reuses the amount section's layout, so the same child IDs are looked up
        // inside timeFrameSection.
        timeFrameLabel = (TextView) timeFrameSection.findViewById(R.id.section_title);
        timeFrameIncreaseButton = timeFrameSection.findViewById(R.id.application_loan_amount_increase_button);
        timeFrameDecreaseButton = timeFrameSection.findViewById(R.id.application_loan_amount_decrease_button);
        timeFrameEdit = timeFrameSection.findViewById(R.id.application_amount_text_view);

        timeFrameEdit.setTypeface(FontManager.getInstance().getBoldTypeface());
        timeFrameLabel.setTypeface(FontManager.getInstance().getBoldTypeface());

        timeFrameEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        timeFrameIncreaseButton.setOnClickListener(this);
        timeFrameDecreaseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        timeFrameEdit.setOnFocusChangeListener(this);
        timeFrameEdit.setOnEditorActionListener(this);
        timeFrameEdit.addTextChangedListener(this);

        // Caps the term's digits at the length of maxTimeFrame's string form.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(String.valueOf(maxTimeFrame).length());
        timeFrameEdit.setFilters(filters);
    }

    // Keeps at most six options and appends the placeholder item as the last entry.
    private void updateSpinnerItems() {
        // The first six are copied to a temporary list before clearing, because clearing first
        // would lose them; the list from the repository is changed in place. For example, 8 items
        // become 6, plus the placeholder makes 7.
        if (spinnerItems.size() > 6) {
            ArrayList<String> subItems = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                subItems.add(spinnerItems.get(i));
            }
            spinnerItems.clear();
            for (int i = 0; i < 6; i++) {
                spinnerItems.add(subItems.get(i));
            }
        }
        // The placeholder is appended even when there are six or fewer items, so it is always
        // last, which is where setupSpinner looks for it.
        spinnerItems.add(defaultItem);
    }

    private void setButtonClickable(ImageView button) {
        if (button != null) {
            // Null buttons are skipped, since the term buttons exist only for types that build the
            // term views.
            if (applicationsBlocked) {
                button.setOnClickListener(null);
            } else {
                button.setOnClickListener(this);
            }
        }
    }
}
