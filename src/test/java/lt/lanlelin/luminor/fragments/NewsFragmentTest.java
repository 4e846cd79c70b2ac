/*
 * Robolectric tests for the news screen hosted in MainActivity, where stored news rows are
 * ContactRecord objects: title in first name, date in phone, time in street, language in zip,
 * source in state, item id in country, link in last name and image in notes. Each test first
 * resets the DatabaseManager singleton and opens a DatabaseHandler, so it can seed or read the
 * news table directly. The screen is then opened for a language, and the main looper is polled
 * until the list view shows. Assertions then read rows from the adapter, the detail screen, the
 * database or the latest toast. The last test builds NewsListAdapter instances by hand to check
 * row drawing and the load-more row without the screen.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseHandler;
import app.database.DatabaseManager;
import app.payment.ContactRecord;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.NewsListAdapter;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.NewsParser;

/**
 * The news tile's screen (home tile 2131296561, no arguments) in MainActivity, on the stand-in's
 * RSS and social feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    /**
     * Base address shared by the expected item links and by the RSS feed that the offline test
     * fetches itself, so every expected URL is built from it.
     */
    private static final String WWW = "https://www.bank.example";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DatabaseHandler db;

    @Before
    public void emptyDatabase() throws Exception {
        // Clearing the private static instance by reflection makes initialize start from no
        // manager in every test, instead of finding one built for an earlier test.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseManager.initialize(context);
        // Handler used by the tests themselves to seed rows before the screen opens and to read
        // what the screen stored.
        db = new DatabaseHandler(context);
    }

    @After
    public void close() {
        controller.destroy();
    }

    // The screen loads its feeds 1.5 s after it opens and shows the list when they are stored.
    private ListView open(String language) throws InterruptedException {
        // Set before the activity is built so the screen opens in this language; the Lithuanian
        // test relies on it to get the social feed as well.
        AppUserSettings.getInstance().setCurrentUserLanguage(language);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.showFragment(new NewsFragment(), null, 2);
        ListView list = activity.findViewById(R.id.news_list_view);
        // Up to 200 rounds of 50 ms of real sleep, about 10 s, let the delayed background load
        // finish, and each idle runs the UI updates it posted. The view is looked up again each
        // round because it may not exist yet. If the list is still null afterwards, getVisibility
        // throws instead of the assertion failing.
        for (int i = 0; i < 200 && (list == null || list.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.news_list_view);
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    /**
     * Adapter items are ContactRecord rows, and a news title is kept in the first-name field.
     */
    private String title(ListView list, int position) {
        return ((ContactRecord) list.getAdapter().getItem(position)).getFirstName();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newsTileListsTheFeedAndOpensAnItem() throws Exception {
        ListView list = open("en_US");
        // The list keeps the feed's order, and the row view built for position 0 shows the same
        // title as the stored item.
        assertEquals("Mobile app updated", title(list, 0));
        assertEquals("Exchange rates now hourly", title(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mobile app updated", ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());

        // The click replaces the screen with SingleNewFragment once the looper runs. That screen
        // shows the title, a date as four, two and two digits split by dots, and the body, which
        // is trimmed because it may carry surrounding whitespace.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SingleNewFragment);
        assertEquals("Mobile app updated", text(R.id.single_title));
        assertTrue(text(R.id.single_date).matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        assertEquals("The new version logs you in faster with your PIN.", text(R.id.single_body).trim());
        activity.findViewById(R.id.read_more).performClick();
        // Read more starts an activity whose data is the item's link.
        assertEquals(WWW + "/news/en-201", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lithuanianAlsoStoresTheSocialFeedAndDropsPostsItNoLongerHas() throws Exception {
        // A stored social post, id 8000, that the feed no longer returns. After the Lithuanian
        // screen loads, only 9001 and 9002 remain for facebook/LIT, so a refresh replaces that
        // source's rows instead of appending to them.
        ContactRecord gone = new ContactRecord();
        gone.setFirstName("Old post");
        gone.setPhone("2024.05.01");
        gone.setStreet("10:00:00");
        gone.setZip("LIT");
        gone.setState("facebook");
        gone.setCountry("8000");
        gone.setLastName(WWW + "/social/post/8000");
        db.insertNews(gone);

        ListView list = open("lt_LT");
        assertEquals("Atnaujinta mobilioji programėlė", title(list, 0));
        List<String> ids = new ArrayList<>();
        for (ContactRecord post : db.getNewsBySource("facebook", "LIT")) ids.add(post.getCountry());
        assertEquals(List.of("9001", "9002"), ids);
        // The post's image URL is stored in the notes field.
        assertEquals(WWW + "/img/social/9001.png", db.getNewsBySource("facebook", "LIT").get(0).getNotes());
    }

    @Test
    public void offlineShowsTheStoredNewsAndSaysSo() throws Exception {
        NewsParser parser = new NewsParser();
        // Parses the English feed directly and stores its items before the connection is removed,
        // so the screen has rows to fall back on.
        parser.parse(WebUtils.openStream(WWW + "/rss/en.xml"), "rss", "ENG");
        db.insertNewsList(parser.getItems());
        // With no active network info, the screen takes the offline path: it lists what is stored
        // and shows a toast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ListView list = open("en_US");
        assertEquals("Mobile app updated", title(list, 0));
        // The toast uses a custom layout, so the message is read from its text view rather than
        // from the toast text.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.textView_transactionError);
        assertEquals("No internet connection.", message.getText().toString());
    }

    private static ContactRecord stored(String source, String title, String id) {
        ContactRecord news = new ContactRecord();
        news.setFirstName(title);
        // The day comes from the id's last two digits, e.g. id 115 gives day 15, so stories with
        // higher ids sort as later.
        news.setPhone("2026.01." + id.substring(id.length() - 2));
        news.setStreet("10:00:00");
        news.setZip("ENG");
        news.setState(source);
        news.setCountry(id);
        return news;
    }

    @Test
    public void listShowsSocialPostsAndLoadsItsLastPageOnce() throws Exception {
        // Built without open, so no feed is fetched and only the rows inserted here exist.
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = new ListView(controller.get());
        // A post has a title and date but no description.
        db.insertNews(stored("facebook", "Post", "9001"));
        // The adapter is handed an empty list yet draws the stored post at position 0, so it reads
        // its rows from the database itself.
        NewsListAdapter posts = new NewsListAdapter(controller.get(), R.layout.news_list_layout, new ArrayList<>(), 2, true);
        View row = posts.getView(0, null, list);
        assertEquals("Post", ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());

        // 17 stories: 16 rows and the load-more row, which layout passes draw more than once.
        for (int i = 10; i < 27; i++) db.insertNews(stored("rss", "Story " + i, "1" + i));
        // The 17 stored stories give a count of 17, which includes the load-more row at position
        // 16.
        NewsListAdapter stories = new NewsListAdapter(controller.get(), R.layout.news_list_layout, new ArrayList<>(), 0, false);
        assertEquals(17, stories.getCount());
        // Drawing the load-more row twice must trigger only one page load. After waiting out the
        // load and idling, the count is still 17 and position 16 holds Story 10, the one with the
        // earliest day.
        stories.getView(16, null, list);
        stories.getView(16, null, list);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, stories.getCount());
        assertEquals("Story 10", stories.getItem(16).getFirstName());
    }
}
