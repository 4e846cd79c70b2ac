/*
 * Builds the static tutorial info page: inflates its layout, fills three labels with localized
 * text from AppContext, and sets their fonts from FontManager. The first label gets the bold
 * typeface and the other two the regular one. No state is kept, so every call to onCreateView
 * builds a fresh view.
 */
package lt.lanlelin.luminor.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

public class TutorialInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.tutorial_info_layout, container, false);

        TextView mainLabel = (TextView) view.findViewById(R.id.tutorialTitleInfoLabel);
        TextView secondLabel = (TextView) view.findViewById(R.id.tutorialSecondLabel);
        TextView finalTextLabel = (TextView) view.findViewById(R.id.finalTextLabel);

        mainLabel.setText(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_SECURE_LABEL));
        secondLabel.setText(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_SECURE_LABEL_TWO));
        finalTextLabel.setText(AppContext.getInstance().getLocalizedText(R.string.S_TUTORIAL_BANK_SECURE_TEXT_LABEL));

        mainLabel.setTypeface(FontManager.getInstance().getBoldTypeface());
        secondLabel.setTypeface(FontManager.getInstance().getRegularTypeface());
        finalTextLabel.setTypeface(FontManager.getInstance().getRegularTypeface());

        return view;
    }

}
