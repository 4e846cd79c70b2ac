/*
 * Lists a city's addresses. onCreateView reads the city argument, sets the toolbar title and
 * starts fetchAddresses on a background thread. fetchAddresses builds the ATM and branch type
 * lists from the map filter settings, queries the cache store and passes the groups to
 * showAddresses on the UI thread. Tapping a row opens ObjectSearchFragment with the city and that
 * row's address.
 */
package lt.lanlelin.luminor.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.city.GroupedMapObject;
import app.database.DatabaseManager;
import app.user.AppUserSettings;
import atm.AtmType;
import branch.BranchType;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.ClusterDistanceAdapter;

/**
 * The addresses of one city (argument "city") that hold points the map filter shows; an address
 * opens the objects found there.
 */
public class CityDetailFragment extends Fragment implements RefreshListener {

	/**
	 * Read from the arguments in onCreateView, then used for the title, the query and each row's
	 * bundle.
	 */
	private String city;
	private ListView addressList;

	/**
	 * Runs off the UI thread. Each filter flag that is on adds its type, so with every flag off
	 * both lists are empty.
	 */
	private void fetchAddresses() {
		List<AtmType> types = new ArrayList<AtmType>();
		if (AppUserSettings.getInstance().getMapsFilterShowAtm()) {
			types.add(AtmType.Atm);
		}
		if (AppUserSettings.getInstance().getMapsFilterShowDeposit()) {
			types.add(AtmType.Deposit);
		}
		List<BranchType> branchTypes = new ArrayList<BranchType>();
		if (AppUserSettings.getInstance().getMapsFilterShowBranch()) {
			branchTypes.add(BranchType.Branch);
		}
		List<GroupedMapObject> groups = DatabaseManager.getInstance().getCacheStore().getLocationGroups(city, null, types, branchTypes,
				AppUserSettings.getInstance().getMapsFilterShowWorkingNow());
		// The query can outlast the fragment. Once the fragment is detached, getActivity returns
		// null and the result is dropped.
		Activity activity = getActivity();
		if (null == activity) {
			return;
		}
		// The adapter must be set on the UI thread, not on the AsyncTask thread.
		activity.runOnUiThread(() -> showAddresses(groups));
	}

	private void showAddresses(List<GroupedMapObject> groups) {
		ClusterDistanceAdapter adapter = new ClusterDistanceAdapter(getActivity(), R.layout.row_addresses, groups);
		addressList.setAdapter(adapter);
		addressList.setOnItemClickListener((parent, view, position, id) -> {
			Bundle bundle = new Bundle();
			bundle.putString("city", city);
			bundle.putString("address", adapter.getItem(position).getAddress());
			((MainActivity) getActivity()).showFragment(new ObjectSearchFragment(), bundle, 2);
		});
	}

	@Override
	public void onRefresh() {
		((MainActivity) getActivity()).setToolbarTitle(city, "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_city_detail, container, false);
		city = getArguments().getString("city");
		addressList = rootView.findViewById(R.id.cityAddressList);
		onRefresh();
		// Must run after addressList is found, because showAddresses uses it.
		AsyncTask.execute(this::fetchAddresses);
		return rootView;
	}
}
