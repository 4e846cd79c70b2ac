/*
 * Shows a list of users in a dialog and reports the chosen position, or a dismissal, to a
 * SwitchUserListener. The list height is set in code to fit up to five rows, and the ListView
 * scrolls beyond that. The listener and the list arrive only through the two-argument constructor,
 * so a dialog recreated by the system closes itself.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.adapters.SelectableListAdapter;
import lt.lanlelin.luminor.utils.FontManager;

@SuppressLint("ValidFragment")
public class SwitchUserDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "SwitchUserDialogfragment";

    private List<HashMap<String, String>> users;
    /**
     * Screen density taken in the constructor and used to turn 48 dp rows into pixels; it stays 0
     * with the no-argument constructor.
     */
    private float density = 0;

    private SwitchUserListener listener;

    public SwitchUserDialogFragment() {
    }

    public SwitchUserDialogFragment(SwitchUserListener listener, List<HashMap<String, String>> users) {
        this.listener = listener;
        this.users = users;
        density = AppContext.getInstance().getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system without its listener and users: close at once.
        if (listener == null) {
            dismiss();
            return null;
        }
        // remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_switch_user, container);

        ListView listView = (ListView) rootView.findViewById(R.id.lvUsers);

        TextView title = (TextView) rootView.findViewById(R.id.txtTitle);
        title.setText(AppContext.getInstance().getLocalizedText(R.string.MyLoansButtonSwitch));
        ((TextView) rootView.findViewById(R.id.btnDismiss)).setText(AppContext.getInstance().getLocalizedText(R.string.LoginPageLanguageSelectionSub));
        title.setTypeface(FontManager.getInstance().getBoldTypeface());

        int itemsCount = users.size();
        if (itemsCount >= 5) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Five or more users cap the list at five rows plus 4 px; for example, density 2.0
            // gives a row of (int) 96.5 = 96 px and a height of 96 * 5 + 4 = 484 px.
            params.height = (int) (48 * density + 0.5f) * 5 + 4;
            listView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Fewer users get one row each plus 1 px for each gap between rows; for example, 3
            // users at density 2.0 give 2 + 3 * 96 = 290 px.
            params.height = (itemsCount - 1) + itemsCount * (int) (48 * density + 0.5f);
            listView.setLayoutParams(params);
        }

        SelectableListAdapter adapter = new SelectableListAdapter(getActivity(), R.layout.item_dialog_list, users );
        listView.setAdapter(adapter);
        // A tap passes the row position, which matches the index in users, and then closes the
        // dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.selectUser(position);
                dismiss();
            }
        });

        Button dismiss = (Button) rootView.findViewById(R.id.btnDismiss);
        dismiss.setTypeface(FontManager.getInstance().getBoldTypeface());
        dismiss.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.dismissSwitch();
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // The dismiss button reports dismissSwitch itself, because dismiss() does not go through
        // onCancel.
        switch (v.getId()) {
            case R.id.btnDismiss:
                listener.dismissSwitch();
                dismiss();
                break;
        }
    }

    /**
     * selectUser receives a position in the list that was passed to the constructor.
     */
    public interface SwitchUserListener {
        void selectUser(int position);
        void dismissSwitch();
    }

}
