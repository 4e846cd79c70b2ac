/*
 * Shows the details of one ATM or branch, identified by the "id" and "type" fragment arguments,
 * above a small static map centred on it. onCreateView stores the type and id, then initViews
 * picks Google or Huawei maps, asks for the map asynchronously, wires the buttons and loads the
 * record from the database on a background thread. loadAtm and loadBranch set pointItem and
 * location, then post to the UI thread to fill in the text and set up any map that arrived before
 * the location was known. The lifecycle overrides forward to the Huawei MapView, which is the only
 * map created by this class.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.UiSettings;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;

import java.util.Locale;
import java.util.Objects;

import atm.Atm;
import branch.Branch;
import app.city.LocationItem;
import app.city.PointType;
import app.database.DatabaseManager;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;

public class PointDetailsFragment extends Fragment implements com.google.android.gms.maps.OnMapReadyCallback, OnMapReadyCallback, RefreshListener {

    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final String TAG = "SingleObjectFragment";

    private View rootView;

    /**
     * Set on the background thread by loadAtm or loadBranch and read on the UI thread by the map
     * callbacks, the click listeners and bindDistance; location stays null until a load finds its
     * record.
     */
    private LocationItem pointItem;
    private PointType pointType;
    private String pointId;
    private Location location;
    /**
     * Holds a map that was delivered while location was still null; setUpPendingMap replays it and
     * clears it once loading has set the location.
     */
    private GoogleMap pendingGoogleMap;
    private HuaweiMap pendingHuaweiMap;

    /**
     * Map state restored in onCreate from "MapViewBundleKey", the key onSaveInstanceState writes
     * to; null on a first start.
     */
    private Bundle savedMapState = null;
    /**
     * Only assigned on the Huawei path of initViews, so the lifecycle methods below check it for
     * null before forwarding.
     */
    private com.huawei.hms.maps.MapView mapView;
    private TextView distanceText;
    private TextView addressText;
    private TextView typeLabel;
    private TextView hoursLabel;
    private TextView phoneLabel;
    private TextView titleText;
    private TextView servicesText;
    private Button routeButton;
    private Button mapButton;
    private Button streetViewButton;

    //new instance
    public static PointDetailsFragment newInstance() {
        return new PointDetailsFragment();
    }

    //map callback
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Google map callback. It reads location, pointType and pointItem; if loadAtm or
        // loadBranch has not set them yet, the map is kept and set up once they are bound.
        if (location == null) {
            pendingGoogleMap = googleMap;
            return;
        }
        // Gestures, zoom controls and the compass are turned off, so the map is a fixed preview at
        // zoom 15 centred on the point.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(15F).build();
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

        MarkerOptions markerOpts = new MarkerOptions();
        markerOpts.position(new LatLng(location.getLatitude(), location.getLongitude()));

        switch(pointType) {
            case Atm:
                // The cast holds because pointItem comes from loadAtm, which initViews only runs
                // when pointType is Atm.
                switch(((Atm) pointItem).getType()) {
                    case Atm:
                        markerOpts.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.marker_atm)));
                        googleMap.addMarker(markerOpts);
                        return;
                    case Deposit:
                        markerOpts.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.marker_deposit)));
                        googleMap.addMarker(markerOpts);
                        return;
                }
                break;
            case Branch:
                markerOpts.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.marker_branch)));
                break;
        }

        googleMap.addMarker(markerOpts);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onMapReady(HuaweiMap huaweiMap) {
        if (location == null) {
            pendingHuaweiMap = huaweiMap;
            return;
        }
        UiSettings settings = huaweiMap.getUiSettings();
        settings.setAllGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);

        com.huawei.hms.maps.model.CameraPosition cameraPosition = new com.huawei.hms.maps.model.CameraPosition.Builder().target(new com.huawei.hms.maps.model.LatLng(location.getLatitude(), location.getLongitude())).zoom(15.0F).build();
        huaweiMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        com.huawei.hms.maps.model.MarkerOptions markerOpts = new com.huawei.hms.maps.model.MarkerOptions();
        markerOpts.position(new com.huawei.hms.maps.model.LatLng(location.getLatitude(), location.getLongitude()));

        switch(pointType) {
            case Atm:
                switch(((Atm) pointItem).getType()) {
                    case Atm:
                        markerOpts.icon(BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.marker_atm)));
                        huaweiMap.addMarker(markerOpts);
                        return;
                    case Deposit:
                        markerOpts.icon(BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.marker_deposit)));
                        huaweiMap.addMarker(markerOpts);
                        return;
                }
                break;
            case Branch:
                markerOpts.icon(BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.marker_branch)));
                break;
        }

        huaweiMap.addMarker(markerOpts);
    }

    //init views
    private void initViews() {
        final RelativeLayout googleLayout = rootView.findViewById(R.id.google_map);
        final RelativeLayout huaweiLayout = rootView.findViewById(R.id.huawei_map);

        // Exactly one map layout is shown; the other is set to GONE.
        if(WebUtils.isGoogleServicesAvailable(getContext())) {
            //set layout visibility
            googleLayout.setVisibility(View.VISIBLE);
            huaweiLayout.setVisibility(View.GONE);

            //init google map
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
            mapFragment.getMapAsync(this);
        } else {
            //set layout visibility
            googleLayout.setVisibility(View.GONE);
            huaweiLayout.setVisibility(View.VISIBLE);

            //init huawei map
            mapView = rootView.findViewById(R.id.huawei_map_container);
            // The MapView gets the bundle saved under "MapViewBundleKey" before the map is
            // requested; the lifecycle overrides keep it in step with the fragment after that.
            mapView.onCreate(savedMapState);
            mapView.getMapAsync(this);
        }

        //init elements
        titleText = rootView.findViewById(R.id.title_text);
        servicesText = rootView.findViewById(R.id.services_text);
        addressText = rootView.findViewById(R.id.address_text);
        distanceText = rootView.findViewById(R.id.distance_text);
        typeLabel = rootView.findViewById(R.id.address_label);
        hoursLabel = rootView.findViewById(R.id.working_hours_label);
        phoneLabel = rootView.findViewById(R.id.phone_label);
        mapButton = rootView.findViewById(R.id.map_button);
        routeButton = rootView.findViewById(R.id.route_button);
        streetViewButton = rootView.findViewById(R.id.street_button);

        //hide street view button if we don't have google services available
        if(!WebUtils.isGoogleServicesAvailable(getContext())) {
            streetViewButton.setVisibility(View.GONE);
        }

        //apply typeface
        applyTypefaces();

        //bind atm/branch details
        switch(pointType) {
            case Atm:
                AsyncTask.execute(this::loadAtm);
                break;
            case Branch:
                AsyncTask.execute(this::loadBranch);
                break;
        }

        //hook up buttons
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment mapFragment = getMapFragment(PointDetailsFragment.this);
                if (mapFragment instanceof MapsFragment2) {
                    ((MapsFragment2) mapFragment).moveCameraToLocation(new LatLng(getLocation(PointDetailsFragment.this).getLatitude(), getLocation(PointDetailsFragment.this).getLongitude()));
                } else if (mapFragment instanceof MapsFragment) {
                    ((MapsFragment) mapFragment).showLocationInMap(new com.huawei.hms.maps.model.LatLng(getLocation(PointDetailsFragment.this).getLatitude(), getLocation(PointDetailsFragment.this).getLongitude()));
                }

                // POP_BACK_STACK_INCLUSIVE removes every back-stack entry down to and including
                // the one named "tag_maps".
                getActivity().getSupportFragmentManager().popBackStack("tag_maps", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        routeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                // The route's starting point is the user's last known location, taken from
                // whichever maps fragment findMapFragment returns; if there is none, or it has no
                // location, an error toast is shown.
                if(AppContext.getInstance().isNetworkAvailable()) {
                    Fragment mapFragment = getMapFragment(PointDetailsFragment.this);
                    Location location;

                    if (mapFragment instanceof MapsFragment2) {
                        location = MapsFragment2.getLastLocation();
                    } else if (mapFragment instanceof MapsFragment) {
                        location = MapsFragment.getCurrentLocation();
                    } else {
                        location = null;
                    }

                    if (location != null) {
                        Intent intent;

                        // The URL is the localized prefix, then "lat,lng" of the user, then
                        // "&daddr=" and "lat,lng" of the point. For example, origin 54.68,25.28
                        // and point 54.69,25.27 append "54.68,25.28&daddr=54.69,25.27" to the
                        // prefix.
                        if (WebUtils.isGoogleServicesAvailable(getContext())) {
                            String path = AppContext.getInstance().getLocalizedText(R.string.google_intent_navigation);
                            path += location.getLatitude() + "," + location.getLongitude();
                            path += "&daddr=" + getLocation(PointDetailsFragment.this).getLatitude() + "," + getLocation(PointDetailsFragment.this).getLongitude();

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                            // With Google services available, the intent is aimed at the Google
                            // Maps activity by package and class name.
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        } else {
                            String path = AppContext.getInstance().getLocalizedText(R.string.huawei_intent_navigation);
                            path += location.getLatitude() + "," + location.getLongitude();
                            path += "&daddr=" + getLocation(PointDetailsFragment.this).getLatitude() + "," + getLocation(PointDetailsFragment.this).getLongitude();

                            Uri gmmIntentUri = Uri.parse(path);
                            intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        }

                        // If the activity cannot be started: without Google services, a browser
                        // URL built the same way is tried next. If that also fails, or if Google
                        // services are available, openLocationInMaps sends a generic geo: intent.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            if (!WebUtils.isGoogleServicesAvailable(getContext())) {
                                try {
                                    String secondPath = AppContext.getInstance().getLocalizedText(R.string.huawei_browser_navigation);
                                    secondPath += location.getLatitude() + "," + location.getLongitude();
                                    secondPath += "&daddr=" + getLocation(PointDetailsFragment.this).getLatitude() + "," + getLocation(PointDetailsFragment.this).getLongitude();

                                    Uri secondIntentUri = Uri.parse(secondPath);
                                    Intent secondIntent = new Intent(Intent.ACTION_VIEW, secondIntentUri);
                                    startActivity(secondIntent);
                                } catch (Exception secondException) {
                                    openLocationInMapsSafely(PointDetailsFragment.this);
                                }
                            } else {
                                openLocationInMapsSafely(PointDetailsFragment.this);
                            }
                        }
                    } else {
                        //show error message
                        ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.message_user_location_error, 2);
                    }
                } else {
                    ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.message_no_internet_connection_error, 2);
                }
            }
        });

        streetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppContext.getInstance().isNetworkAvailable()) {
                    // The "latitude" and "longitude" keys are the ones
                    // StreetViewFragment.onCreateView reads.
                    StreetViewFragment fragment = new StreetViewFragment();
                    Bundle args = new Bundle();
                    args.putDouble("latitude", getLocation(PointDetailsFragment.this).getLatitude());
                    args.putDouble("longitude", getLocation(PointDetailsFragment.this).getLongitude());

                    ((MainActivity) getActivity()).showFragment(fragment, args, 2);
                } else {
                    ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.message_street_view_connection_error, 2);
                }
            }
        });

        //append distance
        if(MapsFragment2.getLastLocation() != null) {
            try {
                float distanceMeters = location.distanceTo(MapsFragment2.getLastLocation());
                // For example, 2345 m becomes 2.345 km, and "%.1f" turns that into "2.3 km".
                // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
                float distanceKm = distanceMeters / 1000.0F;
                String formatedDistance = String.format(Locale.ENGLISH, "%.1f", distanceKm);
                distanceText.setText(formatedDistance + " km");
            } catch(Exception ignored) {

            }
        }
    }

    /**
     * Runs on the UI thread. The text is bound first, then any pending map is replayed, which now
     * passes the null check because loadAtm set location before posting.
     */
    private void showAtmDetails(final Atm atm) {
        this.bindAtmDetails(atm);
        setUpPendingMap();
    }

    /**
     * Each pending field is cleared before the replay, so a map is set up once even if this runs
     * again.
     */
    private void setUpPendingMap() {
        if (pendingGoogleMap != null) {
            GoogleMap map = pendingGoogleMap;
            pendingGoogleMap = null;
            onMapReady(map);
        }
        if (pendingHuaweiMap != null) {
            HuaweiMap map = pendingHuaweiMap;
            pendingHuaweiMap = null;
            onMapReady(map);
        }
    }

    /**
     * Runs on a background thread. If there is no ATM with this id, nothing is bound and any map
     * stays pending. If the fragment has no activity by the time the query returns, the UI update
     * is skipped.
     */
    private void loadAtm() {
        Atm atm = DatabaseManager.getInstance().getReadStore().findById(pointId);

        if (atm == null) return;

        pointItem = atm;
        location = atm.getLocation();

        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> showAtmDetails(atm));
    }

    private void showBranchDetails(final Branch branch) {
        this.bindBranchDetails(branch);
        setUpPendingMap();
    }

    /**
     * Same flow as loadAtm, but reads the branch through getWriteStore().getById.
     */
    private void loadBranch() {
        Branch branch = DatabaseManager.getInstance().getWriteStore().getById(pointId);

        if(branch == null) return;

        pointItem = branch;
        location = branch.getLocation();

        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> showBranchDetails(branch));
    }

    /**
     * Opens a geo: URI with the point as the query, for example "geo:0,0?q=54.69,25.27". If no
     * activity can be started, a toast is shown instead.
     */
    private void openLocationInMaps() {
        try {
            String place = "geo:0,0?q=" + location.getLatitude() + "," + location.getLongitude();

            Uri myUri = Uri.parse(place);
            Intent i = new Intent(Intent.ACTION_VIEW, myUri);
            startActivity(i);
        } catch (Exception e3) {
            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.message_no_marker_data, 2);
        }
    }

    /**
     * Must run after the views are found in initViews: text views get the regular typeface and the
     * three buttons get the bold one.
     */
    private void applyTypefaces() {
        addressText.setTypeface(FontManager.getInstance().getRegularTypeface());
        titleText.setTypeface(FontManager.getInstance().getRegularTypeface());
        servicesText.setTypeface(FontManager.getInstance().getRegularTypeface());
        distanceText.setTypeface(FontManager.getInstance().getRegularTypeface());
        typeLabel.setTypeface(FontManager.getInstance().getRegularTypeface());
        hoursLabel.setTypeface(FontManager.getInstance().getRegularTypeface());
        phoneLabel.setTypeface(FontManager.getInstance().getRegularTypeface());
        mapButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        routeButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        streetViewButton.setTypeface(FontManager.getInstance().getBoldTypeface());
    }

    /**
     * The title is prefixed with the localized ATM or deposit title and a comma; any other subtype
     * shows only the label. Distance is reset to "-" and replaced by bindDistance only when both
     * locations are known.
     */
    private void bindAtmDetails(Atm data) {
        switch(data.getType()) {
            case Atm:
                titleText.setText(AppContext.getInstance().getLocalizedText(R.string.pin_atm_title) + ", " + data.getLabel());
                break;
            case Deposit:
                titleText.setText(AppContext.getInstance().getLocalizedText(R.string.pin_deposit_title) + ", " + data.getLabel());
                break;
            default:
                titleText.setText(data.getLabel());
                break;
        }

        addressText.setText(data.getAddress() + ", " + data.getCity());
        // The opening hours are turned into text by the opening-hours object, given the localized
        // Monday and closed strings.
        servicesText.setText(data.getOpeningHours().toDisplayText(AppContext.getInstance().getLocalizedText(R.string.current_monday), AppContext.getInstance().getLocalizedText(R.string.general_closed)));
        distanceText.setText("-");
        bindDistance();
    }

    /**
     * Same binding as bindAtmDetails, except the title is the plain label.
     */
    private void bindBranchDetails(Branch data) {
        titleText.setText(data.getLabel());
        addressText.setText(data.getAddress() + ", " + data.getCity());
        servicesText.setText(data.getOpeningHours().toDisplayText(AppContext.getInstance().getLocalizedText(R.string.current_monday), AppContext.getInstance().getLocalizedText(R.string.general_closed)));
        distanceText.setText("-");
        bindDistance();
    }

    /**
     * Uses the last location known to MapsFragment2; if either location is missing, the "-" set by
     * the caller stays.
     */
    private void bindDistance() {
        if (location != null && MapsFragment2.getLastLocation() != null) {
            float distanceKm = location.distanceTo(MapsFragment2.getLastLocation()) / 1000.0F;
            distanceText.setText(String.format(Locale.ENGLISH, "%.1f", distanceKm) + " km");
        }
    }

    //refresh callback
    @Override
    public void onRefresh() {
        // A missing activity or one that is not a MainActivity makes the cast or call fail, and
        // that exception is ignored.
        try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.pin_details_title), "");
        } catch (Exception ignored) {
        }
    }

    //bind labels
    public void bindLabels() {
        //bind main activity title
        try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.pin_details_title), "");
        } catch (Exception ignored) {

        }

        //bind labels
        typeLabel.setText(AppContext.getInstance().getLocalizedText(R.string.pin_address_label));
        hoursLabel.setText(AppContext.getInstance().getLocalizedText(R.string.general_working_hours_label));
        phoneLabel.setText(AppContext.getInstance().getLocalizedText(R.string.pin_phone_number_label));
        routeButton.setText(AppContext.getInstance().getLocalizedText(R.string.general_navigation_label));
        mapButton.setText(AppContext.getInstance().getLocalizedText(R.string.general_map_label));
        streetViewButton.setText(AppContext.getInstance().getLocalizedText(R.string.general_street_view_label));
    }

    //fragment implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            savedMapState = savedInstanceState.getBundle("MapViewBundleKey");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the app is in the foreground, a zero-length animation makes the transition
        // instant; otherwise the default animation is used.
        if(AppContext.isInForeground()) {
            Animation animation = new Animation() {};
            animation.setDuration(0);
            return animation;
        }

        Animation superAnimation = super.onCreateAnimation(transit, enter, nextAnim);
        return superAnimation;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_single_object, container, false);

        //get arguments
        final String id = getArguments().getString("id");
        final String type = getArguments().getString("type");

        //select type
        if(Objects.equals(type, PointType.Atm.name())) {
            pointType = PointType.Atm;
        } else if(Objects.equals(type, PointType.Branch.name())) {
            pointType = PointType.Branch;
        }

        //save id
        this.pointId = id;

        //init views
        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            // Reuses any bundle already stored under the key, or stores a new one first, so the
            // MapView writes its state into a bundle that outState keeps.
            Bundle mapState = outState.getBundle("MapViewBundleKey");
            if (mapState == null) {
                mapState = new Bundle();
                outState.putBundle("MapViewBundleKey", mapState);
            }
            mapView.onSaveInstanceState(mapState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindLabels();
    }

    //getters and setters
    static Location getLocation(final PointDetailsFragment f) {
        return f.location;
    }

    static Fragment getMapFragment(PointDetailsFragment f) {
        return f.findMapFragment();
    }

    static void openLocationInMapsSafely(PointDetailsFragment f) {
        f.openLocationInMaps();
    }

    //utils
    private Fragment findMapFragment() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getFragments().size(); i++) {
            Fragment fragment = getActivity().getSupportFragmentManager().getFragments().get(i);

            if(fragment instanceof MapsFragment2) {
                return fragment;
            } else if(fragment instanceof MapsFragment) {
                return fragment;
            }
        }

        return null;
    }
}
