package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.city.City;
import app.city.GroupedMapObject;
import app.city.LocationItem;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.MapsFragment;
import lt.lanlelin.luminor.fragments.PointDetailsFragment;

/**
 * From the app's start: the map tile. There are no Google services here, so the tile
 * opens the Huawei copy, whose Map Kit stand-in keeps the markers the screen builds and the
 * listeners it sets; the map's own calls (an info window's tap) are made as HMS would make them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsJourneyTest {

    @Rule
    public final TestRule install = ReturningUser.newInstall();

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // The markers the screen has put on its map, by the id of the point each stands for.
    private static Map<String, Marker> markers(MapsFragment screen) {
        Map<String, Marker> markers = new LinkedHashMap<>();
        try {
            HuaweiMap map = (HuaweiMap) field(screen, MapsFragment.class, "map");
            for (Object marker : map == null ? List.of() : new ArrayList<>((List<?>) field(map, HuaweiMap.class, "markers"))) {
                markers.put(((LocationItem) ((Marker) marker).getTag()).getId(), (Marker) marker);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return markers;
    }

    /** "Yes" on the map screen's offer of the stand-in's newer network. */
    static void acceptUpdateOffer() throws InterruptedException {
        String offer = AppContext.getInstance().getLocalizedText(R.string.maps_updatedatabase);
        AppJourney.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The map filter without deposit machines. */
    static void depositMachinesOff(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.filterLayout).performClick();
        AppJourney.settle();
        DialogFragment filter = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MapFilterDialogFragment");
        filter.getView().findViewById(R.id.filter_three_checkBox).performClick();
        filter.getView().findViewById(R.id.apply_filter_btn).performClick();
    }

    @Test
    public void mapTileTakesTheStandInsUpdateThenListsFiltersAndOpensAPoint() throws Exception {
        MainActivity main = ReturningUser.home();
        ReturningUser.tap(main, R.id.frame_qr_payment); // tile 2131296559, maps
        MapsFragment screen = (MapsFragment) main.getCurrentFragment();

        // Never checked: the stand-in's newer network is offered, and the yes replaces the five
        // bundled points with its six.
        acceptUpdateOffer();
        AppJourney.await(() -> markers(screen).size() == 6 && markers(screen).containsKey("B-KLP-1"));
        // The phone's GPS has a fix (location permission is granted).
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(54.6858);
        phone.setLongitude(25.2877);
        phone.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(phone);
        AppJourney.settle();

        // By city: the stand-in's three (the bundled data has two).
        main.findViewById(R.id.ListModeButton).performClick();
        ListView cities = main.findViewById(R.id.placeSearchList);
        AppJourney.await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);

        main.findViewById(R.id.MapModeButton).performClick();
        depositMachinesOff(main);
        // Deposit machines off: the one at Gedimino pr. 10 goes.
        AppJourney.await(() -> markers(screen).size() == 5 && !markers(screen).containsKey("A-VLN-2"));

        HuaweiMap map = (HuaweiMap) field(screen, MapsFragment.class, "map");
        ((HuaweiMap.OnInfoWindowClickListener) field(map, HuaweiMap.class, "infoWindowClickListener"))
                .onInfoWindowClick(markers(screen).get("B-KLP-1"));
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() instanceof PointDetailsFragment);
        TextView title = main.findViewById(R.id.title_text);
        AppJourney.await(() -> title.getText().toString().equals("Klaipėdos konsultacijų centras"));
        assertEquals("Tiltų g. 5, Klaipėda", ((TextView) main.findViewById(R.id.address_text)).getText().toString());
        // Route: the Huawei navigation link from the phone's place to the point.
        main.findViewById(R.id.route_button).performClick();
        assertEquals(AppContext.getInstance().getLocalizedText(R.string.huawei_intent_navigation) + "54.6858,25.2877&daddr=55.709,21.1315",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Back on the map, a point found by List, its city and its address: its "Map" returns to
        // the same map screen, on the point, with the switch and the filter working.
        main.onBackPressed();
        AppJourney.settle();
        screen.getView().findViewById(R.id.ListModeButton).performClick();
        pick(cities, item -> ((City) item).getLabel().equals("Kaunas"));
        AppJourney.settle();
        pick(main.findViewById(R.id.cityAddressList), item -> ((GroupedMapObject) item).getAddress().equals("Laisvės al. 60"));
        AppJourney.settle();
        pick(main.findViewById(R.id.objectSearchList), item -> ((LocationItem) item).getId().equals("B-KNS-1"));
        AppJourney.settle();
        TextView pointTitle = main.getCurrentFragment().getView().findViewById(R.id.title_text);
        AppJourney.await(() -> pointTitle.getText().toString().equals("Kauno skyrius"));
        main.findViewById(R.id.map_button).performClick();
        AppJourney.settle();
        assertTrue(main.getCurrentFragment() == screen && screen.isVisible());
        assertTrue(screen.getView().findViewById(R.id.ListModeButton).isEnabled());
        assertTrue(screen.getView().findViewById(R.id.filterLayout).isEnabled());
        com.huawei.hms.maps.model.LatLng target = map.getCameraPosition().target;
        assertEquals(54.8972, target.latitude, 0);
        assertEquals(23.9103, target.longitude, 0);
    }

    /** A tap on the list's row that the check accepts, once the list is shown with it. */
    private static void pick(ListView list, Predicate<Object> check) throws InterruptedException {
        int[] row = {-1};
        AppJourney.await(() -> {
            for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (check.test(list.getAdapter().getItem(i))) row[0] = i;
            }
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], row[0]);
    }
}
