/*
 * Runs the currency exchange screen inside MainActivity on a database seeded from the raw cache
 * files, then checks how the screen refreshes, tabulates and converts rates. Before each test, the
 * DatabaseManager singleton is reset by reflection and refilled: first from the raw resources,
 * then from one inline USD document. The update dates in AppUserSettings are set to SEED_DATE, and
 * those dates decide whether opening the screen downloads new rates. After each test the activity
 * is destroyed and the AsyncTask pool is drained, because downloads outlive the screen and write
 * into the shared settings.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.database.DatabaseHandler;
import app.database.DatabaseManager;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.CustomSwipeRefreshLayout;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.CurrenciesInfoParser;
import lt.lanlelin.luminor.xmlparsers.CurrenciesValuesParser;

/**
 * The currency tile's screen (home tile 2131296556, no arguments) in MainActivity, on the rates
 * the splash seeds from its raw files (dated 2024-05-01) and the stand-in's documents.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeFragmentTest {

    /**
     * Written as both update dates before every test. A test knows a download has run when the
     * stored values date no longer equals this value.
     */
    private static final String SEED_DATE = "2024-05-01 10:00:00";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton shared with the screen and its background downloads, which is why
     * close() waits for running downloads.
     */
    private final AppUserSettings settings = AppUserSettings.getInstance();
    /**
     * Assigned in open(), which every test calls before close() destroys it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CurrencyExchangeFragment fragment;
    private DatabaseHandler db;

    @Before
    public void splashSeeded() throws Exception {
        // Clears the private static instance so initialize builds a fresh manager for this test's
        // application context rather than reusing the previous test's.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseManager.initialize(context);
        db = new DatabaseHandler(context);
        CurrenciesInfoParser info = new CurrenciesInfoParser();
        // Currencies are inserted before any rates are applied to them.
        info.parse(context.getResources().openRawResource(R.raw.current_currencies_cache));
        db.insertCurrencies(info.getCurrencies());
        // The raw values go in first and the inline USD document overwrites them, so USD ends with
        // transfer buy 1.06 and transfer sell 1.04; the no-newer-rates test expects these figures.
        rates(context.getResources().openRawResource(R.raw.current_currency_values_cache));
        // Since then the bank has changed USD's rates.
        rates(new ByteArrayInputStream(("<currency_rates><updated>" + SEED_DATE + "</updated><currency><code>USD</code>"
                + "<cash_sell>1.02</cash_sell><cash_buy>1.09</cash_buy><transfer_sell>1.04</transfer_sell>"
                + "<transfer_buy>1.06</transfer_buy><official>1.05</official></currency></currency_rates>").getBytes()));
        // English is needed for the relative age text that the tests compare.
        settings.setCurrentUserLanguage("en_US");
        // No background currency task is marked as running, so opening the screen can start its
        // own refresh; the last test sets this true to show the opposite.
        settings.setBackgroundTaskCurrenciesInProgress(false);
        settings.setCurrenciesInfoLastUpdateDate(SEED_DATE);
        settings.setCurrenciesValuesLastUpdateDate(SEED_DATE);
    }

    /**
     * Parses one rates document and applies its currencies to the rows already in the database.
     */
    private void rates(InputStream document) throws Exception {
        CurrenciesValuesParser values = new CurrenciesValuesParser();
        values.parse(document);
        db.updateCurrencies(values.getCurrencies());
    }

    // The screen's receiver leaves with it, so a later test's broadcast reaches only its own.
    // Its downloads still running would write their dates into the next test's settings.
    @After
    public void close() throws InterruptedException {
        controller.destroy();
        // The AsyncTask pool is cast to ThreadPoolExecutor to read its active count. Waiting gives
        // up after 300 rounds of 50 ms, about 15 s, even if tasks remain.
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 300 && downloads.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
    }

    private void open() {
        // setup() takes the activity through create, start and resume before showFragment is
        // called. The idle then commits that transaction.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = new CurrencyExchangeFragment();
        activity.showFragment(fragment, null, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each of up to 300 rounds sleeps 50 ms of real time for background downloads, then runs the
     * main looper's pending work. The assert fails the test if the condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // The tables are built after a 2 s pause and shown with the progress bar hidden.
    private void waitForTables() throws InterruptedException {
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.secondTableLayout)).getChildCount() > 0
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /**
     * Lists the source spinner's items in adapter order. convert uses these positions for both
     * spinners, so both must share this order.
     */
    private List<String> codes() {
        Spinner spinner = activity.findViewById(R.id.sourceCurrencySpinner);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) codes.add(spinner.getAdapter().getItem(i).toString());
        return codes;
    }

    /**
     * A depth-first walk that appends the text of every TextView in the subtree in child order.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Selects both currencies by position and idles so the spinners' selection callbacks run;
     * typing the amount then triggers the conversion. The result is read straight back from the
     * destination field, so both codes must be in the list and the screen must convert on text
     * change.
     */
    private String convert(String from, String to, String amount) {
        ((Spinner) activity.findViewById(R.id.sourceCurrencySpinner)).setSelection(codes().indexOf(from));
        ((Spinner) activity.findViewById(R.id.destinationCurrencySpinner)).setSelection(codes().indexOf(to));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.sourceAmount)).setText(amount);
        return ((EditText) activity.findViewById(R.id.destinationAmount)).getText().toString();
    }

    /**
     * Returns every text in the second table, which these tests read as the transfer-rate table.
     */
    private List<String> transferTable() {
        List<String> texts = new ArrayList<>();
        texts(activity.findViewById(R.id.secondTableLayout), texts);
        return texts;
    }

    @Test
    public void staleRatesAreRefreshedFromTheStandInAndConvert() throws Exception {
        // Opening with values dated SEED_DATE starts a download. The test waits for the stored
        // date to change before waiting for the rebuilt tables.
        open();
        waitFor(() -> !SEED_DATE.equals(settings.getCurrenciesValuesLastUpdateDate()));
        waitForTables();

        // USD's transfer buy and sell: official 1.085, 1 % either side.
        assertTrue(transferTable().containsAll(List.of("USD", "1.0959", "1.0742")));
        // Just-downloaded rates are labelled with the relative age text, leading space included.
        assertEquals(" a moment ago", ((TextView) activity.findViewById(R.id.lastUpdateTextView)).getText().toString());
        // The screen opens on USD to EUR: 100 / 1.0742.
        assertEquals("93.09", convert("USD", "EUR", "100"));
    }

    @Test
    public void pullFindingNoNewerRatesKeepsTheStoredOnes() throws Exception {
        // Dates an hour ahead make the stored data look newer than the server's documents, so the
        // seeded rates are not replaced.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 3600_000L));
        settings.setCurrenciesInfoLastUpdateDate(later);
        settings.setCurrenciesValuesLastUpdateDate(later);
        open();
        waitForTables();

        ((ViewGroup) activity.findViewById(R.id.secondTableLayout)).removeAllViews();
        // The rows were cleared first, so waitForTables can only pass once refreshData has rebuilt
        // them.
        fragment.refreshData();
        waitForTables();

        // The stand-in's documents are older than the last check: nothing is written.
        assertTrue(transferTable().containsAll(List.of("USD", "1.06", "1.04")));
        // The refresh rewrites the values date even though no rates changed, while the info date
        // stays as set.
        assertNotEquals(later, settings.getCurrenciesValuesLastUpdateDate());
        assertEquals(later, settings.getCurrenciesInfoLastUpdateDate());
    }

    @Test
    public void reloadOfStoredRatesKeepsTheirAge() throws Exception {
        // Values dated 330 s ago, that is 5 min 30 s, are expected to read as 5 minutes ago, so
        // the label drops the partial minute.
        settings.setCurrenciesValuesLastUpdateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 330_000L)));
        open();
        waitForTables();
        TextView label = activity.findViewById(R.id.lastUpdateTextView);
        // The label can be filled after the tables, so it gets its own wait.
        waitFor(() -> " 5 minutes ago".equals(label.getText().toString()));

        // The splash's completion rebuilds the tables from the same, not stale, rates.
        ((ViewGroup) activity.findViewById(R.id.secondTableLayout)).removeAllViews();
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("lt.lanlelin.luminor.backgroundtask.taskCompletedAction").putExtra("background_task_type", 0));
        shadowOf(Looper.getMainLooper()).idle();
        waitForTables();
        // After the rebuild the label must still show the stored age, not a moment ago.
        assertEquals(" 5 minutes ago", label.getText().toString());
    }

    @Test
    public void converterUsesThePairEitherWayAndTheBaseCurrencyOtherwise() throws Exception {
        // The stand-in's currencies and rates stored as the screen's refresh stores them.
        CurrenciesInfoParser info = new CurrenciesInfoParser();
        // Reads the info and rates documents from the server and stores them with upsert, so
        // currencies absent from the raw seed are added. The values date is then set to the
        // current time.
        info.parse(WebUtils.openStream("https://www.bank.example/xml/currency_info.xml"));
        db.upsertCurrencies(info.getCurrencies());
        rates(WebUtils.openStream("https://www.bank.example/xml/currency_rates.xml"));
        settings.setCurrenciesValuesLastUpdateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        open();
        waitForTables();

        // Pair USD/GBP (1.2675 USD per GBP): USD in, divided by its transfer sell 1.2548.
        assertEquals("79.69", convert("USD", "GBP", "100"));
        // GBP in, the pair stored the other way round: times its transfer buy 1.2802.
        assertEquals("128.02", convert("GBP", "USD", "100"));
        // No pair: USD to EUR at 1.0742, then EUR to SEK at 11.5342.
        assertEquals("1073.75", convert("USD", "SEK", "100"));
        // Cash rates: EUR to USD at USD's cash buy 1.1176.
        activity.findViewById(R.id.radioButtonFirst).performClick();
        assertEquals("111.76", convert("EUR", "USD", "100"));
    }

    @Test
    public void splashCompletionRefreshesWhatItsRunningTaskHeldBack() throws Exception {
        // With a background currency task marked in progress, opening the screen starts no refresh
        // of its own, so the swipe indicator stays off.
        settings.setBackgroundTaskCurrenciesInProgress(true);
        open();
        CustomSwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        assertFalse(swipe.isRefreshing());

        settings.setBackgroundTaskCurrenciesInProgress(false);
        // A completion broadcast of type 1 leaves the indicator off; only the type 0 broadcast
        // that follows starts a refresh.
        Intent maps = new Intent("lt.lanlelin.luminor.backgroundtask.taskCompletedAction").putExtra("background_task_type", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(maps);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isRefreshing());

        LocalBroadcastManager.getInstance(context).sendBroadcast(maps.putExtra("background_task_type", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(swipe.isRefreshing());
        // Confirms that the refresh the broadcast started really wrote new rates.
        waitFor(() -> !SEED_DATE.equals(settings.getCurrenciesValuesLastUpdateDate()));
    }
}
