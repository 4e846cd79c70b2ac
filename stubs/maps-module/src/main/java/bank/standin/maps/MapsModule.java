// Stand-in for the maps module of the Google Play services app, which a phone with Play services
// has and Robolectric, this app's device here, has not. Robolectric shadows of the Maps SDK's
// public classes (registered in src/test/resources/robolectric.properties); only what the app's
// map screens and android-maps-extensions call. It draws nothing.
package bank.standin.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

public final class MapsModule {

    private MapsModule() {
    }

    private static void onMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /** An SDK object without the module's part behind it; its shadow holds the state. */
    private static <T> T made(Class<T> type) {
        return Shadow.newInstanceOf(type);
    }

    @Implements(MapsInitializer.class)
    public static class Initializer {
        @Implementation
        protected static int initialize(Context context) {
            // Always reports success and sets nothing up. The SDK returns an error code when
            // Google Play services is missing.
            return ConnectionResult.SUCCESS;
        }
    }

    /** The map and panorama fragments' lifecycle: there is no module delegate to make, and the view is empty. */
    @Implements(DeferredLifecycleHelper.class)
    public static class Lifecycle {
        @Implementation
        protected void onInflate(Activity activity, Bundle options, Bundle saved) {
        }

        @Implementation
        protected void onCreate(Bundle saved) {
        }

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
            return new FrameLayout(inflater.getContext());
        }

        @Implementation
        protected void onStart() {
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onStop() {
        }

        @Implementation
        protected void onSaveInstanceState(Bundle state) {
        }

        @Implementation
        protected void onDestroyView() {
        }

        @Implementation
        protected void onDestroy() {
        }
    }

    /** Each map fragment has one map, handed over on the main thread. */
    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        private final GoogleMap map = made(GoogleMap.class);

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            onMain(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class Map {
        private final List<Marker> markers = new ArrayList<>();
        private final UiSettings settings = made(UiSettings.class);
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private boolean myLocation;
        private LocationSource locationSource;
        private GoogleMap.OnMarkerClickListener markerClick;
        private GoogleMap.OnInfoWindowClickListener infoWindowClick;
        private GoogleMap.InfoWindowAdapter infoWindows;
        private GoogleMap.OnCameraChangeListener cameraChange;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = made(Marker.class);
            ((Pin) Shadow.extract(marker)).place(this, options);
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected void clear() {
            // Only empties the marker list. The SDK's clear also removes polylines, polygons and
            // other overlays, and the removed markers' own state is left as it was.
            markers.clear();
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            return camera;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            camera = ((Update) Shadow.extract(update)).position;
            CameraPosition moved = camera;
            onMain(() -> {
                if (cameraChange != null) cameraChange.onCameraChange(moved);
            });
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            // Jumps straight to the target like moveCamera, so the camera-change callback is
            // posted at once. The SDK animates over time before reaching the target.
            moveCamera(update);
        }

        @Implementation
        protected Projection getProjection() {
            Projection projection = made(Projection.class);
            ((Screen) Shadow.extract(projection)).camera = camera;
            return projection;
        }

        @Implementation
        protected UiSettings getUiSettings() {
            return settings;
        }

        @Implementation
        protected boolean isMyLocationEnabled() {
            return myLocation;
        }

        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            // Stores the flag with no permission check. The SDK throws SecurityException when
            // location permission has not been granted.
            myLocation = enabled;
        }

        @Implementation
        protected void setLocationSource(LocationSource source) {
            // The source is only stored and is never activated, so no location ever reaches the
            // map. The SDK activates it for the my-location layer.
            locationSource = source;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClick = listener;
        }

        @Implementation
        protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            infoWindowClick = listener;
        }

        @Implementation
        protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            infoWindows = adapter;
        }

        @Implementation
        protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
            cameraChange = listener;
        }

        @Implementation
        protected void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
            // Markers here are never dragged.
        }

        /** The markers on the map, in the order they were added. */
        public List<Marker> markers() {
            return new ArrayList<>(markers);
        }

        /** The user's tap on a marker: unless the listener takes it, the marker's info window opens. */
        public void tap(Marker marker) {
            // When no listener takes the tap, only the info window opens here. The SDK also moves
            // the camera to the marker.
            if (markerClick == null || !markerClick.onMarkerClick(marker)) {
                marker.showInfoWindow();
            }
        }

        /** The user's tap on the open info window of a marker. */
        public void tapInfoWindow(Marker marker) {
            if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker);
        }
    }

    /** A marker keeps what its options gave it; its info window comes from the map's adapter. */
    @Implements(Marker.class)
    public static class Pin {
        @RealObject
        private Marker self;
        private Map map;
        private LatLng position;
        private BitmapDescriptor icon;
        private String title;
        private boolean visible;
        private float zIndex;
        private boolean infoWindowShown;

        void place(Map map, MarkerOptions options) {
            this.map = map;
            position = options.getPosition();
            icon = options.getIcon();
            title = options.getTitle();
            visible = options.isVisible();
            zIndex = options.getZIndex();
        }

        @Implementation
        public int hashCode() {
            return System.identityHashCode(self);
        }

        @Implementation
        public boolean equals(Object other) {
            return other == self;
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng position) {
            this.position = position;
        }

        @Implementation
        protected void setIcon(BitmapDescriptor icon) {
            this.icon = icon;
        }

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected boolean isVisible() {
            return visible;
        }

        @Implementation
        protected void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Implementation
        protected float getZIndex() {
            return zIndex;
        }

        @Implementation
        protected void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        @Implementation
        protected void remove() {
            map.markers.remove(self);
        }

        @Implementation
        protected void showInfoWindow() {
            // Marks the window shown even for a hidden marker, where the SDK does nothing. The
            // adapter is asked for contents only when getInfoWindow gives null.
            infoWindowShown = true;
            if (map.infoWindows != null && map.infoWindows.getInfoWindow(self) == null) {
                map.infoWindows.getInfoContents(self);
            }
        }

        @Implementation
        protected void hideInfoWindow() {
            infoWindowShown = false;
        }

        @Implementation
        protected boolean isInfoWindowShown() {
            return infoWindowShown;
        }
    }

    @Implements(UiSettings.class)
    public static class Controls {
        private boolean gestures = true;
        private boolean zoomControls;
        private boolean compass = true;

        @Implementation
        protected void setAllGesturesEnabled(boolean enabled) {
            gestures = enabled;
        }

        @Implementation
        protected void setZoomControlsEnabled(boolean enabled) {
            zoomControls = enabled;
        }

        @Implementation
        protected void setCompassEnabled(boolean enabled) {
            compass = enabled;
        }

        @Implementation
        protected boolean isScrollGesturesEnabled() {
            return gestures;
        }

        @Implementation
        protected boolean isZoomControlsEnabled() {
            return zoomControls;
        }

        @Implementation
        protected boolean isCompassEnabled() {
            return compass;
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class Camera {
        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            CameraUpdate update = made(CameraUpdate.class);
            ((Update) Shadow.extract(update)).position = position;
            return update;
        }
    }

    @Implements(CameraUpdate.class)
    public static class Update {
        private CameraPosition position;
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class Icons {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap image) {
            return new BitmapDescriptor(ObjectWrapper.wrap(image));
        }
    }

    /** Web Mercator on a map that fills the screen, around the camera's target. */
    @Implements(Projection.class)
    public static class Screen {
        private final DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        private CameraPosition camera;

        private double scale() {
            return 256 * screen.density * Math.pow(2, camera.zoom);
        }

        /** The point's place on the whole world's map at the camera's zoom, in pixels. */
        private double[] world(LatLng point) {
            double sin = Math.sin(Math.toRadians(point.latitude));
            return new double[] {(point.longitude / 360 + 0.5) * scale(),
                    (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale()};
        }

        private LatLng at(double x, double y) {
            double[] centre = world(camera.target);
            double wx = centre[0] + x - screen.widthPixels / 2.0;
            double wy = centre[1] + y - screen.heightPixels / 2.0;
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / scale()) * 2 * Math.PI)) - Math.PI / 2);
            return new LatLng(latitude, (wx / scale() - 0.5) * 360);
        }

        @Implementation
        protected Point toScreenLocation(LatLng point) {
            double[] centre = world(camera.target);
            double[] there = world(point);
            // Bearing and tilt are ignored, and the screen size stands in for the map view's size.
            // The SDK projects through the real view with its bearing and tilt.
            return new Point((int) Math.round(there[0] - centre[0] + screen.widthPixels / 2.0),
                    (int) Math.round(there[1] - centre[1] + screen.heightPixels / 2.0));
        }

        @Implementation
        protected VisibleRegion getVisibleRegion() {
            LatLng nearLeft = at(0, screen.heightPixels);
            LatLng farRight = at(screen.widthPixels, 0);
            return new VisibleRegion(nearLeft, at(screen.widthPixels, screen.heightPixels), at(0, 0), farRight,
                    new LatLngBounds(nearLeft, farRight));
        }
    }

    /** The panorama fragment stands at the position its options give. */
    @Implements(SupportStreetViewPanoramaFragment.class)
    public static class PanoramaFragment {
        @RealObject
        private SupportStreetViewPanoramaFragment fragment;
        private StreetViewPanorama panorama;

        @Implementation
        protected void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
            if (panorama == null) {
                panorama = made(StreetViewPanorama.class);
                StreetViewPanoramaOptions options = fragment.getArguments() == null ? null
                        : fragment.getArguments().getParcelable("StreetViewPanoramaOptions");
                ((Panorama) Shadow.extract(panorama)).position = options == null ? null : options.getPosition();
            }
            onMain(() -> callback.onStreetViewPanoramaReady(panorama));
        }
    }

    /** Imagery is found wherever the panorama stands. */
    @Implements(StreetViewPanorama.class)
    public static class Panorama {
        private LatLng position;

        @Implementation
        protected StreetViewPanoramaLocation getLocation() {
            // Always gives a location with no links once a position is set. The SDK returns null
            // where no imagery exists and lists links to neighbouring panoramas.
            return position == null ? null : new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], position, "stand-in");
        }
    }
}
