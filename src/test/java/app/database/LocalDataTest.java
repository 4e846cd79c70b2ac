/*
 * Exercises the local cache through DatabaseHandler and the map stores reached through
 * DatabaseManager. The data comes from raw seed files, from remote feeds read by the xml parsers,
 * or from hand-built ATMs, and the tests then run the screens' queries on it. Each test starts
 * from a cleared manager singleton and a new handler, and every store call goes through
 * inBackground. Feed items reuse the contact, profile and cost row types, so assertions read
 * titles, links and ids through fields such as getFirstName, getLastName and getCountry.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.city.City;
import app.city.LocationItem;
import app.payment.ContactRecord;
import app.payment.CostBreakdown;
import app.payment.UserProfile;
import atm.Atm;
import atm.AtmType;
import branch.Branch;
import branch.BranchType;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.time.OpeningHours;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.BannerListParser;
import lt.lanlelin.luminor.xmlparsers.CurrenciesInfoParser;
import lt.lanlelin.luminor.xmlparsers.CurrenciesValuesParser;
import lt.lanlelin.luminor.xmlparsers.MapsParser;
import lt.lanlelin.luminor.xmlparsers.NewsParser;
import parsers.FacebookNewsParser;

/**
 * The local cache (DatabaseHandler) and the Room map store, seeded as the splash seeds them and
 * filled from the stand-in's feeds, then read with the screens' queries.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * Base address that every remote feed and expected link is built on, so the asserted URLs
     * follow from it.
     */
    private static final String WWW = "https://www.bank.example";
    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseHandler db;

    @Before
    public void firstStart() throws Exception {
        // Each test runs on a new application, so the manager of an earlier test is dropped.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        // The field is private, so reflection must open it first. A static field takes null as the
        // target object in set.
        instance.setAccessible(true);
        instance.set(null, null);
        // Initialize only after the reset, so the manager is built on this test's application.
        DatabaseManager.initialize(context);
        db = new DatabaseHandler(context);
    }

    // Room refuses the main thread; the splash and the screens use background tasks.
    private static <T> T inBackground(Callable<T> work) throws Exception {
        // get() blocks until the work finishes and rethrows any failure wrapped in an
        // ExecutionException, so the assertions run only after the store call completes.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Collects each row's getSubtotal in list order; in these rows it holds the currency code,
     * e.g. EUR.
     */
    private static List<String> codes(List<CostBreakdown> rows) {
        List<String> codes = new ArrayList<>();
        for (CostBreakdown row : rows) codes.add(row.getSubtotal());
        return codes;
    }

    @Test
    public void splashSeedsCurrenciesFromRawFiles() throws Exception {
        // A fresh database has no currencies, the state in which seeding runs.
        assertFalse(db.hasCurrencies());
        CurrenciesInfoParser info = new CurrenciesInfoParser();
        info.parse(context.getResources().openRawResource(R.raw.current_currencies_cache));
        db.insertCurrencies(info.getCurrencies());
        CurrenciesValuesParser values = new CurrenciesValuesParser();
        values.parse(context.getResources().openRawResource(R.raw.current_currency_values_cache));
        // Info rows go in before the values update, in the order the seeding uses.
        db.updateCurrencies(values.getCurrencies());

        List<CostBreakdown> active = db.getActiveCurrencies();
        // Seven active codes in this exact order. USD, second, carries its name in getDiscount and
        // its rate in getTax.
        assertEquals(List.of("EUR", "USD", "GBP", "SEK", "NOK", "PLN", "JPY"), codes(active));
        assertEquals("JAV doleris", active.get(1).getDiscount());
        assertEquals("1.0742", active.get(1).getTax());
        // Exactly one active pair, listed as two codes joined by a slash.
        assertEquals(List.of("USD/GBP"), codes(db.getActivePairCurrencies()));
    }

    @Test
    public void rssNewsIsListedByLanguageAndStoredOnce() throws Exception {
        NewsParser parser = new NewsParser();
        parser.parse(WebUtils.openStream(WWW + "/rss/en.xml"), "rss", "ENG");
        db.insertNewsList(parser.getItems());
        // The same feed is parsed and inserted twice. The count of 2 below shows that repeated
        // items are not stored again.
        parser.parse(WebUtils.openStream(WWW + "/rss/en.xml"), "rss", "ENG");
        db.insertNewsList(parser.getItems());

        List<ContactRecord> news = db.getNewsByLanguage("ENG");
        assertEquals(2, news.size());
        // The first listed item is en-201. Its title sits in getFirstName, its link in
        // getLastName, its image in getNotes, its text in getEmail and its id in getCountry.
        ContactRecord newest = news.get(0);
        assertEquals("Mobile app updated", newest.getFirstName());
        assertEquals(WWW + "/news/en-201", newest.getLastName());
        assertEquals(WWW + "/img/news/en-201.png", newest.getNotes());
        assertTrue(newest.getEmail().contains("faster"));
        assertEquals("en-202", db.getNewsById("en-202").getCountry());
        // findRecord matches on title, the phone and street fields, language and source, and
        // returns that same item.
        assertEquals("en-201", db.findRecord(newest.getFirstName(), newest.getPhone(), newest.getStreet(), "ENG", "rss").getCountry());
        // Lists are split by language, so LIT finds nothing here.
        assertTrue(db.getNewsByLanguage("LIT").isEmpty());
    }

    @Test
    public void socialPostsAreStoredWithTheirPhoto() throws Exception {
        FacebookNewsParser parser = new FacebookNewsParser();
        parser.parseStream(WebUtils.openStream(WWW + "/social/lt.xml"), "facebook", "LIT");
        List<ContactRecord> posts = parser.getPosts();
        assertEquals(2, posts.size());
        ContactRecord post = posts.get(0);
        // The post's getTitle holds its page address. The image URL parsed from that page goes
        // into notes before the insert, and only this first post is stored.
        post.setNotes(parser.parseImageUrl(WebUtils.openStream(post.getTitle())));
        db.insertNews(post);

        ContactRecord stored = db.getNewsBySource("facebook", "LIT").get(0);
        assertEquals("9001", stored.getCountry());
        assertEquals(WWW + "/social/post/9001", stored.getLastName());
        assertEquals(WWW + "/img/social/9001.png", stored.getNotes());
        // The street field holds a time as hh:mm:ss.
        assertTrue(stored.getStreet().matches("\\d\\d:\\d\\d:\\d\\d"));
        // Lookups need both source and language, so rss under LIT finds nothing.
        assertTrue(db.getNewsBySource("rss", "LIT").isEmpty());
    }

    // BannerView's refresh: reset the marks, keep or insert each banner of the feed, sweep the rest.
    private void refreshBanners(BannerListParser parser) {
        db.resetBannerKeep("LIT");
        for (UserProfile banner : parser.getBanners()) {
            // The stored id is built from the phone field, e.g. 101 becomes banner_id_101, before
            // the up-to-date check.
            banner.setCountry("banner_id_" + banner.getPhone());
            // A banner that passes the check is only marked kept. Any other is inserted.
            if (db.isBannerUpToDate(banner)) db.keepBanner(banner);
            else db.insertBanner(banner);
        }
    }

    @Test
    public void bannersMissingFromTheFeedAreSwept() throws Exception {
        BannerListParser parser = new BannerListParser();
        parser.parseStream(WebUtils.openStream(WWW + "/xml/banners_lt.xml"), "LIT");
        refreshBanners(parser);
        // Sweep only after a full refresh, so unmarked rows are exactly those the feed left out.
        db.deleteBannersNotKept("LIT");
        List<UserProfile> banners = db.getBanners("LIT");
        assertEquals(2, banners.size());
        assertEquals("internal", banners.get(0).getEmail());
        assertFalse(banners.get(0).isSubscribed());

        // A feed holding banner 102 alone, with the date read from the first stored banner and the
        // title hidden.
        String only102 = "<promo><banner id=\"102\" date_updated=\"" + banners.get(0).getMiddleName() + "\" hide_title=\"1\"/></promo>";
        parser.parseStream(new ByteArrayInputStream(only102.getBytes()), "LIT");
        refreshBanners(parser);
        // Before the sweep, the list names only banner_id_101, the banner this feed left out.
        assertEquals(List.of("banner_id_101"), db.getBannerImageFilenames("LIT"));
        db.deleteBannersNotKept("LIT");
        banners = db.getBanners("LIT");
        assertEquals(1, banners.size());
        assertEquals("102", banners.get(0).getPhone());
    }

    @Test
    public void splashSeedsMapPointsFromRawFile() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        // A fresh store is empty on at least one side, the condition under which seeding runs.
        assertTrue(inBackground(() -> manager.getReadStore().isEmpty() || manager.getWriteStore().isEmpty()));
        MapsParser parser = new MapsParser();
        parser.parse(context.getResources().openRawResource(R.raw.maps_data));
        inBackground(() -> {
            manager.getReadStore().insertAll(parser.getAtms());
            manager.getWriteStore().insertAll(parser.getBranches());
            return null;
        });

        // Across every ATM and branch type, the cities come back with Vilnius first.
        List<City> cities = inBackground(() -> manager.getCacheStore().getAddresses(null, List.of(AtmType.values()), List.of(BranchType.values()), false));
        assertEquals("Vilnius", cities.get(0).getLabel());
        // Vilnius holds 2 points across the Atm and Deposit types.
        assertEquals(2, cities.get(0).getSummary().atmCount(AtmType.Atm) + cities.get(0).getSummary().atmCount(AtmType.Deposit));
        assertEquals(1, cities.get(1).getSummary().branchCount(BranchType.Branch));
        // Two points share the address Gedimino pr. 10 in Vilnius.
        List<LocationItem> atAddress = inBackground(() -> manager.getCacheStore().getLocationsAtAddress("Vilnius", "Gedimino pr. 10", null, List.of(AtmType.values()), List.of(BranchType.values()), false));
        assertEquals(2, atAddress.size());
        Branch kaunas = inBackground(() -> manager.getWriteStore().getById("B-KNS-1"));
        assertEquals("Kaunas", kaunas.getCity());
        assertEquals("LT-44280", kaunas.getPostCode());
        assertEquals("+370 37 200 002", kaunas.getPhone());
        assertEquals("Islandijos pl. 32", inBackground(() -> manager.getReadStore().findById("A-KNS-1")).getAddress());
    }

    @Test
    public void openNowLeavesOutClosedPoints() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        List<OpeningHours.DayOpenHours> open = new ArrayList<>();
        List<OpeningHours.DayOpenHours> closed = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            // Hours from 0 to 2400 every day mean always open, and -1 to -1 every day means
            // closed.
            open.add(new OpeningHours.DayOpenHours(day, "0", "2400"));
            closed.add(new OpeningHours.DayOpenHours(day, "-1", "-1"));
        }
        inBackground(() -> {
            manager.getReadStore().insertAll(List.of(
                    new Atm("A1", "Always", AtmType.Atm, "Ozo g. 25", "Vilnius", 54.7, 25.2, new OpeningHours(open)),
                    new Atm("A2", "Never", AtmType.Atm, "Ozo g. 1", "Vilnius", 54.7, 25.2, new OpeningHours(closed))));
            return null;
        });

        // findAll(false) returns both ATMs, open or not.
        assertEquals(2, inBackground(() -> manager.getReadStore().findAll(false)).size());
        // The lowercase query still finds the Vilnius ATMs, and the true flag keeps only A1, the
        // one open now.
        List<Atm> openNow = inBackground(() -> manager.getReadStore().search("vilnius", null, true));
        assertEquals(1, openNow.size());
        assertEquals("A1", openNow.get(0).getId());
        // Only ATMs were inserted, so the branch store stays empty.
        assertTrue(inBackground(() -> manager.getWriteStore().isEmpty()));
        assertNull(inBackground(() -> manager.getReadStore().findById("A3")));
        // An unknown id gives null, and a city with no points gives an empty list, not null.
        assertEquals(Collections.emptyList(), inBackground(() -> manager.getReadStore().search("Kaunas", null, false)));
    }

    @Test
    public void openNowCountsTheMinutes() {
        // Monday only, 08:30 to 17:30, written as hhmm strings.
        OpeningHours hours = new OpeningHours(List.of(new OpeningHours.DayOpenHours(DayOfWeek.MONDAY, "0830", "1730")));
        // This date is a Monday, so the Monday hours apply.
        LocalDateTime monday = LocalDateTime.of(2026, 12, 14, 0, 0);
        assertFalse(hours.isOpenAt(monday.withHour(8).withMinute(29)));
        assertTrue(hours.isOpenAt(monday.withHour(8).withMinute(32)));
        // 08:29 is one minute before opening and 17:45 is past closing, so both count as closed;
        // 08:32 falls inside the hours.
        assertFalse(hours.isOpenAt(monday.withHour(17).withMinute(45)));
    }
}
