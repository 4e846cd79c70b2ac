/*
 * Shows a dialog with no title, a transparent window background and a single button that finishes
 * the hosting activity. The header and message fonts come from the shared FontManager. The dialog
 * cannot be cancelled, and its window is stretched to full screen width once it starts.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.FontManager;

@SuppressLint("ValidFragment")
public class ExitDialogFragment extends DialogFragment {

    public static final String TAG = "q";

    /**
     * Casts the context to Activity, so the fragment must still be attached to an activity when
     * the button is pressed; finishing that activity also takes this dialog away.
     */
    private void onCloseClicked(View view) {
        ((Activity) getContext()).finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A window feature must be requested before the dialog's content is set, so this runs
        // before the layout is inflated.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and taps outside the dialog are ignored, which leaves the close button as
        // the only way out.
        setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_exit_dialog, container);

        final TextView headerTextView = ((TextView) view.findViewById(R.id.headerTextView));
        final TextView messageTextView = ((TextView) view.findViewById(R.id.messageTextView));

        headerTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
        messageTextView.setTypeface(FontManager.getInstance().getRegularTypeface());

        Button closeButton = (Button) view.findViewById(R.id.closeCheckButton);
        closeButton.setOnClickListener(v -> onCloseClicked(v));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart because the dialog window exists and is shown by then; the
        // width fills the screen and the height follows the content.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
