/*
 * Collects the relative paths, hash fragments, keys and full URLs the code refers to, and builds
 * one device-activation URL with query parameters. Short paths sit beside absolute URLs composed
 * from them, and the host helpers at the end supply the base for the mobile, site and
 * questionnaire URLs. Fields built only from literals and other such fields are compile-time
 * constants, copied into every class that reads them. Fields that call a helper are set during
 * class initialisation in declaration order, so a composed field must come after every field it
 * reads.
 */
package app.constants;

/**
 * Holds only static members and is never instantiated in the shown code; it serves as a namespace
 * for string constants.
 */
public class Endpoints {
    public static final String ENTER_VASCO_PATH = "/authentication/entervasco";
    /**
     * Has no leading slash, unlike most paths here, so a caller joining it to a base must supply
     * the separator itself.
     */
    public static final String B2B_DIRECT_PATH = "mobile/b2bdirect";

    /**
     * Private, so only the two statistics URLs below are exposed; because it is a literal, both of
     * those are folded into constants as well.
     */
    private static final String CNM_BASE_URL = "https://cnm.bank.example";
    public static final String SAVE_STATISTICS_URL = CNM_BASE_URL + "/saveStatistics";
    public static final String SAVE_PUSH_CATEGORIES_URL = CNM_BASE_URL + "/savePushCategories";

    /**
     * Begins with '#', so it is meant to be appended as a URL fragment rather than as a path
     * segment.
     */
    public static final String MOBBROWSER_HASH = "#mobbrowser";
    public static final String EASY_LOGIN_ACTIVATE_PATH = "/easyloginactivation/activate";
    public static final String DEPOSITS_STEP2_PATH = "/deposits/step2";

    public static final String SELECT_ACCOUNTS_PATH = "/easylogin/accounts/selectaccounts";
    public static final String ACCOUNTS_OVERVIEW_PATH = "/easylogin/accounts/overview";
    public static final String PENSIONS_BALANCE_PATH = "/easylogin/Pensions/Balance";
    public static final String PAYMENTS_BETWEEN_PATH = "/easylogin/payments/between";
    public static final String PAYMENTS_BETWEEN_STEP2_PATH = "/easylogin/payments/between/step2";
    public static final String PAYMENTS_BETWEEN_STEP3_PATH = "/easylogin/payments/between/step3";
    public static final String LOCAL_PAYMENT_STEP1_PATH = "/localpayment/Step1";
    public static final String PREDEFINED_STEP1_PATH = "/settings/predefinedstep1";
    public static final String PREDEFINED_STEP2_PATH = "/settings/predefinedstep2";
    public static final String PAYMENTS_PREDEFINED_STEP2_PATH = "/easylogin/payments/predefined/step2";
    public static final String PAYMENTS_PREDEFINED_STEP3_PATH = "/easylogin/payments/predefined/step3";
    public static final String PREDEFINED_TEMPLATE_PAYMENT_PATH = "/predefinedtemplatelocalpayment/step1";
    public static final String LICENSE_STEP1_PATH = "/license/step1";
    public static final String LICENSE_STEP2_PATH = "/license/step2";
    public static final String PAYMENTS_PREDEFINED_PATH = "/easylogin/payments/predefined";
    public static final String MOBILE_PREDEFINED_TEMPLATE_PATH = "/mobile/easylogin/predefinedtemplatelocalpayment/step1";
    public static final String SMART_ID_PATH = "/authentication/smartid";
    public static final String DONE_PATH = "/done";
    public static final String CARD_ACTIVATE_CONFIRM_PATH = "/cardactivate/confirm";
    /**
     * Carries both a fragment name and an extra '&'-separated state value inside the same
     * fragment.
     */
    public static final String HOME_DIALOG_HASH = "#home&ui-state=dialog";
    /**
     * Ends with a slash, so a caller appends an identifier straight after it.
     */
    public static final String GOAL_PATH = "/goal/";
    public static final String DOMAIN = "bank.example";
    /**
     * Composed from DOMAIN at compile time, so editing DOMAIN changes it without any runtime step.
     */
    public static final String SITE_URL = "https://" + DOMAIN;

    public static final String KREPSELIAI_PATH = "/krepseliai/padmob";
    public static final String KREPSELIAI_BUSINESS_PATH = "/krepseliai/verslui/padmob";
    public static final String KREPSELIAI_LOGIN_PATH = "/krepseliai/padmob/login";
    public static final String KREPSELIAI_CLOSE_PATH = "/krepseliai/padmob/close";

    /**
     * These two keys and the page name are plain strings without slashes, so they are not joined
     * onto a base the way the paths are.
     */
    public static final String DOCUMENT_PAGE = "document.aspx";
    public static final String MENU_CLICKED_KEY = "MenuClicked";
    public static final String DOC_NAME_KEY = "DocTName";
    public static final String QUESTIONNAIRE_PATH = "/anketa/questionnaire";
    public static final String ANKETA_LOGIN_PATH = "/anketa/login";
    /**
     * Lacks the leading slash that ANKETA_LOGIN_PATH has, so joining both to the same base gives
     * different shapes.
     */
    public static final String ANKETA_CLOSE_PATH = "anketa/close";
    public static final String AML_PATH = "/mobile/aml";

    public static final String MOBILE_HOME_PATH = "/mobile/home";
    public static final String EASY_LOGIN_SETTINGS_PATH = "/settings/easyloginsettings";
    public static final String PREDEFINED_PAYMENTS_PATH = "/settings/predefinedpayments";
    public static final String PUSH_NOTIFICATIONS_PATH = "/settings/pushnotifications";
    public static final String HOME_PATH = "/home";
    public static final String EASY_LOGIN_HOME_PATH = "/easylogin/home";
    public static final String AUTH_CHOOSE_PATH = "/auth/choose";
    public static final String CHANGE_PIN_PATH = "/settings/changepin";
    public static final String AUTH_PIN_PATH = "/auth/pin";
    public static final String AUTH_LOGIN_PATH = "/auth/login";
    public static final String AUTH_MOBILE_PATH = "/authentication/mobile";

    /**
     * Has a trailing slash and no leading one, so it is placed in front of another segment rather
     * than after a host.
     */
    public static final String EASY_LOGIN_PREFIX = "easylogin/";
    /**
     * Calls getIbHost(), so this is not a compile-time constant and is assigned at class
     * initialisation; every field that reads it must be declared below it, or it would see null.
     */
    public static final String MOBILE_BASE_URL = "https://" + getIbHost() + "/mobile";
    /**
     * Yields the same text as getIbBaseUrl() and getIbOrigin(), because the host helper returns
     * their value without the scheme.
     */
    public static final String BASE_URL = "https://" + getIbHost();
    /**
     * Appending EASY_LOGIN_ACTIVATE_PATH to MOBILE_BASE_URL gives the base that buildDeviceUrl
     * extends with its query string.
     */
    public static final String EASY_LOGIN_ACTIVATE_URL = MOBILE_BASE_URL + EASY_LOGIN_ACTIVATE_PATH;
    public static final String KREPSELIAI_URL = getIbOrigin() + KREPSELIAI_PATH;
    public static final String KREPSELIAI_LOGIN_URL = getIbOrigin() + KREPSELIAI_LOGIN_PATH;
    public static final String QUESTIONNAIRE_URL = getIbBaseUrl() + QUESTIONNAIRE_PATH;
    public static final String ANKETA_LOGIN_URL = getIbBaseUrl() + ANKETA_LOGIN_PATH;
    public static final String EASY_LOGIN_SETTINGS_URL = MOBILE_BASE_URL + EASY_LOGIN_SETTINGS_PATH;
    public static final String PREDEFINED_PAYMENTS_URL = MOBILE_BASE_URL + PREDEFINED_PAYMENTS_PATH;
    public static final String PUSH_NOTIFICATIONS_URL = MOBILE_BASE_URL + PUSH_NOTIFICATIONS_PATH;
    /**
     * Uses a literal without the easylogin segment, so it differs from ACCOUNTS_OVERVIEW_PATH; the
     * easylogin form is EASY_ACCOUNTS_OVERVIEW_URL below.
     */
    public static final String ACCOUNTS_OVERVIEW_URL = MOBILE_BASE_URL + "/accounts/overview";
    public static final String PENSIONS_BALANCE_URL = MOBILE_BASE_URL + "/Pensions/Balance";
    public static final String LOCAL_PAYMENT_URL = MOBILE_BASE_URL + "/localpayment/Step1";
    public static final String PAYMENTS_OVERVIEW_URL = MOBILE_BASE_URL + "/easylogin/payments/overview";
    public static final String CREDITS_OVERVIEW_URL = MOBILE_BASE_URL + "/easylogin/credits/overview";
    public static final String DEPOSITS_OVERVIEW_URL = MOBILE_BASE_URL + "/easylogin/deposits/overview";
    public static final String LOCAL_PAYMENTS_URL = MOBILE_BASE_URL + "/payments/local";
    public static final String CURRENCY_EXCHANGE_URL = MOBILE_BASE_URL + "/easylogin/currencyexchange/step1";
    public static final String ACCOUNTS_SHARE_URL = MOBILE_BASE_URL + "/accounts/share";
    public static final String EASY_ACCOUNTS_OVERVIEW_URL = MOBILE_BASE_URL + "/easylogin/accounts/overview";
    public static final String EASY_PENSIONS_BALANCE_URL = MOBILE_BASE_URL + "/easylogin/Pensions/Balance";
    public static final String ACCOUNT_STATEMENT_URL = MOBILE_BASE_URL + "/easylogin/accounts/statement";
    public static final String CARDS_URL = MOBILE_BASE_URL + "/easylogin/Cards";
    public static final String PAYMENTS_PREDEFINED_URL = MOBILE_BASE_URL + PAYMENTS_PREDEFINED_PATH;
    public static final String PAYMENTS_BETWEEN_URL = MOBILE_BASE_URL + PAYMENTS_BETWEEN_PATH;
    public static final String EASY_ACCOUNTS_SHARE_URL = MOBILE_BASE_URL + "/easylogin/accounts/share";
    public static final String SAVINGS_JOURNEY_URL = BASE_URL + "/savingsjourney/";
    /**
     * Chains on SAVINGS_JOURNEY_URL, whose trailing slash lets "blank/" be appended directly; it
     * must stay below that field.
     */
    public static final String SAVINGS_BLANK_URL = SAVINGS_JOURNEY_URL + "blank/";
    public static final String CHANGE_PIN_URL = MOBILE_BASE_URL + CHANGE_PIN_PATH;

    /**
     * getWwwBaseUrl() already ends with a slash, so each of these six URLs appends a
     * language-prefixed path with no leading slash, followed by origin-mobile=true and a fragment.
     */
    public static final String LOAN_APPLICATION_LT_URL = getWwwBaseUrl() + "lt/vartojimo-paskolos-paraiska?origin-mobile=true#paskolos-informacija";
    public static final String CONSUMER_LOAN_URL = getWwwBaseUrl() + "en/consumer-loan-application?origin-mobile=true#loan-information";
    public static final String HOUSING_LOAN_LT_URL = getWwwBaseUrl() + "lt/busto-paskolos-paraiska?origin-mobile=true#kliento-informacija";
    public static final String HOUSING_LOAN_URL = getWwwBaseUrl() + "en/housing-loan-application?origin-mobile=true#customer-information";
    public static final String LEASING_LT_URL = getWwwBaseUrl() + "lt/lizingo-paraiska?origin-mobile=true#lizingo-duomenys";
    public static final String LEASING_URL = getWwwBaseUrl() + "en/leasing-application?origin-mobile=true#leasing-information";

    /**
     * Returns a fixed value with no configuration lookup, so every URL built from it is fixed for
     * the life of the class.
     */
    public static String getIbBaseUrl() {
        return "https://ib.bank.example";
    }

    /**
     * The trailing slash here is what the loan and leasing URLs above rely on.
     */
    public static String getWwwBaseUrl() {
        return "https://www.bank.example/";
    }

    /**
     * Builds the activation URL by appending four query parameters in a fixed order to
     * EASY_LOGIN_ACTIVATE_URL.
     */
    public static String buildDeviceUrl(String deviceUid, String deviceName, String registrationId, String deviceOs) {
        // The first parameter starts with '?' because EASY_LOGIN_ACTIVATE_URL carries no query
        // string of its own.
        String url = EASY_LOGIN_ACTIVATE_URL + "?deviceUid=" + deviceUid;
        // Only spaces are escaped, so "My Phone" becomes "My%20Phone", while other reserved
        // characters pass through unchanged; a null deviceName throws NullPointerException from
        // replace.
        url += "&deviceName=" + deviceName.replace(" ", "%20");
        // This and the other parameters are appended unescaped, and a null value becomes the text
        // "null" through string concatenation.
        url += "&deviceRegistrationId=" + registrationId;
        url += "&deviceOS=" + deviceOs;
        return url;
    }

    /**
     * Returns the same string as getIbBaseUrl(); the Krepseliai URLs use this one and the
     * questionnaire URLs use the other.
     */
    public static String getIbOrigin() {
        return "https://ib.bank.example";
    }

    public static String getIbHost() {
        return "ib.bank.example";
    }
}
