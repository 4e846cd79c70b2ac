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
 * Lists loan and leasing applications. The layout, the buttons and their actions depend on G2,
 * which readUserType sets before the view is inflated. Only the view set for the current branch is
 * looked up, so the other branch's views stay null.
 */
public class ApplicationsFragment extends BaseFragment implements View.OnClickListener {

    // Content.
    private LinearLayout n;
    private View o;

    private TextView p;
    private TextView p2;
    private TextView q;
    private TextView q2;
    private TextView r;
    private TextView r2;
    private TextView s;
    private TextView s2;
    private TextView t;
    private TextView t2;
    private TextView u;
    private TextView u2;
    private TextView v;
    private RelativeLayout v2;
    private TextView w;
    RelativeLayout w2;
    private TextView x;
    RelativeLayout x2;
    private TextView y;
    RelativeLayout y2;
    private TextView z;
    RelativeLayout z2;
    private TextView A;
    private RelativeLayout A2;
    private TextView B;
    private RelativeLayout B2;
    private RelativeLayout C2;
    private RelativeLayout D2;
    private RelativeLayout E2;
    private RelativeLayout F2;

    private TextView X;
    private TextView Y;
    private TextView Z;

    // Data strings.
    private String f;
    private String g;
    private String h;
    private String i;
    private String j;
    private String k;

    // Gson and SharedPreferences.
    Gson l = new Gson();
    SharedPreferences m; // Used to store information.

    // Other.
    private static ApplicationData applicationData;
    /**
     * Static, so the static getters below can read it. It is null until the first 200 settings
     * response, and any getter called before then throws a NullPointerException.
     */
    static ApplicationSettings applicationSettings;
    private boolean e; // Is parsing successfull.
    /**
     * Set only by readUserType, true only when the customer type is "C". Every branch on G2
     * assumes it is not changed after onCreateView, because the layout and the views found depend
     * on it.
     */
    private boolean G2 = false; // Is business user.
    /**
     * Holds the update info of the last type that handleSuccessResponse was given. A type other
     * than 20, 1, 2 or 3 leaves the previous value in place.
     */
    private static String updateInfo; // Applications update info.

    /**
     * Returns null when nothing has been stored for this type. Callers must handle that, and
     * handleSuccessResponse does so by showing the error toast. The key is suffixed with the type,
     * so type 20 reads "applicationsDataPrefsKey20".
     */
    private ApplicationData getApplicationDataFromPrefs(int type) throws JSONException
    {
        logDebug("getApplicationDataFromSharedPrefs()");
        String json = m.getString("applicationsDataPrefsKey"+type, "");
        if (!json.equals(""))
        {
            JsonElement element = new JsonParser().parse(json);
            return l.fromJson(element, ApplicationData.class);
        }
        return null;
    }

    /**
     * Types 20, 1 and 2 map to their own settings, and any other value falls through to type 3
     * settings. Requires applicationSettings to be loaded.
     */
    public static String getSettingString(int type, String s)
    {
        if (type == 20)
        {
            return applicationSettings.getApplications().getConsumerCredit().getName().getValueByKey(s);
        }
        else if (type == 1)
        {
            return applicationSettings.getApplications().getCreditLimit().getName().getValueByKey(s);
        }
        else if (type == 2)
        {
            return applicationSettings.getApplications().getMortgageLoan().getName().getValueByKey(s);
        }
        return applicationSettings.getApplications().getLeasing().getName().getValueByKey(s);
    }

    /**
     * Uses the same type mapping as getSettingString: any type other than 20, 1 or 2 reads type 3.
     * The flag selects which text variant getText returns.
     */
    public static String getSettingText(int type, boolean s)
    {
        if (type == 20)
        {
            return applicationSettings.getApplications().getConsumerCredit().getName().getValueByCurrentLanguage(s);
        }
        else if (type == 1)
        {
            return applicationSettings.getApplications().getCreditLimit().getName().getValueByCurrentLanguage(s);
        }
        else if (type == 2)
        {
            return applicationSettings.getApplications().getMortgageLoan().getName().getValueByCurrentLanguage(s);
        }
        return applicationSettings.getApplications().getLeasing().getName().getValueByCurrentLanguage(s);
    }

    /**
     * The response is delivered after the view exists only if the fragment is still added. Every
     * UI step is guarded by isAdded so a late callback on a removed fragment touches no resources.
     */
    private void fetchApplicationSettings()
    {
        // Retrieve network data for applications information.
        final Call<ApplicationSettings> settingsCall = ApiClient.getService().getApplicationSettings();
        settingsCall.enqueue(new Callback<ApplicationSettings>()
        {
            @Override
            public void onResponse(Call<ApplicationSettings> call, Response<ApplicationSettings> response)
            {
                logDebug("getApplicationSettings() onResponse");
                WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                if (isAdded()) {
                    switch (response.code()) {
                        // Body received successfully.
                        case 200:
                            // Must be assigned first, because loadSettingValues, bindValues and
                            // the static getters all read applicationSettings.
                            applicationSettings = response.body();
                            // Runs before selectFromArguments, which only fakes a click on buttons
                            // this call has just made visible.
                            setLoadingState(false);
                            if(G2) {
                                // Only the G2 layout shows server texts. The non-business branch
                                // binds local strings instead.
                                loadSettingValues(false);
                            }
                            bindValues();
                            selectFromArguments();
                            break;

                        // Invalid request.
                        default:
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

    public static String getInfoText()
    {
        return updateInfo;
    }

    // Initializer.
    private void initViews() {
        // Content.
        n = (LinearLayout) o.findViewById(R.id.applications_content);

        // Buttons for application.
        if (G2) {
            // Button 5_2 has no application type. onButtonClicked sends it to
            // NoApplicationFragment.
            v2 = (RelativeLayout) o.findViewById(R.id.applications_button_1_2);
            w2 = (RelativeLayout) o.findViewById(R.id.applications_button_2_2);
            x2 = (RelativeLayout) o.findViewById(R.id.applications_button_3_2);
            y2 = (RelativeLayout) o.findViewById(R.id.applications_button_4_2);
            z2 = (RelativeLayout) o.findViewById(R.id.applications_button_5_2);
        } else {
            v2 = (RelativeLayout) o.findViewById(R.id.applications_button_1);
            A2 = (RelativeLayout) o.findViewById(R.id.applications_button_2);
            B2 = (RelativeLayout) o.findViewById(R.id.applications_button_3);
            C2 = (RelativeLayout) o.findViewById(R.id.applications_button_4);
            D2 = (RelativeLayout) o.findViewById(R.id.applications_button_5);
            E2 = (RelativeLayout) o.findViewById(R.id.applications_button_6);
            F2 = (RelativeLayout) o.findViewById(R.id.applications_button_7);
        }

        // Text views.
        if (G2) {
            // Title text views.
            p = (TextView)o.findViewById(R.id.applications_text_1);
            p.setTypeface(FontManager.getInstance().getBoldTypeface());
            q = (TextView)o.findViewById(R.id.applications_text_2);
            q.setTypeface(FontManager.getInstance().getBoldTypeface());
            r = (TextView)o.findViewById(R.id.applications_text_4);
            r.setTypeface(FontManager.getInstance().getBoldTypeface());
            s = (TextView)o.findViewById(R.id.applications_text_5);
            s.setTypeface(FontManager.getInstance().getBoldTypeface());
            t = (TextView)o.findViewById(R.id.applications_text_8);
            t.setTypeface(FontManager.getInstance().getBoldTypeface());

            // Message text views.
            u = (TextView)o.findViewById(R.id.applications_text_6);
            u.setTypeface(FontManager.getInstance().getRegularTypeface());
            v = (TextView)o.findViewById(R.id.applications_text_3);
            v.setTypeface(FontManager.getInstance().getRegularTypeface());
        } else {
            // Title text views.
            w = (TextView)o.findViewById(R.id.applications_text_1_3);
            w.setTypeface(FontManager.getInstance().getBoldTypeface());
            y = (TextView)o.findViewById(R.id.applications_text_5_2);
            z = (TextView)o.findViewById(R.id.applications_text_5_3);
            y.setTypeface(FontManager.getInstance().getBoldTypeface());
            z.setTypeface(FontManager.getInstance().getRegularTypeface());
            A = (TextView)o.findViewById(R.id.applications_text_6_2);
            B = (TextView)o.findViewById(R.id.applications_text_6_3);
            A.setTypeface(FontManager.getInstance().getBoldTypeface());
            B.setTypeface(FontManager.getInstance().getRegularTypeface());
            X = (TextView)o.findViewById(R.id.applications_text_7);
            Y = (TextView)o.findViewById(R.id.applications_text_7_2);
            X.setTypeface(FontManager.getInstance().getBoldTypeface());
            Y.setTypeface(FontManager.getInstance().getRegularTypeface());
            Z = (TextView)o.findViewById(R.id.applications_text_8_2);
            p2 = (TextView)o.findViewById(R.id.applications_text_8_3);
            Z.setTypeface(FontManager.getInstance().getBoldTypeface());
            p2.setTypeface(FontManager.getInstance().getRegularTypeface());
            q2 = (TextView)o.findViewById(R.id.applications_text_9_2);
            r2 = (TextView)o.findViewById(R.id.applications_text_9_3);
            q2.setTypeface(FontManager.getInstance().getBoldTypeface());
            r2.setTypeface(FontManager.getInstance().getRegularTypeface());
            s2 = (TextView)o.findViewById(R.id.applications_text_10_2);
            t2 = (TextView)o.findViewById(R.id.applications_text_10_3);
            s2.setTypeface(FontManager.getInstance().getBoldTypeface());
            t2.setTypeface(FontManager.getInstance().getRegularTypeface());

            x = (TextView)o.findViewById(R.id.applications_text_4_3);
            x.setTypeface(FontManager.getInstance().getBoldTypeface());
            u2 = (TextView)o.findViewById(R.id.applications_title_3);
            u2.setTypeface(FontManager.getInstance().getBoldTypeface());
        }

        if (G2) {
            // Set on click.
            v2.setOnClickListener(this);
            w2.setOnClickListener(this);
            x2.setOnClickListener(this);
            y2.setOnClickListener(this);
            z2.setOnClickListener(this);
        } else {
            // Set on click to individual applications.
            v2.setOnClickListener(this);
            A2.setOnClickListener(this);
            B2.setOnClickListener(this);
            C2.setOnClickListener(this);
            D2.setOnClickListener(this);
            E2.setOnClickListener(this);
            F2.setOnClickListener(this);
        }
    }

    /**
     * True only when the server timestamp is strictly later than the stored one. An equal
     * timestamp reuses the cached data. With nothing stored, the lenient default SimpleDateFormat
     * turns "0000-00-00 00:00:00" into a date long before any real timestamp, so the first request
     * always fetches. A timestamp not matching "yyyy-MM-dd HH:mm:ss" throws ParseException.
     */
    private boolean isDataOutdated(int type) throws ParseException, JSONException
    {
        logDebug("isDataOutdated()");
        // For date parsing.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.parse(getTimeStamp(type))
                .after(simpleDateFormat.parse(m.getString("applicationsTimeStampPrefsKey" + type, "0000-00-00 00:00:00")));
    }

    private void onButtonClicked(int id) {
        if(G2) {
            // Prepare 'app id' and fetch data if necessary
            int applicationType = -1;
            // The loader is shown before the type is known. On the NoApplicationFragment path it
            // is not cleared here; onHiddenChanged clears it when this fragment is shown again.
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

            // Only button 5_2 reaches here with -1, since all other G2 buttons map to a type.
            if (applicationType == -1) {
                ((MainActivity) getActivity()).showFragment(new NoApplicationFragment(), null, 2);
                return;
            }

            try {
                fetchApplicationData(applicationType);
            } catch (ParseException | JSONException e1) {
                ErrorLogger.getInstance().logError(e1);
            }
        } else {
            // "LIT" picks the Lithuanian endpoints. Every other language code gets the generic
            // URL.
            boolean langLT = AppContext.getInstance().getLanguageCode().contentEquals("LIT");
            switch (id) {
                case R.id.applications_button_1:
                case R.id.applications_button_2:
                // Buttons 1, 2, 4 and 5 share one destination.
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

                case R.id.applications_button_7:
                    // Only this non-business button loads data in-app, and it always uses type 1.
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
     * Wrapped in a catch because getActivity may be null or not a MainActivity once the fragment
     * is leaving. Any failure here is logged and ignored.
     */
    private void handleFailureResponse() {
        logDebug("onFailureResponse()");
        try {
            if (!AppContext.getInstance().isNetworkAvailable()) {
                ToastHelper.showOrUpdateToast(getContext(), LayoutInflater.from(getActivity()), R.string.error_no_connection, 2);
            } else {
                ToastHelper.showLongToast(getContext(), LayoutInflater.from(getActivity()), R.string.error_unknown, 2);
            }
            // This flag is passed to the details screen as "applicationsIsParsingSuccessful", so a
            // failure clears it before any later navigation.
            e = false;
            setLoadingState(false);
            ((MainActivity) getActivity()).handleLoadingError();
        } catch (Exception e) {
            logDebug(e.getMessage());
        }

    }

    /**
     * Used for both fresh network bodies and cached data. The body or cached data may be null, and
     * that case ends in the error toast rather than navigation.
     */
    private void handleSuccessResponse(int type, ApplicationData appData) throws JSONException
    {
        logDebug("onSuccessResponse()");
        applicationData = appData;
        e = true;

        // Store data in preferences.
        if (appData != null) {
            SharedPreferences.Editor editor = m.edit();
            String json = l.toJson(applicationData);
            // The data and the timestamp are stored together under the same type suffix.
            // isDataOutdated later treats this pair as one cache entry.
            editor.putString("applicationsDataPrefsKey" + type, json);
            editor.putString("applicationsTimeStampPrefsKey" + type, getTimeStamp(type));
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
            ToastHelper.showLongToast(getContext(), LayoutInflater.from(getActivity()), R.string.error_unknown, 2);
            setLoadingState(false);
            ((MainActivity) getActivity()).handleLoadingError();
        }
    }

    // Function to open links.
    private void openUrl(String stringUrl) {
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
     * Reads all four type texts and both messages in one pass, so applicationSettings and each
     * nested part must be non-null. fetchApplicationSettings passes false and refreshUi passes
     * true.
     */
    private void loadSettingValues(boolean isBusinessUser)
    {
        f = applicationSettings.getApplications().getConsumerCredit().getName().getValueByCurrentLanguage(isBusinessUser);
        g = applicationSettings.getApplications().getCreditLimit().getName().getValueByCurrentLanguage(isBusinessUser);
        h = applicationSettings.getApplications().getMortgageLoan().getName().getValueByCurrentLanguage(isBusinessUser);
        i = applicationSettings.getApplications().getLeasing().getName().getValueByCurrentLanguage(isBusinessUser);
        j = applicationSettings.getInfoBlock().getHeading().getValueByCurrentLanguage(isBusinessUser);
        k = applicationSettings.getInfoBlock().getText().getValueByCurrentLanguage(isBusinessUser);
    }

    /**
     * Uses only the views found by initViews for the current branch, so it must run after
     * onCreateView.
     */
    private void bindValues()
    {
        if(G2) {
            // Set message values.
            p.setText(f);
            q.setText(g);
            r.setText(h);
            s.setText(i);
            t.setText(AppContext.getInstance().getLocalizedText(R.string.kaip_se));

            u.setText(j);
            v.setText(k);

            // Set padding depending if there are two messages.
            if (u.getText().toString().equals("") && v.getText().toString().equals("")) {
                n.setPadding(0, 0, 0, 0);
            } else {
                n.setPadding(0, (int) getResources().getDimension(R.dimen.applications_padding_horizontal), 0, 0);
            }

            // Set visibility for messages.
            if (u.getText().toString().equals("")) {
                u.setVisibility(View.GONE);
                v.setVisibility(View.VISIBLE);
            } else if (v.getText().toString().equals("")) {
                v.setVisibility(View.GONE);
                u.setVisibility(View.VISIBLE);
            }
        } else {
            // Set application names.
            w.setText(AppContext.getInstance().getLocalizedText(R.string.applications_nonbusiness_title));

            y.setText(AppContext.getInstance().getLocalizedText(R.string.consumer_loan_application_nonbusiness_title));
            z.setText(AppContext.getInstance().getLocalizedText(R.string.consumer_loan_application_nonbusiness_description));
            A.setText(AppContext.getInstance().getLocalizedText(R.string.leasing_nonbusiness_title));
            B.setText(AppContext.getInstance().getLocalizedText(R.string.leasing_nonbusiness_description));
            X.setText(AppContext.getInstance().getLocalizedText(R.string.business_loan_application_nonbusiness_title));
            Y.setText(AppContext.getInstance().getLocalizedText(R.string.business_loan_application_nonbusiness_description));
            Z.setText(AppContext.getInstance().getLocalizedText(R.string.credit_line_application_nonbusiness_title));
            p2.setText(AppContext.getInstance().getLocalizedText(R.string.credit_line_application_nonbusiness_description));
            q2.setText(AppContext.getInstance().getLocalizedText(R.string.bank_guarantee_nonbusiness_title));
            r2.setText(AppContext.getInstance().getLocalizedText(R.string.bank_guarantee_nonbusiness_description));
            s2.setText(AppContext.getInstance().getLocalizedText(R.string.housing_loan_application_nonbusiness_title));
            t2.setText(AppContext.getInstance().getLocalizedText(R.string.housing_loan_application_nonbusiness_description));
            x.setText(AppContext.getInstance().getLocalizedText(R.string.mortgage_business_title));
            u2.setText(AppContext.getInstance().getLocalizedText(R.string.mortgage_business_description));
        }
    }

    /**
     * Shows either the loader or the buttons, and disables the buttons while loading so a second
     * tap cannot start a parallel fetch.
     */
    private void setLoadingState(boolean isLoading)
    {
        if(isLoading)
        {
            // Show loader.
            o.findViewById(R.id.progress_bar_wrapper).setVisibility(View.VISIBLE);

            // Hide buttons.
            v2.setVisibility(View.GONE);
            if(G2) {
                w2.setVisibility(View.GONE);
                x2.setVisibility(View.GONE);
                y2.setVisibility(View.GONE);
                z2.setVisibility(View.GONE);
            } else {
                A2.setVisibility(View.GONE);
                B2.setVisibility(View.GONE);
                C2.setVisibility(View.GONE);
                D2.setVisibility(View.GONE);
                E2.setVisibility(View.GONE);
                F2.setVisibility(View.GONE);
            }

        }
        else
        {
            // Hide loader.
            o.findViewById(R.id.progress_bar_wrapper).setVisibility(View.GONE);

            // Show buttons.
            v2.setVisibility(View.VISIBLE);
            if(G2) {
                w2.setVisibility(View.VISIBLE);
                // After loading, G2 shows only v2, w2 and z2, while x2 and y2 stay GONE.
                // selectFromArguments checks these visibilities before clicking.
                x2.setVisibility(View.GONE);
                y2.setVisibility(View.GONE);
                z2.setVisibility(View.VISIBLE);
            } else {
                A2.setVisibility(View.VISIBLE);
                B2.setVisibility(View.VISIBLE);
                C2.setVisibility(View.VISIBLE);
                D2.setVisibility(View.VISIBLE);
                E2.setVisibility(View.VISIBLE);
                F2.setVisibility(View.VISIBLE);
            }
        }

        // Enable or disable with opposite value.
        v2.setEnabled(!isLoading);
        if(G2) {
            w2.setEnabled(!isLoading);
            x2.setEnabled(!isLoading);
            y2.setEnabled(!isLoading);
            z2.setEnabled(!isLoading);
        } else {
            A2.setEnabled(!isLoading);
            B2.setEnabled(!isLoading);
            C2.setEnabled(!isLoading);
            D2.setEnabled(!isLoading);
            E2.setEnabled(!isLoading);
            F2.setEnabled(!isLoading);
        }
    }

    /**
     * -1 is the "no type" value used by onButtonClicked. It opens nothing, and the empty bundle is
     * discarded.
     */
    private void openApplicationDetails(int applicationType) {
        Bundle bundle = new Bundle();
        if (applicationType != -1) {
            // Create fragment.
            ApplicationStepsFragment mApplicationDetailsFragment = new ApplicationStepsFragment();
            // Store data if available.
            bundle.putInt("applicationsType", applicationType);
            bundle.putBoolean("applicationsIsParsingSuccessful", e);

            ((MainActivity) getActivity()).showFragment(mApplicationDetailsFragment, bundle, 2);
        }
    }

    /**
     * Runs once settings are bound, and opens the type passed in "application_type" as if its
     * button were tapped. The click happens only when the matching button is visible at that
     * moment. A missing or unknown value does nothing.
     */
    private void selectFromArguments()
    {
        if(getArguments() != null &&  getArguments().containsKey("application_type")){
            // Just fake click.
            switch (getArguments().getInt("application_type", -1)) {
                // Type 1 maps to button 2_2 for G2 and to button 7 otherwise. These are the same
                // buttons onButtonClicked maps to type 1.
                case 1:
                    if (G2) {
                        if (w2.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_2_2);
                        }
                    } else {
                        if (F2.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_7);
                        }
                    }
                    break;

                case 2:
                    if (G2) {
                        if (x2.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_3_2);
                        }
                    } else {
                        if (D2.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_5);
                        }
                    }
                    break;

                case 3:
                    if (G2) {
                        if (y2.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_4_2);
                        }
                    } else {
                        if (B2.getVisibility() == View.VISIBLE) {
                            onButtonClicked(R.id.applications_button_3);
                        }
                    }
                    break;

                // v2 exists in both layouts, so its visibility is checked before branching.
                case 20:
                    if (v2.getVisibility() == View.VISIBLE) {
                        if (G2) {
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
        String userType = AppUserSettings.getInstance().getCurrentCustomerType();
        // Null-safe, so an unknown customer type counts as non-business.
        G2 = (userType != null && userType.equals("C"));
    }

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
        if (isDataOutdated(applicationType)) {

            // Stored data is outdated, request it again.
            if (applicationType == 20) {
                final Call<ApplicationData> dataCall = ApiClient.getService().getType20ApplicationData();
                dataCall.enqueue(new Callback<ApplicationData>() {
                    @Override
                    public void onResponse(Call<ApplicationData> call, Response<ApplicationData> response) {
                        logDebug("getApplicationSettings() onResponse");
                        // Runs before the isAdded check, so it can react even when the fragment is
                        // already gone.
                        WebUtils.startBlockedActivityIfBlockedResponse(response.errorBody(), getContext());

                        // Fragment has to be added in order to successfully manage resources to prevent app crashes.
                        if (isAdded()) {
                            try {
                                // A non-2xx response has a null body here, and
                                // handleSuccessResponse turns that into the error toast.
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

    public void hideContent() {
        // INVISIBLE rather than GONE, so the content keeps its space in the layout.
        n.setVisibility(View.INVISIBLE);
    }

    /**
     * The title depends on G2. Exceptions are swallowed because there may be no attached
     * MainActivity when this is called, as in onCreate.
     */
    public void showLoadingMessage()
    {
        try
        {
            if(G2)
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
     * Reloads the texts with the flag set to true and rebinds. It needs applicationSettings loaded
     * and the view created.
     */
    public void refreshUi() {
        showLoadingMessage();
        if(G2)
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

        // Must run before fetchApplicationSettings, because both the fetch and the cache paths
        // read and write these preferences.
        m = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Must run before onCreateView, which picks the layout from G2.
        readUserType();
        showLoadingMessage();
        // Starts the request as early as onCreate. The callback still needs the views, so it
        // relies on onCreateView running before the response is handled.
        fetchApplicationSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if (G2) {
            // Each layout holds only the ids that initViews looks up for the same G2 branch.
            o = inflater.inflate(R.layout.fragment_applications, container, false);
        } else {
            o = inflater.inflate(R.layout.fragment_applications_nonbusiness, container, false);
        }
        initViews();
        // The buttons stay hidden and disabled until the settings response arrives or fails.
        setLoadingState(true);
        return o;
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
            // Clears any loader left from a navigation away, for example after
            // NoApplicationFragment, so the buttons are usable again.
            setLoadingState(false);
        }
    }
}
