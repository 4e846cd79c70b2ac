/*
 * Drives the home screen with Robolectric, starting from a launched app. Each test reaches the
 * home grid through Returning or AppJourney and acts on views by id, using clicks, long clicks,
 * synthetic touches and dialog picks. It then polls with await until the asynchronous fragment
 * change or view update lands, and only then asserts. The tests share app-wide state through
 * AppUserSettings and the stored user, so the After hook clears it after every test. Started
 * activities are read from the Robolectric shadow rather than run, except where a test builds one
 * itself to hand its result back.
 */
package launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.constants.Endpoints;
import app.database.DatabaseHandler;
import app.payment.ContactRecord;
import app.constants.ServiceIdFilter;
import app.user.AppUserSettings;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.BlockedIpActivity;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.fragments.CurrencyExchangeFragment;
import lt.lanlelin.luminor.fragments.FragmentSettingsWebView;
import lt.lanlelin.luminor.fragments.MainFragment;
import lt.lanlelin.luminor.fragments.NewsFragment;
import lt.lanlelin.luminor.fragments.SingleNewFragment;
import lt.lanlelin.luminor.fragments.SlidingMenuFragment;
import lt.lanlelin.luminor.fragments.SwitchUserDialogFragment;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;
import lt.lanlelin.luminor.griditems.BannerView;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.requests.TerminateSessionRequest;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;

/**
 * The home grid's jobs from the app's start, and the pages reached from it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJourneyTest {

    /**
     * Runs after every test, passed or failed, so a user, settings or device set up by one test
     * are not seen by the next.
     */
    @After
    public void forget() {
        Returning.forget();
    }

    /**
     * Presses back and blocks until home is current and its balance card is inflated. Checking
     * only the fragment type could let the caller's next findViewById on the grid run before the
     * views exist and return null.
     */
    private static void back(MainActivity main) throws InterruptedException {
        main.onBackPressed();
        AppJourney.await(() -> main.getCurrentFragment() instanceof MainFragment
                && main.findViewById(R.id.frame_card_balance) != null);
    }

    /**
     * A missing id or a view that is not a TextView throws here, which fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the argument the current fragment was opened with; tests compare it with the number
     * expected for the tile clicked, such as 2 for the deposit tile.
     */
    private static int webFunction(MainActivity main) {
        return main.getCurrentFragment().getArguments().getInt("easylogin_web_function");
    }

    @Test
    public void customerHeaderSwitchesToTheOtherCustomerAndItsBalance() throws Exception {
        MainActivity main = Returning.homeAfterPin("NOIMEI-journey-two-customers-" + "0".repeat(60));
        TextView title = main.findViewById(R.id.menu_list_title);
        // The header gets its text and click listener only after customer data loads, so clicking
        // earlier would do nothing.
        Returning.await(() -> title.getText().length() > 0 && title.hasOnClickListeners());
        // Works whichever of the two customers is current at start: the target is the name that is
        // not shown.
        String other = title.getText().toString().equals("Lina Linaitė") ? "UAB Lino Verslas" : "Lina Linaitė";

        title.performClick();
        // Lets the dialog's fragment transaction run before the tag lookup below.
        Returning.pass(300);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SwitchUserDialogFragment.TAG);
        ListView users = dialog.getView().findViewById(R.id.lvUsers);
        // No list order is assumed: row 0 is picked if its name entry equals the target, otherwise
        // row 1, so the list must hold exactly these two users.
        int pick = ((HashMap<?, ?>) users.getAdapter().getItem(0)).get("name").equals(other) ? 0 : 1;
        users.performItemClick(null, pick, 0);

        View balance = main.findViewById(R.id.frame_card_balance);
        // Waits for both the header and the caption because the balance card refreshes separately.
        // A name starting with UAB expects USD and 9100.00; any other name expects EUR and 75.50.
        Returning.await(() -> title.getText().toString().equals(other)
                && text(balance, R.id.balances_caption).equals(other.startsWith("UAB") ? "USD" : "EUR"));
        assertEquals(other.startsWith("UAB") ? "9100.00" : "75.50", text(balance, R.id.balances_amount));
    }

    @Test
    public void editModeMovesATileToThePanelSavesAndRestoresTheDefault() throws Exception {
        // Starts from the known default layout with nothing deleted, so the values checked below
        // come only from this test's edit.
        AppUserSettings.getInstance().setGridLaying(ServiceIdFilter.getKnownServiceIds());
        AppUserSettings.getInstance().setDeletedGridLaying(new ArrayList<>());
        MainActivity main = Returning.homeNotActivated();

        View taxes = main.findViewById(R.id.frame_taxes);
        // A long click enters edit mode, in which the title shows Save.
        taxes.performLongClick();
        assertEquals("Save", text(main.getWindow().getDecorView(), R.id.main_title));
        // In edit mode, the tile's info panel moves it off the grid, and the title click saves.
        // This leaves -1 at position 5 of the layout and 5 in the deleted list.
        taxes.findViewById(R.id.info_panel).performClick();
        main.findViewById(R.id.main_title).performClick();
        assertEquals(-1, AppUserSettings.getInstance().getGridLaying()[5]);
        assertEquals(List.of(5), AppUserSettings.getInstance().getDeletedGridLaying());

        // A new launch shows the edit was stored: the moved tile's parent is now the grid items
        // container, not the top page layout.
        MainActivity again = Returning.home(new AppJourney().launch());
        assertEquals(R.id.grid_items_container, ((View) again.findViewById(R.id.frame_taxes).getParent()).getId());
        again.findViewById(R.id.frame_loan_balance).performLongClick();
        // In edit mode the subtitle restores the default and the title saves it. The layout equals
        // the known ids again, the deleted list is empty and the tile is back in the top page
        // layout.
        again.findViewById(R.id.main_subtitle).performClick();
        again.findViewById(R.id.main_title).performClick();
        assertArrayEquals(ServiceIdFilter.getKnownServiceIds(), AppUserSettings.getInstance().getGridLaying());
        assertEquals(List.of(), AppUserSettings.getInstance().getDeletedGridLaying());
        assertEquals(R.id.top_page_layout, ((View) again.findViewById(R.id.frame_taxes).getParent()).getId());
    }

    /**
     * Opens the side menu by its button and returns the fragment in the drawer container, whose
     * view the tests search for rows.
     */
    static SlidingMenuFragment openDrawer(MainActivity main) {
        main.findViewById(R.id.main_menu).performClick();
        return (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
    }

    @Test
    public void drawerSwitchesTheLanguageAndOpensItsPagesAndTheLogin() throws Exception {
        MainActivity main = Returning.homeNotActivated();
        View drawer = openDrawer(main).getView();
        // Checks the English label first so the language switch below has a visible effect.
        assertEquals("Predefined payments", text(drawer, R.id.item2_text));

        View bar = drawer.findViewById(R.id.language_range_bar);
        // A synthetic ACTION_UP at the bar's right edge (width minus one) selects lt_LT; one at x
        // 1 switches back. The drawer's labels change in place each time.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() - 1, 1, 0));
        assertEquals("lt_LT", AppUserSettings.getInstance().getCurrentUserLanguage());
        assertEquals("Šabloniniai mokėjimai", text(drawer, R.id.item2_text));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("Predefined payments", text(drawer, R.id.item2_text));

        // The help row opens a settings web page whose URL argument is the predefined payments
        // endpoint.
        drawer.findViewById(R.id.row_help).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof FragmentSettingsWebView);
        assertEquals(Endpoints.PREDEFINED_PAYMENTS_URL, main.getCurrentFragment().getArguments().getString("settings_url"));

        // The login row starts an activity for result, code 108, asking for the customer list. The
        // shadow only records the start, so home becomes current again.
        drawer.findViewById(R.id.row_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(108, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("get_customers_list", false));
        AppJourney.await(() -> main.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void tutorialFromTheDrawerClosesWithoutRestartingTheApp() throws Exception {
        AppJourney journey = new AppJourney();
        Returning.user(Returning.freshUid(), false);
        MainActivity main = Returning.home(journey.launch());
        openDrawer(main).getView().findViewById(R.id.row_tutorial).performClick();

        // The tutorial is opened with StartNewActivity false. Two Next taps reach its end, and it
        // must finish without starting any activity.
        ActivityTutorial tutorial = journey.until(ActivityTutorial.class);
        assertFalse(tutorial.getIntent().getBooleanExtra("StartNewActivity", true));
        tutorial.findViewById(R.id.tutorial_next).performClick();
        tutorial.findViewById(R.id.tutorial_next).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void blockedAccessPageOpensFromABankPage() throws Exception {
        AppJourney journey = new AppJourney();
        Returning.user(Returning.freshUid(), false);
        MainActivity main = Returning.home(journey.launch());
        openDrawer(main).getView().findViewById(R.id.row_help).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof FragmentSettingsWebView);

        WebView page = main.findViewById(R.id.wbSettings);
        // The bank's blocked-access page is titled with the app's name, the last part of its package.
        String name = main.getPackageName().substring(main.getPackageName().lastIndexOf('.') + 1);
        // For example, a package whose last part is abc gives the title Abc - Blocked Access.
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1) + " - Blocked Access";
        ((FragmentSettingsWebView.HtmlBridge) shadowOf(page).getJavascriptInterface("HTMLOUT")).processHTML(
                "<html><head><title>" + title + "</title></head><body>Your IP: 203.0.113.7 "
                        + "Country code (based on your IP): LT</body></html>");

        // The HTML above goes through the page's HTMLOUT JavaScript interface, as a loaded page
        // would call it, and makes the app open the blocked-IP activity. That activity's text must
        // end with the IP from the body.
        BlockedIpActivity blocked = journey.until(BlockedIpActivity.class);
        assertEquals("Prieiga užblokuota", text(blocked.getWindow().getDecorView(), R.id.blocked_title));
        assertTrue(text(blocked.getWindow().getDecorView(), R.id.blocked_text).endsWith(" 203.0.113.7"));
    }

    /**
     * A down and an up at the same point 10 ms apart, with no movement, so the view's own touch
     * handling sees a tap.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The carousel once it shows the stand-in's two English banners. */
    private static ViewPager banners(MainActivity main) throws InterruptedException {
        // Polls because the pager appears and its adapter is filled asynchronously; a count of two
        // means the feed's banners have arrived.
        Returning.await(() -> main.findViewById(R.id.pager_news) != null
                && ((ViewPager) main.findViewById(R.id.pager_news)).getAdapter().getCount() == 2);
        return main.findViewById(R.id.pager_news);
    }

    @Test
    public void bannersFromTheFeedOpenTheirNewsOrTheirLink() throws Exception {
        // the banners the app stored in earlier tests name image files those tests' storage held
        DatabaseHandler stored = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Clearing the keep flags and then deleting the unkept English banners empties the stored
        // set, so only the feed's banners load.
        stored.resetBannerKeep("ENG");
        stored.deleteBannersNotKept("ENG");
        MainActivity main = Returning.homeNotActivated();
        ViewPager pager = banners(main);

        // newest id first: 202, internal, whose news item the app fetches from the archive feed
        pager.setCurrentItem(0, false);
        // The record passed to the news screen holds the fetched item's id, en-201, in its country
        // field.
        tap(pager);
        Returning.await(() -> main.getCurrentFragment() instanceof SingleNewFragment);
        assertEquals("en-201", ((ContactRecord) main.getCurrentFragment().getArguments().getSerializable("singleNew")).getCountry());
        // The pager is looked up again after back, since the earlier reference may belong to the
        // view that back discarded.
        back(main);

        ViewPager again = banners(main);
        again.setCurrentItem(1, false);
        tap(again);
        // Item 1 is an external banner, so the tap starts a VIEW intent for its link instead of
        // opening a fragment.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.bank.example/en/offers/spring", browser.getDataString());
    }

    @Test
    public void draggingTheCarouselBeforeItsFirstLoadFinishedIsHarmless() throws Exception {
        MainActivity main = Returning.homeNotActivated();
        // made as the home grid makes it; its banners arrive on the main thread once the looper runs
        BannerView carousel = new BannerView(main);
        ViewPager pager = carousel.findViewById(R.id.pager_news);
        PagerAdapter placeholder = pager.getAdapter();
        // Dragging while the adapter is still the placeholder must not throw. The test then waits
        // for the real adapter, idles the scroll, and expects at least one banner.
        carousel.onScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);

        Returning.await(() -> pager.getAdapter() != placeholder);
        carousel.onScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertTrue(pager.getAdapter().getCount() > 0);
    }

    @Test
    public void tilesOpenPublicScreensAndAskToActivateForBankOnes() throws Exception {
        MainActivity main = Returning.homeNotActivated();

        // The ids differ from the screens they open: the money request listing tile opens currency
        // exchange, and settings opens news. So the checks go by fragment type.
        main.findViewById(R.id.frame_money_request_listing).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof CurrencyExchangeFragment);
        back(main);
        main.findViewById(R.id.frame_settings).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof NewsFragment);
        back(main);

        // For an unactivated user, a bank tile starts the PIN activity for result, code 103, with
        // state 2.
        main.findViewById(R.id.frame_deposit_balance).performClick();
        ShadowActivity.IntentForResult pin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PINCodeActivity.class.getName(), pin.intent.getComponent().getClassName());
        assertEquals(103, pin.requestCode);
        assertEquals(2, pin.intent.getIntExtra("pin_code_activity_state", -1));
    }

    @Test
    public void bankTileOpensThroughTheSessionCheckThenThroughThePinOnceTheSessionEnded() throws Exception {
        String uid = Returning.freshUid();
        Returning.activate(uid);
        MainActivity main = Returning.homeAfterPin(uid);

        // With a live session, the deposit tile opens the web function page with function 2.
        main.findViewById(R.id.frame_deposit_balance).performClick();
        AppJourney.await(() -> main.getCurrentFragment() instanceof WebFunctionPageFragment);
        assertEquals(2, webFunction(main));
        back(main);

        RequestManager manager = AppContext.getInstance().getRequestManager();
        // Ends the session and waits until that request id completes. The next tap then finds no
        // session, keep-alive goes false, and home stays current.
        long end = manager.sendRequest(new TerminateSessionRequest());
        AppJourney.await(() -> manager.isCompleted(end));
        main.findViewById(R.id.frame_deposit_balance).performClick();
        AppJourney.await(() -> !AppContext.getInstance().isKeepAlive());
        assertTrue(main.getCurrentFragment() instanceof MainFragment);

        main.findViewById(R.id.frame_deposit_balance).performClick();
        // The third tap asks for a PIN check only, code 101. The shadow does not run the PIN
        // activity, so it is built from that intent here, and its OK result is handed back to
        // main. Main then opens function 2 without finishing.
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, check.requestCode);
        assertTrue(check.intent.getBooleanExtra("pin_code_check_only", false));
        PINCodeActivity pin = Robolectric.buildActivity(PINCodeActivity.class, check.intent).setup().get();
        Returning.type(pin, "1234");
        AppJourney.await(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(main).receiveResult(check.intent, Activity.RESULT_OK, new Intent());

        AppJourney.await(() -> main.getCurrentFragment() instanceof WebFunctionPageFragment);
        assertEquals(2, webFunction(main));
        assertFalse(main.isFinishing());
    }
}
