package lt.lanlelin.luminor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import callbacks.MediaListener;
import lt.lanlelin.luminor.R;
import model.LoanFigures;
import model.LoanSummary;

/**
 * Hosts the steps of a loan application, one at a time: consent (ApplicationDetailsFragment),
 * loan figures (ApplicationFormFragment), customer data (CustomerDataFragment) and review and
 * submit (ApplicationSettingsFragment). Arguments "applicationsType" and
 * "applicationsIsParsingSuccessful". What the steps chose is kept in statics, where the later
 * steps and MessageFragment read it.
 */
public class ApplicationStepsFragment extends Fragment implements MediaListener {

    private static int applicationsType;
    private static boolean parsingSuccessful;
    private static LoanFigures applicationData;
    private static LoanSummary customerData;
    private static boolean agreed;

    private boolean submitted;

    public static int getApplicationsType() {
        return applicationsType;
    }

    public static boolean isParsingSuccessful() {
        return parsingSuccessful;
    }

    public static LoanFigures getApplicationData() {
        return applicationData;
    }

    public static LoanSummary getCustomerData() {
        return customerData;
    }

    public static boolean isAgreed() {
        return agreed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set on every create, so that a fragment restored in a new process has them again, and
        // before super, which creates the restored steps that read them. What the steps chose
        // comes back from the saved state.
        applicationsType = getArguments().getInt("applicationsType");
        parsingSuccessful = getArguments().getBoolean("applicationsIsParsingSuccessful");
        if (savedInstanceState == null) {
            applicationData = null;
            customerData = null;
            agreed = false;
        } else {
            applicationData = new Gson().fromJson(savedInstanceState.getString("applicationsData"), LoanFigures.class);
            customerData = new Gson().fromJson(savedInstanceState.getString("customerData"), LoanSummary.class);
            agreed = savedInstanceState.getBoolean("agreed");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("applicationsData", new Gson().toJson(applicationData));
        outState.putString("customerData", new Gson().toJson(customerData));
        outState.putBoolean("agreed", agreed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_application_steps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.application_step_content) == null) {
            showStep(ApplicationDetailsFragment.newInstance(applicationsType, parsingSuccessful));
        }
    }

    /**
     * Replaces the step after the current step's click handler has returned.
     */
    private void showStep(Fragment step) {
        getChildFragmentManager().beginTransaction().replace(R.id.application_step_content, step).commit();
    }

    @Override
    public void setPlaying(boolean isAgreed) {
        agreed = isAgreed;
        if (isAgreed) {
            showStep(ApplicationFormFragment.newInstance(applicationsType, parsingSuccessful, applicationData));
        }
    }

    @Override
    public void onMediaItem(LoanFigures figures) {
        applicationData = figures;
        showStep(CustomerDataFragment.newInstance(applicationsType, parsingSuccessful, customerData));
    }

    @Override
    public void onMediaSource(LoanSummary summary) {
        customerData = summary;
        ApplicationSettingsFragment review = ApplicationSettingsFragment.newInstance(applicationsType, parsingSuccessful);
        showStep(review);
        getView().post(() -> {
            review.loadData(false);
            review.updateTexts();
        });
    }

    @Override
    public void onProgress(int step) {
        if (submitted) {
            return;
        }
        if (step == 2) {
            showStep(CustomerDataFragment.newInstance(applicationsType, parsingSuccessful, customerData));
        } else {
            showStep(ApplicationFormFragment.newInstance(applicationsType, parsingSuccessful, applicationData));
        }
    }

    @Override
    public void onSubmitStarted() {
        submitted = true;
    }
}
