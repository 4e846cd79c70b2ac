package lt.lanlelin.luminor.fragments;

import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData2;
import lt.lanlelin.luminor.objects.applications.datafromxml.LoanApplications;
import lt.lanlelin.luminor.objects.applications.datafromxml.LoanSettings;
import lt.lanlelin.luminor.objects.applications.datafromxml.MessageList;

/**
 * The documents of the application in progress, as ApplicationsFragment loaded them: the data
 * document of the chosen type and that type's entry in the settings document.
 */
public class ApplicationsRepository {

    private static final ApplicationsRepository instance = new ApplicationsRepository();

    public static ApplicationsRepository getInstance() {
        return instance;
    }

    public ApplicationData2 getApplicationData() {
        return ApplicationsFragment.getApplicationData().getFields();
    }

    public LoanSettings getLoanSettings() {
        return ApplicationsFragment.getApplicationData().getSettings();
    }

    public MessageList getMessages() {
        return ApplicationsFragment.getApplicationData().getMessages();
    }

    /**
     * The settings document's token of the type being applied for; the server expects it back.
     */
    public static String getToken() {
        LoanApplications products = ApplicationsFragment.applicationSettings.getApplications();
        switch (ApplicationStepsFragment.getApplicationsType()) {
            case 20:
                return products.getConsumerCredit().getToken();
            case 1:
                return products.getCreditLimit().getToken();
            case 2:
                return products.getMortgageLoan().getToken();
            default:
                return products.getLeasing().getToken();
        }
    }
}
