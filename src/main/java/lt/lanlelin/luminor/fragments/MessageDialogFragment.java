/*
 * Shows a two-button message dialog whose message text, button labels, button actions and
 * statistics flag all come from the fragment arguments. onAttach requires the host context to
 * implement MessageListener. onCreateView inflates the layout, binds the views, reads the
 * arguments, fills in the content and applies fonts. A click on either button can first enqueue a
 * WorkManager job describing the click, then passes that button's action string to the listener
 * and dismisses the dialog.
 */
package lt.lanlelin.luminor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.Date;

import callbacks.MessageListener;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.services.SendPushStatisticsWorker;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;

public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {
    private Button button1;
    private Button button2;
    private TextView titleView;
    private TextView messageView;
    private MessageListener listener;
    private Bundle dialogArguments;
    private String button1Title;
    private String button2Title;
    private boolean sendStatistics;

    public MessageDialogFragment() {
    }

    /**
     * Statistics are enqueued before the listener runs and before dismissal. The action is
     * whatever Bundle.getString returned for the button's key, so a missing key arrives at the
     * listener as null.
     */
    private void handleButtonClick(int id, String title, String action) {
        if (sendStatistics) {
            sendButtonStatistics(id, title);
        }

        listener.onMessage(action);
        dismiss();
    }

    /**
     * Needs dialogArguments and the views already set, which onCreateView does before calling it.
     * The labels are options 0 and 1 of the "buttonsTemplate" string and are kept in fields so
     * clicks report the exact text shown. Boolean.parseBoolean yields true only for "true" in any
     * letter case; null or any other text disables statistics.
     */
    private void bindDialogContent() {
        messageView.setText(dialogArguments.getString("message"));
        String buttons = dialogArguments.getString("buttonsTemplate");
        button1Title = WebUtils.getTemplateOption(getActivity(), buttons, 0);
        button1.setText(button1Title);
        button2Title = WebUtils.getTemplateOption(getActivity(), buttons, 1);
        button2.setText(button2Title);
        sendStatistics = Boolean.parseBoolean(dialogArguments.getString("sendStatistics"));
    }

    /**
     * Input for SendPushStatisticsWorker: button id (1 or 2), its label, a fixed type value of 3,
     * the push id from the arguments and the click time in epoch milliseconds. The request is
     * handed to WorkManager, so it is not tied to the dialog's lifetime.
     */
    private void sendButtonStatistics(int id, String title) {
        Data.Builder data = new Data.Builder();
        data.putInt("statistics_button_id", id);
        data.putString("statistics_button_title", title);
        data.putInt("statistics_type", 3);
        data.putString("statistics_push_id", dialogArguments.getString("pushId"));
        data.putLong("statistics_push_date", (new Date()).getTime());
        WorkRequest request = (new OneTimeWorkRequest.Builder(SendPushStatisticsWorker.class)).setInputData(data.build()).build();
        WorkManager.getInstance(getContext()).enqueue(request);
    }

    private void applyFonts() {
        titleView.setTypeface(FontManager.getInstance().getBoldTypeface());
        messageView.setTypeface(FontManager.getInstance().getRegularTypeface());
        button1.setTypeface(FontManager.getInstance().getBoldTypeface());
        button2.setTypeface(FontManager.getInstance().getBoldTypeface());
    }

    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement MessageListener fails here at attach time, with the
            // context's text prefixed to the message.
            listener = (MessageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement IMessageDialogFragmentListener");
        }
    }

    public void onClick(View view) {
        // Any view other than btn1 counts as button 2; only btn1 and btn2 register this listener.
        if (view.getId() == R.id.btn1) {
            handleButtonClick(1, button1Title, dialogArguments.getString("b1Action"));
        } else {
            handleButtonClick(2, button2Title, dialogArguments.getString("b2Action"));
        }

    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, android.R.style.Theme_Holo_Light_Dialog);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_browser_message, container);
        titleView = view.findViewById(R.id.titleView);
        messageView = view.findViewById(R.id.messageView);
        button1 = view.findViewById(R.id.btn1);
        button1.setOnClickListener(this);
        button2 = view.findViewById(R.id.btn2);
        button2.setOnClickListener(this);
        // Arguments are read here rather than in onCreate; they must be supplied before the dialog
        // is shown because bindDialogContent and the click handler dereference them.
        dialogArguments = getArguments();
        bindDialogContent();
        applyFonts();
        return view;
    }
}
