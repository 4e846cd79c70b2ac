/*
 * Shows the applications screen in one of two layouts, chosen from the customer type that onCreate
 * reads before onCreateView inflates. onCreate also starts an asynchronous settings request. Its
 * 200 response fills the static applicationSettings, ends the loading state, binds the texts and
 * replays any application_type argument as a click. A business click maps its button to a type,
 * and fetchApplicationData then either reuses JSON cached in SharedPreferences or requests fresh
 * data, after which handleSuccessResponse caches it and opens ApplicationStepsFragment. Most
 * non-business buttons instead open a URL chosen by language, and static getters expose the last
 * settings, data and update text.
 */
package lt.lanlelin.luminor.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import api.ApiClient;
import app.constants.Endpoints;
import app.user.AppUserSettings;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationSettings;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists loan and leasing applications. The layout, the buttons and their actions depend on
 * businessUser, which readUserType sets before the view is inflated. Only the view set for the
 * current branch is looked up, so the other branch's views stay null.
 */
public class ApplicationsFragment extends BaseFragment implements View.OnClickListener {

    // Content.
    private LinearLayout contentLayout;
    /**
     * Inflated in onCreateView. initViews, setLoadingState, bindValues and hideContent all find or
     * change views through it, so none of them may run before onCreateView.
     */
    private View rootView;

    /**
     * consumerCreditNameText, creditLimitNameText, mortgageLoanNameText, leasingNameText,
     * noSuitableApplicationText, infoHeadingText and infoBodyText belong to the business layout.
     * Every other TextView here belongs to the non-business layout.
     */
    private TextView consumerCreditNameText;
    private TextView creditLineDescriptionText;
    private TextView creditLimitNameText;
    private TextView bankGuaranteeTitleText;
    private TextView mortgageLoanNameText;
    private TextView bankGuaranteeDescriptionText;
    private TextView leasingNameText;
    private TextView housingLoanTitleText;
    private TextView noSuitableApplicationText;
    private TextView housingLoanDescriptionText;
    private TextView infoHeadingText;
    private TextView mortgageDescriptionText;
    private TextView infoBodyText;
    /**
     * The only button that both branches assign, each from a different id, so code outside a
     * businessUser check, such as setLoadingState and selectFromArguments, may use it directly.
     */
    private RelativeLayout consumerCreditButton;
    private TextView applyOnlineTitleText;
    /**
     * businessCreditLimitButton, businessMortgageLoanButton, businessLeasingButton and
     * noSuitableApplicationButton exist only in the business layout. onButtonClicked maps them to
     * types 1, 2 and 3 and to the no-application screen.
     */
    RelativeLayout businessCreditLimitButton;
    private TextView mortgageTitleText;
    RelativeLayout businessMortgageLoanButton;
    private TextView consumerLoanTitleText;
    RelativeLayout businessLeasingButton;
    private TextView consumerLoanDescriptionText;
    RelativeLayout noSuitableApplicationButton;
    private TextView leasingTitleText;
    /**
     * businessLoanButton through creditLineButton exist only in the non-business layout. Of these,
     * only creditLineButton loads data (type 1); the others open URLs.
     */
    private RelativeLayout businessLoanButton;
    private TextView leasingDescriptionText;
    private RelativeLayout leasingButton;
    private RelativeLayout bankGuaranteeButton;
    private RelativeLayout mortgageButton;
    private RelativeLayout housingLoanButton;
    private RelativeLayout creditLineButton;

    private TextView businessLoanTitleText;
    private TextView businessLoanDescriptionText;
    private TextView creditLineTitleText;

    // Data strings.
    private String consumerCreditName;
    /**
     * These name and info strings, together with consumerCreditName above, are filled only by
     * loadSettingValues and read only by bindValues in its business branch. For a non-business
     * user they stay null.
     */
    private String creditLimitName;
    private String mortgageLoanName;
    private String leasingName;
    private String infoHeading;
    private String infoBody;

    // Gson and SharedPreferences.
    Gson gson = new Gson();
    /**
     * Assigned in onCreate from the activity's private preferences. It holds one cached JSON and
     * timestamp pair per type, so any method that reads or writes the cache must run after
     * onCreate.
     */
    SharedPreferences preferences; // Used to store information.

    // Other.
    private static ApplicationData applicationData;
    /**
     * Static, so it outlives this instance and is what the static getters read. It is null until
     * the first 200 settings response, and getSettingString, getSettingText, getTimeStamp and
     * loadSettingValues dereference it directly, so they need a prior successful response.
     */
    static ApplicationSettings applicationSettings;
    /**
     * Set true by handleSuccessResponse and false by handleFailureResponse. openApplicationDetails
     * forwards it in the bundle under applicationsIsParsingSuccessful.
     */
    private boolean parsingSuccessful; // Is parsing successfull.
    /**
     * Set only by readUserType, true only when the customer type is "C". Every branch on businessUser
     * assumes it is not changed after onCreateView, because the layout and the views found depend
     * on it.
     */
    private boolean businessUser = false; // Is business user.
    /**
     * Static text set by handleSuccessResponse for types 20, 1, 2 and 3 and returned by
     * getInfoText. Any other type leaves the previous value in place, and the value is null before
     * the first success.
     */
    private static String updateInfo; // Applications update info.

    /**
     * Reads the JSON cached under the type-suffixed key, for example applicationsDataPrefsKey20
     * for type 20, and turns it back into ApplicationData with the shared Gson. When nothing is
     * stored the method returns null, and handleSuccessResponse then shows the generic error.
     */
    private ApplicationData getApplicationDataFromPrefs(int type) throws JSONException
    {
        logDebug("getApplicationDataFromSharedPrefs()");
        String json = preferences.getString("applicationsDataPrefsKey"+type, "");
        if (!json.equals(""))
        {
            JsonElement element = new JsonParser().parse(json);
            // Gson maps fields by name, so this works only while ApplicationData still matches the
            // JSON that gson.toJson wrote in handleSuccessResponse.
            return gson.fromJson(element, ApplicationData.class);
        }
        return null;
    }

    /**
     * Returns the name of one application type in the given language code from the static
     * settings. 20 is consumer credit, 1 is credit limit and 2 is mortgage loan, and every other
     * value, not just 3, falls through to leasing.
     */
    public static String getSettingString(int type, String languageCode)
    {
        if (type == 20)
        {
            return applicationSettings.getApplications().getConsumerCredit().getName().getValueByKey(languageCode);
        }
        else if (type == 1)
        {
            return applicationSettings.getApplications().getCreditLimit().getName().getValueByKey(languageCode);
        }
        else if (type == 2)
        {
            return applicationSettings.getApplications().getMortgageLoan().getName().getValueByKey(languageCode);
        }
        return applicationSettings.getApplications().getLeasing().getName().getValueByKey(languageCode);
    }

    /**
     * Uses the same type mapping as getSettingString, but asks for the current language and passes
     * the flag unchanged to getValueByCurrentLanguage.
     */
    public static String getSettingText(int type, boolean fallBackOtherLanguages)
    {
        if (type == 20)
        {
            return applicationSettings.getApplications().getConsumerCredit().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        }
        else if (type == 1)
        {
            return applicationSettings.getApplications().getCreditLimit().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        }
        else if (type == 2)
        {
            return applicationSettings.getApplications().getMortgageLoan().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        }
        return applicationSettings.getApplications().getLeasing().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
    }

    /**
     * Started once from onCreate. Only a 200 response ends loading here; any other code, or a
     * transport failure, goes to handleFailureResponse and leaves applicationSettings as it was,
     * so a later fetchApplicationData reports failure if it is still null.
     */
    private void fetchApplicationSettings()
    {
        // Retrieve network data for applications information.
        final Call<ApplicationSettings> settingsCall = ApiClient.getService().getApplicationSettings();
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, which is why they may touch views directly.
        settingsCall.enqueue(new Callback<ApplicationSettings>()
        {
            @Override
            public void onResponse(Call<ApplicationSettings> call, Response<ApplicationSettings> response)
            {
                logDebug("getApplicationSettings() onResponse");
                // The blocked-response check runs before isAdded and for every response code. For
                // a successful response Retrofit's errorBody is null, so the check then receives
                // null.
                WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                if (isAdded()) {
                    switch (response.code()) {
                        // Body received successfully.
                        case 200:
                            // Stored first, because loadSettingValues and any click replayed by
                            // selectFromArguments read this static field, the latter through
                            // fetchApplicationData and getTimeStamp.
                            applicationSettings = response.body();
                            // Ending loading before selectFromArguments matters. That method
                            // clicks only VISIBLE buttons, and this call is what makes them
                            // visible again after onCreateView hid them.
                            setLoadingState(false);
                            if(businessUser) {
                                // Only the business layout shows server texts. The non-business branch
                                // binds local strings instead.
                                loadSettingValues(false);
                            }
                            bindValues();
                            selectFromArguments();
                            break;

                        // Invalid request.
                        default:
                            // Every code other than 200, including other 2xx codes, is treated as
                            // a failure.
                            handleFailureResponse();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<ApplicationSettings> call, Throwable t) {
                logDebug("getApplicationSettings() onFailure: " + t);
                if (isAdded()) {
                    handleFailureResponse();
                }
            }
        });
    }

    /**
     * Any type other than 20, 1 or 2 reads type 3's timestamp. The result is both compared in
     * isDataOutdated and stored after a fetch.
     */
    private String getTimeStamp(int type)
    {
        logDebug("getLastUpdate()");
        String timeStamp = "";
        if (type == 20)
        {
            timeStamp = applicationSettings.getApplications().getConsumerCredit().getLastUpdate();
        }
        else if (type == 1)
        {
            timeStamp = applicationSettings.getApplications().getCreditLimit().getLastUpdate();
        }
        else if (type == 2)
        {
            timeStamp = applicationSettings.getApplications().getMortgageLoan().getLastUpdate();
        }
        else
        {
            timeStamp = applicationSettings.getApplications().getLeasing().getLastUpdate();
        }
        return timeStamp;
    }

    /**
     * Returns the update text from the last handleSuccessResponse of any instance. It is null
     * until one has run.
     */
    public static String getInfoText()
    {
        return updateInfo;
    }

    // Initializer.
    private void initViews() {
        // Content.
        contentLayout = (LinearLayout) rootView.findViewById(R.id.applications_content);

        // Buttons for application.
        if (businessUser) {
            // The business layout uses the ids with the _2 suffix. onButtonClicked and
            // selectFromArguments switch on the same ids, so renaming one means changing all three
            // places.
            consumerCreditButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_1_2);
            businessCreditLimitButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_2_2);
            businessMortgageLoanButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_3_2);
            businessLeasingButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_4_2);
            noSuitableApplicationButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_5_2);
        } else {
            // Non-business ids 1 to 7 here must match the switch cases in onButtonClicked and
            // selectFromArguments.
            consumerCreditButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_1);
            businessLoanButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_2);
            leasingButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_3);
            bankGuaranteeButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_4);
            mortgageButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_5);
            housingLoanButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_6);
            creditLineButton = (RelativeLayout) rootView.findViewById(R.id.applications_button_7);
        }

        // Text views.
        if (businessUser) {
            // Title text views.
            consumerCreditNameText = (TextView)rootView.findViewById(R.id.applications_text_1);
            // Typefaces come from the FontManager singleton. Titles get the bold face and the info
            // texts the regular one.
            consumerCreditNameText.setTypeface(FontManager.getInstance().getBoldTypeface());
            creditLimitNameText = (TextView)rootView.findViewById(R.id.applications_text_2);
            creditLimitNameText.setTypeface(FontManager.getInstance().getBoldTypeface());
            mortgageLoanNameText = (TextView)rootView.findViewById(R.id.applications_text_4);
            mortgageLoanNameText.setTypeface(FontManager.getInstance().getBoldTypeface());
            leasingNameText = (TextView)rootView.findViewById(R.id.applications_text_5);
            leasingNameText.setTypeface(FontManager.getInstance().getBoldTypeface());
            noSuitableApplicationText = (TextView)rootView.findViewById(R.id.applications_text_8);
            noSuitableApplicationText.setTypeface(FontManager.getInstance().getBoldTypeface());

            // Message text views.
            infoHeadingText = (TextView)rootView.findViewById(R.id.applications_text_6);
            infoHeadingText.setTypeface(FontManager.getInstance().getRegularTypeface());
            infoBodyText = (TextView)rootView.findViewById(R.id.applications_text_3);
            infoBodyText.setTypeface(FontManager.getInstance().getRegularTypeface());
        } else {
            // Title text views.
            applyOnlineTitleText = (TextView)rootView.findViewById(R.id.applications_text_1_3);
            applyOnlineTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            consumerLoanTitleText = (TextView)rootView.findViewById(R.id.applications_text_5_2);
            consumerLoanDescriptionText = (TextView)rootView.findViewById(R.id.applications_text_5_3);
            consumerLoanTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            consumerLoanDescriptionText.setTypeface(FontManager.getInstance().getRegularTypeface());
            leasingTitleText = (TextView)rootView.findViewById(R.id.applications_text_6_2);
            leasingDescriptionText = (TextView)rootView.findViewById(R.id.applications_text_6_3);
            leasingTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            leasingDescriptionText.setTypeface(FontManager.getInstance().getRegularTypeface());
            businessLoanTitleText = (TextView)rootView.findViewById(R.id.applications_text_7);
            businessLoanDescriptionText = (TextView)rootView.findViewById(R.id.applications_text_7_2);
            businessLoanTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            businessLoanDescriptionText.setTypeface(FontManager.getInstance().getRegularTypeface());
            creditLineTitleText = (TextView)rootView.findViewById(R.id.applications_text_8_2);
            creditLineDescriptionText = (TextView)rootView.findViewById(R.id.applications_text_8_3);
            creditLineTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            creditLineDescriptionText.setTypeface(FontManager.getInstance().getRegularTypeface());
            bankGuaranteeTitleText = (TextView)rootView.findViewById(R.id.applications_text_9_2);
            bankGuaranteeDescriptionText = (TextView)rootView.findViewById(R.id.applications_text_9_3);
            bankGuaranteeTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            bankGuaranteeDescriptionText.setTypeface(FontManager.getInstance().getRegularTypeface());
            housingLoanTitleText = (TextView)rootView.findViewById(R.id.applications_text_10_2);
            housingLoanDescriptionText = (TextView)rootView.findViewById(R.id.applications_text_10_3);
            housingLoanTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            housingLoanDescriptionText.setTypeface(FontManager.getInstance().getRegularTypeface());

            mortgageTitleText = (TextView)rootView.findViewById(R.id.applications_text_4_3);
            mortgageTitleText.setTypeface(FontManager.getInstance().getBoldTypeface());
            mortgageDescriptionText = (TextView)rootView.findViewById(R.id.applications_title_3);
            mortgageDescriptionText.setTypeface(FontManager.getInstance().getBoldTypeface());
        }

        // Every button in the current branch gets this fragment as its listener, so each click
        // goes through onClick to onButtonClicked with only the view id.
        if (businessUser) {
            // Set on click.
            consumerCreditButton.setOnClickListener(this);
            businessCreditLimitButton.setOnClickListener(this);
            businessMortgageLoanButton.setOnClickListener(this);
            businessLeasingButton.setOnClickListener(this);
            noSuitableApplicationButton.setOnClickListener(this);
        } else {
            // Set on click to individual applications.
            consumerCreditButton.setOnClickListener(this);
            businessLoanButton.setOnClickListener(this);
            leasingButton.setOnClickListener(this);
            bankGuaranteeButton.setOnClickListener(this);
            mortgageButton.setOnClickListener(this);
            housingLoanButton.setOnClickListener(this);
            creditLineButton.setOnClickListener(this);
        }
    }

    /**
     * Compares the server timestamp for the type, taken from the loaded settings, with the one
     * stored by the last handleSuccessResponse. The data counts as outdated only when the server
     * time is strictly later, so equal times reuse the cache. With no stored value, the default
     * string is parsed; under SimpleDateFormat's default lenient parsing it yields a date far
     * earlier than any real one, so the first request for a type fetches. If either string fails
     * to parse, ParseException goes to the caller.
     */
    private boolean isDataOutdated(int type) throws ParseException, JSONException
    {
        logDebug("isDataOutdated()");
        // For date parsing.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.parse(getTimeStamp(type))
                .after(simpleDateFormat.parse(preferences.getString("applicationsTimeStampPrefsKey" + type, "0000-00-00 00:00:00")));
    }

    /**
     * Shared by real clicks and by selectFromArguments. For a business user it shows the loader,
     * maps the id to a type and fetches. Otherwise it picks a URL by language, and only button 7
     * fetches data.
     */
    private void onButtonClicked(int id) {
        if(businessUser) {
            // Prepare 'app id' and fetch data if necessary
            int applicationType = -1;
            // Loading starts before the type is known, and the success path that opens the details
            // does not end it either. onHiddenChanged's setLoadingState(false) is what restores
            // the buttons if this fragment is later shown again after being hidden.
            setLoadingState(true);

            switch (id) {
                case R.id.applications_button_1_2:
                    applicationType = 20;
                    break;

                case R.id.applications_button_2_2:
                    applicationType = 1;
                    break;

                case R.id.applications_button_3_2:
                    applicationType = 2;
                    break;

                case R.id.applications_button_4_2:
                    applicationType = 3;
                    break;

                default:
                    break;
            }

            // Only button 5_2 reaches here with -1, since all other business buttons map to a type.
            if (applicationType == -1) {
                ((MainActivity) getActivity()).showFragment(new NoApplicationFragment(), null, 2);
                return;
            }

            try {
                // ParseException from the timestamp comparison and JSONException from the cache
                // are caught here and only logged.
                fetchApplicationData(applicationType);
            } catch (ParseException | JSONException e1) {
                ErrorLogger.getInstance().logError(e1);
            }
        } else {
            // Only an exact, case-sensitive match with LIT selects the LT URLs; every other
            // language code gets the default URLs.
            boolean langLT = AppContext.getInstance().getLanguageCode().contentEquals("LIT");
            switch (id) {
                // Consumer credit, business loan, bank guarantee and mortgage buttons all share
                // one destination per language.
                case R.id.applications_button_1:
                case R.id.applications_button_2:
                case R.id.applications_button_4:
                case R.id.applications_button_5:
                    if (langLT) {
                        openUrl(Endpoints.LOAN_APPLICATION_LT_URL);
                    } else {
                        openUrl(Endpoints.CONSUMER_LOAN_URL);
                    }
                    break;

                case R.id.applications_button_3:
                    if (langLT) {
                        openUrl(Endpoints.LEASING_LT_URL);
                    } else {
                        openUrl(Endpoints.LEASING_URL);
                    }
                    break;

                case R.id.applications_button_6:
                    if (langLT) {
                        openUrl(Endpoints.HOUSING_LOAN_LT_URL);
                    } else {
                        openUrl(Endpoints.HOUSING_LOAN_URL);
                    }
                    break;

                // The credit line button is the only non-business entry that loads data. It reuses
                // type 1, so it shares the cache slot and the endpoint of the business credit
                // limit button.
                case R.id.applications_button_7:
                    setLoadingState(true);
                    try {
                        fetchApplicationData(1);
                    } catch (ParseException | JSONException e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Picks the toast by connectivity: no network gives the connection error, otherwise the
     * generic one. It then restores the buttons and tells MainActivity. The whole body is wrapped
     * so that a missing context or activity, or views not yet created, only produce a debug log.
     */
    private void handleFailureResponse() {
        logDebug("onFailureResponse()");
        try {
            if (!AppContext.getInstance().isNetworkAvailable()) {
                ToastHelper.showOrUpdateToast(getContext(), LayoutInflater.from(getActivity()), R.string.error_no_connection, 2);
            } else {
                ToastHelper.showLongToast(getContext(), LayoutInflater.from(getActivity()), R.string.error_unknown, 2);
            }
            parsingSuccessful = false;
            setLoadingState(false);
            ((MainActivity) getActivity()).handleLoadingError();
        } catch (Exception e) {
            logDebug(e.getMessage());
        }

    }

    /**
     * Receives either fresh network data or data read back from the cache, and only a non-null
     * result is cached and opens the details. Example: type 20 writes the JSON under
     * applicationsDataPrefsKey20 and the current server timestamp under
     * applicationsTimeStampPrefsKey20, so the next isDataOutdated(20) sees equal times and reads
     * the cache. On the cache path it rewrites the same entry.
     */
    private void handleSuccessResponse(int type, ApplicationData appData) throws JSONException
    {
        logDebug("onSuccessResponse()");
        applicationData = appData;
        parsingSuccessful = true;

        // Store data in preferences.
        if (appData != null) {
            SharedPreferences.Editor editor = preferences.edit();
            String json = gson.toJson(applicationData);
            // The data and the timestamp are stored together under the same type suffix.
            // isDataOutdated later treats this pair as one cache entry.
            editor.putString("applicationsDataPrefsKey" + type, json);
            editor.putString("applicationsTimeStampPrefsKey" + type, getTimeStamp(type));
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new values, so an immediate reread in isDataOutdated or getApplicationDataFromPrefs
            // sees them.
            editor.apply();
        }

        // Get update info based on application type.
        if (type == 20) {
            updateInfo = applicationSettings.getApplications().getConsumerCredit().getUpdateInfo();
        } else if (type == 1) {
            updateInfo = applicationSettings.getApplications().getCreditLimit().getUpdateInfo();
        } else if (type == 2) {
            updateInfo = applicationSettings.getApplications().getMortgageLoan().getUpdateInfo();
        } else if (type == 3) {
            updateInfo = applicationSettings.getApplications().getLeasing().getUpdateInfo();
        }

        // Check if data is not null.
        if (appData != null) {
            openApplicationDetails(type);
        } else {
            // A null body, from an unsuccessful HTTP response or a missing cache entry, ends here
            // rather than in handleFailureResponse, so the toast is the generic one whatever the
            // network state.
            ToastHelper.showLongToast(getContext(), LayoutInflater.from(getActivity()), R.string.error_unknown, 2);
            setLoadingState(false);
            ((MainActivity) getActivity()).handleLoadingError();
        }
    }

    // Function to open links.
    private void openUrl(String stringUrl) {
        // A failure to start a viewer, such as no installed app handling the URL, is logged
        // instead of thrown, so the click leaves the screen unchanged.
        try
        {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(stringUrl));
            startActivity(myIntent);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    /**
     * Copies the four application names and the info block heading and text for the current
     * language into the fields bindValues reads. It is called with false after the first settings
     * response and with true from refreshUi, and it needs applicationSettings loaded.
     */
    private void loadSettingValues(boolean fallBackOtherLanguages)
    {
        consumerCreditName = applicationSettings.getApplications().getConsumerCredit().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        creditLimitName = applicationSettings.getApplications().getCreditLimit().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        mortgageLoanName = applicationSettings.getApplications().getMortgageLoan().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        leasingName = applicationSettings.getApplications().getLeasing().getName().getValueByCurrentLanguage(fallBackOtherLanguages);
        infoHeading = applicationSettings.getInfoBlock().getHeading().getValueByCurrentLanguage(fallBackOtherLanguages);
        infoBody = applicationSettings.getInfoBlock().getText().getValueByCurrentLanguage(fallBackOtherLanguages);
    }

    /**
     * Writes texts into the views of the current branch. Business texts come from the fields
     * loadSettingValues filled, while non-business texts are fixed localized resources, so that
     * branch needs no settings at all.
     */
    private void bindValues()
    {
        if(businessUser) {
            // Set message values.
            consumerCreditNameText.setText(consumerCreditName);
            creditLimitNameText.setText(creditLimitName);
            mortgageLoanNameText.setText(mortgageLoanName);
            leasingNameText.setText(leasingName);
            noSuitableApplicationText.setText(AppContext.getInstance().getLocalizedText(R.string.kaip_se));

            infoHeadingText.setText(infoHeading);
            infoBodyText.setText(infoBody);

            // Set padding depending if there are two messages.
            if (infoHeadingText.getText().toString().equals("") && infoBodyText.getText().toString().equals("")) {
                contentLayout.setPadding(0, 0, 0, 0);
            } else {
                contentLayout.setPadding(0, (int) getResources().getDimension(R.dimen.applications_padding_horizontal), 0, 0);
            }

            // Set visibility for messages.
            if (infoHeadingText.getText().toString().equals("")) {
                infoHeadingText.setVisibility(View.GONE);
                infoBodyText.setVisibility(View.VISIBLE);
            } else if (infoBodyText.getText().toString().equals("")) {
                infoBodyText.setVisibility(View.GONE);
                infoHeadingText.setVisibility(View.VISIBLE);
            }
        } else {
            // Set application names.
            applyOnlineTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.applications_nonbusiness_title));

            consumerLoanTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.consumer_loan_application_nonbusiness_title));
            consumerLoanDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.consumer_loan_application_nonbusiness_description));
            leasingTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.leasing_nonbusiness_title));
            leasingDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.leasing_nonbusiness_description));
            businessLoanTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.business_loan_application_nonbusiness_title));
            businessLoanDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.business_loan_application_nonbusiness_description));
            creditLineTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.credit_line_application_nonbusiness_title));
            creditLineDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.credit_line_application_nonbusiness_description));
            bankGuaranteeTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.bank_guarantee_nonbusiness_title));
            bankGuaranteeDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.bank_guarantee_nonbusiness_description));
            housingLoanTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.housing_loan_application_nonbusiness_title));
            housingLoanDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.housing_loan_application_nonbusiness_description));
            mortgageTitleText.setText(AppContext.getInstance().getLocalizedText(R.string.mortgage_business_title));
            mortgageDescriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.mortgage_business_description));
        }
    }

    /**
     * Toggles the progress wrapper and, for the buttons of the current branch, sets visibility and
     * enabled state together; enabled is set to the opposite of isLoading. It needs rootView, so
     * it must run after onCreateView.
     */
    private void setLoadingState(boolean isLoading)
    {
        if(isLoading)
        {
            // Show loader.
            rootView.findViewById(R.id.progress_bar_wrapper).setVisibility(View.VISIBLE);

            // Hide buttons.
            consumerCreditButton.setVisibility(View.GONE);
            if(businessUser) {
                businessCreditLimitButton.setVisibility(View.GONE);
                businessMortgageLoanButton.setVisibility(View.GONE);
                businessLeasingButton.setVisibility(View.GONE);
                noSuitableApplicationButton.setVisibility(View.GONE);
            } else {
                businessLoanButton.setVisibility(View.GONE);
                leasingButton.setVisibility(View.GONE);
                bankGuaranteeButton.setVisibility(View.GONE);
                mortgageButton.setVisibility(View.GONE);
                housingLoanButton.setVisibility(View.GONE);
                creditLineButton.setVisibility(View.GONE);
            }

        }
        else
        {
            // Hide loader.
            rootView.findViewById(R.id.progress_bar_wrapper).setVisibility(View.GONE);

            // Show buttons.
            consumerCreditButton.setVisibility(View.VISIBLE);
            if(businessUser) {
                businessCreditLimitButton.setVisibility(View.VISIBLE);
                // After loading, the business layout shows only consumerCreditButton,
                // businessCreditLimitButton and noSuitableApplicationButton, while
                // businessMortgageLoanButton and businessLeasingButton stay GONE.
                // selectFromArguments checks these visibilities before clicking.
                businessMortgageLoanButton.setVisibility(View.GONE);
                businessLeasingButton.setVisibility(View.GONE);
                noSuitableApplicationButton.setVisibility(View.VISIBLE);
            } else {
                businessLoanButton.setVisibility(View.VISIBLE);
                leasingButton.setVisibility(View.VISIBLE);
                bankGuaranteeButton.setVisibility(View.VISIBLE);
                mortgageButton.setVisibility(View.VISIBLE);
                housingLoanButton.setVisibility(View.VISIBLE);
                creditLineButton.setVisibility(View.VISIBLE);
            }
        }

        // Enable or disable with opposite value.
        consumerCreditButton.setEnabled(!isLoading);
        if(businessUser) {
            businessCreditLimitButton.setEnabled(!isLoading);
            businessMortgageLoanButton.setEnabled(!isLoading);
            businessLeasingButton.setEnabled(!isLoading);
            noSuitableApplicationButton.setEnabled(!isLoading);
        } else {
            businessLoanButton.setEnabled(!isLoading);
            leasingButton.setEnabled(!isLoading);
            bankGuaranteeButton.setEnabled(!isLoading);
            mortgageButton.setEnabled(!isLoading);
            housingLoanButton.setEnabled(!isLoading);
            creditLineButton.setEnabled(!isLoading);
        }
    }

    /**
     * Passes the type and the parsing flag to a new ApplicationStepsFragment in a Bundle, and a
     * type of -1 opens nothing. The data itself is not in the bundle; it stays in the static
     * applicationData.
     */
    private void openApplicationDetails(int applicationType) {
        Bundle bundle = new Bundle();
        if (applicationType != -1) {
            // Create fragment.
            ApplicationStepsFragment mApplicationDetailsFragment = new ApplicationStepsFragment();
            // Store data if available.
            bundle.putInt("applicationsType", applicationType);
            bundle.putBoolean("applicationsIsParsingSuccessful", parsingSuccessful);

            ((MainActivity) getActivity()).showFragment(mApplicationDetailsFragment, bundle, 2);
        }
    }

    /**
     * Replays an application_type argument as a click once the settings have loaded. Each click is
     * made only if its button is visible, so for a business user types 2 and 3 never fire, because
     * setLoadingState(false) leaves those buttons GONE. Unknown types do nothing.
     */
    private void selectFromArguments()
    {
        if(getArguments() != null &&  getArguments().containsKey("application_type")){
            // Just fake click.
            switch (getArguments().getInt("application_type", -1)) {
                // Type 1 maps to button 2_2 for businessUser and to button 7 otherwise. These are the same
                // buttons onButtonClicked maps to type 1.
                case 1:
                    if (businessUser) {
                        if (businessCreditLimitButton.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_2_2);
                        }
                    } else {
                        if (creditLineButton.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_7);
                        }
                    }
                    break;

                // For a non-business user, types 2 and 3 click buttons that open URLs rather than
                // fetch data.
                case 2:
                    if (businessUser) {
                        if (businessMortgageLoanButton.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_3_2);
                        }
                    } else {
                        if (mortgageButton.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_5);
                        }
                    }
                    break;

                case 3:
                    if (businessUser) {
                        if (businessLeasingButton.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_4_2);
                        }
                    } else {
                        if (leasingButton.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_3);
                        }
                    }
                    break;

                // consumerCreditButton exists in both layouts, so its visibility is checked before branching.
                case 20:
                    if (consumerCreditButton.getVisibility() == View.VISIBLE) {
                        if (businessUser) {
                            onButtonClicked(R.id.applications_button_1_2);
                        } else {
                            onButtonClicked(R.id.applications_button_1);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // Checks current user type.
    private void readUserType()
    {
        // Only the exact code C makes a business user; null or any other value selects the
        // non-business layout.
        String userType = AppUserSettings.getInstance().getCurrentCustomerType();
        businessUser = (userType != null && userType.equals("C"));
    }

    /**
     * Returns the last data passed to handleSuccessResponse by any instance, which may be null.
     */
    public static ApplicationData getApplicationData() {
        return applicationData;
    }

    // Network requester.

    private void fetchApplicationData(final int applicationType) throws ParseException, JSONException
    {
        // Settings may not have loaded, and the timestamp lookup below needs them.
        if (applicationSettings == null) {
            handleFailureResponse();
            return;
        }
        // Each of the four types has its own endpoint, and the four callbacks differ only in the
        // call they wrap. Each forwards the body, which may be null, to handleSuccessResponse, and
        // a type other than 20, 1, 2 or 3 matches no branch and sends no request.
        if (isDataOutdated(applicationType)) {

            // Stored data is outdated, request it again.
            if (applicationType == 20) {
                final Call<ApplicationData> dataCall = ApiClient.getService().getType20ApplicationData();
                dataCall.enqueue(new Callback<ApplicationData>() {
                    @Override
                    public void onResponse(Call<ApplicationData> call, Response<ApplicationData> response) {
                        logDebug("getApplicationSettings() onResponse");
                        WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                        // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                        if (isAdded()) {
                            try {
                                handleSuccessResponse(applicationType, response.body());
                            } catch (final JSONException e) {
                                ErrorLogger.getInstance().logError(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApplicationData> call, Throwable t) {
                        logDebug("getApplicationSettings() onFailure: " + t);
                        if (isAdded()) {
                            handleFailureResponse();
                        }
                    }
                });
            } else if (applicationType == 1) {
                final Call<ApplicationData> dataCall = ApiClient.getService().getType1ApplicationData();
                dataCall.enqueue(new Callback<ApplicationData>() {
                    @Override
                    public void onResponse(Call<ApplicationData> call, Response<ApplicationData> response) {
                        logDebug("getApplicationSettings() onResponse");
                        WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                        // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                        if (isAdded()) {
                            try {
                                handleSuccessResponse(applicationType, response.body());
                            } catch (final JSONException e) {
                                ErrorLogger.getInstance().logError(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApplicationData> call, Throwable t) {
                        logDebug("getApplicationSettings() onFailure: " + t);
                        if (isAdded()) {
                            handleFailureResponse();
                        }
                    }
                });
            } else if (applicationType == 2) {
                final Call<ApplicationData> dataCall = ApiClient.getService().getType2ApplicationData();
                dataCall.enqueue(new Callback<ApplicationData>() {
                    @Override
                    public void onResponse(Call<ApplicationData> call, Response<ApplicationData> response) {
                        logDebug("getApplicationSettings() onResponse");
                        WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                        // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                        if (isAdded()) {
                            try {
                                handleSuccessResponse(applicationType, response.body());
                            } catch (final JSONException e) {
                                ErrorLogger.getInstance().logError(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApplicationData> call, Throwable t) {
                        logDebug("getApplicationSettings() onFailure: " + t);
                        if (isAdded()) {
                            handleFailureResponse();
                        }
                    }
                });
            } else if (applicationType == 3) {
                final Call<ApplicationData> dataCall = ApiClient.getService().getType3ApplicationData();
                dataCall.enqueue(new Callback<ApplicationData>() {
                    @Override
                    public void onResponse(Call<ApplicationData> call, Response<ApplicationData> response) {
                        logDebug("getApplicationSettings() onResponse");
                        WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                        // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                        if (isAdded()) {
                            try {
                                handleSuccessResponse(applicationType, response.body());
                            } catch (final JSONException e) {
                                ErrorLogger.getInstance().logError(e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApplicationData> call, Throwable t) {
                        logDebug("getApplicationSettings() onFailure: " + t);
                        if (isAdded()) {
                            handleFailureResponse();
                        }
                    }
                });
            }
        } else {
            // Stored data is still current, use it.
            handleSuccessResponse(applicationType, getApplicationDataFromPrefs(applicationType));
        }
    }

    /**
     * Uses INVISIBLE, so the content keeps its space in the layout. It needs the view to have been
     * created.
     */
    public void hideContent() {
        contentLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The title depends on businessUser. Exceptions are swallowed because there may be no attached
     * MainActivity when this is called, as in onCreate.
     */
    public void showLoadingMessage()
    {
        try
        {
            if(businessUser)
            {
                ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.business_applications_title), "");
            }
            else
            {
                ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.nonbusiness_applications_title), "");
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Resets the toolbar title and rebinds the texts. For a business user it first reloads the
     * setting strings with fallback to other languages enabled, so it needs applicationSettings
     * loaded.
     */
    public void refreshUi() {
        showLoadingMessage();
        if(businessUser)
        {
            loadSettingValues(true);
        }
        bindValues();
    }

    // MUST override BaseFragment methods accordingly.
    // Logging.
    @Override
    public String getLogTag() {
        return ApplicationsFragment.class.getSimpleName();
    }

    @Override
    public boolean isLoggingEnabled() { return true; }

    // Mandatory arguments status.
    @Override
    public boolean checkArguments(Bundle arguments) {
        // No argument is mandatory; application_type is optional and is read only by
        // selectFromArguments.
        return true;
    }

    // Fragment lifecycle.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        onButtonClicked(v.getId());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logDebug("onCreate()");

        // getPreferences gives a file private to the activity, so every instance of this fragment
        // under that activity shares the same cache.
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Must run before onCreateView, which picks the layout from businessUser.
        readUserType();
        showLoadingMessage();
        // The request is asynchronous, and its callback binds views, so it relies on onCreateView
        // having run by the time the response is delivered.
        fetchApplicationSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if (businessUser) {
            // Each layout holds only the ids that initViews looks up for the same businessUser branch.
            rootView = inflater.inflate(R.layout.fragment_applications, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_applications_nonbusiness, container, false);
        }
        initViews();
        // Buttons start hidden and disabled until the settings response or a failure ends loading.
        setLoadingState(true);
        return rootView;
    }

    @Override
    public void onDetach() {
        logDebug("onDeatach()");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden)
        {
            showLoadingMessage();
            // Coming back into view ends any loading state left by a click, such as the success
            // path that opens the details without resetting it, and restores the toolbar title.
            setLoadingState(false);
        }
    }
}
