/*
 * Shows bank locations either as clustered markers on an extended map or as a searchable list,
 * switched by a radio group and a filter dialog. After the view is built, checkDataAndLoad may ask
 * the server whether newer location data exists, offer to download it and replace the local
 * stores. Meanwhile startDataLoadThread attaches the map fragment, and its callback setupMap wires
 * listeners, clustering, location updates and the first marker load. The show* filter flags drive
 * every store query, and the mapShow*, lastList* and current* snapshots decide whether the map or
 * the list must be rebuilt. The static location fields are shared by every instance and by
 * getLastLocation.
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import atm.Atm;
import atm.AtmType;
import branch.Branch;
import branch.BranchType;
import app.city.City;
import app.city.LocationItem;
import app.database.DatabaseManager;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.PlaceListAdapter;
import lt.lanlelin.luminor.custom.ClusterIconProvider;
import lt.lanlelin.luminor.custom.MapWrapperLayout;
import lt.lanlelin.luminor.custom.TouchHighlightListener;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.MapsParser;
import lt.lanlelin.luminor.xmlparsers.UpdatesParser;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The fragment is its own listener for the mode radios, location updates, filter changes, list
 * clicks and list touches, and is also the map's LocationSource, so onLocationChanged feeds both
 * the camera and the my-location layer.
 */
public class MapsFragment2 extends Fragment implements RadioGroup.OnCheckedChangeListener,
		LocationListener, LocationSource, MapFilterDialogFragment.FilterChangeListener,
		AdapterView.OnItemClickListener, View.OnTouchListener, RefreshListener {
	/**
	 * Passed as the third argument to MainActivity.showFragment on every navigation away from this
	 * screen.
	 */
	private final int version = 2;
    private static final String TAG = "MapsFragment";
    private static final boolean DEBUG = false;

    // Constants and instance variables
    private static final int LOCATION_PERMISSION_REQUEST = 22;

    /**
     * Stays true until onLocationChanged receives a fix, and onDestroy sets it back to true; while
     * true, getLastLocation returns null and openDirections offers the location settings instead
     * of a route.
     */
    private static boolean firstLocationFix = true;
    /**
     * Copy of the latest fix, but setupMap also stores a default position here to aim the camera;
     * getLastLocation hides that position until a real fix has arrived.
     */
    private static Location lastLocation;

	/**
	 * Screen density cached in onCreate to turn dp values into pixels, e.g. density 2.0 makes the
	 * 68 dp map padding 136 px.
	 */
	private float density;

	private View rootView;

	/**
	 * Filter values the map markers were last built with; showListMode reloads the map only when
	 * these differ from the current show* flags, and DataLoadTask flips mapShowAtms to force that
	 * reload.
	 */
	private boolean mapShowAtms;
	/**
	 * Staging copies of show* written by showListMode just before they are compared with the
	 * mapShow* values.
	 */
	private boolean lastMapShowAtms;

	private boolean mapShowAtmFilter;
	private boolean lastMapShowAtmFilter;

	private boolean mapShowDepositFilter;
	private boolean lastMapShowDepositFilter;

	private boolean mapShowBranches;
	private boolean lastMapShowBranches;

	/**
	 * Filter values of the last list search; loadBanksForQuery sets searchPending when any of them
	 * differs from the current filters. They start false, so the first list search queries the
	 * store whenever any filter is on.
	 */
	private boolean lastListShowAtms;
	private boolean lastListShowAtmFilter;
	private boolean lastListShowDepositFilter;
	private boolean lastListShowBranches;

	/**
	 * Copies of the show* flags taken at the start of each loadBanksForQuery.
	 */
	private boolean currentShowAtms;
	private boolean currentShowAtmFilter;
	private boolean currentShowDepositFilter;
	private boolean currentShowBranches;
	/**
	 * Tells MarkersLoadTask whether to query the store again; set by text edits and by changed
	 * list filters, read on the worker thread, and cleared in MarkersLoadTask.onPostExecute.
	 */
	private boolean searchPending;

	// Map fragment
	private FrameLayout mapContainer;
	private MapWrapperLayout mapWrapper;
	private SupportMapFragment mapFragment;
	/**
	 * Assigned only by setupMap; requestMapAsync asks for a map only while this is null.
	 */
	protected GoogleMap googleMap;
	LinearLayout filterButtonLayout;
	private EditText searchEditText;
	private LinearLayout listPanelLayout;

	// Map filter settings
	private boolean showAtms;
	/**
	 * Current filter choices read from AppUserSettings. showAtms selects branch markers and
	 * BranchType.Branch, showAtmFilter and showDepositFilter select the two AtmType values, and
	 * showBranches is handed as a flag to every store query.
	 */
	private boolean showAtmFilter;
	private boolean showDepositFilter;
	private boolean showBranches;

	// Variable to hold selected marker
	private Marker selectedMarker;

	// Radio controllers
	RadioGroup modeRadioGroup;
	/**
	 * Inflated once in bindViews and returned for every marker by the info window adapter, which
	 * refills its text views each time.
	 */
	private ViewGroup infoWindowView;
	RadioButton mapModeRadio;
	private TextView infoTitleView;
	RadioButton listModeRadio;
	private TextView infoSubtitleView;
	private RelativeLayout listContainer;
	private TextView infoDetailView;
	private ListView resultsListView;
	private LinearLayout atmButton;
	private RelativeLayout progressContainer;
	private LinearLayout branchButton;
	private RelativeLayout loadingContainer;
	private TextView atmLabel;
	private TextView emptyStateText;
	private TextView branchLabel;

	// Map custom markers
	private BitmapDescriptor atmIcon;
	/**
	 * Touch listener for atmButton inside the info window; loadBanksForQuery disables it in list
	 * mode and showListMode enables it again.
	 */
	private TouchHighlightListener atmHighlight;
	/**
	 * Marker bitmaps are built in setupMap; redrawMarkers uses atmIcon for branches, depositIcon
	 * for ATM-type entries and branchIcon for deposit-type entries.
	 */
	private BitmapDescriptor depositIcon;
	private TouchHighlightListener branchHighlight;
	private BitmapDescriptor branchIcon;

	/**
	 * checkDataAndLoad starts a new check only when neither task is RUNNING; each field is set
	 * back to null when its task finishes.
	 */
	private DataLoadTask dataLoadTask = null;
	private BankNetworkCheckTask bankNetworkTask = null;
	/**
	 * True from the moment the download is started until DataLoadTask.onPostExecute, so
	 * showListMode and redrawMarkers keep the loading view up meanwhile.
	 */
	private boolean dataLoading = false;
	private boolean dataChecked = false;

	/**
	 * Callback given by the map through activate and cleared by deactivate; fixes are forwarded to
	 * it so the my-location dot follows this fragment's LocationManager.
	 */
	private LocationSource.OnLocationChangedListener locationListener = null;

	// Location data
	private LocationManager locationManager = null;
	private Criteria locationCriteria = null;

	// Search results data
	private List<City> atmList = null;
	/**
	 * Marker sources filled by loadMarkerData: atmBankList from the read store, branchList from
	 * the write store; atmList above holds the sorted list-search results.
	 */
	private List<Atm> atmBankList = null;
	private List<Branch> branchList = null;
	/**
	 * Only one search task is kept; loadBanksForQuery cancels the previous one before starting
	 * another.
	 */
	private MarkersLoadTask markersTask = null;
	private PlaceListAdapter resultsAdapter = null;

	// Background task receiver
    BroadcastReceiver backgroundTaskReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onResume and unregistered in onPause and onDestroy. DataLoadTask
			// broadcasts type 1 after a successful download, which lands here; because the check
			// date was written when that check began and the failure flag is now cleared, this
			// second checkDataAndLoad goes straight to startDataLoadThread.
			int receivedType = intent.getIntExtra("background_task_type", -1);
			switch (receivedType) {
			case 1:
                checkDataAndLoad();
				break;
			}
		}
	};

	/**
	 * Moves the child view found under the id parsed below inside the map fragment's view to the
	 * bottom-left corner, 8 dp from the left and 68 dp from the bottom; with density 3 that is 24
	 * px and 204 px. A missing child or another layout params type throws and is only logged.
	 */
	private void configureMapPadding() {
		try {
			if (mapFragment.getView() != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapFragment.getView().findViewById(
						Integer.parseInt("2")).getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				layoutParams.setMargins((int) (8 * density), 0, 0, (int) (68 * density));
            }
        }
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	private void applyTypefacesToSearch() {
		searchEditText.setTypeface(FontManager.getInstance().getRegularTypeface());
		emptyStateText.setTypeface(FontManager.getInstance().getRegularTypeface());
	}

	/**
	 * Bold face goes to the two action labels and the mode radios, regular face to the info window
	 * texts.
	 */
	private void applyTypefacesToLabels() {
		infoTitleView.setTypeface(FontManager.getInstance().getRegularTypeface());
		infoSubtitleView.setTypeface(FontManager.getInstance().getRegularTypeface());
		infoDetailView.setTypeface(FontManager.getInstance().getRegularTypeface());
		atmLabel.setTypeface(FontManager.getInstance().getBoldTypeface());
		branchLabel.setTypeface(FontManager.getInstance().getBoldTypeface());
		mapModeRadio.setTypeface(FontManager.getInstance().getBoldTypeface());
		listModeRadio.setTypeface(FontManager.getInstance().getBoldTypeface());
	}

	/**
	 * Runs on the UI thread after startDataLoadThread has attached mapFragment; the extended map
	 * arrives asynchronously in setupMap.
	 */
	@SuppressLint("NewApi")
	private void requestMapAsync() {
		try {
			MapsInitializer.initialize(getActivity());
			if (googleMap == null) {
				mapFragment.getExtendedMapAsync(map -> setupMap(map));
			}

        }
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	/**
	 * Switches the screen to list mode and starts a search: the map is hidden and made
	 * untouchable, the info-window buttons are disabled, and a new MarkersLoadTask runs with the
	 * given text. Repeating a search with unchanged filters after a radio switch leaves
	 * searchPending false, so the task only refreshes the views.
	 */
	private void loadBanksForQuery(String query) {
		mapWrapper.disableTouch();
		mapContainer.setVisibility(View.GONE);
		loadingContainer.setVisibility(View.GONE);
		currentShowAtms = showAtms;
		currentShowAtmFilter = showAtmFilter;
		currentShowDepositFilter = showDepositFilter;
		currentShowBranches = showBranches;
		// Example: turning showDepositFilter on since the last search makes this true, so the
		// snapshot is updated and the store is queried again.
		if (lastListShowAtms != currentShowAtms || lastListShowAtmFilter != currentShowAtmFilter
				|| lastListShowDepositFilter != currentShowDepositFilter || lastListShowBranches != currentShowBranches) {
			lastListShowAtms = currentShowAtms;
			lastListShowAtmFilter = currentShowAtmFilter;
			lastListShowDepositFilter = currentShowDepositFilter;
			lastListShowBranches = currentShowBranches;
			searchPending = true;
		}
		if (searchPending) {
			progressContainer.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		}
		listPanelLayout.setVisibility(View.VISIBLE);
		if (atmHighlight != null) {
			atmHighlight.disable();
		}
		if (branchHighlight != null) {
			branchHighlight.disable();
		}
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}

		// A cancelled AsyncTask never reaches onPostExecute, so only the newest search updates the
		// list views.
		if (markersTask != null) {
			markersTask.cancel(true);
			markersTask = null;
		}
		markersTask = new MarkersLoadTask(query);
		markersTask.execute();
	}

	/**
	 * Despite its name, brings back the map: hides the list panels, re-enables map touch and the
	 * info-window buttons, and rebuilds markers only if the filters changed since the last map
	 * build. Example: with the same filters as the last build the markers stay; after ATMs are
	 * switched off, the map is cleared and showLoadingAndReload reloads the data and redraws.
	 */
	private void showListMode() {
		mapWrapper.enableTouch();
		progressContainer.setVisibility(View.GONE);
		listPanelLayout.setVisibility(View.GONE);
		if (dataLoading) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			loadingContainer.setVisibility(View.GONE);
		}
		listContainer.setVisibility(View.GONE);
		mapContainer.setVisibility(View.VISIBLE);
		lastMapShowAtms = showAtms;
		lastMapShowAtmFilter = showAtmFilter;
		lastMapShowDepositFilter = showDepositFilter;
		lastMapShowBranches = showBranches;
		if (mapShowAtms != lastMapShowAtms || mapShowAtmFilter != lastMapShowAtmFilter
				|| mapShowDepositFilter != lastMapShowDepositFilter || mapShowBranches != lastMapShowBranches) {
			mapShowAtms = lastMapShowAtms;
			mapShowAtmFilter = lastMapShowAtmFilter;
			mapShowDepositFilter = lastMapShowDepositFilter;
			mapShowBranches = lastMapShowBranches;
			try {
				googleMap.clear();
			}
			catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			}
			try {
				// showLoadingAndReload touches views, so it is posted to the UI thread; a null
				// activity throws here and is only logged.
				getActivity().runOnUiThread(() -> showLoadingAndReload());
			}
			catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		if (atmHighlight != null) {
			atmHighlight.enable();
		}
		if (branchHighlight != null) {
			branchHighlight.enable();
		}
	}

	/**
	 * Undoes hideMapView by giving the map container full size again.
	 */
	private void resetMapSize() {
		if (mapContainer != null) {
			mapContainer.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
			mapContainer.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
			mapContainer.invalidate();
			mapContainer.requestLayout();
		}
	}

	/**
	 * Opens a route in the maps app from locationFrom to locationTo. With no network a toast is
	 * shown; before the first fix a dialog offers the location settings; with a fix but a null
	 * start a toast reports denied geolocation. Example: start 54.1,25.2 and end 54.2,25.3 give
	 * the localized link prefix followed by "54.1,25.2&daddr=54.2,25.3".
	 */
	@SuppressLint("InlinedApi")
	private void openDirections(LatLng locationFrom, LatLng locationTo) {
		try {
			if (AppContext.getInstance().isNetworkAvailable()) {
				String url = "";
				if (!firstLocationFix) {

					if (locationFrom != null) {
						url = AppContext.getInstance().getLocalizedText(R.string.maps_link) + locationFrom.latitude
								+ "," + locationFrom.longitude
								+ "&daddr=" + locationTo.latitude + "," + locationTo.longitude;
						Intent directionsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							// Pins the intent to the maps app's activity; if that app is absent,
							// startActivity throws and the toast below is shown.
							directionsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
							startActivity(directionsIntent);
						} catch (Exception e) {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_not_installed, 2);
						}
					} else {
						ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_geolocation_denied, 2);
					}
				} else {
					AlertDialog.Builder gpsConfigurationAlert = new AlertDialog.Builder(
							new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
					gpsConfigurationAlert
							.setTitle(AppContext.getInstance().getLocalizedText(R.string.gps_nolocation_title));
					gpsConfigurationAlert
							.setMessage(AppContext.getInstance().getLocalizedText(R.string.gps_nolocation_reason));
					gpsConfigurationAlert.setNegativeButton(AppContext.getInstance()
							.getLocalizedText(R.string.after_while), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					gpsConfigurationAlert.setPositiveButton(AppContext.getInstance().getLocalizedText(R.string.settings),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (selectedMarker != null) {
										selectedMarker.hideInfoWindow();
									}
									getActivity().startActivity(
											new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									dialog.dismiss();
								}
							});
					AlertDialog gpsConfigurationAlertDialog = gpsConfigurationAlert.create();
					gpsConfigurationAlertDialog.show();
				}
			} else {
				ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_no_network, 2);
			}
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	/**
	 * Replaces the map's clustering settings: true groups nearby markers with ClusterIconProvider
	 * icons and cluster size 96, false turns clustering off. Markers are added dynamically in both
	 * cases. Nothing happens before setupMap has a map.
	 */
	private void setClustering(boolean state) {
		if (googleMap == null)
			return;
		try {
			ClusteringSettings clusteringSettings = new ClusteringSettings();
			clusteringSettings.addMarkersDynamically(true);
			if (state) {
				clusteringSettings.clusterOptionsProvider(new ClusterIconProvider(getResources()));
				clusteringSettings.clusterSize(96);
			} else {
				clusteringSettings.enabled(false);
			}
			googleMap.setClustering(clusteringSettings);
		}
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	/**
	 * Adds a marker carrying locationItem as its data, which the info window and detail screens
	 * read back. If any marker already on the map is near the new position, the new one is moved
	 * 0.00005 degrees east once; the shifted position is not checked again. Each call scans all
	 * markers, so adding n markers costs about n squared comparisons.
	 */
	private void addMarkerAvoidingOverlap(LocationItem locationItem, MarkerOptions markerOptions) {
		Collection<? extends Marker> existingMarkers = googleMap.getMarkers();
		for (Marker existingMarker : existingMarkers) {
			if (isMarkerNear(existingMarker.getPosition(), markerOptions.getPosition())) {
				markerOptions.position(new LatLng(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude + 0.00005d));
				break;
			}
		}
		Marker newMarker = googleMap.addMarker(markerOptions);
		newMarker.setData(locationItem);
	}

	/**
	 * Rebuilds all markers from branchList and atmBankList and must run on the UI thread. One
	 * MarkerOptions is reused, so every item sets its own position and icon before being added.
	 * Branches appear only when showAtms is set; ATM-type and deposit-type entries appear only
	 * when their own filter is set. Each group has its own try, so a failure in one still lets the
	 * other draw.
	 */
	void redrawMarkers() {
		System.currentTimeMillis();
		MarkerOptions markerOptions = new MarkerOptions();

		// Clear map
		try {
			googleMap.clear();
		}
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}

		// Add branches
		try {
			if (showAtms) {
				if (branchList != null) {
					Iterator<Branch> branchIterator = branchList.iterator();
					while (branchIterator.hasNext()) {
						Branch branch = branchIterator.next();
						markerOptions.icon(atmIcon).position(new LatLng(branch.getLatitude(), branch.getLongitude()));
						addMarkerAvoidingOverlap(branch, markerOptions);
					}
				}
			}
		}
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}

		// Add Atm's and deposits
		try {
			if (showAtmFilter || showDepositFilter) {
				if (atmBankList != null) {
					Iterator<Atm> atmBankIterator = atmBankList.iterator();
					while (atmBankIterator.hasNext()) {
						Atm atmBank = atmBankIterator.next();
						markerOptions.position(new LatLng(atmBank.getLocation().getLatitude(), atmBank.getLocation()
								.getLongitude()));
						switch (atmBank.getType()) {

						case Atm:
							if (showAtmFilter) {
								markerOptions.icon(depositIcon);
								addMarkerAvoidingOverlap(atmBank, markerOptions);
							}
							break;

						case Deposit:
							if (showDepositFilter) {
								markerOptions.icon(branchIcon);
								addMarkerAvoidingOverlap(atmBank, markerOptions);
							}
							break;

						default:
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}

		System.currentTimeMillis();

		// While a download is running the loading view stays up; DataLoadTask hides it when done.
		if (!dataLoading) {
			loadingContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when Play services report success (status 0); for a resolvable problem the
	 * library's error dialog is also shown.
	 */
	private boolean isPlayServicesAvailable() {
		int status;
		GoogleApiAvailability googleApiAvailability;
		googleApiAvailability = GoogleApiAvailability.getInstance();
		status = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
		if (status != 0) {
			if (googleApiAvailability.isUserResolvableError(status)) {
				googleApiAvailability.getErrorDialog(getActivity(), status, 0).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Creates the map only once: when mapFragment is null, a background thread waits 1.5 s, reuses
	 * a map fragment already in the child fragment manager under the same id bindViews uses for
	 * mapContainer or adds a new one, waits 0.5 s more and then calls requestMapAsync on the UI
	 * thread. If the fragment is detached meanwhile, getActivity() is null and the exception is
	 * only logged.
	 */
	private void startDataLoadThread() {
		if (mapFragment == null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1500);
						FragmentManager fragmentManager;
						fragmentManager = getChildFragmentManager();
						mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(Integer.parseInt("2131296538"));
						if (mapFragment == null) {
							mapFragment = createMapFragment();
							FragmentTransaction fragmentTransaction;
							fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.add(Integer.parseInt("2131296538"), mapFragment);
							fragmentTransaction.commit();
						}
						Thread.sleep(500);
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									requestMapAsync();
								}
								catch (Exception e) {
									ErrorLogger.getInstance().logError(e);
								}
							}
						});
					}
					catch (Exception e) {
						ErrorLogger.getInstance().logError(e);
					}
				}
			}).start();
		}
	}

	/**
	 * Returns null until a real fix has arrived, even when lastLocation holds setupMap's default
	 * position.
	 */
	public static Location getLastLocation() {
		if (firstLocationFix) {
			return null;
		}
		return lastLocation;
	}

	/**
	 * Shrinks the map container to 1 by 1 pixel while leaving it visible; resetMapSize restores
	 * it.
	 */
	private void hideMapView() {
		if (mapContainer != null) {
			mapContainer.getLayoutParams().height = 1;
			mapContainer.getLayoutParams().width = 1;
			mapContainer.invalidate();		
			mapContainer.postInvalidate();
			mapContainer.requestLayout();
		}
	}

	/**
	 * Needs googleMap, so it runs from configureMapListeners inside setupMap. With permission it
	 * enables the my-location layer and asks for fine-accuracy updates on every change (0 ms, 0
	 * m), delivered on the calling thread's looper because the looper argument is null. Without
	 * permission it requests it, and onRequestPermissionsResult reuses the locationManager and
	 * locationCriteria set here. Either way the map takes its location from this fragment.
	 */
	private void startLocationUpdates() {
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);

		if (AppContext.getInstance().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			if (!googleMap.isMyLocationEnabled()) {
				googleMap.setMyLocationEnabled(true);
			}
			locationManager.requestLocationUpdates(0L, 0.0f, locationCriteria, this, null);
		} else {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					LOCATION_PERMISSION_REQUEST);
		}
		googleMap.setLocationSource(this);
	}

	
	/**
	 * Looks up every view field and must run before setupViews and before any map callback, since
	 * those use the fields. The mode radios and filter button start disabled and half transparent
	 * until MapsFragmentRefreshTask enables them after the first marker load.
	 */
	@SuppressLint("NewApi")
	private void bindViews() {
		mapWrapper = rootView.findViewById(Integer.parseInt("2131296756"));
		mapContainer = rootView.findViewById(Integer.parseInt("2131296538"));
		resultsListView = rootView.findViewById(Integer.parseInt("2131296753"));
		resultsListView.setOnTouchListener(this);
		progressContainer = rootView.findViewById(Integer.parseInt("2131296862"));
		emptyStateText = rootView.findViewById(Integer.parseInt("2131297129"));
		filterButtonLayout = rootView.findViewById(Integer.parseInt("2131296717"));
		filterButtonLayout.setClickable(false);
		filterButtonLayout.setEnabled(false);
		modeRadioGroup = rootView.findViewById(Integer.parseInt("2131296831"));
		modeRadioGroup.setOnCheckedChangeListener(this);
		modeRadioGroup.setAlpha(0.5f);
		filterButtonLayout.setAlpha(0.5f);
		mapModeRadio = rootView.findViewById(Integer.parseInt("2131296819"));
		listModeRadio = rootView.findViewById(Integer.parseInt("2131296820"));
		listModeRadio.setEnabled(false);
		mapModeRadio.setEnabled(false);
		listContainer = rootView.findViewById(Integer.parseInt("2131296863"));
		listContainer.setVisibility(View.VISIBLE);
		loadingContainer = rootView.findViewById(Integer.parseInt("2131296864"));
		filterButtonLayout.setOnClickListener(view -> openFilterDialog(view));
		listPanelLayout = rootView.findViewById(Integer.parseInt("2131296718"));
		
		searchEditText = rootView.findViewById(Integer.parseInt("2131296501"));
		// Every edit marks a search as pending and calls loadBanksForQuery, so typing also
		// switches to the list view and replaces any running search.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				searchPending = true;
	            loadBanksForQuery(s.toString());
			}
		});
		
		applyTypefacesToSearch();
		
		infoWindowView = (ViewGroup) getActivity().getLayoutInflater().inflate(
				Integer.parseInt("2131492981"), null);
		infoTitleView = infoWindowView.findViewById(Integer.parseInt("2131297175"));
		infoSubtitleView = infoWindowView.findViewById(Integer.parseInt("2131297178"));
		// The info window is inflated without a parent and kept for reuse; its subtitle is at
		// least half the screen width, e.g. 540 px on a 1080 px screen.
		infoSubtitleView.setMinimumWidth(getResources().getDisplayMetrics().widthPixels / 2);
		infoDetailView = infoWindowView.findViewById(Integer.parseInt("2131297179"));
		atmButton = infoWindowView.findViewById(Integer.parseInt("2131296744"));
		branchButton = infoWindowView.findViewById(Integer.parseInt("2131296745"));
		atmLabel = infoWindowView.findViewById(Integer.parseInt("2131297176"));
		branchLabel = infoWindowView.findViewById(Integer.parseInt("2131297177"));
		
		applyTypefacesToLabels();
	}

	/**
	 * Treats two positions as near when they are the same object, or when both the first five
	 * characters of each coordinate's text and its "#.##" rounding match. Example: latitudes
	 * 54.68721 and 54.68749 both give "54.68" and round to "54.69", so they are near; 54.684 and
	 * 54.686 share "54.68" but round to "54.68" and "54.69", so they are not.
	 */
	private boolean isMarkerNear(LatLng marker1, LatLng marker2) {
		if (marker1 == marker2) {
			return true;
		}
		// A coordinate whose string is shorter than five characters, such as 1.5, is compared
		// whole.
		String lat1 = leadingChars(marker1.latitude);
		String lat2 = leadingChars(marker2.latitude);

		if (!lat1.equals(lat2))
			return false;

		String lng1 = leadingChars(marker1.longitude);
		String lng2 = leadingChars(marker2.longitude);

		if (!lng1.equals(lng2))
			return false;

		// DecimalFormat follows the default locale, but both sides use the same formatter, so a
		// comma separator still compares consistently.
		DecimalFormat df = new DecimalFormat("#.##");
		String marker1lat = df.format(marker1.latitude);
		String marker2lat = df.format(marker2.latitude);
		if (!marker1lat.equals(marker2lat))
			return false;

		String marker1lng = df.format(marker1.longitude);
		String marker2lng = df.format(marker2.longitude);
		if (!marker1lng.equals(marker2lng))
			return false;

		return true;
	}

	/**
	 * The sign counts as one of the five characters, so -3.14159 becomes "-3.14".
	 */
	private static String leadingChars(double value) {
		String text = String.valueOf(value);
		return text.substring(0, Math.min(5, text.length()));
	}

	/**
	 * Opens the filter dialog with this fragment as its listener, so confirming filters calls
	 * onFilterChanged.
	 */
	private void openFilterDialog(View v) {
		DialogFragment filterFragment = new MapFilterDialogFragment(this);
		filterFragment.setStyle(0, Integer.parseInt("2131755178"));
		filterFragment.show(getActivity().getSupportFragmentManager(), "MapFilterDialogFragment");
	}

	/**
	 * A single marker becomes selected and returns false, letting the map also run its default
	 * click handling. A cluster clears the selection and zooms 1.5 levels in on it, e.g. from 12
	 * to 13.5, returning true to consume the click; if the camera call fails, false hands the
	 * click back to the map.
	 */
	private boolean onMarkerTapped(Marker marker) {
		// Check if marker is not a cluster marker
		if (!marker.isCluster()) {
			selectedMarker = marker;
			marker.showInfoWindow();
			return false;
		}
		// At the end cluster markers are handled
		else {
			selectedMarker = null;
			try {
				CameraPosition position = new CameraPosition.Builder().target(marker.getPosition()).zoom(googleMap.getCameraPosition().zoom + 1.5f).bearing(0).tilt(0).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
				return true;
	        }
			catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
				return false;
	        }
        }
	}

	/**
	 * Opens PointDetailsFragment for a single marker, passing its id and the name of its location
	 * type; clusters are ignored, and a marker without LocationItem data only logs the exception.
	 */
	private void onInfoWindowTapped(Marker marker) {

		// Check if marker is not a cluster marker
		if (!marker.isCluster()) {

			try {
				LocationItem locationItem = (LocationItem) marker.getData();
				Fragment placeFragment = new PointDetailsFragment();
				Bundle ba = new Bundle();
				ba.putString("id", locationItem.getId());
				ba.putString("type", locationItem.getLocationType().name());
				((MainActivity) getActivity()).showFragment(placeFragment, ba, version);
			}
			catch (Exception e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
	}

	/*
	 * Once we get GoogleMap we setup it with listeners, create custom icons and
	 * setup it. Afterwards we start LocationUpdates and start retrieving data
	 */
	private void setupMap(GoogleMap googleMap) {
		// Icons are created before the refresh task starts because redrawMarkers reads them; a
		// null map leaves the screen unchanged.
		this.googleMap = googleMap;
		if (this.googleMap != null) {
			atmIcon = BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.map_place_icon));
			depositIcon = BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.map_atm_icon));
			branchIcon = BitmapDescriptorFactory.fromBitmap(WebUtils.drawableToBitmap(getContext(), R.drawable.map_office_icon));

			configureMapPadding();
			configureMapListeners();
			setClustering(true);

			// Start loading map then
			mapContainer.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);

			// Zoom to last or default location
			if (lastLocation == null) {
				// Fallback camera target when no fix is known; firstLocationFix stays true, so
				// this position is never reported as the user's.
				lastLocation = new Location("Vilnius city");
				lastLocation.setLatitude(54.6872);
				lastLocation.setLongitude(25.2797);
			}
			// Starts at zoom 17; the first real fix later animates to zoom 13 through
			// moveCameraToNear.
			CameraPosition mapPosition = new CameraPosition.Builder().target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).zoom(17).bearing(0).tilt(0).build();
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mapPosition));
			
			// Show loading while data loading completes
			loadingContainer.setVisibility(View.VISIBLE);
			new Thread(new MapsFragmentRefreshTask(this)).start();
		}
	}

	private void refreshMarkersOnUi() {
		redrawMarkers();
    }
    
	/**
	 * Runs on a worker thread: reloads both marker lists, then posts the redraw to the UI thread.
	 * A detached fragment makes getActivity() null, and the redraw is skipped with a logged error.
	 */
	private void reloadAfterUpdate() {
		try {
			loadMarkerData();
		}
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}

		try {
			getActivity().runOnUiThread(() -> refreshMarkersOnUi());
		}
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}
    
	/**
	 * UI-thread entry that shows the loading view before reloading off the main thread.
	 */
	private void showLoadingAndReload() {
		loadingContainer.setVisibility(View.VISIBLE);
		new Thread(() -> reloadAfterUpdate()).start();
    }

    
	/**
	 * An empty or unparsable stored check date counts as stale. Otherwise elapsed time is cut down
	 * to whole days, so with days 15 a check 15 days and 23 hours ago is still fresh and 16 days
	 * ago is stale; a date in the future gives a negative count and is never stale.
	 */
	private boolean isDataStale(int days) {	
		if (!AppUserSettings.getInstance().getMapsLastUpdateCheckDate().contentEquals("")) {
			String lastCheckDate = AppUserSettings.getInstance().getMapsLastUpdateCheckDate();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	        Date dateCompare;
	        try {
				dateCompare = sdf.parse(lastCheckDate);
			} catch (ParseException e) {
				return true;
			}
		    long difference = Calendar.getInstance().getTime().getTime() - dateCompare.getTime();
		    long differenceInDays = TimeUnit.MILLISECONDS.toDays( difference );
		    return (differenceInDays > days);
	    } else {
	    	return true;
	    }
    }
    
	/**
	 * Replaces the read store with parsed ATMs and the write store with parsed branches. Each
	 * deleteAll runs before its insertAll, so a failure between them leaves that store emptied or
	 * partly filled. Exceptions inside the try are logged and rethrown to DataLoadTask as an
	 * IOException. The in-progress flag ends false on every path.
	 */
	private void loadXmlBanks() throws XmlPullParserException, IOException {
		InputStream in = null;
		MapsParser inParser = new MapsParser();
		try {
			AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(true);
			in = WebUtils.openStream(AppContext.getInstance().getLocalizedText(R.string.maps_file));
			inParser.parse(in);
			DatabaseManager.getInstance().getReadStore().deleteAll();
			DatabaseManager.getInstance().getReadStore().insertAll(inParser.getAtms());
			DatabaseManager.getInstance().getWriteStore().deleteAll();
			DatabaseManager.getInstance().getWriteStore().insertAll(inParser.getBranches());
		} catch (Exception e) {
			AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
			ErrorLogger.getInstance().logError(e);
			throw new IOException(e);
		} finally {
			if (in != null) {
				in.close();
			}
			inParser.clear();
			AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
		}
	}
	
	/**
	 * Returns true only when the server's bank_network date is non-empty and either no local
	 * update date exists or the local one is strictly earlier. Network, parse or date errors are
	 * logged and give false. The in-progress flag set here stays on until
	 * BankNetworkCheckTask.onPostExecute clears it for false, the dialog is cancelled, or
	 * loadXmlBanks finishes.
	 */
	private boolean loadNetworkXml(String sUrl) throws XmlPullParserException, IOException {
		InputStream in = null;
		UpdatesParser inParser = new UpdatesParser();
		boolean startUpload = true;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(true);
		String lastUpdateDate = AppUserSettings.getInstance().getMapsLastUpdateDate();
		try {
			in = WebUtils.openStream(sUrl);
			inParser.parse(in);
			String serverUpdateDate = inParser.getUpdateText("bank_network");
			if (!serverUpdateDate.contentEquals("")) {
				// An empty local date always leads to an update offer when the server sends a
				// date.
				if (!lastUpdateDate.contentEquals("")) {
					Date lastUpdate = sdf.parse(lastUpdateDate);
					Date serverUpdate = sdf.parse(serverUpdateDate);
					if (lastUpdate.compareTo(serverUpdate) < 0) {
						startUpload = true;
					} else {
						startUpload = false;
					}
				} else {
					startUpload = true;
				}
			} else {
				startUpload = false;
			}
		} catch (Exception e) {
			startUpload = false;
			ErrorLogger.getInstance().logError(e);
		} finally {
			if (in!=null) {
				in.close();
			}
		}
		return startUpload;
	}

	/**
	 * Starts an update check when the network is up and the data is older than 15 days or the last
	 * download failed. The check date is saved before the task runs, so another call within 15
	 * days skips the check unless the failure flag is set. Without network, or with fresh data, it
	 * goes straight to startDataLoadThread; while either task is running nothing happens here.
	 */
	private void checkDataAndLoad () {
		boolean needLoadData = (isDataStale(15) || AppUserSettings.getInstance().getMapsLastUpdateFailed());
		if (AppContext.getInstance().isNetworkAvailable()) {
			if (needLoadData) {
				if (bankNetworkTask == null || bankNetworkTask.getStatus() != AsyncTask.Status.RUNNING) {
					if (dataLoadTask == null || dataLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
						Date currentDate = Calendar.getInstance().getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String currentDateString = sdf.format(currentDate);
						AppUserSettings.getInstance().setMapsLastUpdateCheckDate(currentDateString);
						bankNetworkTask = new BankNetworkCheckTask();
						if (getActivity() != null) {
							bankNetworkTask.execute(new String[] {AppContext.getInstance().getLocalizedText(R.string.maps_link_config)});
						}
					}
				}
			} else {
				startDataLoadThread();
			}
		} else {
			startDataLoadThread ();
		}
	}

	/**
	 * Runs on MarkersLoadTask's worker thread. atmList is set to null first, so a failing query
	 * leaves it null and onPostExecute shows an empty list rather than older results. The query is
	 * lowercased with English rules so matching does not depend on the device locale.
	 */
	private void loadAtmsAndBranchesFor(String query) {
		atmList = null;
		List<AtmType> atmTypes = new ArrayList<AtmType>();
		if (showAtmFilter) {
			atmTypes.add(AtmType.Atm);
		}
		if (showDepositFilter) {
			atmTypes.add(AtmType.Deposit);
		}
		List<BranchType> branchTypes = new ArrayList<BranchType>();
		if (showAtms) {
			branchTypes.add(BranchType.Branch);
		}
		// Example: with only the deposit filter on, atmTypes is [Deposit] and branchTypes is
		// empty.
		atmList = DatabaseManager.getInstance().getCacheStore().getAddresses(query.toLowerCase(Locale.ENGLISH), atmTypes, branchTypes, showBranches);
		// Sorts by City's natural ordering; a null result throws here and the caller logs it.
		Collections.sort(atmList);
	}

	/*
	 * Loads all neccesary data from DataStore into lists. Markers will be added
	 * to the map later
	 */
	void loadMarkerData() {

		// Called off the UI thread by MapsFragmentRefreshTask, reloadAfterUpdate and
		// onFilterChanged. If the second query fails, atmBankList is already replaced while
		// branchList keeps its old content.
		try {
			System.currentTimeMillis();

			atmBankList = DatabaseManager.getInstance().getReadStore().findAll(showBranches);
			branchList = DatabaseManager.getInstance().getWriteStore().getAll(showBranches);
	
			System.currentTimeMillis();
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
    }

	/**
	 * The map calls this after setLocationSource; the listener is kept until deactivate.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		this.locationListener = listener;
    }

    // Handles location changes
	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix moves the camera, through moveCameraToNear, which also switches to
		// map mode; later fixes just update lastLocation and the my-location dot. The fix is
		// copied so later changes to the passed object do not affect it.
		if (firstLocationFix) {
			moveCameraToNear(new LatLng(location.getLatitude(), location.getLongitude()));
		}
		firstLocationFix = false;
		lastLocation = new Location(location);
		if (locationListener != null) {
			locationListener.onLocationChanged(location);
        }
    }

    /**
     * Required by LocationListener; provider changes are ignored.
     */
    @Override
	public void onProviderDisabled(String provider) {
    }

    @Override
	public void onProviderEnabled(String provider) {
    }

    @Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Handles only the request made in startLocationUpdates; exactly one granted result starts the
     * same updates that path starts with permission. If denied, no fixes arrive and
     * getLastLocation stays null.
     */
    @SuppressLint("MissingPermission")
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (!googleMap.isMyLocationEnabled()) {
					googleMap.setMyLocationEnabled(true);
				}
				locationManager.requestLocationUpdates(0L, 0.0f, locationCriteria, this, null);
			}
		}
    }

    /*
	 * Setup all GoogleMap listeners and basic properties.
	 */
	protected void configureMapListeners() {
		// Set the listener for marker click event.
		googleMap.setOnMarkerClickListener(marker -> onMarkerTapped(marker));

		// Needs the map assigned in setupMap, and creates the locationManager that onDestroy and
		// onRequestPermissionsResult use.
		startLocationUpdates();

		getResources().getDisplayMetrics();
		// offset is 3 / density, so adsMargin equals 48 × density + 10: density 2 gives 106,
		// density 3 gives 154.
		double offset = 3.0 / density;
		int adsMargin = (int) (144.0 / offset + 10.0);
		mapWrapper.setMapAndOffset(googleMap, adsMargin);

		// Releasing the directions button in the info window routes to the selected marker from
		// the last fix, or passes a null start so openDirections can report the missing location.
		atmHighlight = new TouchHighlightListener(atmButton, getResources().getDrawable(R.drawable.highlight), getResources().getDrawable(R.drawable.maps_atm)) {
			
			@Override
			protected void onAndroidMapsRelease(View view, Marker marker) {
				Location userLocation = getLastLocation();
				if (userLocation != null) {
					LatLng start = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
					openDirections(start, marker.getPosition());
				} else {
					openDirections(null, marker.getPosition());
				}
			}
		};
		atmButton.setOnTouchListener(atmHighlight);

		// Releasing the second button opens StreetViewFragment at the marker position when the
		// network is up, otherwise shows a toast.
		branchHighlight = new TouchHighlightListener(branchButton, getResources().getDrawable(R.drawable.highlight), getResources()
				.getDrawable(R.drawable.maps_atm)) {

			@Override
			protected void onAndroidMapsRelease(View view, Marker marker) {
				if (AppContext.getInstance().isNetworkAvailable()) {
					Fragment streetViewFragment = new StreetViewFragment();
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", marker.getPosition().latitude);
					bundle.putDouble("longitude", marker.getPosition().longitude);
					((MainActivity) getActivity()).showFragment(streetViewFragment, bundle, version);
				} else {
					ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_no_streetview, 2);
				}
			}
		};
		branchButton.setOnTouchListener(branchHighlight);

		// getInfoWindow supplies the whole window, so getInfoContents is consulted only when it
		// returns null; both then return null, leaving the map's default window.
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				try {
					// Our custom infoview is loaded initially and is reused
					// always
					LocationItem locationItem = (LocationItem) marker.getData();

					// Every marker that opens a window becomes the selection and is also handed to
					// the wrapper and both button listeners below, so button touches act on it.
					selectedMarker = marker;

					// Setup full view using LocationItem class information
					switch (locationItem.getLocationType()) {

					case Branch:
						Branch branch = (Branch) locationItem;
						infoTitleView.setText(branch.getAddress() + ", " + branch.getCity());
						infoSubtitleView.setText(branch.getLabel());
						infoDetailView.setVisibility(View.VISIBLE);
						infoDetailView.setText(branch.getOpeningHours().toDisplayText(AppContext
								.getInstance().getLocalizedText(R.string.monday),
								AppContext.getInstance().getLocalizedText(R.string.closed)));
						break;
					case Atm:
						Atm atm = (Atm) locationItem;
						infoTitleView.setText(atm.getAddress() + ", " + atm.getCity());
						switch (atm.getType()) {

						case Atm:
							// ATM windows show the label with the ATM or deposit type text on a
							// second line.
							infoSubtitleView.setText(atm.getLabel() + "\n"
									+ AppContext.getInstance().getLocalizedText(R.string.atm_type_atm));
							break;

						case Deposit:
							infoSubtitleView.setText(atm.getLabel() + "\n"
									+ AppContext.getInstance().getLocalizedText(R.string.atm_type_deposit));
							break;

						default:
							break;
						}
						infoTitleView.setText(atm.getAddress() + ", " + atm.getCity());
						infoDetailView.setVisibility(View.VISIBLE);
						infoDetailView.setText(atm.getOpeningHours().toDisplayText(AppContext
								.getInstance().getLocalizedText(R.string.monday),
								AppContext.getInstance().getLocalizedText(R.string.closed)));
						break;
					default:
						break;
					}

					mapWrapper.setMarkerAndInfoView(marker, infoWindowView);

					// Set markers for buttons
					atmHighlight.setExtensionsMarker(marker);
					branchHighlight.setExtensionsMarker(marker);

					return infoWindowView;
				}
				catch (Exception e) {
					return null;
				}
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});

		// Tapping the window opens the detail screen through onInfoWindowTapped.
		googleMap.setOnInfoWindowClickListener(marker -> {
			onInfoWindowTapped(marker);
		});
	}
	
	/**
	 * Downloads the full location file through loadXmlBanks. The cancelled field is this task's
	 * own failure flag, separate from AsyncTask cancellation.
	 */
	private class DataLoadTask extends AsyncTask<String, Void, Void> {

		private boolean cancelled = false;
		
		private void showErrorToast() {
			ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_not_updated,
					0);
		}

		private void showErrorToastXml() {
			ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_not_updated,
					0);
		}
		
		@Override
		protected Void doInBackground(String... sUrl) {
			try {
				loadXmlBanks();
			} catch (IOException e) {
				// Picked up by onPostExecute, which records the failure so the next
				// checkDataAndLoad checks again regardless of the date.
				cancelled = true;
				ErrorLogger.getInstance().logError(e);
			    if (getActivity() != null) {
			    	getActivity().runOnUiThread(() -> showErrorToast());	
			    }
			} catch (XmlPullParserException e) {
				cancelled = true;
				ErrorLogger.getInstance().logError(e);
			    if (getActivity() != null) {
			    	getActivity().runOnUiThread(() -> showErrorToastXml());
			    }
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			// Runs on the UI thread; clearing dataLoading lets redrawMarkers and showListMode hide
			// the loading view again.
			dataLoadTask = null;
			listContainer.setVisibility(View.GONE);
			dataLoading = false;
			if (cancelled) {
				AppUserSettings.getInstance().setMapsLastUpdateFailed(true);
				loadingContainer.setVisibility(View.GONE);
				if (getActivity() != null) {
					ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_loading_error,
							0);
				}
			} else {
				AppUserSettings.getInstance().setMapsLastUpdateFailed(false);
				Date currentDate = Calendar.getInstance().getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String currentDateString = sdf.format(currentDate);
				AppUserSettings.getInstance().setMapsLastUpdateDate(currentDateString);
	
				if (getActivity() != null) {
					// The broadcast reaches backgroundTaskReceiver, which runs checkDataAndLoad
					// once more.
					Intent backGroundIntent = new Intent("lt.lanlelin.luminor.backgroundtask.taskCompletedAction");
					backGroundIntent.putExtra("background_task_type", 1);
					LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(backGroundIntent);
					// In map mode this mismatch makes showListMode clear the map and reload from
					// the new data.
					mapShowAtms = !showAtms;
					// Setting this to the opposite of showAtms guarantees that the next
					// loadBanksForQuery sees a change and sets searchPending, so the list search
					// runs again.
					lastListShowAtms = !showAtms;
					if (mapModeRadio.isChecked()) {
						showListMode();
					} else {
						// In list mode the map flag is flipped back to equal showAtms, and only
						// the list search is forced.
						mapShowAtms = !mapShowAtms;
						loadBanksForQuery(searchEditText.getText().toString());
					}
					if (getActivity() != null) {
						ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_updated,
								2);
					}
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Asks the server whether newer data exists; on true the user must confirm before DataLoadTask
	 * starts. The map setup through startDataLoadThread continues whatever the answer.
	 */
	private class BankNetworkCheckTask extends AsyncTask<String, Void, Boolean> {
	    
		private void showNetworkErrorToast() {
			ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_not_updated,
					0);
		}
		
		@Override
		protected Boolean doInBackground(String... sUrl) {
			try {
				// sUrl[0] is the configuration link passed by checkDataAndLoad.
				return loadNetworkXml(sUrl[0]);
			} catch (IOException | XmlPullParserException e) {
				ErrorLogger.getInstance().logError(e);
			    if (getActivity() != null) {
			    	getActivity().runOnUiThread(() -> showNetworkErrorToast());
			    }
				return false;
			}
		}
		
        @Override
		@SuppressLint("NewApi")
		protected void onPostExecute(Boolean startDataUpload) {		
    		super.onPostExecute(startDataUpload);
    		// A No answer cancels the dialog, and the cancel listener clears the in-progress flag,
    		// the same result as when the server has nothing new.
    		if (startDataUpload) {
    			AlertDialog.Builder confirmAlert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
    			confirmAlert.setOnCancelListener(new DialogInterface.OnCancelListener (){

					@Override
					public void onCancel(DialogInterface dialog) {
						AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
					}
    				
    			});
    			confirmAlert.setTitle(AppContext.getInstance().getLocalizedText(R.string.maps_updatedatabase));
    			confirmAlert.setMessage(AppContext.getInstance().getLocalizedText(R.string.maps_updatedatabase_prompt));
    			confirmAlert.setNegativeButton(AppContext.getInstance().getLocalizedText(R.string.no),
    					new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
    			confirmAlert.setPositiveButton(AppContext.getInstance().getLocalizedText(R.string.yes),
    					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loadingContainer.setVisibility(View.VISIBLE);
								new Thread(new Runnable() {

									@Override
									public void run() {
										// dataLoading is set before the task exists so the loading
										// view stays visible until DataLoadTask.onPostExecute
										// clears it.
										dataLoading = true;
										dataLoadTask = new DataLoadTask();
										dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {AppContext.getInstance().getLocalizedText(R.string.maps_file)});
									}
								}).start();
								dialog.dismiss();
							}
						});
    			AlertDialog confirmAlertDialog = confirmAlert.create();
    			confirmAlertDialog.show();
    		} else {
    			AppUserSettings.getInstance().setBackgroundTaskMapsInProgress(false);
    		}
    		try {
    	    	// Runs while the dialog may still be open, so the map appears with the stored data
    	    	// first.
    	    	startDataLoadThread();
            }
    		catch (Exception e) {
    			ErrorLogger.getInstance().logError(e);
                ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.maps_loaderror, 2);
            }
			// Clearing the field lets the next checkDataAndLoad start a fresh check.
			bankNetworkTask = null;
	    }
	}
	
	/**
	 * Runs one list search. The bankId field holds the search text passed by loadBanksForQuery.
	 */
	private class MarkersLoadTask extends AsyncTask<Void, Void, Void> {

		private String bankId;

		public MarkersLoadTask(String bankId) {
			this.bankId = bankId;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Load data in worker thread
			if (searchPending) {
				try {
					loadAtmsAndBranchesFor(bankId);
	            }
	    		catch (Exception e) {
	    			ErrorLogger.getInstance().logError(e);
	                
	            }
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// listContainer is shown while results are bound and hidden again at the end.
			listContainer.setVisibility(View.VISIBLE);
			if (searchPending) {
	            if (atmList == null) {
	                atmList = new ArrayList<City>();
	            }
	            // Cleared before the adapter is built, so a later search with unchanged text and
	            // filters only refreshes the views.
	            searchPending = false;
	            // Setup Callbacks for ItemListAdapter
	            try {
	                resultsAdapter = new PlaceListAdapter(getActivity(), Integer.parseInt("2131493007"), atmList);
	            }
	            catch (NullPointerException ignored) {
	            	// On a NullPointerException the method returns before the list-mode views
	            	// below are updated.
	            	return;
				}            	
	            
	            // Setup the ListView adapter
	            try {
	            	resultsListView.setAdapter(resultsAdapter);
					resultsListView.setOnItemClickListener(MapsFragment2.this);
	            }
	            catch (Exception e) {
	    			ErrorLogger.getInstance().logError(e);
	            }
			}

			// Switch to list mode
            if (listModeRadio.isChecked()) {
            	// progressContainer appears only in list mode; the empty-state text shows when the
            	// results are null or empty.
            	progressContainer.setVisibility(View.VISIBLE);
    			if (atmList != null && atmList.size() > 0) {
    				emptyStateText.setVisibility(View.GONE);
    			} else {
    				emptyStateText.setVisibility(View.VISIBLE);
    			}
			}
            resultsListView.invalidate();
			listContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// Resets the toolbar title; any failure is ignored.
		try {
			((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.map), "");
		} catch (Exception e) {
			
		}
	}

	/**
	 * Checking the map radio fires onCheckedChanged, and so showListMode, when it was not already
	 * checked; the camera then animates to zoom 13.
	 */
	public void moveCameraToNear(LatLng location) {
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		mapModeRadio.setChecked(true);
		listModeRadio.setChecked(false);
		CameraPosition position = new CameraPosition.Builder().target(location).zoom(13).bearing(0).tilt(0).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
	}

	@Override
	public void deactivate() {
		this.locationListener = null;
    }

	/**
	 * Factory used by startDataLoadThread when no map fragment exists yet; subclasses may override
	 * it.
	 */
	protected SupportMapFragment createMapFragment() {
		return SupportMapFragment.newInstance();
    }

    /**
     * The case values equal the ids bindViews uses for mapModeRadio and listModeRadio: the map
     * radio shows the map through showListMode, and the list radio searches with the current text.
     */
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == Integer.parseInt("2131296831")) {
            switch (checkedId) {
            case 2131296819:
                showListMode();
                break;
            case 2131296820:
            	loadBanksForQuery(searchEditText.getText().toString());
                break;
            }
        }
    }

    /*
	 * Preserve state between configuration change
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so its fields, including the map and
		// running tasks, survive while the views are rebuilt; onCreate is not called again then.
		setRetainInstance(true);
		density = getResources().getDisplayMetrics().density;
	}

    /*
	 * Disable all animations
	 */
	@Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the app is in the foreground, transitions use a zero-length animation; otherwise
        // the default applies.
        if (AppContext.isInForeground()) {
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout
        rootView = inflater.inflate(Integer.parseInt("2131492949"), container, false);

        // Data
        showAtms = AppUserSettings.getInstance().getMapsFilterShowBranch();
        showAtmFilter = AppUserSettings.getInstance().getMapsFilterShowAtm();
        showDepositFilter = AppUserSettings.getInstance().getMapsFilterShowDeposit();
        showBranches = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
        // Seeding mapShow* with the same values keeps the first showListMode from clearing the map
        // unless the filters change.
        mapShowAtms = showAtms;
        mapShowAtmFilter = showAtmFilter;
        mapShowDepositFilter = showDepositFilter;
        mapShowBranches = showBranches;
        
        return rootView;
    }

    @Override
	public void onDestroy() {

		// Resets the static location state so the next instance starts without a fix.
		lastLocation = null;
		firstLocationFix = true;

		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backgroundTaskReceiver);
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}

		try {
			// Clear the map
			if (googleMap != null) {
				googleMap.clear();
			}

			// Stops delivery to this fragment before the references are dropped.
			locationManager.removeUpdates(this);

			atmIcon = null;
			depositIcon = null;
			branchIcon = null;
			locationListener = null;
			locationManager = null;
			lastLocation = null;
			locationCriteria = null;
			// Lists are cleared and dropped only when non-empty; empty ones keep their references.
			if (atmList != null && !atmList.isEmpty()) {
				atmList.clear();
				atmList = null;
			}		
			if (branchList != null && !branchList.isEmpty()) {
				branchList.clear();
				branchList = null;
			}			
			if (atmBankList != null && !atmBankList.isEmpty()) {
				atmBankList.clear();
				atmBankList = null;
			}

			atmHighlight = null;
			branchHighlight = null;
			atmButton.setOnTouchListener(null);
			branchButton.setOnTouchListener(null);
			mapFragment = null;

		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
		System.gc();
		super.onDestroy();
	}

    /**
     * Opens CityDetailFragment for the tapped city by its label and hides the keyboard; any
     * failure is silently ignored.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Prepare Views and stop loadings
		listContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.VISIBLE);
		try {
			City city = (City) resultsAdapter.getItem(position);
			Fragment placeFragment = new CityDetailFragment();
			Bundle ba = new Bundle();
			ba.putString("city", city.getLabel());
			((MainActivity) getActivity()).showFragment(placeFragment, ba, version);
			((MainActivity) getActivity()).hideKeyboard();
        }
		catch (Exception e) {
        }
    }

	/**
	 * Paired with onResume so the receiver only hears broadcasts while this screen is resumed.
	 */
	@Override
	public void onPause() {
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backgroundTaskReceiver);
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backgroundTaskReceiver,
					new IntentFilter("lt.lanlelin.luminor.backgroundtask.taskCompletedAction"));
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
		// Called for its side effect of showing the Play services error dialog when the problem
		// can be resolved.
		isPlayServicesAvailable();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the results list, whose id bindViews uses for resultsListView, hides the
		// keyboard; returning false lets the list handle the touch as usual.
		if (v.getId() == Integer.parseInt("2131296753")) {
			((MainActivity) getActivity()).hideKeyboard();
		}
		return false;
	}

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.map), "");
        }
		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
        }

		// Bind and init views
		bindViews();
		// setupViews reads the fields bindViews has just filled.
		setupViews();

		super.onViewCreated(view, savedInstanceState);

        // The check is skipped while the maps in-progress flag set by loadNetworkXml or
        // loadXmlBanks is on, so a rebuilt view does not start a second check.
        if (!dataChecked && !AppUserSettings.getInstance().getBackgroundTaskMapsInProgress()) {
        	checkDataAndLoad();	
        }
    }

	/**
	 * Re-reads the filters; only list mode is refreshed here, and the map keeps its markers until
	 * the next map-mode reload.
	 */
	public void reloadFilterSettings() {
		showAtms = AppUserSettings.getInstance().getMapsFilterShowBranch();
		showAtmFilter = AppUserSettings.getInstance().getMapsFilterShowAtm();
		showDepositFilter = AppUserSettings.getInstance().getMapsFilterShowDeposit();
		showBranches = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
		try {
			if (listModeRadio.isChecked()) {
				loadBanksForQuery(searchEditText.getText().toString());
			}
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

    /**
     * Called by the filter dialog. In map mode the marker lists are reloaded off the UI thread and
     * redrawn; mapShow* is not updated, so switching back to the map later compares against the
     * older values and reloads once more. In list mode the changed filters make loadBanksForQuery
     * run a new query.
     */
    @Override
	public void onFilterChanged() {
        if (mapModeRadio.isChecked()) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
		showAtms = AppUserSettings.getInstance().getMapsFilterShowBranch();
		showAtmFilter = AppUserSettings.getInstance().getMapsFilterShowAtm();
		showDepositFilter = AppUserSettings.getInstance().getMapsFilterShowDeposit();
		showBranches = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
        if (mapModeRadio.isChecked()) {
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				loadMarkerData();
    				try {
						// A null activity throws here and the exception is ignored.
						getActivity().runOnUiThread(new Runnable() {
    	    				@Override
    	    				public void run() {
    	    					redrawMarkers();
    	    				}
    					});
    				}
    				catch (Exception e) {
    				}
    			}
    		}).start();    		
        }
        else if (listModeRadio.isChecked()) {
            loadBanksForQuery(searchEditText.getText().toString());
        }
	}

	/**
	 * Calls showListMode first, so the map is visible and reloaded if the filters changed, then
	 * jumps without animation to zoom 19. Checking the radio afterwards calls showListMode again
	 * only if the list was selected, and that call finds no filter change.
	 */
	public void moveCameraToLocation(LatLng location) {
		showListMode();
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		mapModeRadio.setChecked(true);
		listModeRadio.setChecked(false);
		CameraPosition position = new CameraPosition.Builder().target(location).zoom(19).bearing(0).tilt(0).build();
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
	}

	/**
	 * Fills the localized texts and, when a marker is still selected after the views were rebuilt,
	 * refills the info window and shows it again if it was open.
	 */
	public void setupViews() {
		try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.map), "");
        }
		catch (Exception ignored) {
		}
		emptyStateText.setText(AppContext.getInstance().getLocalizedText(R.string.empty_state_search));
		searchEditText.setHint(AppContext.getInstance().getLocalizedText(R.string.maps_search));
		mapModeRadio.setText(AppContext.getInstance().getLocalizedText(R.string.maps_showmap));
		listModeRadio.setText(AppContext.getInstance().getLocalizedText(R.string.maps_inlist));
		if (selectedMarker != null) {
			LocationItem locationItem = (LocationItem) selectedMarker.getData();

			// Setup full view using LocationItem class information
			switch (locationItem.getLocationType()) {

			case Branch:
				Branch branch = (Branch) locationItem;
				infoTitleView.setText(branch.getAddress() + ", " + branch.getCity());
				infoSubtitleView.setText(branch.getLabel());
				infoDetailView.setVisibility(View.VISIBLE);
				infoDetailView.setText(branch.getOpeningHours().toDisplayText(AppContext
						.getInstance().getLocalizedText(R.string.monday),
						AppContext.getInstance().getLocalizedText(R.string.closed)));
				break;
			case Atm:
				Atm atm = (Atm) locationItem;
				infoTitleView.setText(atm.getAddress() + ", " + atm.getCity());
				switch (atm.getType()) {

				case Atm:
					infoSubtitleView.setText(AppContext.getInstance().getLocalizedText(R.string.atm_type_atm) + ", "
							+ atm.getLabel());
					break;

				case Deposit:
					infoSubtitleView.setText(AppContext.getInstance().getLocalizedText(R.string.atm_type_deposit) + ", "
							+ atm.getLabel());
					break;

				default:
					break;
				}
				infoTitleView.setText(atm.getAddress() + ", " + atm.getCity());
				infoSubtitleView.setText(atm.getLabel());
				infoDetailView.setVisibility(View.VISIBLE);
				infoDetailView.setText(atm.getOpeningHours().toDisplayText(AppContext
						.getInstance().getLocalizedText(R.string.monday),
						AppContext.getInstance().getLocalizedText(R.string.closed)));
				break;
			default:
				break;
			}
		}
		atmLabel.setText(AppContext.getInstance().getLocalizedText(R.string.maps_getdirections));
		branchLabel.setText(AppContext.getInstance().getLocalizedText(R.string.maps_streetview));
		if (selectedMarker != null) {
			if (selectedMarker.isInfoWindowShown()) {
				selectedMarker.showInfoWindow();
			}
		}
	}
}
