/*
 * Shows a location-services notice whose text depends on the app's country code and user name. It
 * reports which of its two buttons was pressed to an optional DialogActionListener. When the
 * dialog is dismissed, onDismiss turns the app's location flag off.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

/**
 * Notice dialog with two buttons whose clicks go to DialogActionListener. The lint suppression
 * covers the constructor that takes a listener; the no-argument one serves system recreation.
 */
@SuppressLint("ValidFragment")
public class NoticeDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "D0";
    public static final boolean DEBUG_MODE = false;

    /**
     * Stays null when the system recreates the dialog through the no-argument constructor; onClick
     * checks for null before each call.
     */
    private DialogActionListener listener;

    public NoticeDialogFragment() {
    }

    public NoticeDialogFragment(DialogActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.dialog_location_info, container);
        TextView title = (TextView) rootView.findViewById(R.id.txtNoticeTitle);
        title.setTypeface(FontManager.getInstance().getBoldTypeface());
        TextView content = (TextView) rootView.findViewById(R.id.txtNoticeContent);


        Button dismiss = (Button) rootView.findViewById(R.id.btnDismiss);
        dismiss.setTypeface(FontManager.getInstance().getBoldTypeface());
        dismiss.setOnClickListener(this);

        Button settings = (Button) rootView.findViewById(R.id.btnSettings);
        settings.setTypeface(FontManager.getInstance().getBoldTypeface());
        settings.setOnClickListener(this);

        String countryCode = AppContext.getInstance().getCountryCode();

        // Codes 1 and 3 fill the text with a formatted string that includes the user name with
        // slashes turned into dashes, and code 1 uses another localized text when the name is
        // empty. Codes 0 and 2 dismiss the dialog at once, and any other code keeps the text from
        // the layout.
        switch (countryCode) {
            case "1":
                if(!(AppContext.getInstance().getUserName().equals(""))){
                    content.setText(getString(R.string.MainLocationServicesLt, AppContext.getInstance().getUserName().replace("/", "-")));
                }else content.setText(AppContext.getInstance().getLocalizedText(R.string.MainLocationServicesEn));
                break;
            case "2":
                dismiss();
                break;
            case "0":
                dismiss();
                break;
            case "3":
                content.setText(getString(R.string.MainLocationServicesEe, AppContext.getInstance().getUserName().replace("/", "-")));
                break;
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on dismissal whichever button was pressed, so the location flag is switched off in
        // both cases.
        AppContext.getInstance().setLocationEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // The listener is notified before dismiss() runs.
        switch (v.getId()) {
            case R.id.btnSettings:
                if (listener != null) listener.onPrimaryClick();
                break;
            case R.id.btnDismiss:
                if (listener != null) listener.onSecondaryClick();
                break;
        }
        dismiss();
    }

    /**
     * onPrimaryClick follows the settings button and onSecondaryClick follows the dismiss button.
     */
    public interface DialogActionListener {
        void onPrimaryClick();
        void onSecondaryClick();
    }
}
