/*
 * Lists the customers stored in AppUserSettings through SelectableListAdapter, with the
 * language-row layout for each row, and sets the host's toolbar title with an empty subtitle. The
 * host must be a MainActivity, because the title call casts to it. The list is read each time the
 * view is created, so it shows the customers stored at that moment.
 */
package lt.lanlelin.luminor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.adapters.SelectableListAdapter;

/**
 * The customers this device's easy login covers, as the last customers request stored them; the
 * current one is marked.
 */
public class AccountsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accounts, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.accounts_list);
        // When the customer list is empty, the accounts_empty view is shown instead of the list.
        list.setEmptyView(rootView.findViewById(R.id.accounts_empty));
        list.setAdapter(new SelectableListAdapter(getActivity(), R.layout.row_languages,
                AppUserSettings.getInstance().getCustomers()));
        ((MainActivity) getActivity()).setToolbarTitle(
                AppContext.getInstance().getLocalizedText(R.string.accounts_title), "");
        return rootView;
    }
}
