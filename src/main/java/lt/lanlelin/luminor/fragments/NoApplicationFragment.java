package lt.lanlelin.luminor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;

/**
 * The business applications' last button: no application form fits, so the screen tells the
 * customer how to reach the bank.
 */
public class NoApplicationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_application, container, false);
        ((TextView) view.findViewById(R.id.no_application_text)).setText(AppContext.getInstance().getLocalizedText(R.string.no_application_text));
        return view;
    }
}
