/*
 * Exercises the logged-in app's web features with WebViews that fetch nothing: ShadowPageWebView
 * records POSTed URLs and bodies, and Robolectric's WebView shadow records loaded URLs, JavaScript
 * bridges and the WebViewClient. Each test builds a LoggedInHome, navigates by tiles, drawer rows
 * or a deep link, and waits with AppJourney.await for the fragment and its view. It then checks
 * the URL, the cookies or the posted body. The savings and wallet tests call the page's bridges by
 * reflection and feed activity results back, then read the JavaScript the app loads in reply. Each
 * test stores its LoggedInHome in user, and the @After closes it.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.ActivitySplash;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.FragmentSettingsWebView;
import lt.lanlelin.luminor.fragments.SavingJourneyFragment;
import lt.lanlelin.luminor.fragments.SavingsFragment;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;
import lt.lanlelin.luminor.fragments.WebPageFragment;
import lt.lanlelin.luminor.mobilewallet.WalletJsInterface;
import lt.lanlelin.luminor.web.ShadowPageWebView;

/**
 * The bank's web functions, pages and wallet reached from the app's start through its own
 * navigation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class WebJourneyTest {

    /**
     * Each test assigns this as its first step; closeTheApp dereferences it after every test.
     */
    private LoggedInHome user;

    @After
    public void closeTheApp() {
        user.close();
    }

    /** A link to the bank's site opens the app at its callback page, POSTed with its parameters. */
    @Test
    public void deepLinkOpensItsCallbackPage() throws Exception {
        user = new LoggedInHome();
        Returning.user(Returning.freshUid(), false);
        // The query carries the callback path, its form-encoded parameters (id%3D7 is id=7) and
        // the method; the assertions expect the path appended to MOBILE_BASE_URL and the decoded
        // parameters as the POST body.
        Uri link = Uri.parse("https://www.bank.example/link?b2b_callback=payments/confirm"
                + "&b2b_params=id%3D7&b2b_http_method=POST");
        // The intent names ActivitySplash explicitly, so the link enters through the splash, and
        // the journey follows it to MainActivity.
        MainActivity main = user.journey.open(new Intent(Intent.ACTION_VIEW, link)
                .setClassName(RuntimeEnvironment.getApplication(), ActivitySplash.class.getName())).until(MainActivity.class);
        // Waits for the fragment's view as well as the fragment, because findViewById on a view
        // not yet created would fail.
        AppJourney.await(() -> main.getCurrentFragment() instanceof WebPageFragment && main.getCurrentFragment().getView() != null);
        ShadowPageWebView page = Shadow.extract(main.getCurrentFragment().getView().findViewById(R.id.pageWebView));
        // The POST comes after the view is built, so postedUrl is polled rather than read at once.
        AppJourney.await(() -> page.postedUrl != null);
        assertEquals(Endpoints.MOBILE_BASE_URL + "/payments/confirm", page.postedUrl);
        assertEquals("id=7", page.postedBody);
    }

    /** Each web tile, after its session check, loads its function's page with the session's cookies. */
    @Test
    public void webTilesLoadTheirFunctionsWithTheSessionCookies() throws Exception {
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        String session = AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken");
        // The cookie checks below embed this value, so a missing or empty session would make them
        // meaningless.
        assertTrue(session != null && !session.isEmpty());
        // Each row pairs a home-grid tile id with the endpoint its page must load, as the app
        // wires them; an id's name does not tell its endpoint, e.g. frame_money_send opens
        // CREDITS_OVERVIEW_URL.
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
            // Tiles are looked up in the current fragment's view, which is the home grid again
            // after the back step below.
            main.getCurrentFragment().getView().findViewById((int) tile[0]).performClick();
            AppJourney.await(() -> main.getCurrentFragment() instanceof WebFunctionPageFragment
                    && main.getCurrentFragment().getView() != null);
            WebView webView = main.getCurrentFragment().getView().findViewById(R.id.webview);
            assertEquals(tile[1], shadowOf(webView).getLastLoadedUrl());
            // All three cookies must be set for the tile's URL; the assertion message shows the
            // URL and the cookie string when one is missing.
            String cookies = CookieManager.getInstance().getCookie((String) tile[1]);
            assertTrue(tile[1] + ": " + cookies, cookies.contains("easyLoginSessionToken=" + session)
                    && cookies.contains("requestSender=app") && cookies.contains("language=ENG"));
            // Back returns home, and atHome is awaited so that the next tile's click finds the
            // grid.
            main.onBackPressed();
            AppJourney.await(user::atHome);
        }
    }

    /** The drawer's pages load with the session's cookies; the questionnaire and basket logins are POSTed with the session. */
    @Test
    public void drawerPagesLoadTheirsAndTheBasketLoginIsPosted() throws Exception {
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        String session = AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken");
        // Third column: null means the page is loaded with cookies; otherwise the POST body must
        // start with this prefix and end with the fixed suffix checked below.
        Object[][] rows = {
                {R.id.row_help, Endpoints.PREDEFINED_PAYMENTS_URL, null},
                {R.id.row_about, Endpoints.EASY_LOGIN_SETTINGS_URL, null},
                {R.id.row_settings, Endpoints.ANKETA_LOGIN_URL, "SIGN=YOUR_DEFAULT_SIGN_KEY&SESSION_TOKEN=" + session + "&CUSTOMER_TYPE=P&SRC=Android "},
                {R.id.row_login, Endpoints.KREPSELIAI_LOGIN_URL, "SIGN=YOUR_PADMOB_SIGN_KEY&SESSION_TOKEN=" + session + "&CUSTOMER_TYPE=P&SRC=Android "},
        };
        for (Object[] row : rows) {
            // Rows are reached from the drawer without going back, so the previous row's
            // FragmentSettingsWebView may still be current; comparing with this one tells the new
            // fragment from it.
            Fragment before = main.getCurrentFragment();
            // The drawer is opened before its row is tapped.
            main.findViewById(R.id.main_menu).performClick();
            main.findViewById((int) row[0]).performClick();
            AppJourney.await(() -> main.getCurrentFragment() instanceof FragmentSettingsWebView
                    && main.getCurrentFragment() != before && main.getCurrentFragment().getView() != null);
            WebView webView = main.getCurrentFragment().getView().findViewById(R.id.wbSettings);
            ShadowPageWebView page = Shadow.extract(webView);
            if (row[2] == null) {
                // The load may come after the view exists, so the URL is polled.
                AppJourney.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
                assertEquals(row[1], shadowOf(webView).getLastLoadedUrl());
                String cookies = CookieManager.getInstance().getCookie((String) row[1]);
                assertTrue(cookies, cookies.contains("easyLoginSessionToken=" + session) && cookies.contains("requestSender=app"));
            } else {
                // POSTed rows are read from ShadowPageWebView's record, not from the last loaded
                // URL.
                AppJourney.await(() -> page.postedUrl != null);
                assertEquals(row[1], page.postedUrl);
                assertTrue(page.postedBody, page.postedBody.startsWith((String) row[2]) && page.postedBody.endsWith(" APP 7.1 prod"));
            }
        }
    }

    /** The savings tile's journey loads with the session and takes a picture that the page is served. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savingsJourneyLoadsAndTakesAPicture() throws Exception {
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        String session = AppUserSettings.getInstance().getCookieValue("easyLoginSessionToken");
        main.getCurrentFragment().getView().findViewById(R.id.frame_money_send_listing).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof SavingsFragment && main.getCurrentFragment().getView() != null);
        main.getCurrentFragment().getView().findViewById(R.id.option_open_savings_layout).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof SavingJourneyFragment && main.getCurrentFragment().getView() != null);
        WebView webView = main.getCurrentFragment().getView().findViewById(R.id.savingsWebView);
        assertEquals(Endpoints.SAVINGS_JOURNEY_URL, shadowOf(webView).getLastLoadedUrl());
        // The savings page's cookie is named _session_token but carries the same value as
        // easyLoginSessionToken.
        assertTrue(CookieManager.getInstance().getCookie(Endpoints.SAVINGS_JOURNEY_URL).contains("_session_token=" + session));

        // The bridge registered as "Android" is fetched from the shadow and addPhoto is called by
        // reflection, as the page's JavaScript would call it; setAccessible allows the call when
        // the bridge's class is not public.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        java.lang.reflect.Method addPhoto = bridge.getClass().getMethod("addPhoto");
        addPhoto.setAccessible(true);
        addPhoto.invoke(bridge);
        // addPhoto starts a chooser for a result, which is answered below with a real image file.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG in the cache dir gives the app a decodable file; native graphics mode
            // has Robolectric's Bitmap write real PNG data.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The app answers by loading javascript:getPhotoUrl('<path>'); the substring drops that
        // prefix and the trailing two characters "')", e.g. javascript:getPhotoUrl('/c/p.jpg')
        // gives /c/p.jpg.
        AppJourney.await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:getPhotoUrl("));
        String js = shadowOf(webView).getLastLoadedUrl();
        String path = js.substring("javascript:getPhotoUrl('".length(), js.length() - 2);
        assertNotNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "file://" + path).getData());
    }

    /** On the cards tile's page, the wallet bridge answers each of its seven calls (a device without a wallet). */
    @Test
    public void walletBridgeAnswersItsSevenCalls() throws Exception {
        user = new LoggedInHome().logIn();
        MainActivity main = user.main;
        main.getCurrentFragment().getView().findViewById(R.id.frame_currency_balance).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof WebFunctionPageFragment && main.getCurrentFragment().getView() != null);
        WebView webView = main.getCurrentFragment().getView().findViewById(R.id.webview);
        WalletJsInterface wallet = (WalletJsInterface) shadowOf(webView).getJavascriptInterface("WalletNativeAndroid");
        // call, its argument, the wallet screen it opens (0: none) and that screen's result
        Object[][] calls = {
                {"nativeCheckDeviceMeetsRequirements", "{}", 0, 0, "\"status\":\"Ok\""},
                {"nativeGetActiveWalletId", "{}", 0, 0, "\"activeWalletId\":\"none\""},
                {"nativeGetTokens", "{}", 0, 0, "\"errorCode\":15002"},
                {"nativeGetEncryptedPayload", "{}", 200, Activity.RESULT_CANCELED, "\"status\":\"Cancelled\""},
                {"nativePushTokenize", "{\"opaquePaymentCard\":\"AQID\",\"displayName\":\"Visa\",\"lastDigits\":\"4242\","
                        + "\"userAddress\":{\"line1\":\"Main 1\",\"city\":\"Vilnius\",\"countryCode\":\"LT\"}}", 201, Activity.RESULT_OK, "\"status\":\"Ok\""},
                {"nativeDeleteToken", "{\"tokenID\":\"tok-1\"}", 202, Activity.RESULT_OK, "\"status\":\"Ok\""},
                {"nativeSetDefault", "{\"tokenID\":\"tok-1\"}", 203, 7, "\"errorCode\":7"},
        };
        // The fifth column is text the response must contain; each call goes to <name>Request with
        // its JSON argument, and its answer is expected as WalletWeb.<name>Response(...).
        for (Object[] call : calls) {
            WalletJsInterface.class.getMethod(call[0] + "Request", String.class).invoke(wallet, call[1]);
            AppJourney.settle();
            // Only calls with a nonzero code open a screen; its request code is checked and the
            // given result fed back, e.g. nativeSetDefault's screen 203 returns 7 and the response
            // must carry "errorCode":7.
            if ((int) call[2] != 0) {
                ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
                assertEquals(call[2], started.requestCode);
                shadowOf(main).receiveResult(started.intent, (int) call[3], null);
            }
            String answer = (String) call[0];
            // settle alone may leave the response pending, so the response URL is polled.
            AppJourney.await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:WalletWeb." + answer + "Response("));
            assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains((String) call[4]));
        }
    }
}
