/*
 * Checks that the Simple XML Persister binds a settings document into ApplicationSettings, and
 * that the value lists inside it pick their text by language key or by the user's current
 * language. Each test sets the AppUserSettings language to en_US. It then reads SETTINGS, or a
 * copy edited by a string replacement, so that each assertion depends on one difference in the
 * XML.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import app.user.AppUserSettings;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsBindingTest {

    /**
     * The four product elements share this fragment. Only ConsumerCredit adds a Token, which is
     * why MortgageLoan's token reads as null below.
     */
    private static final String PRODUCT = "<Name><Value lang=\"lt\">Lizingas</Value><Value lang=\"en\">Leasing</Value></Name>"
            + "<LastUpdate>2024-03-01 10:00:00</LastUpdate>";

    /**
     * Text carries only an English value, so a lookup of "lt" on it has nothing to match.
     */
    private static final String SETTINGS = "<ApplicationSettings>"
            + "<InfoBlock><Heading><Value lang=\"lt\">Paraiškos</Value><Value lang=\"en\">Applications</Value></Heading>"
            + "<Text><Value lang=\"en\">Choose a product.</Value></Text></InfoBlock>"
            + "<Applications><ConsumerCredit>" + PRODUCT + "<Token>token-20</Token></ConsumerCredit>"
            + "<CreditLimit>" + PRODUCT + "</CreditLimit><MortgageLoan>" + PRODUCT + "</MortgageLoan>"
            + "<Leasing>" + PRODUCT + "</Leasing></Applications></ApplicationSettings>";

    @Test
    public void settingsDocumentBindsAndAnswersInTheUsersLanguage() throws Exception {
        // With en_US current, the heading's lang="en" value is the one answered without fallback,
        // so "en_US" is matched to the "en" entry.
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        ApplicationSettings settings = new Persister().read(ApplicationSettings.class, SETTINGS);

        assertEquals("Applications", settings.getInfoBlock().getHeading().getValueByCurrentLanguage(false));
        // true falls back to the first value in another language.
        assertEquals("Paraiškos", settings.getInfoBlock().getHeading().getValueByCurrentLanguage(true));
        // A language with no entry answers the empty string, not null.
        assertEquals("", settings.getInfoBlock().getText().getValueByKey("lt"));
        assertEquals("token-20", settings.getApplications().getConsumerCredit().getToken());
        assertEquals("Lizingas", settings.getApplications().getLeasing().getName().getValueByKey("lt"));
        assertNull(settings.getApplications().getMortgageLoan().getToken());
    }

    @Test
    public void elementWithoutValuesAnswersEmptyText() throws Exception {
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        // The lazy .*? stops at the first closing tag, turning the whole heading into an empty
        // element with no Value children.
        ApplicationSettings settings = new Persister().read(ApplicationSettings.class,
                SETTINGS.replaceFirst("<Heading>.*?</Heading>", "<Heading/>"));

        // An element with no values answers "" both for the current language and for an explicit
        // key.
        assertEquals("", settings.getInfoBlock().getHeading().getValueByCurrentLanguage(false));
        assertEquals("", settings.getInfoBlock().getHeading().getValueByKey("lt"));
    }

    @Test(expected = Exception.class)
    public void unknownElementIsRefused() throws Exception {
        // Persister.read(Class, String) reads strictly, so an element the class does not map makes
        // it throw.
        new Persister().read(ApplicationSettings.class, SETTINGS.replace("<Applications>", "<Extra/><Applications>"));
    }
}
