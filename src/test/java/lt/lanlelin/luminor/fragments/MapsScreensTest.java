/*
 * Robolectric tests that open the map screens inside MainActivity and check what they show against
 * a database seeded from the bundled maps data. Before each test, setup resets the DatabaseManager
 * singleton, parses R.raw.maps_data, stores its ATMs and branches on a worker thread, and sets the
 * language, a last-check date of now and every filter but working-now. Google screen tests give
 * MapsFragment2 a proxy map that records markers, then run loadMarkerData off the main thread and
 * redrawMarkers on the test thread. Huawei screen tests poll the private marker list of the
 * screen's map through reflection. Waits go through waitFor, which keeps idling the main looper so
 * posted work can finish.
 */
package lt.lanlelin.luminor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.huawei.hms.maps.HuaweiMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.city.LocationItem;
import app.database.DatabaseManager;
import app.user.AppUserSettings;
import atm.Atm;
import atm.AtmType;
import branch.Branch;
import branch.BranchType;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.time.OpeningHours;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.MapsParser;
import lt.lanlelin.luminor.xmlparsers.UpdatesParser;

/**
 * The map screens hosted in MainActivity as the home tile opens them (empty arguments). The Google
 * screen draws on a recording map handed to it as its map callback would, without waiting for its
 * map fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsScreensTest {

    /**
     * Writes dates in the same pattern the tests set by hand, such as "2020-01-01 00:00:00", so
     * the first ten characters are always the day.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setup with the manager built for that run, so tests never reach a previous
     * test's instance through this field.
     */
    private DatabaseManager db;

    @Before
    public void seedAsTheSplashDoes() throws Exception {
        // The static instance is cleared first so that initialize and getInstance hand back a
        // manager built for this run rather than one kept from an earlier test.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseManager.initialize(context);
        db = DatabaseManager.getInstance();
        MapsParser parser = new MapsParser();
        parser.parse(context.getResources().openRawResource(R.raw.maps_data));
        // inBackground blocks until both inserts finish, so every point is stored before any
        // screen opens; ATMs go to the read store and branches to the write store.
        inBackground(() -> {
            db.getReadStore().insertAll(parser.getAtms());
            db.getWriteStore().insertAll(parser.getBranches());
            return null;
        });
        // Checked just now: the screens go straight to the stored data, all kinds shown.
        AppUserSettings settings = AppUserSettings.getInstance();
        // The last-check date of now and the filter flags below decide what a screen shows on
        // opening: branches, ATMs and deposit machines are all in, and points are not limited to
        // those open now.
        settings.setCurrentUserLanguage("en_US"); // English, as chosen on the first start
        settings.setMapsLastUpdateCheckDate(DATE.format(new Date()));
        settings.setMapsFilterShowBranch(true);
        settings.setMapsFilterShowAtm(true);
        settings.setMapsFilterShowDeposit(true);
        settings.setMapsFilterShowWorkingNow(false);
    }

    /**
     * Runs the work on a new single-thread executor and waits for its result; a failure inside
     * surfaces from get as an ExecutionException and fails the test.
     */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Polls at most 400 times, sleeping 25 ms and idling the main looper each time, so a condition
     * gets about 400 × 25 = 10 000 ms; the final assert fails the test if it is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start and resume before the screen is shown, and
     * the idle afterwards lets the fragment transaction and anything it posts run.
     */
    private MainActivity host(androidx.fragment.app.Fragment screen, Bundle args) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(screen, args, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // A map that keeps the markers added to it, as the extensions' GoogleMap does.
    private static GoogleMap recordingMap() {
        // The handler shares this list: clear empties it and getMarkers returns the same live
        // list, so later reads see redraws that happen after the map was handed out.
        List<Marker> markers = new ArrayList<>();
        return (GoogleMap) Proxy.newProxyInstance(GoogleMap.class.getClassLoader(), new Class<?>[] {GoogleMap.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "clear": markers.clear(); return null;
                case "getMarkers": return markers;
                case "addMarker":
                    // Each marker proxy keeps its position from the MarkerOptions it was added
                    // with and a one-slot holder, so getData returns whatever setData last stored.
                    Object[] data = new Object[1];
                    LatLng position = ((MarkerOptions) a[0]).getPosition();
                    Marker marker = (Marker) Proxy.newProxyInstance(Marker.class.getClassLoader(), new Class<?>[] {Marker.class}, (q, n, b) -> {
                        if (n.getName().equals("getPosition")) return position;
                        if (n.getName().equals("setData")) data[0] = b[0];
                        if (n.getName().equals("getData")) return data[0];
                        // A handler returning null for a primitive boolean result would throw, so
                        // boolean methods get false and every other unhandled method gets null.
                        return n.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    });
                    markers.add(marker);
                    return marker;
                // Calls the recording does not model, such as camera moves, fall through here with
                // the same boolean-or-null answer.
                default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    /**
     * Ids come out in the map's marker order; every marker is expected to carry a LocationItem as
     * its data.
     */
    private static List<String> markerIds(GoogleMap map) {
        List<String> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) ids.add(((LocationItem) marker.getData()).getId());
        return ids;
    }

    /**
     * The map is set straight into the field instead of waiting for the map fragment's callback;
     * the load runs on a worker thread and finishes before the redraw on the test thread.
     */
    private static GoogleMap drawn(MapsFragment2 screen) throws Exception {
        screen.googleMap = recordingMap();
        inBackground(() -> { screen.loadMarkerData(); return null; });
        screen.redrawMarkers();
        return screen.googleMap;
    }

    @Test
    public void googleMapShowsStoredPointsAsMarkersAndByCity() throws Exception {
        MapsFragment2 screen = new MapsFragment2();
        MainActivity activity = host(screen, new Bundle());
        assertEquals(AppContext.getInstance().getLocalizedText(R.string.map), ((TextView) activity.getTitleView()).getText().toString());
        // All five points of the bundled data become markers, as no filter excludes any of them.
        assertEquals(5, drawn(screen).getMarkers().size());

        activity.findViewById(R.id.ListModeButton).performClick();
        ListView list = activity.findViewById(R.id.placeSearchList);
        // The adapter is polled rather than read at once, since the list may still be empty right
        // after the click; the bundled data spans two cities.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Vilnius", ((app.city.City) list.getAdapter().getItem(0)).getLabel());
        // A null view with position 0 and id 0 is enough to fire the list's item listener for the
        // first city.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen city's label travels to CityDetailFragment as its "city" argument.
        assertTrue(activity.getCurrentFragment() instanceof CityDetailFragment);
        assertEquals("Vilnius", activity.getCurrentFragment().getArguments().getString("city"));
    }

    @Test
    public void filterDialogKeepsTheCheckedKindsOpenNow() throws Exception {
        // Every day is either 0 to 2400 or -1 to -1, giving one point set that is open whenever
        // the test runs and one that is never open.
        List<OpeningHours.DayOpenHours> always = new ArrayList<>();
        List<OpeningHours.DayOpenHours> never = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            always.add(new OpeningHours.DayOpenHours(day, "0", "2400"));
            never.add(new OpeningHours.DayOpenHours(day, "-1", "-1"));
        }
        // The bundled points are swapped for four known ones: an open ATM, a closed ATM, an open
        // deposit machine and an open branch.
        inBackground(() -> {
            db.getReadStore().deleteAll();
            db.getWriteStore().deleteAll();
            db.getReadStore().insertAll(List.of(
                    new Atm("OPEN-ATM", "Open", AtmType.Atm, "Ozo g. 25", "Vilnius", 54.71, 25.26, new OpeningHours(always)),
                    new Atm("SHUT-ATM", "Shut", AtmType.Atm, "Ozo g. 1", "Vilnius", 54.72, 25.27, new OpeningHours(never)),
                    new Atm("OPEN-DEP", "Deposit", AtmType.Deposit, "Ozo g. 2", "Vilnius", 54.73, 25.28, new OpeningHours(always))));
            db.getWriteStore().insertAll(List.of(
                    new Branch("OPEN-BR", "Branch", BranchType.Branch, "Ozo g. 3", "Vilnius", "", "", 54.74, 25.29, new OpeningHours(always))));
            return null;
        });
        MapsFragment2 screen = new MapsFragment2();
        MainActivity activity = host(screen, new Bundle());
        GoogleMap map = drawn(screen);
        // With working-now off, all four are drawn, the closed ATM included.
        assertEquals(4, map.getMarkers().size());

        activity.findViewById(R.id.filterLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapFilterDialogFragment dialog = (MapFilterDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MapFilterDialogFragment");
        // These three clicks turn branches and deposit machines off and working-now on, as the
        // settings checked below confirm; the ATM filter is left on.
        dialog.getView().findViewById(R.id.filter_one_row).performClick();
        dialog.getView().findViewById(R.id.filter_three_checkBox).performClick();
        dialog.getView().findViewById(R.id.filter_four_row).performClick();
        // Applying saves the choices and the screen redraws on the same recording map, which is
        // why waitFor can watch the map returned earlier.
        dialog.getView().findViewById(R.id.apply_filter_btn).performClick();
        // Only OPEN-ATM passes: SHUT-ATM fails working-now, OPEN-DEP is a deposit machine and
        // OPEN-BR a branch.
        waitFor(() -> markerIds(map).equals(List.of("OPEN-ATM")));
        assertFalse(AppUserSettings.getInstance().getMapsFilterShowBranch());
        assertFalse(AppUserSettings.getInstance().getMapsFilterShowDeposit());
        assertTrue(AppUserSettings.getInstance().getMapsFilterShowAtm());
        assertTrue(AppUserSettings.getInstance().getMapsFilterShowWorkingNow());
    }

    /**
     * Reads the updates document from the configured maps link and returns its "bank_network"
     * entry, the date the screen compares with the stored one.
     */
    private static String serverMapsDate() throws Exception {
        UpdatesParser parser = new UpdatesParser();
        parser.parse(WebUtils.openStream(AppContext.getInstance().getLocalizedText(R.string.maps_link_config)));
        return parser.getUpdateText("bank_network");
    }

    @Test
    public void updateCheckOffersOnlyANewerServerDate() throws Exception {
        MapsFragment2 screen = new MapsFragment2();
        host(screen, new Bundle());
        // The private check is called through reflection on a worker thread with the same link the
        // screen uses, and its boolean says whether an update is offered.
        Method check = MapsFragment2.class.getDeclaredMethod("loadNetworkXml", String.class);
        check.setAccessible(true);
        String url = AppContext.getInstance().getLocalizedText(R.string.maps_link_config);

        // A stored date of "2020-01-01 00:00:00" is older than the server's, so an update is
        // offered; storing the server's own date gives no offer.
        AppUserSettings.getInstance().setMapsLastUpdateDate("2020-01-01 00:00:00");
        assertTrue(inBackground(() -> (Boolean) check.invoke(screen, url)));
        AppUserSettings.getInstance().setMapsLastUpdateDate(serverMapsDate());
        assertFalse(inBackground(() -> (Boolean) check.invoke(screen, url)));
        // No updates document on the server: no date, no offer.
        AppUserSettings.getInstance().setMapsLastUpdateDate("2020-01-01 00:00:00");
        // The stored date is made old again so that only the missing document can explain the
        // false result.
        assertFalse(inBackground(() -> (Boolean) check.invoke(screen, "https://www.bank.example/xml/none.xml")));
    }

    @Test
    public void acceptedUpdateReplacesTheStoredPoints() throws Exception {
        inBackground(() -> {
            // OLD is stored only here, so finding it gone later shows that the update replaced the
            // data and did not merge with it.
            db.getReadStore().insertAll(List.of(new Atm("OLD", "Old", AtmType.Atm, "Ozo g. 9", "Vilnius", 54.7, 25.2,
                    new OpeningHours(List.of()))));
            return null;
        });
        // Unlike the date of now set in setup, an empty last-check date lets the screen run its
        // update check as it opens, which the dialog awaited below confirms.
        AppUserSettings.getInstance().setMapsLastUpdateCheckDate("");
        List<Intent> completed = new ArrayList<>();
        // The receiver collects every task-completed broadcast sent through LocalBroadcastManager,
        // so the test can wait until the accepted update has finished.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("lt.lanlelin.luminor.backgroundtask.taskCompletedAction"));
        host(new MapsFragment2(), new Bundle());

        // The dialog is recognised by its localized title, so a different dialog showing first
        // does not satisfy the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && AppContext.getInstance().getLocalizedText(R.string.maps_updatedatabase).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !completed.isEmpty());
        // The completed task must carry 1 as its type; -1 is only the default for a missing extra.
        assertEquals(1, completed.get(0).getIntExtra("background_task_type", -1));
        assertNull(inBackground(() -> db.getReadStore().findById("OLD")));
        assertEquals("Ozo g. 25", inBackground(() -> db.getReadStore().findById("A-VLN-1")).getAddress());
        // Only the first ten characters, the yyyy-MM-dd part, are compared: for "2020-01-01
        // 00:00:00" that is "2020-01-01", so the time of day cannot fail the check.
        assertEquals(serverMapsDate().substring(0, 10), AppUserSettings.getInstance().getMapsLastUpdateDate().substring(0, 10));
    }

    @Test
    public void huaweiMapBuildsMarkersAndListsCities() throws Exception {
        MapsFragment screen = new MapsFragment();
        MainActivity activity = host(screen, new Bundle());
        // The count of markers on the Huawei map is read from its private "markers" list.
        Field markers = HuaweiMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        waitFor(() -> {
            try {
                // screen.map is null until the map is ready, so it is checked before the list is
                // read; the checked reflection exception becomes an AssertionError because a
                // BooleanSupplier cannot throw it.
                return screen.map != null && ((List<?>) markers.get(screen.map)).size() == 5;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        activity.findViewById(R.id.ListModeButton).performClick();
        ListView list = activity.findViewById(R.id.placeSearchList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The second of the two cities in the list must be Kaunas.
        assertEquals("Kaunas", ((app.city.City) list.getAdapter().getItem(1)).getLabel());
    }

    /**
     * Same reflective read as in the Huawei test, wrapped for use inside waitFor conditions; any
     * reflection failure fails the test.
     */
    private static int huaweiMarkerCount(HuaweiMap map) {
        try {
            Field markers = HuaweiMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return ((List<?>) markers.get(map)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void googleMapDrawsPointsWhoseCoordinatesPrintShort() throws Exception {
        // Both ATMs get the same hours every day from 800 to 2000, so hours play no part; one
        // point has two decimal places in each coordinate and the other only one, as in 54.7 and
        // 25.2.
        List<OpeningHours.DayOpenHours> week = new ArrayList<>();
        for (DayOfWeek day : DayOfWeek.values()) week.add(new OpeningHours.DayOpenHours(day, "800", "2000"));
        inBackground(() -> {
            db.getReadStore().deleteAll();
            db.getWriteStore().deleteAll();
            db.getReadStore().insertAll(List.of(
                    new Atm("ATM-LONG", "Ozas", AtmType.Atm, "Ozo g. 25", "Vilnius", 54.71, 25.26, new OpeningHours(week)),
                    new Atm("ATM-SHORT", "Centras", AtmType.Atm, "Ozo g. 9", "Vilnius", 54.7, 25.2, new OpeningHours(week))));
            return null;
        });
        MapsFragment2 screen = new MapsFragment2();
        host(screen, new Bundle());
        List<String> ids = markerIds(drawn(screen));
        // Both ids must be present whatever order the markers were drawn in.
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(List.of("ATM-LONG", "ATM-SHORT")));
    }

    @Test
    public void detailsOfAnUnknownPointLeaveTheHuaweiMapWaiting() throws Exception {
        // B-NONE names a branch the data lacks; the details screen must still open and leave the
        // Huawei map view visible.
        Bundle args = new Bundle();
        args.putString("id", "B-NONE");
        args.putString("type", "Branch");
        MainActivity activity = host(new PointDetailsFragment(), args);
        assertTrue(activity.getCurrentFragment() instanceof PointDetailsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.huawei_map).getVisibility());
    }

    @Test
    public void retainedHuaweiMapIsBuiltAgainAfterRecreation() throws Exception {
        // The controller is kept so that the same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapsFragment screen = new MapsFragment();
        controller.get().showFragment(screen, new Bundle(), 2);
        shadowOf(Looper.getMainLooper()).idle();
        View before = controller.get().findViewById(R.id.ListModeButton);
        // The screen counts as loaded once the list button is enabled and all five markers are on
        // the map.
        waitFor(() -> before.isEnabled() && huaweiMarkerCount(screen.map) == 5);

        MainActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The same fragment instance survives recreation, so its map field must be filled again
        // for the new activity.
        assertSame(screen, activity.getCurrentFragment());
        View listMode = activity.findViewById(R.id.ListModeButton);
        // After recreation, waiting for the list button again shows loading has finished before
        // the markers are counted.
        waitFor(() -> listMode.isEnabled());
        assertEquals(5, huaweiMarkerCount(screen.map));
    }

    @Test
    public void cityAddressesOpenTheirObjectsAndAPointsDetails() throws Exception {
        Bundle args = new Bundle();
        args.putString("city", "Vilnius");
        MainActivity activity = host(new CityDetailFragment(), args);
        ListView addresses = activity.findViewById(R.id.cityAddressList);
        waitFor(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 2);
        // The order of the two addresses is not fixed, so the index of "Gedimino pr. 10" is found
        // first.
        int gedimino = ((app.city.GroupedMapObject) addresses.getAdapter().getItem(0)).getAddress().equals("Gedimino pr. 10") ? 0 : 1;
        addresses.performItemClick(null, gedimino, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ListView objects = activity.findViewById(R.id.objectSearchList);
        waitFor(() -> objects.getAdapter() != null && objects.getAdapter().getCount() == 2);
        // That address holds two objects; the Atm one is picked, and the title checked below shows
        // it is a deposit machine.
        int deposit = objects.getAdapter().getItem(0) instanceof Atm ? 0 : 1;
        objects.performItemClick(null, deposit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Atm", activity.getCurrentFragment().getArguments().getString("type"));
        TextView title = activity.findViewById(R.id.title_text);
        waitFor(() -> title.getText().toString().startsWith(AppContext.getInstance().getLocalizedText(R.string.pin_deposit_title)));
        // The details screen shows the street and city joined by a comma and a space.
        assertEquals("Gedimino pr. 10, Vilnius", ((TextView) activity.findViewById(R.id.address_text)).getText().toString());
    }

    @Test
    public void lookupsThatEndAfterTheirScreensClosedDoNothing() throws Exception {
        // A copy-on-write list is used because the handler may add to it from worker threads while
        // the test thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught exception on any thread is recorded instead of crashing, so a failing
        // late lookup shows up in the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The lookups wait for the database until both screens are gone.
            synchronized (DatabaseManager.class) {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                Bundle args = new Bundle();
                args.putString("city", "Vilnius");
                controller.get().showFragment(new CityDetailFragment(), args, 2);
                shadowOf(Looper.getMainLooper()).idle();
                args.putString("address", "Gedimino pr. 10");
                controller.get().showFragment(new ObjectSearchFragment(), args, 2);
                shadowOf(Looper.getMainLooper()).idle();
                // The activity is paused, stopped and destroyed while the lock is still held, so
                // neither screen is alive when a lookup gets the database.
                controller.pause().stop().destroy();
            }
            CountDownLatch done = new CountDownLatch(1);
            // The latch task is queued on AsyncTask's serial executor, where it runs only after
            // tasks queued there before it.
            AsyncTask.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // The extra 200 ms gives work that those lookups post afterwards time to run before
            // the crash list is checked.
            Thread.sleep(200);
            assertEquals(List.of(), crashes);
        } finally {
            // The previous handler is always restored so that later tests report their own crashes
            // normally.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void detailsMapButtonReturnsToTheMapScreenOnThePoint() throws Exception {
        MapsFragment screen = new MapsFragment();
        MainActivity activity = host(screen, new Bundle());
        // The map must exist before the details screen is opened over it.
        waitFor(() -> screen.map != null);
        Bundle args = new Bundle();
        args.putString("id", "B-KNS-1");
        args.putString("type", "Branch");
        activity.showFragment(new PointDetailsFragment(), args, 2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = activity.findViewById(R.id.title_text);
        // The details screen is ready once its title shows the branch name from the data.
        waitFor(() -> title.getText().toString().equals("Kauno skyrius"));

        activity.findViewById(R.id.map_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map button must return to the same screen instance, not a new one, and leave it
        // visible.
        assertTrue(activity.getCurrentFragment() == screen && screen.isVisible());
        assertEquals(AppContext.getInstance().getLocalizedText(R.string.mapsTitle), ((TextView) activity.getTitleView()).getText().toString());
        com.huawei.hms.maps.model.LatLng target = screen.map.getCameraPosition().target;
        // A delta of 0 means the camera target must equal the branch's coordinates exactly.
        assertEquals(54.8972, target.latitude, 0);
        assertEquals(23.9103, target.longitude, 0);
    }
}
