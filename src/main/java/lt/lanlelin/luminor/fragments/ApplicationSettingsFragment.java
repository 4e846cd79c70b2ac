/*
 * Shows a summary of a loan application before submission and sends it to the server. loadData
 * pulls labels from the ApplicationsRepository form definition and the chosen values and indices
 * from ApplicationStepsFragment's static state into fields. updateTexts copies those fields into
 * the views, and the submit button turns the same fields into a LoanApplication posted through
 * ApiClient. The three step buttons only report a progress index to a parent fragment that
 * implements MediaListener. On success the summary is rebuilt for lt and en and put at the front
 * of a JSON history in the activity's preferences before a MessageFragment is shown; a failure
 * shows a MessageFragment with another type.
 */
package lt.lanlelin.luminor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import api.ApiClient;
import callbacks.MediaListener;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData2;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import model.CustomerData;
import model.LoanApplication;
import model.LoanFigures;
import model.LoanSummary;
import model.ResponseStatus;
import app.user.AppUserSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * applicationType selects which rows, labels and product code apply; the code handles the values
 * 1, 2, 3 and 20.
 */
public class ApplicationSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Field names do not follow the ids they are bound to in initViews (nameView shows
     * settingsConsumerText, purposeView shows settingsTermText and so on), and updateTexts relies
     * on this exact pairing.
     */
    TextView headerView, nameView, typeView, limitView, periodView, rateView, feeView, amountView, ratioView, durationView, currencyView, insuranceView, purposeView, ageView, incomeView, expensesView, dependentsView, employerView, applicantNameView, termView, categoryView, valueView, localeView, headingView, subtitleView, titleView, consumerLabel, creditLabel, leasingLabel;
    View rootView;
    RelativeLayout submitLayout;
    LinearLayout consumerButton, creditButton,leasingButton;
    /**
     * Set in onAttach only when the parent fragment implements MediaListener, and cleared in
     * onDetach; onClick calls it directly, so clicks must come while attached to such a parent.
     */
    private MediaListener parentListener;
    int applicationType;
    private boolean parsingSuccessful;
    LoanFigures productSettings;
    LoanSummary selection;
    ApplicationData2 settings;

    /**
     * Filled by loadData and read by updateTexts, getApplicationSettings and buildApplicationData;
     * a field that loadData sets only for some types or contact choices otherwise keeps its
     * previous value, which starts as null.
     */
    String consumerText, creditText, mortgageText, leasingText, insuranceText, purposeText, ageText, localeText, incomeText, consentText, dependentsText, currencyText, selectedType, selectedCategory, selectedTerm, headingText, selectedPeriod, appName, contactValue;
    /**
     * Numeric answers copied from LoanFigures; updateTexts calls toString on each, so loadData
     * must have run first.
     */
    Integer limitValue, rateValue, feeValue, amountValue;
    /**
     * Holds the result of ApplicationStepsFragment.isAgreed() as of the last loadData, and is sent
     * in the payload.
     */
    Boolean isLocaleDefault;
    /**
     * Starts empty and is reset to an empty string whenever the selection holds null, so the
     * payload never carries null for the phone or the email.
     */
    String contactPhone = "";
    String contactEmail = "";

    /**
     * Option lists in the current language; loadData picks each selected item by the index stored
     * in LoanSummary.
     */
    ArrayList<String> periodOptions, termOptions, categoryOptions, typeOptions;

    @Override
    public String getLogTag() {
        return ApplicationSettingsFragment.class.getSimpleName();
    }

    @Override
    public boolean isLoggingEnabled() {
        return true;
    }

    @Override
    public boolean checkArguments(Bundle arguments) {
        logDebug("parseArguments()");

        // Returns true only when both keys written by newInstance are present, and otherwise
        // leaves the fields unchanged; it reads getArguments() rather than the passed bundle.
        if (getArguments() != null && getArguments().containsKey("applicationsType") && getArguments().containsKey("applicationsIsParsingSuccessful")) {
            applicationType = getArguments().getInt("applicationsType");
            parsingSuccessful = getArguments().getBoolean("applicationsIsParsingSuccessful");
            return true;
        }
        return false;
    }

    /**
     * Reloads every text with fallback to other languages, then rewrites the views; updateTexts
     * needs the views from onCreateView, so this must come after the view exists.
     */
    public void onLocaleChange() {
        logDebug("onLocaleChange()");
        loadData(true);
        updateTexts();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof MediaListener) {
            parentListener = (MediaListener) getParentFragment();
        }
    }

    @Override
    public void onClick(View v) {
        // The step buttons report progress indices 0, 1 and 2. Submit calls onSubmitStarted on the
        // parent right after enqueuing the request, without waiting for the response.
        switch (v.getId()) {
            case R.id.fragmentApplicationsConsumer:
                parentListener.onProgress(0);
                break;
            case R.id.fragmentApplicationsCredit:
                parentListener.onProgress(1);
                break;
            case R.id.fragmentApplicationsLeasing:
                parentListener.onProgress(2);
                break;
            case R.id.settingsSubmit:
                setLoading(true);
                getApplicationSettings();
                parentListener.onSubmitStarted();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        logDebug("onCreate()");
        super.onCreate(savedInstanceState);
        // The type and parse flag come from ApplicationStepsFragment's static state here,
        // independent of the arguments bundle.
        applicationType = ApplicationStepsFragment.getApplicationsType();
        parsingSuccessful = ApplicationStepsFragment.isParsingSuccessful();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_application_settings, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentListener = null;
    }

    private void initViews() {
        // The submit button and its caption live inside the footer view, so they are looked up
        // from the footer rather than from the root.
        View content = rootView.findViewById(R.id.applicationsFooter);
        submitLayout = (RelativeLayout) content.findViewById(R.id.settingsSubmit);

        consumerButton = (LinearLayout) rootView.findViewById(R.id.fragmentApplicationsConsumer);
        creditButton = (LinearLayout) rootView.findViewById(R.id.fragmentApplicationsCredit);
        leasingButton = (LinearLayout) rootView.findViewById(R.id.fragmentApplicationsLeasing);

        LinearLayout consumerLayout = (LinearLayout) rootView.findViewById(R.id.fragmentApplicationsStepBg1);
        LinearLayout creditLayout = (LinearLayout) rootView.findViewById(R.id.fragmentApplicationsStepBg2);
        LinearLayout leasingLayout = (LinearLayout) rootView.findViewById(R.id.fragmentApplicationsStepBg3);

        // hide the rows that do not apply to the selected application type
        if (applicationType == 1) {
            creditLayout.setVisibility(View.GONE);
        }
        if (applicationType == 2) {
            leasingLayout.setVisibility(View.GONE);
        }
        // Combined, type 20 keeps all three rows, type 1 keeps only leasing, type 2 keeps only
        // credit, and type 3 keeps credit and leasing.
        if (applicationType != 20) {
            consumerLayout.setVisibility(View.GONE);
        }

        headingView = (TextView) content.findViewById(R.id.settingsSubmitText);
        consumerLabel = (TextView) rootView.findViewById(R.id.fragmentApplicationsStep1);
        creditLabel = (TextView) rootView.findViewById(R.id.fragmentApplicationsStep2);
        leasingLabel = (TextView) rootView.findViewById(R.id.fragmentApplicationsStep3);
        consumerLabel.setBackgroundResource(R.drawable.white_rounded_box);
        creditLabel.setBackgroundResource(R.drawable.white_rounded_box);
        leasingLabel.setBackgroundResource(R.drawable.white_rounded_box);
        consumerLabel.setTypeface(FontManager.getInstance().getBoldTypeface());
        creditLabel.setTypeface(FontManager.getInstance().getBoldTypeface());
        leasingLabel.setTypeface(FontManager.getInstance().getBoldTypeface());

        titleView = (TextView) rootView.findViewById(R.id.settingsHeaderText);
        subtitleView = (TextView) rootView.findViewById(R.id.settingsHeaderTextLeadIn);
        headerView = (TextView) rootView.findViewById(R.id.settingsSubHeaderText);
        nameView = (TextView) rootView.findViewById(R.id.settingsConsumerText);
        typeView = (TextView) rootView.findViewById(R.id.settingsConsumerSubText);
        limitView = (TextView) rootView.findViewById(R.id.settingsCreditText);
        periodView = (TextView) rootView.findViewById(R.id.settingsCreditSubText);
        rateView = (TextView) rootView.findViewById(R.id.settingsLeasingText);
        feeView = (TextView) rootView.findViewById(R.id.settingsLeasingSubText);
        amountView = (TextView) rootView.findViewById(R.id.settingsMortgageText);
        ratioView = (TextView) rootView.findViewById(R.id.settingsMortgageSubText);
        durationView = (TextView) rootView.findViewById(R.id.settingsInsuranceText);
        currencyView = (TextView) rootView.findViewById(R.id.settingsInsuranceSubText);
        insuranceView = (TextView) rootView.findViewById(R.id.settingsPurposeSubText);
        purposeView = (TextView) rootView.findViewById(R.id.settingsTermText);
        ageView = (TextView) rootView.findViewById(R.id.settingsTermSubText);
        incomeView = (TextView) rootView.findViewById(R.id.settingsLocaleText);
        expensesView = (TextView) rootView.findViewById(R.id.settingsLocaleSubText);
        dependentsView = (TextView) rootView.findViewById(R.id.settingsIncomeText);
        employerView = (TextView) rootView.findViewById(R.id.settingsIncomeSubText);
        applicantNameView = (TextView) rootView.findViewById(R.id.settingsExpensesText);
        termView = (TextView) rootView.findViewById(R.id.settingsExpensesSubText);
        categoryView = (TextView) rootView.findViewById(R.id.settingsDependentChildrenText);
        valueView = (TextView) rootView.findViewById(R.id.settingsDependentChildrenSubText);
        localeView = (TextView) rootView.findViewById(R.id.settingsContactText);

        titleView.setTypeface(FontManager.getInstance().getBoldTypeface());
        subtitleView.setTypeface(FontManager.getInstance().getBoldTypeface());
        headerView.setTypeface(FontManager.getInstance().getBoldTypeface());
        nameView.setTypeface(FontManager.getInstance().getRegularTypeface());
        typeView.setTypeface(FontManager.getInstance().getRegularTypeface());
        limitView.setTypeface(FontManager.getInstance().getRegularTypeface());
        periodView.setTypeface(FontManager.getInstance().getRegularTypeface());
        rateView.setTypeface(FontManager.getInstance().getRegularTypeface());
        feeView.setTypeface(FontManager.getInstance().getRegularTypeface());
        amountView.setTypeface(FontManager.getInstance().getRegularTypeface());
        ratioView.setTypeface(FontManager.getInstance().getRegularTypeface());
        durationView.setTypeface(FontManager.getInstance().getRegularTypeface());
        currencyView.setTypeface(FontManager.getInstance().getRegularTypeface());
        insuranceView.setTypeface(FontManager.getInstance().getRegularTypeface());
        purposeView.setTypeface(FontManager.getInstance().getBoldTypeface());
        ageView.setTypeface(FontManager.getInstance().getBoldTypeface());
        incomeView.setTypeface(FontManager.getInstance().getBoldTypeface());
        expensesView.setTypeface(FontManager.getInstance().getBoldTypeface());
        dependentsView.setTypeface(FontManager.getInstance().getBoldTypeface());
        employerView.setTypeface(FontManager.getInstance().getBoldTypeface());
        applicantNameView.setTypeface(FontManager.getInstance().getBoldTypeface());
        termView.setTypeface(FontManager.getInstance().getBoldTypeface());
        categoryView.setTypeface(FontManager.getInstance().getBoldTypeface());
        valueView.setTypeface(FontManager.getInstance().getBoldTypeface());
        localeView.setTypeface(FontManager.getInstance().getBoldTypeface());
        headingView.setTypeface(FontManager.getInstance().getBoldTypeface());

        // All four clickable areas share onClick, which tells them apart by view id.
        consumerButton.setOnClickListener(this);
        creditButton.setOnClickListener(this);
        leasingButton.setOnClickListener(this);
        submitLayout.setOnClickListener(this);
    }

    /**
     * Loads texts and values for the current language, passing fallBackOtherLanguages to every
     * label lookup. It must run before updateTexts and before submit, since both read only these
     * fields. Stored indices that fall outside an option list make get throw
     * IndexOutOfBoundsException.
     */
    public void loadData(boolean fallBackOtherLanguages) {

        productSettings = ApplicationStepsFragment.getApplicationData();
        selection = ApplicationStepsFragment.getCustomerData();
        settings = ApplicationsRepository.getInstance().getApplicationData();

        appName = AppContext.getInstance().getLocalizedText(R.string.settingsHeaderText);
        consumerText = settings.getAmount().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);

        // The time-frame label is read only for types 20, 2 and 3; for type 1, creditText keeps
        // whatever it held before.
        if (applicationType == 20 || applicationType == 2 || applicationType == 3) {
            creditText = settings.getTimeFrameInput().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        }

        mortgageText = settings.getFamilyIncome().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        leasingText = settings.getFamilyLiabilities().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        insuranceText = settings.getEducation().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        if (applicationType == 20) {
            purposeText = settings.getLoanType().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        }
        ageText = settings.getWorkContractType().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        incomeText = settings.getRealEstateStatus().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        dependentsText = settings.getConfirmation().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);

        periodOptions = settings.getRealEstateStatus().getData().getSelect().getValuesByFlag(fallBackOtherLanguages);
        termOptions = settings.getWorkContractType().getData().getSelect().getValuesByFlag(fallBackOtherLanguages);
        categoryOptions = settings.getEducation().getData().getSelect().getValuesByFlag(fallBackOtherLanguages);

        // Only type 20, sent as consumer_credit, has a loan type choice, and
        // productSettings.getAmount() serves as the index into its options.
        if (applicationType == 20) {
            typeOptions = settings.getLoanType().getData().getSelect().getValuesByFlag(fallBackOtherLanguages);
            selectedType = typeOptions.get(productSettings.getAmount());
        }

        currencyText = ApplicationsFragment.getSettingText(applicationType, fallBackOtherLanguages);

        limitValue = productSettings.getTimeFrame();
        rateValue = productSettings.getFamilyIncome();
        feeValue = productSettings.getFamilyLiabilities();
        amountValue = productSettings.getEducation();

        // Each stored index picks the shown option; for example, getTerm() of 2 selects the third
        // entry of termOptions.
        selectedCategory = categoryOptions.get(selection.getAmount());
        selectedTerm = termOptions.get(selection.getTerm());
        selectedPeriod = periodOptions.get(selection.getIncome());

        // When agreed, the agreement text from the form definition is shown and isLocaleDefault
        // becomes true; otherwise a fixed localized string is shown and it becomes false.
        if (ApplicationStepsFragment.isAgreed()) {
            consentText = ApplicationsRepository.getInstance().getApplicationData().getConfirmation().getAgreement().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
            isLocaleDefault = true;
        }else{
            consentText = AppContext.getInstance().getLocalizedText(R.string.MyLoansDetailsContactSub);
            isLocaleDefault = false;
        }

        if(selection.getMessage() == null){
            contactPhone = "";
        }else {contactPhone = selection.getMessage();}

        if(selection.getCode() == null){
            contactEmail = "";
        }else {contactEmail = selection.getCode();}

        // Contact method: 1 shows the phone with the phone label and 0 the email with the email
        // label; any other value leaves contactValue and localeText unchanged.
        if(selection.getLiabilities() == 1){
            contactValue = contactPhone;
            localeText = settings.getPhoneNumber().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        }else if (selection.getLiabilities() == 0){
            contactValue = contactEmail;
            localeText = settings.getEmail().getLabels().getPreviewPage().getValueByCurrentLanguage(fallBackOtherLanguages);
        }

        headingText = AppContext.getInstance().getLocalizedText(R.string.settingsSubmitHeaderText2);
    }

    /**
     * Copies the fields set by loadData into the views, with the four numeric values shown as
     * decimal strings.
     */
    public void updateTexts() {
        consumerLabel.setText(AppContext.getInstance().getLocalizedText(R.string.fragmentApplicationsStep1));
        creditLabel.setText(AppContext.getInstance().getLocalizedText(R.string.fragmentApplicationsStep1));
        leasingLabel.setText(AppContext.getInstance().getLocalizedText(R.string.fragmentApplicationsStep1));
        titleView.setText(AppContext.getInstance().getLocalizedText(R.string.settingsTitleText));
        subtitleView.setText(AppContext.getInstance().getLocalizedText(R.string.settingsSubmitHeaderText1));
        headerView.setText(AppContext.getInstance().getLocalizedText(R.string.settingsSubHeaderText));
        headingView.setText(headingText);
        nameView.setText(appName);
        typeView.setText(consumerText);
        limitView.setText(creditText);
        periodView.setText(mortgageText);
        rateView.setText(leasingText);
        amountView.setText(purposeText);
        feeView.setText(insuranceText);
        ratioView.setText(ageText);
        durationView.setText(incomeText);
        currencyView.setText(localeText);
        insuranceView.setText(dependentsText);
        purposeView.setText(currencyText);
        ageView.setText(limitValue.toString());
        incomeView.setText(rateValue.toString());
        expensesView.setText(feeValue.toString());
        dependentsView.setText(amountValue.toString());
        employerView.setText(selectedCategory);
        applicantNameView.setText(selectedType);
        termView.setText(selectedTerm);
        categoryView.setText(selectedPeriod);
        valueView.setText(contactValue);
        localeView.setText(consentText);
    }

    /**
     * Builds a LoanApplication from the fields loaded by loadData and posts it asynchronously; the
     * outcome leads to onSuccessResponse or onFailureResponse.
     */
    private void getApplicationSettings() {

        String liability="";
        boolean isTermDefault11, isTermDefault12;

        // liability gives the contact choice as text: 0 gives email, 1 gives phone number, and any
        // other value an empty string.
        if (selection.getLiabilities() == 0){liability = "email";}
        else if(selection.getLiabilities() == 1) {liability = "phone number";}

        // Each flag is true when its selected index is not the first option; for example,
        // getIncome() of 0 gives false and 3 gives true.
        if (selection.getIncome() != 0){
            isTermDefault11 = true;
        }else {isTermDefault11 = false;}

        if (selection.getTerm() != 0){
            isTermDefault12 = true;
        }else {isTermDefault12 = false;}

        // The current customer's id must parse as an integer, or parseInt throws
        // NumberFormatException before any request is made.
        final LoanApplication payload = new LoanApplication(selectedType, limitValue, rateValue, feeValue, amountValue, selectedCategory, isTermDefault12, isTermDefault11, liability, contactPhone, contactEmail, isLocaleDefault, currencyText, Integer.parseInt(AppUserSettings.getInstance().getCurrentCustomer().get("id")), AppUserSettings.getInstance().getCurrentCustomer().get("name"), getProductType(), ApplicationsRepository.getToken());

        // The payload is turned into JSON here only to write it to the debug log.
        Gson gson = new Gson();
        String log = gson.toJson(payload);
        logDebug(log);

        Call<ResponseStatus> call = ApiClient.getService().submitApplication("application/json", payload);

        call.enqueue(new Callback<ResponseStatus>() {

            @Override
            public void onFailure(Call<ResponseStatus> call, Throwable t) {
                logDebug("getApplicationSettings() onFailure: " + t);
                onFailureResponse();
            }

            @Override
            public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                // Retrofit gives a null body for unsuccessful HTTP responses; the error body is
                // checked for a blocked state before the failure screen appears.
                if (response.body() == null) {
                    WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());
                    onFailureResponse();
                    return;
                }

                logDebug("getApplicationSettings() onResponse" + Boolean.toString(response.body().isStatus()) + " " + response.body().getMessage());
                WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                // The server's status flag in the body, not the HTTP code, decides success here.
                if (response.body().isStatus()) {
                    onSuccessResponse();
                } else {
                    onFailureResponse();
                }
            }
        });
    }

    /**
     * Maps applicationType to the product code sent to the server; any other type gives an empty
     * string.
     */
    private String getProductType(){
        if(applicationType == 20){
            return "consumer_credit";
        }else if(applicationType == 1){
            return "credit_limit";
        }else if(applicationType == 2){
          return "mortgage_loan";
        }else if(applicationType == 3){
            return "leasing";
        }
        return "";
    }

    private void onFailureResponse() {
        logDebug("onFailureResponse()");
        // The response can arrive after the fragment has left its activity, and then nothing is
        // shown.
        if (getActivity() == null) {
            return;
        }
        Bundle arguments = new Bundle();
        // A failure shows MessageFragment with messageType 4, while onSuccessResponse uses 3.
        arguments.putInt("messageType", 4);
        ((MainActivity) getActivity()).showFragment(new MessageFragment(), arguments, 2);
    }

    private void onSuccessResponse() {
        logDebug("onSuccessResponse()");
        if (getActivity() == null) {
            return;
        }

        // A JSONException while storing the history is only logged, so the success message is
        // still shown.
        try {
            addDataToSharedPreferences();
        } catch (JSONException e) {
            logDebug(e.getMessage());
        }

        Bundle arguments = new Bundle();
        arguments.putInt("messageType", 3);
        ((MainActivity) getActivity()).showFragment(new MessageFragment(), arguments, 2);
    }

    /**
     * Stores the submitted summary for lt and then en, under applicationsPrefsKey plus the
     * language code, in the activity's preferences opened with mode 0. The new record goes first
     * and older entries follow, so a stored [A, B] becomes [new, A, B]. Stored text that is not a
     * JSON array throws JSONException and skips any language not yet written.
     */
    private void addDataToSharedPreferences() throws JSONException{
        logDebug("addDataToSharedPreferences()");

        ArrayList<String> languages = new ArrayList<>();
        languages.add("lt");
        languages.add("en");

        String language = AppUserSettings.getInstance().getCurrentLanguageCode(true);

        for(int i=0; i<languages.size(); i++) {
            Gson gson = new Gson();
            SharedPreferences settings = getActivity().getPreferences(0);
            SharedPreferences.Editor editor = settings.edit();
            JSONArray jsonArray = new JSONArray();

            String languageCode = languages.get(i);

            String key, json, trimmedJSON;
            JSONObject jsonObject;

            key = "applicationsPrefsKey" + languageCode;
            // The CustomerData is turned into JSON with Gson and parsed back into a JSONObject, so
            // it can be placed in an org.json array.
            json = gson.toJson(buildApplicationData(languageCode));
            jsonObject = new JSONObject(json);
            String log = settings.getString(key, "");
            jsonArray.put(jsonObject);

            // An empty stored value means this language has no history yet, so the array holds
            // only the new record.
            if (!log.equals("")) {
                trimmedJSON = log;
                JSONArray jArray = new JSONArray(trimmedJSON);
                int length = jArray.length();
                Object temp;

                for (int index = 0; index < length; index++) {
                    temp = jArray.get(index);
                    jsonArray.put(temp);
                }
            }

            log = jsonArray.toString();
            editor.putString(key, log);
            // apply() writes in the background; each language gets its own editor and its own
            // apply call.
            editor.apply();
            logDebug(key + "     " + log);
        }
        getLocalizedResources(language);
    }

    /**
     * Builds the same summary as loadData, but in the given language, using the indices already
     * chosen so each stored record matches the screen. The numeric values and contactValue come
     * from the fields as loaded, so loadData must have run first.
     */
    private CustomerData buildApplicationData(String language){
        // The date has year, month and day separated by spaces, formatted with the device's
        // default locale.
        SimpleDateFormat cDate = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
        Date date = new Date();
        String currentDate = cDate.format(date);

        ArrayList<String> updatedPeriodOptions = settings.getRealEstateStatus().getData().getSelect().getValuesByKey(language);
        ArrayList<String> updatedTermOptions = settings.getWorkContractType().getData().getSelect().getValuesByKey(language);
        ArrayList<String> updatedCategoryOptions = settings.getEducation().getData().getSelect().getValuesByKey(language);
        String updatedType = "";

        if(applicationType == 20){
            updatedType = settings.getLoanType().getData().getSelect().getValuesByKey(language).get(productSettings.getAmount());
        }

        String updatedTerm;

        if(ApplicationStepsFragment.isAgreed()) {
            updatedTerm = ApplicationsRepository.getInstance().getApplicationData().getConfirmation().getAgreement().getPreviewPage().getValueByKey(language);
        }
        else {
            updatedTerm = AppContext.getInstance().getTextForLocale(R.string.MyLoansDetailsContactSub, language);
        }

        String currency = ApplicationsFragment.getSettingString(applicationType, language);
        String name = AppContext.getInstance().getTextForLocale(R.string.settingsHeaderText, language);
        String type = settings.getAmount().getLabels().getPreviewPage().getValueByKey(language);
        // Follows loadData: the time-frame label is read only for types 20, 2 and 3 and the loan
        // type label only for 20, and other types get empty strings instead of older values.
        String limit = (applicationType == 20 || applicationType == 2 || applicationType == 3)
                ? settings.getTimeFrameInput().getLabels().getPreviewPage().getValueByKey(language)
                : "";
        String period = settings.getFamilyIncome().getLabels().getPreviewPage().getValueByKey(language);
        String rate = settings.getFamilyLiabilities().getLabels().getPreviewPage().getValueByKey(language);
        String fee = settings.getEducation().getLabels().getPreviewPage().getValueByKey(language);
        String amount = (applicationType == 20)
                ? settings.getLoanType().getLabels().getPreviewPage().getValueByKey(language)
                : "";
        String ratio = settings.getWorkContractType().getLabels().getPreviewPage().getValueByKey(language);
        String duration = settings.getRealEstateStatus().getLabels().getPreviewPage().getValueByKey(language);
        String currencyHeading;

        // The contact heading follows the same 0 or 1 choice as in loadData; any other value gives
        // an empty string.
        if(selection.getLiabilities() == 1){
            currencyHeading = settings.getPhoneNumber().getLabels().getPreviewPage().getValueByKey(language);
        }
        else if (selection.getLiabilities() == 0){
            currencyHeading = settings.getEmail().getLabels().getPreviewPage().getValueByKey(language);
        }
        else {currencyHeading = "";}

        String insurance = settings.getConfirmation().getLabels().getPreviewPage().getValueByKey(language);

        return new CustomerData(limitValue, rateValue, feeValue, amountValue, updatedCategoryOptions.get(selection.getAmount()),
                updatedType, updatedTermOptions.get(selection.getTerm()), updatedPeriodOptions.get(selection.getIncome()),
                contactValue, updatedTerm, currency, currentDate,
                type, limit, period, rate, fee, amount, ratio, duration, currencyHeading, insurance, name);
    }

    /**
     * Builds a Resources object from a copy of the current configuration with its locale set to
     * language, leaving the fragment's own resources untouched.
     */
    private Resources getLocalizedResources(String language) {
        Resources resources = getContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = new Locale(language);
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
    }

    /**
     * While loading, the preloader is shown and the submit area is made unclickable, which blocks
     * a second submit until loading is turned off.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            rootView.findViewById(R.id.fragmentPreloader).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.fragmentPreloader).setVisibility(View.GONE);
        }

        if (isLoading) {
            submitLayout.setClickable(false);
        } else {
            submitLayout.setClickable(true);
        }
    }

    /**
     * Puts the type and the parse flag under the two keys that checkArguments looks for.
     */
    public static ApplicationSettingsFragment newInstance(int applicationsType, boolean isParsingSuccessful) {
        Bundle arguments = new Bundle();
        arguments.putInt("applicationsType", applicationsType);
        arguments.putBoolean("applicationsIsParsingSuccessful", isParsingSuccessful);
        ApplicationSettingsFragment fragment = new ApplicationSettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
