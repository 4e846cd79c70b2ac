package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;

/**
 * The bank's web functions, pages and wallet reached from the app's start through its own
 * navigation.
 */
@RunWith(RobolectricTestRunner.class)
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
}
