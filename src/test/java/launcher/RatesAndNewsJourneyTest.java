/*
 * Checks the currency and news tiles of the home grid from the app's launch. The currency test
 * waits for fresh rates from the host to replace the bundled ones, reads every text in the rate
 * table, then converts an amount between two chosen currencies. The news test opens the first item
 * of the fetched list.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.CurrencyExchangeFragment;
import lt.lanlelin.luminor.fragments.NewsFragment;
import lt.lanlelin.luminor.fragments.SingleNewFragment;

/** From the app's start: the home grid's currency and news tiles. */
@RunWith(RobolectricTestRunner.class)
public class RatesAndNewsJourneyTest {

    /**
     * Each test starts from the state set up by ReturningUser.newInstall.
     */
    @Rule
    public final TestRule install = ReturningUser.newInstall();

    /**
     * Walks the view tree depth-first and collects every TextView's text in order, so one table's
     * cells can be checked as a flat list.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Selects each entry whose text equals code, so the last match wins; if none matches, the
     * spinner keeps its selection.
     */
    private static void choose(MainActivity main, int spinner, String code) {
        Spinner view = main.findViewById(spinner);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i).toString().equals(code)) view.setSelection(i);
        }
    }

    @Test
    public void currencyTileRefreshesTheBundledRatesFromTheStandInAndConverts() throws Exception {
        MainActivity main = ReturningUser.home();
        ReturningUser.tap(main, R.id.frame_money_request_listing); // tile 2131296556, currency
        assertTrue(main.getCurrentFragment() instanceof CurrencyExchangeFragment);

        // Never fetched (the splash stored the bundled rates only): the stand-in's are fetched at once.
        AppJourney.await(() -> !AppUserSettings.getInstance().getCurrenciesValuesLastUpdateDate().isEmpty()
                && main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && ((ViewGroup) main.findViewById(R.id.secondTableLayout)).getChildCount() > 0);
        List<String> transfer = new ArrayList<>();
        texts(main.findViewById(R.id.secondTableLayout), transfer);
        assertTrue(transfer.containsAll(List.of("EUR", "USD", "1.0959", "1.0742", "GBP", "SEK", "NOK", "PLN", "JPY", "164.024")));
        // The freshly fetched rates are labelled as just updated.
        assertEquals(" a moment ago", ((TextView) main.findViewById(R.id.lastUpdateTextView)).getText().toString());

        // Through the pair USD/GBP, which the stand-in quotes at 1.2675: USD in, divided by its
        // transfer sell 1.2548.
        choose(main, R.id.sourceCurrencySpinner, "USD");
        choose(main, R.id.destinationCurrencySpinner, "GBP");
        // The spinners' selection callbacks have to run before an amount is typed, or the
        // conversion would use the earlier pair.
        AppJourney.settle();
        ((EditText) main.findViewById(R.id.sourceAmount)).setText("100");
        // 100 / 1.2548 = 79.6939..., shown to two decimals as 79.69.
        assertEquals("79.69", ((EditText) main.findViewById(R.id.destinationAmount)).getText().toString());
    }

    @Test
    public void newsTileListsTheStandInsItemsAndOpensOne() throws Exception {
        MainActivity main = ReturningUser.home();
        ReturningUser.tap(main, R.id.frame_settings); // tile 2131296561, news
        assertTrue(main.getCurrentFragment() instanceof NewsFragment);

        AppJourney.await(() -> main.findViewById(R.id.news_list_view).getVisibility() == View.VISIBLE);
        ListView list = main.findViewById(R.id.news_list_view);
        // The first row is built from the adapter directly, so its title can be read without
        // scrolling or layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mobile app updated", ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());
        // The click passes the row, position 0 and id 0, as a real tap on the first item would.
        list.performItemClick(row, 0, 0);
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof SingleNewFragment);
        // The item's title on the detail screen must match the one in the list.
        assertEquals("Mobile app updated", ((TextView) main.findViewById(R.id.single_title)).getText().toString());
    }
}
