package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.FragmentSettingsWebView;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;
import lt.lanlelin.luminor.web.ShadowPageWebView;

/**
 * The bank's web functions, pages and wallet reached from the app's start through its own
 * navigation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class WebJourneyTest {

    private LoggedInHome user;

    @After
    public void closeTheApp() {
        user.close();
    }

    /** J16: each web tile, after its session check, loads its function's page with the session's cookies. */
    @Test
    public void webTilesLoadTheirFunctionsWithTheSessionCookies() throws Exception {
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        String session = AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken");
        assertTrue(session != null && !session.isEmpty());
        Object[][] tiles = {
                {R.id.frame_savings_balance, Endpoints.EASY_ACCOUNTS_OVERVIEW_URL},
                {R.id.frame_deposit_balance, Endpoints.ACCOUNT_STATEMENT_URL},
                {R.id.frame_last_transactions, Endpoints.PAYMENTS_PREDEFINED_URL},
                {R.id.frame_loan_balance, Endpoints.PAYMENTS_BETWEEN_URL},
                {R.id.frame_taxes, Endpoints.LOCAL_PAYMENT_URL},
                {R.id.frame_movements, Endpoints.PAYMENTS_OVERVIEW_URL},
                {R.id.frame_money_send, Endpoints.CREDITS_OVERVIEW_URL},
                {R.id.frame_mobile_payments, Endpoints.EASY_ACCOUNTS_SHARE_URL},
                {R.id.frame_mobile_banking, Endpoints.CURRENCY_EXCHANGE_URL},
                {R.id.frame_currency_balance, Endpoints.CARDS_URL},
        };
        for (Object[] tile : tiles) {
            main.getCurrentFragment().getView().findViewById((int) tile[0]).performClick();
            AppJourney.await(() -> main.getCurrentFragment() instanceof WebFunctionPageFragment
                    && main.getCurrentFragment().getView() != null);
            WebView webView = main.getCurrentFragment().getView().findViewById(R.id.webview);
            assertEquals(tile[1], shadowOf(webView).getLastLoadedUrl());
            String cookies = CookieManager.getInstance().getCookie((String) tile[1]);
            assertTrue(tile[1] + ": " + cookies, cookies.contains("easyLoginSessionToken=" + session)
                    && cookies.contains("requestSender=app") && cookies.contains("language=ENG"));
            main.onBackPressed();
            AppJourney.await(user::atHome);
        }
    }

    /** J17: the drawer's pages load with the session's cookies; the questionnaire and basket logins are POSTed with the session. */
    @Test
    public void drawerPagesLoadTheirsAndTheBasketLoginIsPosted() throws Exception {
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        String session = AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken");
        Object[][] rows = {
                {R.id.row_help, Endpoints.PREDEFINED_PAYMENTS_URL, null},
                {R.id.row_about, Endpoints.EASY_LOGIN_SETTINGS_URL, null},
                {R.id.row_settings, Endpoints.ANKETA_LOGIN_URL, "SIGN=YOUR_DEFAULT_SIGN_KEY&SESSION_TOKEN=" + session + "&CUSTOMER_TYPE=P&SRC=Android "},
                {R.id.row_login, Endpoints.KREPSELIAI_LOGIN_URL, "SIGN=YOUR_PADMOB_SIGN_KEY&SESSION_TOKEN=" + session + "&CUSTOMER_TYPE=P&SRC=Android "},
        };
        for (Object[] row : rows) {
            Fragment before = main.getCurrentFragment();
            main.findViewById(R.id.main_menu).performClick();
            main.findViewById((int) row[0]).performClick();
            AppJourney.await(() -> main.getCurrentFragment() instanceof FragmentSettingsWebView
                    && main.getCurrentFragment() != before && main.getCurrentFragment().getView() != null);
            WebView webView = main.getCurrentFragment().getView().findViewById(R.id.wbSettings);
            ShadowPageWebView page = Shadow.extract(webView);
            if (row[2] == null) {
                AppJourney.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
                assertEquals(row[1], shadowOf(webView).getLastLoadedUrl());
                String cookies = CookieManager.getInstance().getCookie((String) row[1]);
                assertTrue(cookies, cookies.contains("easyLoginSessionToken=" + session) && cookies.contains("requestSender=app"));
            } else {
                AppJourney.await(() -> page.postedUrl != null);
                assertEquals(row[1], page.postedUrl);
                assertTrue(page.postedBody, page.postedBody.startsWith((String) row[2]) && page.postedBody.endsWith(" APP 7.1 prod"));
            }
        }
    }
}
