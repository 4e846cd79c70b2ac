/*
 * Shows bank branches, ATMs and deposit machines either as markers on an HMS map or as a
 * searchable place list, switched by a radio group. When the view is created it may first ask a
 * remote version feed whether newer data exists (if the data is older than 15 days or the last
 * import failed). UpdateCheckTask compares dates and can offer DataImportTask, which rewrites the
 * local stores. Both paths end in initMapView and setupMap, which wait for the map, load markers
 * from the database off the UI thread and unlock the filter controls. The show* flags come from
 * AppUserSettings, and each mode's *Applied flags record what it last rendered, so switching modes
 * reloads only when the filters differ. Location fixes are kept in static fields read by
 * getCurrentLocation and are passed to the map, for which this fragment is the LocationSource.
 */
package lt.lanlelin.luminor.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.LocationSource;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.model.BitmapDescriptor;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import atm.Atm;
import atm.AtmType;
import branch.Branch;
import branch.BranchType;
import app.database.DatabaseHandler;
import app.database.DatabaseManager;
import app.city.City;
import app.city.LocationItem;
import app.user.AppUserSettings;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.PlaceListAdapter;
import lt.lanlelin.luminor.custom.MapWrapperLayout;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.custom.TouchHighlightListener;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.MapsParser;
import lt.lanlelin.luminor.xmlparsers.UpdatesParser;

import org.xmlpull.v1.XmlPullParserException;

public class MapsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, LocationSource, MapFilterDialogFragment.FilterChangeListener, AdapterView.OnItemClickListener, View.OnTouchListener, RefreshListener
{
    private static final boolean DEBUG_ENABLED = false;
    private static final String TAG = "MapsFragment";
    private static final String MAPVIEW_BUNDLE_KEY = "MAPVIEW_BUNDLE_KEY";
    /**
     * Request code checked in onRequestPermissionsResult; only a result carrying this code starts
     * location updates.
     */
    private static final int PERMISSIONSREQUESTCODE = 22;
    /**
     * Map view state read from the saved bundle in onCreate and handed to mapView.onCreate when
     * setupMap first runs; null on a fresh start.
     */
    private Bundle mapViewSavedInstanceState = null;
    /**
     * checkForUpdate starts nothing while this task or updateCheckTask is RUNNING; both are set
     * back to null in their onPostExecute.
     */
    private DataImportTask dataImportTask = null;
    private UpdateCheckTask updateCheckTask = null;
    /**
     * True while a data import runs; refreshMarkers and showMapMode keep the loading overlay
     * visible while it is set, and DataImportTask.onPostExecute clears it.
     */
    private boolean loading = false;
    private boolean initialized = false;
    /**
     * Listener the map hands over in activate; the location callback forwards fixes only while it
     * is non-null.
     */
    private OnLocationChangedListener mListener = null;
    private FusedLocationProviderClient locationClient;
    private MapView mapView;
    /**
     * Null until onMapReady assigns it; setupMap requests a map only while it is null, and
     * onCreateView resets it together with mapView.
     */
    protected HuaweiMap map;
    private List<City> citySearchResults = null;
    private List<Branch> branchList = null;
    private List<Atm> atmList = null;
    private CitySearchTask searchTask = null;
    /**
     * When false, CitySearchTask neither queries nor replaces the adapter. Text edits and a filter
     * mismatch in startTextSearch set it, and CitySearchTask clears it after showing new results.
     */
    private boolean filtersChanged;
    /**
     * Static, so shared by every instance; it stays true until the first real fix arrives, and
     * onDestroy sets it back.
     */
    private static boolean firstLocation = true;
    /**
     * Latest fix from the location callback, or the fixed fallback position set in setupMap when
     * there is none yet.
     */
    private static Location lastLocation;
    private RadioGroup filterGroup;
    private PlaceListAdapter cityAdapter = null;
    private RadioButton mapModeButton;
    private RadioButton listModeButton;
    /**
     * Current filter, read from AppUserSettings in onCreateView and onFilterChanged; showClosed is
     * loaded from the "working now" setting.
     */
    private boolean showBranches;
    private boolean showAtms;
    private boolean showDeposits;
    private boolean showClosed;
    /**
     * Each mode keeps an *Applied copy of the filter it last rendered; showMapMode and
     * startTextSearch compare it with the show* flags to decide whether to reload.
     */
    private boolean mapAppliedBranches;
    private boolean mapRequestedBranches;
    private boolean listAppliedBranches;
    private boolean listRequestedBranches;
    private boolean mapAppliedAtms;
    private boolean mapRequestedAtms;
    private boolean listAppliedAtms;
    private boolean listRequestedAtms;
    private boolean mapAppliedDeposits;
    private boolean mapRequestedDeposits;
    private boolean listAppliedDeposits;
    private boolean listRequestedDeposits;
    private boolean mapAppliedClosed;
    private boolean mapRequestedClosed;
    private boolean listAppliedClosed;
    private boolean listRequestedClosed;
    private MapWrapperLayout mapWrapper;
    private LinearLayout listLayout;
    private EditText searchEditText;
    private RelativeLayout cityPanel;
    private ListView cityListView;
    private LinearLayout filterLayout;
    private TextView statusText;
    private ViewGroup infoWindowView;
    private TextView infoTitle;
    private TextView infoSubtitle;
    /**
     * Marker whose data fills the shared info window; set by a click on a clusterable marker and
     * by the info window adapter, cleared by clicks on other markers.
     */
    private Marker selectedMarker;
    private TextView infoDetails;
    private TextView hintText;
    /**
     * Built in onMapReady; refreshMarkers uses them, so they must exist before any markers are
     * drawn.
     */
    private BitmapDescriptor branchIcon;
    private BitmapDescriptor atmIcon;
    private BitmapDescriptor depositIcon;
    private RelativeLayout progressLayout;
    private RelativeLayout loadingOverlay;
    private FrameLayout mapContainer;
    private View rootView;

    private LocationRequest locationRequest;

    private float density;
    /**
     * Created in setupMapListeners; startTextSearch disables it in list mode and showMapMode
     * enables it again.
     */
    private TouchHighlightListener infoWindowTouchListener;
    private LinearLayout infoContainer;

    public MapsFragment()
    {
    }


    /**
     * Registered only between onResume and onPause. Type 1 is what DataImportTask sends after a
     * successful import; any other or missing type (read as -1) is ignored.
     */
    BroadcastReceiver taskCompletedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getIntExtra("background_task_type", -1))
            {
                case 1:
                    checkForUpdate();
                    break;
            }
        }
    };

    // Location calback
    LocationCallback locationCallback = new LocationCallback()
    {
        // Runs on the main thread because updates are requested with the main looper, so it can
        // move the camera directly.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                // Only the first fix moves the camera there; later fixes just update the stored
                // location and the map's location dot.
                if (firstLocation)
                {
                    animateToLatLng(new LatLng(locationResult.getLastLocation().getLatitude(),
                            locationResult.getLastLocation().getLongitude()));
                }

                firstLocation = false;

                // Copied into a new Location, which getCurrentLocation then returns and the map
                // listener receives.
                lastLocation = new Location(locationResult.getLastLocation());

                if (mListener != null)
                {
                    // Send location update to Huawei Maps
                    mListener.onLocationChanged(lastLocation);
                }
            }
        }
    };

    /**
     * Runs on the UI thread: it clears the map and redraws markers from branchList and atmList
     * according to the show* flags. Each group has its own try block, so a failure in one still
     * lets the next group draw.
     */
    void refreshMarkers()
    {
        System.currentTimeMillis();
        // One options object is reused, and each addMarker reads its current settings, so every
        // pass sets position and icon again. Branches are added before the ATM loop calls
        // clusterable(true), so they keep the options' initial clusterable value; reordering the
        // loops changes how clicks are handled in setupMapListeners.
        MarkerOptions marker = new MarkerOptions();
        try
        {
            map.clear();
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        try
        {
            if (showBranches && branchList != null)
            {
                for (Branch b : branchList)
                {
                    marker.icon(branchIcon).position(new LatLng(b.getLatitude(), b.getLongitude()));
                    // The model object is kept as the tag; the info window adapter, refreshTexts
                    // and openMarkerDetails cast it back to LocationItem.
                    map.addMarker(marker).setTag(b);
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        try
        {
            if ((showAtms || showDeposits) && atmList != null)
            {
                for (Atm a : atmList)
                {
                    marker.position(new LatLng(a.getLocation().getLatitude(), a.getLocation().getLongitude()));
                    // The type picks the icon and the flag that governs it; with showAtms false
                    // and showDeposits true the loop still runs but only Deposit entries are
                    // added.
                    switch (a.getType())
                    {
                        case Atm:
                            if (showAtms)
                            {
                                marker.icon(atmIcon).clusterable(true);
                                map.addMarker(marker).setTag(a);
                            }
                            break;
                        case Deposit:
                            if (showDeposits)
                            {
                                marker.icon(depositIcon).clusterable(true);
                                map.addMarker(marker).setTag(a);
                            }
                            break;
                    }
                }
            }
            map.setMarkersClustering(true);
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        System.currentTimeMillis();
        // While an import runs the overlay stays; DataImportTask.onPostExecute redraws later and
        // showMapMode or refreshMarkers hides it then.
        if (!loading)
        {
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while mapView is null: a worker thread waits 1.5 s, binds mapView from the root
     * view, waits another 0.5 s and then runs setupMap on the UI thread. Called from
     * checkForUpdate when no check is due and from UpdateCheckTask.onPostExecute.
     */
    private void initMapView()
    {
        if (mapView == null)
        {
            // Look up the map view after a delay, then set it up on the UI thread
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(1500);
                        mapView = rootView.findViewById(R.id.mapContainer);
                        Thread.sleep(500);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    setupMap();
                                }
                                catch (Exception e)
                                {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns null until a real fix has arrived, even when setupMap has already placed the
     * fallback position in lastLocation; onHmsRelease passes that null on, and openNavigation
     * shows a location error.
     */
    public static Location getCurrentLocation()
    {
        if (firstLocation)
        {
            return null;
        }

        return lastLocation;
    }

    private void shrinkMapContainer()
    {
        if (mapContainer != null)
        {
            mapContainer.getLayoutParams().height = 1;
            mapContainer.getLayoutParams().width = 1;
            mapContainer.invalidate();
            mapContainer.postInvalidate();
            mapContainer.requestLayout();
        }
    }

    /**
     * Uses map, so it must run after onMapReady has assigned it; setupMapListeners calls it from
     * there.
     */
    private void setupLocationUpdates()
    {
        // Init Fused Location Provider client
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());

        // Init location update request
        locationRequest = new LocationRequest();
        // 10000 ms, so a fix every 10 seconds at high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        // Check location permissions
        if (AppContext.getInstance().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            if (map.isMyLocationEnabled() == false)
            {
                map.setMyLocationEnabled(true);
            }

            // Delivered on the main looper, so the callback may touch the map and views directly.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
        else
        {
            // Request permissions
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            // The answer arrives in onRequestPermissionsResult with this request code, which then
            // starts the updates that were skipped here.
            this.requestPermissions(permissions, PERMISSIONSREQUESTCODE);
        }
        // Set whether or not permission was granted; the map then calls activate, which supplies
        // mListener.
        map.setLocationSource(this);
    }

    @SuppressLint("NewApi")
    private void initViews()
    {
        mapWrapper = rootView.findViewById(R.id.map_wrapper);
        mapContainer = rootView.findViewById(R.id.mapContainer);
        cityListView = rootView.findViewById(R.id.placeSearchList);
        cityListView.setOnTouchListener(this);
        cityPanel = rootView.findViewById(R.id.list_view_panel);
        statusText = rootView.findViewById(R.id.statusText);
        filterLayout = rootView.findViewById(R.id.filterLayout);
        filterLayout.setClickable(false);
        filterLayout.setEnabled(false);
        filterGroup = rootView.findViewById(R.id.radioGroupSwitch);
        filterGroup.setOnCheckedChangeListener(this);
        filterGroup.setAlpha(0.5f);
        filterLayout.setAlpha(0.5f);
        mapModeButton = rootView.findViewById(R.id.MapModeButton);
        listModeButton = rootView.findViewById(R.id.ListModeButton);
        listModeButton.setEnabled(false);
        mapModeButton.setEnabled(false);
        progressLayout = rootView.findViewById(R.id.list_loading_panel);
        // The list spinner is visible until onMapReady hides it.
        progressLayout.setVisibility(View.VISIBLE);
        loadingOverlay = rootView.findViewById(R.id.loadingPanel);
        filterLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The fragment is passed in as the listener, so the dialog reports changes back
                // through onFilterChanged.
                MapFilterDialogFragment mf = new MapFilterDialogFragment(MapsFragment.this);
                mf.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenTheme);
                mf.show(getActivity().getSupportFragmentManager(), "MapFilterDialogFragment");
            }
        });
        listLayout = rootView.findViewById(R.id.listLayout);
        searchEditText = rootView.findViewById(R.id.editSearch);
        searchEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit forces a new query even when the filters are unchanged, because
                // filtersChanged is otherwise false after a finished search; it also switches the
                // screen into list mode.
                MapsFragment.this.filtersChanged = true;
                startTextSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
        applyTypefaceSearch();
        // Inflated once with no parent; getInfoWindow refills and returns this same view for every
        // marker.
        infoWindowView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.info_window, null);
        infoTitle = infoWindowView.findViewById(R.id.titleText);
        infoSubtitle = infoWindowView.findViewById(R.id.subtitleText);
        // Half the screen width in pixels, for example 540 on a 1080-pixel-wide display.
        infoSubtitle.setMinimumWidth(getResources().getDisplayMetrics().widthPixels / 2);
        infoDetails = infoWindowView.findViewById(R.id.detailsText);
        infoContainer = infoWindowView.findViewById(R.id.infoWindowLayout);
        hintText = infoWindowView.findViewById(R.id.additionalHintText);
        // Needs the info window views and both mode buttons bound above.
        applyTypefaces();
    }

    /**
     * Runs on a worker thread started by onFilterChanged: the database read happens here and the
     * redraw is posted to the UI thread through MarkerRefreshRunnable. Errors while posting, such
     * as having no activity, are dropped without logging.
     */
    private void loadMarkersAndShow()
    {
        loadMarkersFromDatabase();
        try
        {
            getActivity().runOnUiThread(new MarkerRefreshRunnable(MapsFragment.this));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Called on an info window click and acts only for markers that are not clusterable. It passes
     * the tag's id and the name of its location type to PointDetailsFragment; a failed cast or a
     * null tag is logged.
     */
    private void openMarkerDetails(Marker m)
    {
        if (!m.isClusterable())
        {
            try
            {
                LocationItem loc = (LocationItem) m.getTag();
                PointDetailsFragment pf = new PointDetailsFragment();
                Bundle b = new Bundle();
                b.putString("id", loc.getId());
                b.putString("type", loc.getLocationType().name());
                ((MainActivity) getActivity()).showFragment(pf, b, 2);
            }
            catch (Exception e)
            {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Whole days between the stored check date and now, truncated, must exceed the limit. With
     * days = 15, a gap of 15 days 23 hours gives 15 and returns false, while 16 days returns true.
     * An empty or unparsable stored date returns true, so a check happens.
     */
    private boolean isDataOlderThanDays(int days)
    {
        if (AppUserSettings.getInstance().getMapsLastUpdateCheckDate().contentEquals(""))
        {
            return true;
        }
        else
        {
            try
            {
                // Must match the pattern checkForUpdate uses when it writes the check date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date lastDate = sdf.parse(AppUserSettings.getInstance().getMapsLastUpdateCheckDate());
                Date currentDate = Calendar.getInstance().getTime();
                long difference = currentDate.getTime() - lastDate.getTime();
                long diffDays = TimeUnit.MILLISECONDS.toDays(difference);
                return (diffDays > days);
            }
            catch (ParseException e)
            {
                return true;
            }
        }
    }

    /**
     * Parses the whole feed before touching the stores, so a download or parse error leaves the
     * old data in place. Errors are logged here and rethrown as IOException, so the caller sees
     * the failed import.
     */
    private void importLocationsXml(String url) throws XmlPullParserException, IOException
    {
        MapsParser parser = new MapsParser();
        InputStream stream = null;

        try
        {
            // Set so onViewCreated does not start another check while this runs; both the catch
            // and the finally clear it again.
            AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(true);
            stream = WebUtils.openStream(AppContext.getInstance().getLocalizedText(R.string.mapsListURL));
            parser.parse(stream);

            // ATMs go into the read store and branches into the write store;
            // loadMarkersFromDatabase reads them back from the same stores, so the pairing must
            // stay in step.
            DatabaseManager.getInstance().getReadStore().deleteAll();
            DatabaseManager.getInstance().getReadStore().insertAll(parser.getAtms());

            DatabaseManager.getInstance().getWriteStore().deleteAll();
            DatabaseManager.getInstance().getWriteStore().insertAll(parser.getBranches());
        }
        catch (Exception e)
        {
            AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
            ErrorLogger.getInstance().logError(e);
            throw new IOException(e);
        }
        finally
        {
            if (stream != null)
            {
                stream.close();
            }
            parser.clear();
            AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
        }
    }

    /**
     * Fetches the update feed and reads its "bank_network" entry. It returns true when that entry
     * is non-empty and either no local update date is stored or the local date is earlier. Equal
     * dates, an empty entry or any error inside the try give false. It sets the in-progress flag,
     * which UpdateCheckTask.onPostExecute or the dialog's cancel listener clears.
     */
    private boolean isUpdateNeeded(String url) throws XmlPullParserException, IOException
    {
        UpdatesParser parser = new UpdatesParser();
        String remoteVerStr = "";
        InputStream stream = null;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(true);
        String currentVerStr = AppUserSettings.getInstance().getMapsLastUpdateDate();

        // Every exception inside the try is logged and swallowed; only closing the stream in the
        // finally can throw to the caller.
        try
        {
            stream = WebUtils.openStream(url);

            parser.parse(stream);
            remoteVerStr = parser.getUpdateText("bank_network");
            if (!remoteVerStr.contentEquals(""))
            {
                if (currentVerStr.contentEquals(""))
                {
                    return true;
                }
                else
                {
                    // Both strings are parsed with the same pattern; a remote date in another
                    // format throws ParseException, which is caught and leads to false.
                    Date dt1 = sdf.parse(currentVerStr);
                    Date dt2 = sdf.parse(remoteVerStr);
                    if (dt1.compareTo(dt2) < 0)
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        finally
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        return false;
    }

    /**
     * A remote check starts only with network access and either data older than 15 days or a
     * failed last import, and only when no check or import is running. Otherwise the map is set up
     * directly. For example, with the network up and the last check 20 days ago, a check starts
     * and UpdateCheckTask.onPostExecute later calls initMapView.
     */
    private void checkForUpdate()
    {
        if (AppContext.getInstance().isNetworkAvailable() && (isDataOlderThanDays(15) || AppUserSettings.getInstance().getMapsLastUpdateFailed()))
        {
            if (updateCheckTask == null || updateCheckTask.getStatus() != AsyncTask.Status.RUNNING)
            {
                if (dataImportTask == null || dataImportTask.getStatus() != AsyncTask.Status.RUNNING)
                {
                    Date currentDate = Calendar.getInstance().getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String formattedDate = sdf.format(currentDate);

                    // The stamp is saved before the task runs, so calls within the next 15 days
                    // skip the remote check unless the import-failed flag is set.
                    AppUserSettings.getInstance().setMapsLastUpdateCheckDate(formattedDate);

                    updateCheckTask = new UpdateCheckTask();
                    // Without an activity the task is created but never executed, so its status
                    // stays PENDING and a later call may replace it.
                    if (getActivity() != null)
                    {
                        updateCheckTask.execute(AppContext.getInstance().getLocalizedText(R.string.mapsVersionURL));
                    }
                }
            }
        }
        else
        {
            initMapView();
        }
    }

    /**
     * Runs on CitySearchTask's worker thread. Lower-casing with Locale.ENGLISH keeps the query
     * independent of the device locale, for example a Turkish dotless i. The results are sorted by
     * City's natural order.
     */
    private void searchLocations(String search)
    {
        // Reset first, so that if the query throws the results stay null and onPostExecute shows
        // an empty list instead.
        citySearchResults = null;
        List<AtmType> atmTypes = new ArrayList<>();
        if (showAtms) atmTypes.add(AtmType.Atm);
        if (showDeposits) atmTypes.add(AtmType.Deposit);
        List<BranchType> branchTypes = new ArrayList<>();
        if (showBranches) branchTypes.add(BranchType.Branch);

        citySearchResults = DatabaseManager.getInstance().getCacheStore().getAddresses(
                search.toLowerCase(Locale.ENGLISH), atmTypes, branchTypes, showClosed);
        Collections.sort(citySearchResults);
    }

    /**
     * Called on worker threads; it replaces branchList and atmList and passes showClosed to both
     * queries. If the second query throws, branchList is already new while atmList keeps its old
     * value.
     */
    private void loadMarkersFromDatabase()
    {
        try
        {
            System.currentTimeMillis();
            new DatabaseHandler(getActivity().getApplicationContext());
            branchList = DatabaseManager.getInstance().getWriteStore().getAll(showClosed);
            for (int i = 0; i < branchList.size(); i++)
            {
                Log.d(TAG, "readItemsFromDatabase: " + branchList.get(i).getLabel());
            }
            atmList = DatabaseManager.getInstance().getReadStore().findAll(showClosed);
            System.currentTimeMillis();
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
    }

    private void applyTypefaceSearch()
    {
        searchEditText.setTypeface(FontManager.getInstance().getRegularTypeface());
        statusText.setTypeface(FontManager.getInstance().getRegularTypeface());
    }

    private void applyTypefaces()
    {
        infoTitle.setTypeface(FontManager.getInstance().getRegularTypeface());
        infoSubtitle.setTypeface(FontManager.getInstance().getRegularTypeface());
        infoDetails.setTypeface(FontManager.getInstance().getRegularTypeface());
        hintText.setTypeface(FontManager.getInstance().getBoldTypeface());
        mapModeButton.setTypeface(FontManager.getInstance().getBoldTypeface());
        listModeButton.setTypeface(FontManager.getInstance().getBoldTypeface());
    }

    @SuppressLint("NewApi")
    private void setupMap()
    {
        // Builds the map only once per mapView: onCreate with the restored state, then an async
        // request. Everything else runs in onMapReady on the UI thread.
        try
        {
            if (map == null)
            {
                mapView.onCreate(mapViewSavedInstanceState);
                mapView.getMapAsync(new OnMapReadyCallback()
                {

                    @Override
                    public void onMapReady(HuaweiMap huaweiMap)
                    {
                        map = huaweiMap;
                        if (map != null)
                        {
                            // The icons must exist before refreshMarkers runs later in this
                            // callback.
                            branchIcon = BitmapDescriptorFactory.fromBitmap(
                                    WebUtils.drawableToBitmap(
                                            getContext(),
                                            R.drawable.branch));
                            atmIcon = BitmapDescriptorFactory.fromBitmap(
                                    WebUtils.drawableToBitmap(
                                            getContext(),
                                            R.drawable.atm));
                            depositIcon = BitmapDescriptorFactory.fromBitmap(
                                    WebUtils.drawableToBitmap(
                                            getContext(),
                                            R.drawable.deposit));

                            // Also starts location updates, which need map assigned.
                            setupMapListeners();

                            map.getUiSettings().setZoomControlsEnabled(false);
                            map.getUiSettings().setMyLocationButtonEnabled(false);
                            map.getUiSettings().setCompassEnabled(false);

                            mapContainer.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                            // With no fix yet, the first camera uses fixed fallback coordinates;
                            // firstLocation stays true, so getCurrentLocation still returns null
                            // and the first real fix animates the camera there.
                            if (lastLocation == null)
                            {
                                lastLocation = new Location("Vilnius city");
                                lastLocation.setLatitude(54.6872);
                                lastLocation.setLongitude(25.2797);
                            }

                            // Zoom 17 for the opening view; the first real fix moves to zoom 13
                            // through animateToLatLng.
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))      // Sets the center of the map to location user
                                    .zoom(17)                   // Sets the zoom
                                    .bearing(0)
                                    .tilt(0)
                                    .build();                   // Creates a CameraPosition from the builder
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                            // refreshMarkers hides this overlay again unless an import is running.
                            loadingOverlay.setVisibility(View.VISIBLE);
                            new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        loadMarkersFromDatabase();
                                        // The database is read on this worker thread; the redraw
                                        // and the unlocking of controls are posted to the UI
                                        // thread after a one-second pause.
                                        Thread.sleep(1000);
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                refreshMarkers();
                                                // The mode and filter controls become usable only
                                                // now, after the first markers exist, and return to
                                                // full opacity.
                                                filterGroup.setAlpha(1f);
                                                filterLayout.setAlpha(1f);
                                                listModeButton.setEnabled(true);
                                                mapModeButton.setEnabled(true);
                                                filterLayout.setClickable(true);
                                                filterLayout.setEnabled(true);
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        ErrorLogger.getInstance().logError(e);
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
    }

    /**
     * Entry point for list mode, called from the text watcher, the list button, filter changes and
     * a finished import. It hides the map and loading overlay, records the requested filter and
     * starts a new search task. If, for example, ATMs were shown in the last list and showAtms is
     * now false, the applied flags are updated and filtersChanged forces a new query.
     */
    private void startTextSearch(String search)
    {
        mapWrapper.disableTouch();
        mapContainer.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.GONE);
        listRequestedBranches = showBranches;
        listRequestedAtms = showAtms;
        listRequestedDeposits = showDeposits;
        listRequestedClosed = showClosed;

        if (listAppliedBranches != showBranches
                || listAppliedAtms != showAtms
                || listAppliedDeposits != showDeposits
                || listAppliedClosed != showClosed)
        {
            listAppliedBranches = showBranches;
            listAppliedAtms = showAtms;
            listAppliedDeposits = showDeposits;
            listAppliedClosed = showClosed;
            filtersChanged = true;
        }
        // The stale list is hidden behind the spinner only when a new query will run; otherwise
        // the existing adapter stays on screen.
        if (filtersChanged)
        {
            cityPanel.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
        listLayout.setVisibility(View.VISIBLE);
        if (infoWindowTouchListener != null)
        {
            infoWindowTouchListener.disable();
        }
        if (selectedMarker != null)
        {
            selectedMarker.hideInfoWindow();
        }
        // Cancelling an AsyncTask stops its onPostExecute from running, so only the latest search
        // updates the views.
        if (searchTask != null)
        {
            searchTask.cancel(true);
            searchTask = null;
        }
        searchTask = new CitySearchTask(search);
        searchTask.execute();
    }

    /**
     * Shows the map and hides the list. Markers are reloaded only when the filter differs from the
     * last map render; returning from the list with the same filter skips the database read.
     */
    private void showMapMode()
    {
        mapWrapper.enableTouch();
        cityPanel.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        // The overlay stays up while an import runs, because its result will redraw the map.
        if (loading)
        {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        else
        {
            loadingOverlay.setVisibility(View.GONE);
        }
        progressLayout.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        mapRequestedBranches = showBranches;
        mapRequestedAtms = showAtms;
        mapRequestedDeposits = showDeposits;
        mapRequestedClosed = showClosed;

        if (mapAppliedBranches != showBranches
                || mapAppliedAtms != showAtms
                || mapAppliedDeposits != showDeposits
                || mapAppliedClosed != showClosed)
        {
            mapAppliedBranches = showBranches;
            mapAppliedAtms = showAtms;
            mapAppliedDeposits = showDeposits;
            mapAppliedClosed = showClosed;
            try
            {
                // Cleared at once so old markers are not visible while the reload runs.
                map.clear();
            }
            catch (Exception e)
            {
                ErrorLogger.getInstance().logError(e);
            }
            try
            {
                // runOnUiThread runs the block immediately when already on the UI thread; it shows
                // the overlay, reads the database on a worker thread and posts refreshMarkers
                // back.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        loadingOverlay.setVisibility(View.VISIBLE);
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    loadMarkersFromDatabase();
                                }
                                catch (Exception e)
                                {
                                    ErrorLogger.getInstance().logError(e);
                                }
                                try
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            refreshMarkers();
                                        }
                                    });
                                }
                                catch (Exception e)
                                {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        }).start();
                    }
                });
            }
            catch (Exception e)
            {
                ErrorLogger.getInstance().logError(e);
            }
        }
        // Re-enables info window taps that startTextSearch turned off.
        if (infoWindowTouchListener != null)
        {
            infoWindowTouchListener.enable();
        }
    }

    private void expandMapContainer()
    {
        if (mapContainer != null)
        {
            mapContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mapContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mapContainer.invalidate();
            mapContainer.requestLayout();
        }
    }

    @SuppressLint("InlinedApi")
    private void openNavigation(LatLng currentLocation, LatLng destinationLocation)
    {
        Intent intent;
        try
        {
            if (AppContext.getInstance().isNetworkAvailable() == false)
            {
                ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                        R.string.error_internetAccessRequired, 2);
                return;
            }
            else
            {
                if (currentLocation == null)
                {
                    ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                            R.string.error_locationCannotBeAccessed, 2);
                    return;
                }
            }
            // The current location must be non-null to get here, yet only the destination goes in:
            // for a destination of 54.7, 25.3 this gives "geo:0,0?q=54.7,25.3", where q names the
            // point to show.
            String uri = "geo:0,0?q=" + destinationLocation.latitude + ","
                    + destinationLocation.longitude;
            intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri));
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
            return;
        }
        try
        {
            startActivity(intent);
        }
        catch (Exception e1)
        {
            try
            {
                // The template is followed by "lat,lng&daddr=lat,lng" for the start and the
                // destination.
                Uri gmmIntentUri = Uri.parse(
                        AppContext.getInstance().getLocalizedText(R.string.navigationFirstLevelURL)
                                + currentLocation.latitude + "," + currentLocation.longitude + "&daddr=" +
                                destinationLocation.latitude + "," + destinationLocation.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
            catch (Exception e2)
            {
                try
                {
                    Uri gmmIntentUri = Uri.parse(
                            AppContext.getInstance().getLocalizedText(R.string.navigationSecondLevelURL)
                                    + currentLocation.latitude + "," + currentLocation.longitude + "&daddr=" +
                                    destinationLocation.latitude + "," + destinationLocation.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
                catch (Exception e3)
                {
                    try
                    {
                        ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                                R.string.error_BrowserNavigationUnavailable, 2);
                    }
                    catch (Exception e4)
                    {
                        ErrorLogger.getInstance().logError(e4);
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh()
    {
        try
        {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.mapsTitle), "");
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    /**
     * Used for the first location fix. Checking the map button changes the radio group's selection
     * and so calls onCheckedChanged, which runs showMapMode when the mode actually changes. The
     * camera animates to zoom 13, and map must be non-null.
     */
    public void animateToLatLng(LatLng latLng)
    {
        if (selectedMarker != null)
        {
            selectedMarker.hideInfoWindow();
        }
        mapModeButton.setChecked(true);
        listModeButton.setChecked(false);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to location user
                .zoom(13)                   // Sets the zoom
                .bearing(0)
                .tilt(0)
                .build();                   // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    @Override
    public void deactivate()
    {
        mListener = null;
    }

    public void showLocationInMap(LatLng latLng)
    {
        showMapMode();
        if (selectedMarker != null)
        {
            selectedMarker.hideInfoWindow();
        }
        mapModeButton.setChecked(true);
        listModeButton.setChecked(false);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to location user
                .zoom(19)                   // Sets the zoom
                .bearing(0)
                .tilt(0)
                .build();                   // Creates a CameraPosition from the builder
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Reapplies localized texts. For the selected marker it rebuilds the info window text the same
     * way getInfoWindow does, so the two must stay in step.
     */
    public void refreshTexts()
    {
        try
        {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.mapsTitle), "");
        }
        catch (Exception e)
        {

        }
        statusText.setText(AppContext.getInstance().getLocalizedText(R.string.placeSearchStatusText));
        searchEditText.setHint(AppContext.getInstance().getLocalizedText(R.string.searchHintText));
        mapModeButton.setText(AppContext.getInstance().getLocalizedText(R.string.mapModeText));
        listModeButton.setText(AppContext.getInstance().getLocalizedText(R.string.listModeText));
        if (selectedMarker != null)
        {
            LocationItem loc_item = (LocationItem) selectedMarker.getTag();
            switch (loc_item.getLocationType())
            {
                case Branch:
                    Branch b = (Branch) loc_item;
                    infoTitle.setText(b.getLabel() + ", " + b.getCity());
                    infoSubtitle.setText(b.getAddress());
                    infoDetails.setVisibility(View.VISIBLE);
                    infoDetails.setText(b.getOpeningHours().toDisplayText(AppContext.getInstance().getLocalizedText(R.string.UnknownText),
                            AppContext.getInstance().getLocalizedText(R.string.WorkingNowText)));
                    break;
                case Atm:
                    Atm a = (Atm) loc_item;
                    infoTitle.setText(a.getLabel() + ", " + a.getCity());
                    switch (a.getType())
                    {
                        case Atm:
                            infoSubtitle.setText(AppContext.getInstance().getLocalizedText(R.string.ATMText) + ", " + a.getAddress());
                            break;
                        case Deposit:
                            infoSubtitle.setText(AppContext.getInstance().getLocalizedText(R.string.depositText) + ", " + a.getAddress());
                            break;
                    }
                    infoDetails.setVisibility(View.VISIBLE);
                    infoDetails.setText(a.getOpeningHours().toDisplayText(AppContext.getInstance().getLocalizedText(R.string.UnknownText),
                            AppContext.getInstance().getLocalizedText(R.string.WorkingNowText)));
                    break;
            }
        }
        hintText.setText(AppContext.getInstance().getLocalizedText(R.string.infoWindowHint));
        if (selectedMarker != null)
        {
            // Showing the window again makes the map redraw it with the updated texts.
            if (selectedMarker.isInfoWindowShown())
            {
                selectedMarker.showInfoWindow();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if (group.getId() == R.id.radioGroupSwitch)
        {
            switch (checkedId)
            {
                case R.id.MapModeButton:
                    showMapMode();
                    break;
                case R.id.ListModeButton:
                    startTextSearch(searchEditText.getText().toString());
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        if (savedInstanceState != null)
        {
            mapViewSavedInstanceState = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        try
        {
            // The map SDK is initialized before any MapView is created; failures are ignored.
            MapsInitializer.initialize(getActivity());
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        if (AppContext.isInForeground())
        {

            Animation pa = new Animation()
            {
            };
            pa.setDuration(0);
            return pa;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_maps, container, false);
        if (mapView != null)
        {
            // The location updates feed the old map; setupLocationUpdates requests them again
            // once the new map is ready.
            if (locationClient != null)
            {
                locationClient.removeLocationUpdates(locationCallback);
            }
            mapView.onDestroy();
            mapView = null;
            map = null;
        }
        showBranches = AppUserSettings.getInstance().getMapsFilterShowBranch();
        showAtms = AppUserSettings.getInstance().getMapsFilterShowAtm();
        showDeposits = AppUserSettings.getInstance().getMapsFilterShowDeposit();
        showClosed = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
        mapAppliedBranches = showBranches;
        mapAppliedAtms = showAtms;
        mapAppliedDeposits = showDeposits;
        mapAppliedClosed = showClosed;
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        if (mapView != null)
        {
            mapView.onDestroy();
        }
        // These static fields outlive the instance, so they are reset to make the next instance
        // wait for a fresh fix.
        lastLocation = null;
        firstLocation = true;
        try
        {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(taskCompletedReceiver);
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        try
        {
            if (map != null)
            {
                map.clear();
            }
            locationClient.removeLocationUpdates(locationCallback);
            branchIcon = null;
            atmIcon = null;
            depositIcon = null;
            mListener = null;
            locationClient = null;
            lastLocation = null;
            if (citySearchResults != null)
            {
                if (citySearchResults.size() > 0)
                {
                    citySearchResults.clear();
                    citySearchResults = null;
                }
            }
            if (branchList != null)
            {
                if (branchList.size() > 0)
                {
                    branchList.clear();
                    branchList = null;
                }
            }
            if (atmList != null)
            {
                if (atmList.size() > 0)
                {
                    atmList.clear();
                    atmList = null;
                }
            }
            infoWindowTouchListener = null;
            infoContainer.setOnTouchListener(null);
            mapView = null;
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        progressLayout.setVisibility(View.GONE);
        cityPanel.setVisibility(View.VISIBLE);
        try
        {
            CityDetailFragment cf = new CityDetailFragment();
            Bundle b = new Bundle();
            City c = (City) cityAdapter.getItem(position);
            b.putString("city", c.getLabel());
            ((MainActivity) getActivity()).showFragment(cf, b, 2);
            ((MainActivity) getActivity()).hideKeyboard();
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null)
        {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause()
    {
        if (mapView != null)
        {
            mapView.onPause();
        }
        try
        {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(taskCompletedReceiver);
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        super.onPause();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSIONSREQUESTCODE)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (map.isMyLocationEnabled() == false)
                {
                    map.setMyLocationEnabled(true);
                }

                // Permission granted, start location updates
                locationClient.requestLocationUpdates(locationRequest,
                        locationCallback, Looper.getMainLooper());
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapView != null)
        {
            mapView.onResume();
        }
        try
        {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(taskCompletedReceiver,
                    new IntentFilter("lt.lanlelin.luminor.backgroundtask.taskCompletedAction"));
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null)
        {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }
        if (mapView != null)
        {
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mapView != null)
        {
            mapView.onStart();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mapView != null)
        {
            mapView.onStop();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (view.getId() == R.id.placeSearchList)
        {
            ((MainActivity) getActivity()).hideKeyboard();
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        try
        {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.mapsTitle), "");
        }
        catch (Exception e)
        {
            ErrorLogger.getInstance().logError(e);
        }
        initViews();
        refreshTexts();
        super.onViewCreated(view, savedInstanceState);
        if (!initialized)
        {
            if (!AppUserSettings.getInstance().getBackgroundTaskMapsInProgress())
            {
                checkForUpdate();
            }
        }
    }

    @Override
    public void onFilterChanged()
    {
        if (mapModeButton.isChecked())
        {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        showBranches = AppUserSettings.getInstance().getMapsFilterShowBranch();
        showAtms = AppUserSettings.getInstance().getMapsFilterShowAtm();
        showDeposits = AppUserSettings.getInstance().getMapsFilterShowDeposit();
        showClosed = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
        if (mapModeButton.isChecked())
        {
            new Thread(() -> loadMarkersAndShow()).start();
        }
        else if (listModeButton.isChecked())
        {
            startTextSearch(searchEditText.getText().toString());
        }
    }

    protected void setupMapListeners()
    {
        map.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                // A clusterable marker becomes the selection and shows its info window; returning
                // false also leaves the map's default click handling in place. Any other marker is
                // zoomed into instead.
                if (marker.isClusterable())
                {
                    selectedMarker = marker;
                    marker.showInfoWindow();
                    return false;
                }
                selectedMarker = null;
                try
                {

                    // Zooms 1.5 levels closer, centered on the marker, for example from 12 to
                    // 13.5; returning true consumes the click.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(marker.getPosition())      // Sets the center of the map to the marker
                            .zoom(map.getCameraPosition().zoom + 1.5f)                   // Sets the zoom
                            .bearing(0)
                            .tilt(0)
                            .build();                   // Creates a CameraPosition from the builder
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                catch (Exception e)
                {
                    ErrorLogger.getInstance().logError(e);
                    return false;
                }
                return true;
            }
        });

        // Set up location updates
        setupLocationUpdates();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Highlights the info window on touch with two drawables; a release starts navigation to
        // the marker the adapter recorded.
        infoWindowTouchListener = new TouchHighlightListener(infoContainer,
                getResources().getDrawable(R.drawable.primary_light),
                getResources().getDrawable(R.drawable.primary))
        {
            @Override
            protected void onHmsRelease(View view, Marker marker)
            {
                // Null while no fix has arrived, in which case openNavigation shows a location
                // error.
                Location currLoc = MapsFragment.getCurrentLocation();
                if (currLoc != null)
                {
                    openNavigation(new LatLng(currLoc.getLatitude(), currLoc.getLongitude()),
                            marker.getPosition());
                }
                else
                {
                    openNavigation(null, marker.getPosition());
                }
            }
        };

        infoContainer.setOnTouchListener(infoWindowTouchListener);
        // Fills the one shared info window view from the marker's tagged model.
        map.setInfoWindowAdapter(new HuaweiMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                try
                {
                    LocationItem loc_item = (LocationItem) marker.getTag();
                    selectedMarker = marker;
                    switch (loc_item.getLocationType())
                    {
                        case Branch:
                            Branch b = (Branch) loc_item;
                            infoTitle.setText(b.getLabel() + ", " + b.getCity());
                            infoSubtitle.setText(b.getAddress());
                            infoDetails.setVisibility(View.VISIBLE);
                            infoDetails.setText(b.getOpeningHours().toDisplayText(AppContext.getInstance().getLocalizedText(R.string.UnknownText), AppContext.getInstance().getLocalizedText(R.string.WorkingNowText)));
                            break;
                        case Atm:
                            Atm a = (Atm) loc_item;
                            infoTitle.setText(a.getLabel() + ", " + a.getCity());
                            switch (a.getType())
                            {
                                case Atm:
                                    infoSubtitle.setText(AppContext.getInstance().getLocalizedText(R.string.ATMText) + ", " + a.getAddress());
                                    break;
                                case Deposit:
                                    infoSubtitle.setText(AppContext.getInstance().getLocalizedText(R.string.depositText) + ", " + a.getAddress());
                                    break;
                            }
                            infoDetails.setVisibility(View.VISIBLE);
                            infoDetails.setText(a.getOpeningHours().toDisplayText(AppContext.getInstance().getLocalizedText(R.string.UnknownText), AppContext.getInstance().getLocalizedText(R.string.WorkingNowText)));
                            break;
                    }
                    // Tells the touch listener which marker's position to navigate to when the
                    // window is released.
                    infoWindowTouchListener.setHuaweiMarker(marker);
                    return infoWindowView;
                }
                catch (Exception e)
                {
                    // Any failure, such as a tag that is not a LocationItem, returns null instead
                    // of the custom view.
                    return null;
                }
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                return null;
            }
        });

        // A click on the info window opens the details screen, which openMarkerDetails allows only
        // for markers that are not clusterable.
        map.setOnInfoWindowClickListener(m -> {
            openMarkerDetails(m);
        });

    }

    /**
     * Runs isUpdateNeeded off the UI thread with the version URL; onPostExecute on the UI thread
     * may offer an import and always goes on to set up the map.
     */
    private class UpdateCheckTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                return (isUpdateNeeded(params[0]));
            }
            catch (IOException e)
            {
                ErrorLogger.getInstance().logError(e);
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                                    R.string.error_parsingXMLRemote, 0);
                        }
                    });
                }
            }
            catch (XmlPullParserException e)
            {
                ErrorLogger.getInstance().logError(e);
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                                    R.string.error_parsingXMLRemote, 0);
                        }
                    });
                }
            }
            // Any failure counts as no update available.
            return false;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Boolean newUpdateAvailable)
        {
            super.onPostExecute(newUpdateAvailable);

            if (newUpdateAvailable)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
                // Back or the "no" button, which calls dialog.cancel, fires this listener and
                // clears the in-progress flag.
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
                    }
                });
                alertBuilder.setTitle(AppContext.getInstance().getLocalizedText(R.string.updateAvailable));
                alertBuilder.setMessage(AppContext.getInstance().getLocalizedText(R.string.newMapsUpdateAvailable));
                alertBuilder.setNegativeButton(AppContext.getInstance().getLocalizedText(R.string.no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                alertBuilder.setPositiveButton(AppContext.getInstance().getLocalizedText(R.string.yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Shows the overlay and sets loading so redraws keep it visible;
                                // the import runs on the thread pool executor.
                                loadingOverlay.setVisibility(View.VISIBLE);
                                new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        loading = true;
                                        dataImportTask = new DataImportTask();
                                        dataImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                AppContext.getInstance().getLocalizedText(R.string.mapsListURL));
                                    }
                                }).start();
                                // Dismissing does not fire the cancel listener, so the in-progress
                                // flag stays set until the import's finally clears it.
                                dialog.dismiss();
                            }
                        }
                );
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            else
            {
                AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
            }
            // The map is set up whatever the answer, so it appears while the dialog is still open.
            try
            {
                initMapView();
            }
            catch (Exception e)
            {
                ErrorLogger.getInstance().logError(e);
                ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                        R.string.error_mapsNotWorking, 2);
            }
            // Cleared so a later checkForUpdate can start a new check.
            updateCheckTask = null;
        }
    }

    /**
     * Runs importLocationsXml with the list URL; failed records the outcome for onPostExecute,
     * which updates the flags and redraws the current mode.
     */
    private class DataImportTask extends AsyncTask<String, Void, Void>
    {
        private boolean failed = false;

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                importLocationsXml(params[0]);
            }
            catch (IOException e)
            {
                failed = true;
                ErrorLogger.getInstance().logError(e);
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                                    R.string.error_parsingXMLRemote, 0);
                        }
                    });
                }
            }
            catch (XmlPullParserException e)
            {
                failed = true;
                ErrorLogger.getInstance().logError(e);
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                                    R.string.error_parsingXMLRemote, 0);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Cleared so checkForUpdate may start work again.
            dataImportTask = null;
            progressLayout.setVisibility(View.GONE);
            loading = false;
            if (failed)
            {
                // The failed flag makes checkForUpdate try again even within 15 days.
                AppUserSettings.getInstance().setMapsLastUpdateFailed(true);
                loadingOverlay.setVisibility(View.GONE);
                if (getActivity() != null)
                {
                    ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                            R.string.error_mapsUpdateFailed, 0);
                }
            }
            else
            {
                AppUserSettings.getInstance().setMapsLastUpdateFailed(false);
                Date currentDate = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String formattedDate = sdf.format(currentDate);
                // Stored as the local data date that isUpdateNeeded compares with the remote
                // entry.
                AppUserSettings.getInstance().setMapsLastUpdateDate(formattedDate);
                if (getActivity() != null)
                {
                    // The receiver turns type 1 into checkForUpdate; with a fresh check date and
                    // no failure flag it takes the else path to initMapView, which does nothing
                    // once mapView is bound.
                    Intent intent = new Intent("lt.lanlelin.luminor.backgroundtask.taskCompletedAction");
                    intent.putExtra("background_task_type", 1);
                    LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(intent);
                    // Inverting the applied branch flags forces a mismatch, so the mode shown
                    // reloads. In the list branch the map flag is flipped back to match, so only
                    // the list is queried again.
                    mapAppliedBranches = !showBranches;
                    listAppliedBranches = !showBranches;
                    if (mapModeButton.isChecked())
                    {
                        showMapMode();
                    }
                    else
                    {
                        mapAppliedBranches = !mapAppliedBranches;
                        startTextSearch(searchEditText.getText().toString());
                    }
                    if (getActivity() != null)
                    {
                        ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(),
                                R.string.mapsUpdateFinished, 2);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    /**
     * One task per search; startTextSearch cancels the previous one. It queries on a worker thread
     * and updates the list on the UI thread.
     */
    private class CitySearchTask extends AsyncTask<Void, Void, Void>
    {
        private String query;

        public CitySearchTask(String query)
        {
            this.query = query;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Skips the database when neither the text nor the filters changed, leaving the
            // current results.
            if (filtersChanged)
            {
                try
                {
                    searchLocations(query);
                }
                catch (Exception e)
                {
                    ErrorLogger.getInstance().logError(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            progressLayout.setVisibility(View.VISIBLE);
            if (filtersChanged)
            {
                // Null after a failed query, shown as an empty list.
                if (citySearchResults == null)
                {
                    citySearchResults = new ArrayList<>();
                }
                filtersChanged = false;
                try
                {
                    // An exception here, for example with no activity, returns early and leaves
                    // the views as they are.
                    cityAdapter = new PlaceListAdapter(getActivity(), R.layout.place_search_entry, citySearchResults);
                }
                catch (NullPointerException e)
                {
                    return;
                }
                try
                {
                    cityListView.setAdapter(cityAdapter);
                    cityListView.setOnItemClickListener(MapsFragment.this);
                }
                catch (Exception e)
                {
                    ErrorLogger.getInstance().logError(e);
                }
            }
            // The panel appears only in list mode; the status text shows when there are no
            // results.
            if (listModeButton.isChecked())
            {
                cityPanel.setVisibility(View.VISIBLE);
                if (citySearchResults != null && citySearchResults.size() > 0)
                {
                    statusText.setVisibility(View.GONE);
                }
                else
                {
                    statusText.setVisibility(View.VISIBLE);
                }
            }
            cityListView.invalidate();
            progressLayout.setVisibility(View.GONE);
        }
    }
}
