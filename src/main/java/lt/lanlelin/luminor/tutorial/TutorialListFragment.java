/*
 * Shows the tutorial welcome title above a list of six localized step texts. onCreateView inflates
 * the layout, keeps the title and list views in fields and fills them. onConfigurationChanged
 * reuses those fields to reload the localized texts, so it relies on onCreateView having run
 * first. Each fill builds a new TutorialTextAdapter from getMenuItems, which reads the strings
 * anew on every call.
 */
package lt.lanlelin.luminor.tutorial;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

public class TutorialListFragment extends Fragment {

    private TextView titleView;
    private ListView listView;

    /**
     * Returns a new list on each call, in fixed order: the welcome label followed by steps one to
     * five, each looked up through AppContext so the current language is used.
     */
    public List<String> getMenuItems(){
        List<String> menuItemList = new ArrayList<String>();
        menuItemList.add(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_NEW_LABEL));
        menuItemList.add(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_STEP_1));
        menuItemList.add(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_STEP_2));
        menuItemList.add(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_STEP_3));
        menuItemList.add(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_STEP_4));
        menuItemList.add(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_STEP_5));
        return menuItemList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        titleView.setText(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_LABEL));

        // A fresh adapter replaces the old one rather than updating it, so the list picks up texts
        // in the current language.
        TutorialTextAdapter tutorialTextAdapter = new TutorialTextAdapter(getActivity(), getMenuItems());
        listView.setAdapter(tutorialTextAdapter);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_list_layout, container, false);

        listView = (ListView) view.findViewById(R.id.listView);

        TutorialTextAdapter tutorialTextAdapter = new TutorialTextAdapter(getActivity(), getMenuItems());
        listView.setAdapter(tutorialTextAdapter);

        // Clears any click listener, so tapping a row does nothing.
        listView.setOnItemClickListener(null);

        titleView = (TextView) view.findViewById(R.id.tutorialTitleInfoLabel);
        titleView.setTypeface(FontManager.getInstance().getRegularTypeface());

        titleView.setText(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_WELCOME_LABEL));

        return view;
    }

}
