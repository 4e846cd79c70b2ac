/*
 * Lists ATMs, deposit machines and branches at the city and address given in the arguments,
 * narrowed by a typed query and by the user's map filter settings. Each text edit and each filter
 * change calls startSearch. It shows the progress bar, builds type lists from the include flags
 * and runs the database query off the UI thread. Results come back on the UI thread to
 * showResults, which installs a fresh adapter and click handler. Tapping a row opens
 * PointDetailsFragment for that location. onCreateView must read city and address before initViews
 * starts the first search.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.city.GroupedMapObject;
import app.city.LocationItem;
import app.database.DatabaseManager;
import app.user.AppUserSettings;
import atm.AtmType;
import branch.BranchType;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.PlaceDistanceAdapter;
import lt.lanlelin.luminor.utils.FontManager;

/**
 * 
 *	Object search screen
 */
public class ObjectSearchFragment extends Fragment implements View.OnClickListener, MapFilterDialogFragment.FilterChangeListener, View.OnTouchListener, RefreshListener {

	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "ObjectsAtAddress";
	
	/**
	 * Both come from the arguments in onCreateView and are passed unchanged to
	 * getLocationsAtAddress on every search.
	 */
	private String city;
	private String address;
	
	private View rootView;
	
	private ProgressBar progressBar;
	private ListView resultList;
	
	private TextView emptyView;
	private LinearLayout filterButton;
	
	private EditText searchField;
	
	/**
	 * Copies of the map filter settings, loaded in onCreate and reloaded in onFilterChanged;
	 * startSearch turns them into type lists.
	 */
	private boolean includeBranches;
	private boolean includeAtms;
	private boolean includeDeposits;
	
	private boolean sortByDistance;
	
	/**
	 * A new filter dialog is built each time the view is created, with this fragment as its
	 * FilterChangeListener so that onFilterChanged can rerun the search.
	 */
	private void initViews() {
		progressBar = (ProgressBar)rootView.findViewById(R.id.objectSearchProgress);
		resultList = (ListView)rootView.findViewById(R.id.objectSearchList);
		resultList.setOnTouchListener(this);
		
		emptyView = (TextView)rootView.findViewById(R.id.objectSearchEmpty);
		filterButton = (LinearLayout)rootView.findViewById(R.id.objectSearchFilter);
		
		final MapFilterDialogFragment filterDialog = new MapFilterDialogFragment(ObjectSearchFragment.this);
		filterDialog.setStyle(0, R.style.AppTheme);
		
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				filterDialog.show(getActivity().getSupportFragmentManager(), "MapFilterDialogFragment");
			}
		});
		
		searchField = (EditText) rootView.findViewById(R.id.objectSearchField);
		// Each edit starts a new search with the whole current text.
		searchField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				startSearch(s.toString());
			}
		});
		
		applyTypefaces();
		// The first search uses an empty query; it has to come after the views are found, because
		// startSearch changes the progress bar and list visibility.
		startSearch("");
	}
	
	/**
	 * Returns without action if the fragment is detached or the row has no item. The adapter is
	 * the one captured when the results were shown, so the position is looked up in the list that
	 * was on screen.
	 */
	private void onResultClicked(PlaceDistanceAdapter adapter, AdapterView parent, View view, int position, long id) {

		MainActivity activity = (MainActivity)getActivity();
		if (null == activity) {
			return;
		}
		
		activity.hideKeyboard();
		LocationItem item = (LocationItem)adapter.getItem(position);
		
		if (null == item) {
			return;
		}
		
		PointDetailsFragment fragment = new PointDetailsFragment();
		Bundle bundle = new Bundle();

		bundle.putString("id", item.getId());
		// The location type is sent as its enum constant name.
		bundle.putString("type", item.getLocationType().name());
		
		activity.showFragment(fragment, bundle, 2);
	}
	
	/**
	 * Runs on the UI thread and replaces the adapter on every search. With an empty list, both the
	 * list and the empty view are visible.
	 */
	private void showResults(List list) {
		PlaceDistanceAdapter adapter = new PlaceDistanceAdapter(getActivity(), R.layout.place_list_row, list);
		resultList.setAdapter(adapter);
		
		progressBar.setVisibility(View.GONE);
		resultList.setVisibility(View.VISIBLE);
		
		if (!list.isEmpty()) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
		
		// Reset on each call so that clicks resolve against the adapter just installed.
		resultList.setOnItemClickListener((parent, view, position, id) -> onResultClicked(adapter, parent, view, position, id));
	}
	
	/**
	 * Runs on a background thread. If the fragment has been detached by the time the query
	 * returns, the results are dropped.
	 */
	private void fetchResults(String query, List<AtmType> types, List<BranchType> branchTypes) {
		List list = DatabaseManager.getInstance().getCacheStore().getLocationsAtAddress(city, address, query, types, branchTypes, sortByDistance);
		Activity activity = getActivity();
		if (null == activity) {
			return;
		}
		activity.runOnUiThread(() -> showResults(list));
	}

	public static ObjectSearchFragment newInstance() {
		ObjectSearchFragment fragment = new ObjectSearchFragment();
		return fragment;
	}
	
	private void applyTypefaces() {
		searchField.setTypeface(FontManager.getInstance().getRegularTypeface());
		emptyView.setTypeface(FontManager.getInstance().getRegularTypeface());
	}
	
	/**
	 * Must run on the UI thread because it changes view visibility. For example, with ATMs and
	 * branches on and deposits off, types is [Atm] and branchTypes is [Branch].
	 */
	private void startSearch(String query) {

		progressBar.setVisibility(View.VISIBLE);
		resultList.setVisibility(View.GONE);
		
		// When both ATM flags are off, this list stays empty and is passed to getLocationsAtAddress as it
		// is.
		List<AtmType> types = new ArrayList<AtmType>();
			
		if (includeAtms) {
			types.add(AtmType.Atm);
		}
		
		if (includeDeposits) {
			types.add(AtmType.Deposit);
		}
		
		List<BranchType> branchTypes = new ArrayList<BranchType>();
			
		if (includeBranches) {
			branchTypes.add(BranchType.Branch);
		}
		
		// AsyncTask.execute queues work on the serial executor, so queries run one at a time in
		// order and the most recent search is the last one shown.
		AsyncTask.execute(() -> fetchResults(query, types, branchTypes));
	}
	
	/**
	 * Sends the filter screen title to the activity; any exception, such as a null or
	 * non-MainActivity host, is swallowed.
	 */
	@Override
	public void onRefresh() {
		
		try {
			MainActivity activity = (MainActivity) getActivity();
			activity.onEvent(AppContext.getInstance().getLocalizedText(R.string.maps_filter_screen_title), "");
		} catch (Exception e) {
		}

	}

	/**
	 * Also sets the localized empty-state text and search hint; it is called from onViewCreated,
	 * after the views exist.
	 */
	public void updateLabels() {
		
		try {
			MainActivity activity = (MainActivity) getActivity();
			activity.onEvent(AppContext.getInstance().getLocalizedText(R.string.maps_filter_screen_title), "");
		} catch (Exception e) {
		}
		
		emptyView.setText(AppContext.getInstance().getLocalizedText(R.string.map_no_results_long));
		searchField.setHint(AppContext.getInstance().getLocalizedText(R.string.search_title));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps the filter flags and the query fields when the activity is
		// recreated.
		setRetainInstance(true);
		
		includeBranches = AppUserSettings.getInstance().getMapsFilterShowBranch();
		includeAtms = AppUserSettings.getInstance().getMapsFilterShowAtm();
		includeDeposits = AppUserSettings.getInstance().getMapsFilterShowDeposit();
		// sortByDistance takes its value from the working-now setting and is passed as the last
		// argument of getLocationsAtAddress.
		sortByDistance = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		
		// While the app is in the foreground, fragment transitions use a zero-length animation so
		// they appear instantly; otherwise the default animation applies.
		if (AppContext.isInForeground()) {
	    	Animation animation = new Animation() { };
	    	animation.setDuration(0);
	    	return animation;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_office_search, container, false);
		
		// getArguments must not be null here, or both reads throw.
		city = getArguments().getString("city");
		address = getArguments().getString("address");
				
		initViews();
		
		return rootView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if (v.getId() == R.id.objectSearchList) {
			
			MainActivity activity = (MainActivity)getActivity();
			activity.hideKeyboard();
		}
		
		// Returning false lets the list still handle scrolling and clicks after the keyboard is
		// hidden.
		return false;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		updateLabels();
	}

	/**
	 * Orders objects by ascending distance in metres from the given location, using
	 * Location.distanceTo.
	 */
	private static class DistanceComparator implements Comparator<GroupedMapObject> {

		private final Location location;
		
		private DistanceComparator(final Location location) {
			super();
			this.location = location;
		}
		
		@Override
		public int compare(final GroupedMapObject object1, final GroupedMapObject object2) {
			return Float.compare(location.distanceTo(object1.getLocation()), location.distanceTo(object2.getLocation()));
		}
		
	}
	
	private static class NameComparator implements Comparator<GroupedMapObject> {
		
		@Override
		public int compare(final GroupedMapObject object1, final GroupedMapObject object2) {
			// Compares addresses with a Lithuanian-locale Collator, which is created again on
			// every comparison.
			return Collator.getInstance(new Locale("lt", "LT")).compare(object1.getAddress(), object2.getAddress());
		}
		
	}
	
	@Override
	public void onClick(View v) {

	}

	/**
	 * Reloads all four settings and reruns the search with the text currently in the field.
	 */
	@Override
	public void onFilterChanged() {
		includeBranches = AppUserSettings.getInstance().getMapsFilterShowBranch();
		includeAtms = AppUserSettings.getInstance().getMapsFilterShowAtm();
		includeDeposits = AppUserSettings.getInstance().getMapsFilterShowDeposit();
		sortByDistance = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
		
		startSearch(searchField.getText().toString());
	}
}
