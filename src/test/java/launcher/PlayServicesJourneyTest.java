/*
 * Checks what the app does when Google Play services are reported available: the map tile's Google
 * map and its markers, clusters, filter, list mode, point details and Street View, and the
 * Firebase start and token handling. A shadow makes the availability check succeed. Reflection
 * reads the app's private map and writes Firebase's internal token store. The maps module's
 * Robolectric shadow (MapsModule.Map) exposes the markers the device map actually shows. Firebase
 * keeps its apps in statics, so they are cleared before each test.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.city.LocationItem;

import app.user.AppUserSettings;
import bank.standin.maps.MapsModule;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.MapsFragment2;
import lt.lanlelin.luminor.fragments.PointDetailsFragment;
import lt.lanlelin.luminor.fragments.StreetViewFragment;
import lt.lanlelin.luminor.services.ServiceFcmListener;

/**
 * On a device with Google Play services: the start makes the app's Firebase
 * app (its token request fails, as offline) and goes on to the home grid, whose map tile opens the
 * Google map, drawn by the maps module's stand-in (stubs/maps-module); a new token that Play
 * services hands the app is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesJourneyTest.PlayServicesAvailable.class,
        instrumentedPackages = "com.google.android.gms.common")
public class PlayServicesJourneyTest {

    /** The host's part: Play services report themselves available, as on such a phone. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesAvailable {
        /**
         * Ignores both arguments, so every availability check in the app sees SUCCESS, whatever
         * version it asks for.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** What Play services' registration leaves in Firebase's token store before it calls onNewToken. */
    private static void registeredByPlayServices(String token) throws Exception {
        // Store is internal to the Firebase library, so its class, constructor and saveToken are
        // looked up by name and opened with setAccessible.
        Class<?> store = Class.forName("com.google.firebase.iid.Store");
        Constructor<?> create = store.getConstructor(Context.class);
        create.setAccessible(true);
        Method save = store.getMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        Context app = RuntimeEnvironment.getApplication();
        // The entry uses the app's sender id from its resources, the "*" scope, the new token and
        // the app's version code as text. This is what the token store holds when Play services
        // then calls onNewToken.
        save.invoke(create.newInstance(app), "", app.getString(R.string.gcm_defaultSenderId), "*", token,
                String.valueOf(AppContext.getInstance().getVersionCode()));
    }

    /**
     * The rule wraps each test, so both tests start from the state that ReturningUser.newInstall
     * sets up.
     */
    @Rule
    public final TestRule install = ReturningUser.newInstall();

    /** Each test's device has not started Firebase yet (the library keeps it in statics). */
    @Before
    public void firebaseNotStarted() {
        // Without these two calls the second test would find the first test's FirebaseApp and
        // instance id still registered, and the app's start would not create them anew.
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
    }

    // The device's map behind a map fragment, as Play services' maps module hands it over.
    private static GoogleMap deviceMap(Fragment fragment) throws Exception {
        // A one-element array lets the callback store the map, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment).getMapAsync(ready -> map[0] = ready);
        // getMapAsync hands the map over in a later callback, so the result is awaited; passing a
        // fragment that is not a SupportMapFragment throws ClassCastException first.
        AppJourney.await(() -> map[0] != null);
        return map[0];
    }

    /**
     * Reads the app's own map wrapper from MapsFragment2's private googleMap field. It is null
     * until the screen has its map, which is why callers check it for null.
     */
    private static com.androidmapsextensions.GoogleMap appMap(MapsFragment2 screen) {
        try {
            Field field = MapsFragment2.class.getDeclaredField("googleMap");
            field.setAccessible(true);
            return (com.androidmapsextensions.GoogleMap) field.get(screen);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers in lambdas need no
            // checked-exception handling and the test fails plainly.
            throw new AssertionError(e);
        }
    }

    /**
     * Collects each marker's LocationItem id and sorts them, so lists compare regardless of marker
     * order; a marker whose data is not a LocationItem throws ClassCastException.
     */
    private static List<String> ids(Collection<? extends com.androidmapsextensions.Marker> markers) {
        List<String> ids = new ArrayList<>();
        for (com.androidmapsextensions.Marker marker : markers) ids.add(((LocationItem) marker.getData()).getId());
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void mapTileShowsTheGoogleMapItsListFilterAPointsDetailsAndStreetView() throws Exception {
        MainActivity main = Returning.homeNotActivated();
        ReturningUser.tap(main, R.id.frame_qr_payment); // tile 2131296559, maps
        MapsFragment2 screen = (MapsFragment2) main.getCurrentFragment();
        // The map screen opens with an update offer, which must be accepted before the map
        // container gets its fragment.
        MapsJourneyTest.acceptUpdateOffer();

        AppJourney.await(() -> screen.getChildFragmentManager().findFragmentById(R.id.mapContainer) != null);
        GoogleMap real = deviceMap(screen.getChildFragmentManager().findFragmentById(R.id.mapContainer));
        // Shadow.extract gives the maps module's view of this GoogleMap, whose markers() are the
        // markers actually drawn on the device and not the app's model.
        MapsModule.Map device = Shadow.extract(real);
        // The app's map holds all six points while the device draws fewer, because nearby points
        // are merged into clusters.
        AppJourney.await(() -> appMap(screen) != null && appMap(screen).getMarkers().size() == 6 && device.markers().size() > 0);
        com.androidmapsextensions.GoogleMap appMap = appMap(screen);
        assertEquals(List.of("A-KNS-1", "A-VLN-1", "A-VLN-2", "B-KLP-1", "B-KNS-1", "B-VLN-1"), ids(appMap.getMarkers()));
        // At the start (zoom 17 on Vilnius centre) the device shows one marker: the cluster of the
        // two points at Gedimino pr. 10.
        assertEquals(1, device.markers().size());
        // Only displayed cluster markers are kept, each as its sorted member ids, so the one
        // cluster must hold exactly the two points at the same address.
        List<List<String>> clusters = new ArrayList<>();
        for (com.androidmapsextensions.Marker marker : appMap.getDisplayedMarkers()) {
            if (marker.isCluster()) clusters.add(ids(marker.getMarkers()));
        }
        assertEquals(List.of(List.of("A-VLN-2", "B-VLN-1")), clusters);

        // By city: the stand-in's three.
        main.findViewById(R.id.ListModeButton).performClick();
        ListView cities = main.findViewById(R.id.placeSearchList);
        // List mode fills the city list asynchronously, so the adapter is awaited to exist and to
        // hold three rows before switching back.
        AppJourney.await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);
        main.findViewById(R.id.MapModeButton).performClick();

        // Deposit machines off: the one at Gedimino pr. 10 goes, and the branch stands alone.
        MapsJourneyTest.depositMachinesOff(main);
        // With the deposit machine gone, the former cluster breaks up and the single drawn marker
        // is the branch at 54.6872, 25.2797.
        AppJourney.await(() -> appMap(screen).getMarkers().size() == 5 && device.markers().size() == 1
                && device.markers().get(0).getPosition().equals(new LatLng(54.6872, 25.2797)));
        assertEquals(List.of("A-KNS-1", "A-VLN-1", "B-KLP-1", "B-KNS-1", "B-VLN-1"), ids(appMap.getMarkers()));

        // The branch's marker, then its info window: its details, with the map preview on it.
        Marker branch = device.markers().get(0);
        // A tap on the device marker must open its info window before the window itself can be
        // tapped, which opens the point's details.
        device.tap(branch);
        assertTrue(branch.isInfoWindowShown());
        device.tapInfoWindow(branch);
        AppJourney.settle();
        PointDetailsFragment details = (PointDetailsFragment) main.getCurrentFragment();
        TextView title = main.findViewById(R.id.title_text);
        AppJourney.await(() -> title.getText().toString().equals("Vilniaus centro skyrius"));
        // The details screen embeds its own map; it is expected centred on the branch at zoom 15,
        // with one marker there and scrolling turned off.
        GoogleMap preview = deviceMap(details.getChildFragmentManager().findFragmentById(R.id.map_container));
        AppJourney.await(() -> preview.getCameraPosition().zoom == 15);
        assertEquals(new LatLng(54.6872, 25.2797), preview.getCameraPosition().target);
        assertEquals(new LatLng(54.6872, 25.2797), ((MapsModule.Map) Shadow.extract(preview)).markers().get(0).getPosition());
        assertFalse(preview.getUiSettings().isScrollGesturesEnabled());

        // Street View: the panorama stands at the branch, finds imagery there, and stays.
        main.findViewById(R.id.street_button).performClick();
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof StreetViewFragment);
        Returning.pass(500);
        // The panorama fragment is searched for in the activity's fragments, and the last match
        // wins; if none is found, street stays null and the next line throws.
        SupportStreetViewPanoramaFragment street = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SupportStreetViewPanoramaFragment) street = (SupportStreetViewPanoramaFragment) fragment;
        }
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        street.getStreetViewPanoramaAsync(ready -> panorama[0] = ready);
        AppJourney.await(() -> panorama[0] != null);
        assertEquals(new LatLng(54.6872, 25.2797), panorama[0].getLocation().position);
        // After 5.5 s more of app time the Street View screen must still be current, so finding
        // imagery does not send the user back.
        Returning.pass(5500);
        assertTrue(main.getCurrentFragment() instanceof StreetViewFragment);
        main.onBackPressed();
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof PointDetailsFragment);
        // Back once more: the same map screen, its switch and filter still working.
        main.onBackPressed();
        AppJourney.settle();
        // The same MapsFragment2 instance must come back, not a new one, and its list switch and
        // filter must still be enabled.
        assertTrue(main.getCurrentFragment() == screen && screen.isVisible());
        assertTrue(screen.getView().findViewById(R.id.ListModeButton).isEnabled());
        assertTrue(screen.getView().findViewById(R.id.filterLayout).isEnabled());
    }

    @Test
    public void startMakesTheFirebaseAppThenTheMapTileOpensTheGoogleMapAndANewTokenIsStored() throws Exception {
        AppJourney journey = new AppJourney().launch();
        MainActivity main = Returning.firstStartInEnglish(journey);
        // The Firebase app made at the start must be set up from the app's own options, whose
        // project id is checked here.
        assertEquals("bank-app-standin", FirebaseApp.getInstance().getOptions().getProjectId());

        main.findViewById(R.id.frame_qr_payment).performClick(); // tile 2131296559, maps
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof MapsFragment2);

        // An earlier token is stored first, so the await below can only pass once the new token
        // has replaced it.
        AppUserSettings.getInstance().setDeviceRegistrationId("fcm-earlier");
        // The token is written to Firebase's store before onNewToken is called, as Play services
        // would do.
        registeredByPlayServices("fcm-new");
        Robolectric.buildService(ServiceFcmListener.class).create().get().onNewToken("fcm-new");
        AppJourney.await(() -> AppUserSettings.getInstance().getDeviceRegistrationId().equals("fcm-new"));
        // A newly stored token is not yet marked as sent to the bank.
        assertFalse(AppUserSettings.getInstance().getGcmTokenSent());
        journey.close();
    }
}
