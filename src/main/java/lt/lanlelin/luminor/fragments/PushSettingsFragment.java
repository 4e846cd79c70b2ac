/*
 * Lets the user choose which of three push message categories (payments, transfers, promotions) to
 * receive, and sends the changes when the screen is left. onCreateView loads the checkboxes from
 * AppUserSettings before it attaches the change listener, so only edits made by the user set the
 * change flags. onPause then writes just the changed categories and starts
 * ServiceSendPushSettings. When system notifications are off, onResume disables the checkboxes and
 * shows overlay layouts that open an alert leading to the system settings. Info buttons toggle an
 * error popup on the title views as a tooltip, and any touch on the root view clears those popups.
 */
package lt.lanlelin.luminor.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.CustomTextView;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.services.ServiceSendPushSettings;
import lt.lanlelin.luminor.utils.WebUtils;
import app.constants.Endpoints;
import app.user.AppUserSettings;

public class PushSettingsFragment extends Fragment implements RefreshListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "FragmentPushSettings";
    private static final boolean DEBUG = false;

    private TextView titleText;
    private TextView descriptionText;
    /**
     * The four title views also serve as tooltip anchors: showFieldError places description text
     * in their error popup.
     */
    private CustomTextView firstLimitField;
    private CustomTextView secondLimitField;
    private CustomTextView thirdLimitField;
    private CustomTextView fourthLimitField;
    private CheckBox paymentsCheckBox;
    private CheckBox transfersCheckBox;
    private CheckBox promoCheckBox;

    /**
     * Overlays that are visible only while system notifications are off; clicking one opens the
     * enable alert.
     */
    private View infoLayoutOne;
    private View infoLayoutTwo;
    private View infoLayoutThree;

    private ImageButton infoButtonOne;
    private ImageButton infoButtonTwo;
    private ImageButton infoButtonThree;
    private ImageButton infoButtonFour;

    private Button saveButton;

    /**
     * Change flags set by onCheckedChanged. Nothing in this class resets them; settingsChanged
     * decides whether saveSettings does anything, and the other three pick which categories get
     * written.
     */
    private boolean settingsChanged = false;
    private boolean paymentsChanged = false;
    private boolean transfersChanged = false;
    private boolean promoChanged = false;

    public PushSettingsFragment() {
    }

    /**
     * Opens the given URL in FragmentSettingsWebView through MainActivity, passing it in a bundle
     * under the key settings_url.
     */
    private void openWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("settings_url", url);
        ((MainActivity) getActivity()).showFragment(new FragmentSettingsWebView(), bundle, 2);
    }

    /**
     * Alert shown while system notifications are off: the positive button opens the system
     * notification settings and the negative button just closes the alert.
     */
    private void showEnableDialog() {
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
                .setTitle(AppContext.getInstance().getLocalizedText(R.string.no_push_settings_title))
                .setMessage(AppContext.getInstance().getLocalizedText(R.string.no_push_settings_message))
                .setNegativeButton(AppContext.getInstance().getLocalizedText(R.string.cancel), (dialog, id) -> onNegativeClicked(dialog, id))
                .setPositiveButton(AppContext.getInstance().getLocalizedText(R.string.go_to_settings), (dialog, id) -> onPositiveClicked(dialog, id))
                .create().show();

    }

    /**
     * Reads the system notification state on every call, so coming back from the system settings
     * with notifications on re-enables the boxes and hides the overlays.
     */
    private void updateFieldsEnabled() {
        if (WebUtils.areNotificationsEnabled(AppContext.getInstance())) {
            paymentsCheckBox.setEnabled(true);
            transfersCheckBox.setEnabled(true);
            promoCheckBox.setEnabled(true);
            infoLayoutOne.setVisibility(View.GONE);
            infoLayoutTwo.setVisibility(View.GONE);
            infoLayoutThree.setVisibility(View.GONE);
        } else {
            paymentsCheckBox.setEnabled(false);
            transfersCheckBox.setEnabled(false);
            promoCheckBox.setEnabled(false);
            infoLayoutOne.setVisibility(View.VISIBLE);
            infoLayoutTwo.setVisibility(View.VISIBLE);
            infoLayoutThree.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears only an error whose text is not empty; a null or empty error is left as it is, the
     * same test showFieldError uses to decide whether a popup is showing.
     */
    private void clearFieldErrors() {
        if (firstLimitField.getError() != null) {
            if (!firstLimitField.getError().toString().contentEquals("")) {
                firstLimitField.setError(null);
            }
        }
        if (secondLimitField.getError() != null) {
            if (!secondLimitField.getError().toString().contentEquals("")) {
                secondLimitField.setError(null);
            }
        }
        if (thirdLimitField.getError() != null) {
            if (!thirdLimitField.getError().toString().contentEquals("")) {
                thirdLimitField.setError(null);
            }
        }
        if (fourthLimitField.getError() != null) {
            if (!fourthLimitField.getError().toString().contentEquals("")) {
                fourthLimitField.setError(null);
            }
        }
    }

    private static void onNegativeClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Opens the system notification settings and closes the alert; the checkboxes are updated by
     * onResume when the user returns.
     */
    private void onPositiveClicked(DialogInterface dialog, int id) {
        WebUtils.openNotificationSettings(getContext());
        dialog.dismiss();
    }

    /**
     * This must run before the checked-change listener is attached; calling it afterwards would
     * fire onCheckedChanged for every box whose state differs and mark it as changed.
     */
    private void restoreCheckBoxes() {
        paymentsCheckBox.setChecked(AppUserSettings.getInstance().getReceiveImportantMessages());
        transfersCheckBox.setChecked(AppUserSettings.getInstance().getReceiveProductsMessages());
        promoCheckBox.setChecked(AppUserSettings.getInstance().getReceiveSpecialMessages());
    }

    /**
     * Any failure, for example a host that is not MainActivity or no attached activity, is
     * swallowed, so refreshing the title never throws.
     */
    @Override
    public void onRefresh() {
        try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.push_settings_title), "");
        } catch (Exception e) {

        }
    }

    /**
     * Sets the toolbar title and then all localized texts on the screen.
     */
    public void refreshTexts() {
        onRefresh();
        setTexts();
    }

    /**
     * The fourth title view gets no text here.
     */
    public void setTexts() {
        titleText.setText(AppContext.getInstance().getLocalizedText(R.string.push_description_title));
        descriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.push_description));
        firstLimitField.setText(AppContext.getInstance().getLocalizedText(R.string.payments_title));
        secondLimitField.setText(AppContext.getInstance().getLocalizedText(R.string.transfers_title));
        thirdLimitField.setText(AppContext.getInstance().getLocalizedText(R.string.promo_title));
        saveButton.setText(AppContext.getInstance().getLocalizedText(R.string.save_settings));
    }

    /**
     * Example: if only the promo box was unchecked, settingsChanged and promoChanged are true, so
     * only setReceiveSpecialMessages(false) is written before the service starts. The sent flag is
     * cleared first, before any category is stored.
     */
    public void saveSettings() {
        if (settingsChanged) {
            AppUserSettings.getInstance().setPushSettingsSent(false);
            if (paymentsChanged) {
                AppUserSettings.getInstance().setReceiveImportantMessages(paymentsCheckBox.isChecked());
            }
            if (transfersChanged) {
                AppUserSettings.getInstance().setReceiveProductsMessages(transfersCheckBox.isChecked());
            }
            if (promoChanged) {
                AppUserSettings.getInstance().setReceiveSpecialMessages(promoCheckBox.isChecked());
            }
            Intent serviceIntent = new Intent(getActivity(), ServiceSendPushSettings.class);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any of the three boxes marks the settings as changed; toggling a box twice still counts
        // as a change, because the flags are never cleared.
        settingsChanged = true;
        switch (buttonView.getId()) {
            case R.id.payments_checkbox:
                paymentsChanged = true;
                break;
            case R.id.transfers_checkbox:
                transfersChanged = true;
                break;
            case R.id.promo_checkbox:
                promoChanged = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each info button shows its description as an error popup on the matching title, shifted
        // left by half the button's width; a 48 px wide button gives an xOffset of -24.
        switch (v.getId()) {
            case R.id.important_info_button:
                showFieldError(-infoButtonFour.getWidth() / 2, fourthLimitField, R.string.important_description);
                break;
            case R.id.payments_info_button:
                showFieldError(-infoButtonOne.getWidth() / 2, firstLimitField, R.string.payment_description);
                break;
            case R.id.transfers_info_button:
                showFieldError(-infoButtonTwo.getWidth() / 2, secondLimitField, R.string.transfers_description);
                break;
            case R.id.promo_info_button:
                showFieldError(-infoButtonThree.getWidth() / 2, thirdLimitField, R.string.promo_description);
                break;
            case R.id.info_link:
            case R.id.save_button:
                openWebPage(Endpoints.PUSH_NOTIFICATIONS_URL);
                break;
            // These overlays can only be clicked while they are visible, which is while
            // notifications are off.
            case R.id.important_info_layout:
            case R.id.payments_info_layout:
            case R.id.transfers_info_layout:
                showEnableDialog();
                break;
        }
    }

    /**
     * Acts as a toggle: an error with text is cleared, and otherwise the offset is set and the
     * localized message is shown. So a second tap on the same info button hides its popup.
     */
    private void showFieldError(int xOffset, CustomTextView textView, int message) {
        textView.requestFocus();
        if (textView.getError() != null) {
            if (!textView.getError().toString().contentEquals("")) {
                textView.setError(null);
            } else {
                textView.setXOffset(xOffset);
                textView.setError(AppContext.getInstance().getLocalizedText(message));
            }
        } else {
            textView.setXOffset(xOffset);
            textView.setError(AppContext.getInstance().getLocalizedText(message));
        }
    }

    /**
     * While the app is in the foreground, fragment transitions get a zero-length animation and the
     * screen switches at once; otherwise the default animation is used.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (AppContext.isInForeground()) {
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The touch listener on the root view lets a tap anywhere that is not consumed by a
        // control dismiss the tooltip popups through onTouch.
        View rootView = inflater.inflate(R.layout.fragment_push_settings, container, false);
        rootView.setOnTouchListener(this);

        titleText = (TextView) rootView.findViewById(R.id.title);
        descriptionText = (TextView) rootView.findViewById(R.id.description);
        firstLimitField = (CustomTextView) rootView.findViewById(R.id.payments_title);
        secondLimitField = (CustomTextView) rootView.findViewById(R.id.transfers_title);
        thirdLimitField = (CustomTextView) rootView.findViewById(R.id.promo_title);
        fourthLimitField = (CustomTextView) rootView.findViewById(R.id.important_title);

        paymentsCheckBox = (CheckBox) rootView.findViewById(R.id.payments_checkbox);
        transfersCheckBox = (CheckBox) rootView.findViewById(R.id.transfers_checkbox);
        promoCheckBox = (CheckBox) rootView.findViewById(R.id.promo_checkbox);

        infoLayoutOne = rootView.findViewById(R.id.important_info_layout);
        infoLayoutTwo = rootView.findViewById(R.id.payments_info_layout);
        infoLayoutThree = rootView.findViewById(R.id.transfers_info_layout);

        infoButtonOne = (ImageButton) rootView.findViewById(R.id.payments_info_button);
        infoButtonTwo = (ImageButton) rootView.findViewById(R.id.transfers_info_button);
        infoButtonThree = (ImageButton) rootView.findViewById(R.id.promo_info_button);
        Button infoLinkButton = (Button) rootView.findViewById(R.id.info_link);
        saveButton = (Button) rootView.findViewById(R.id.save_button);
        infoButtonFour = (ImageButton) rootView.findViewById(R.id.important_info_button);

        restoreCheckBoxes();

        paymentsCheckBox.setOnCheckedChangeListener(this);
        transfersCheckBox.setOnCheckedChangeListener(this);
        promoCheckBox.setOnCheckedChangeListener(this);

        infoLayoutOne.setOnClickListener(this);
        infoLayoutTwo.setOnClickListener(this);
        infoLayoutThree.setOnClickListener(this);

        infoButtonOne.setOnClickListener(this);
        infoButtonTwo.setOnClickListener(this);
        infoButtonThree.setOnClickListener(this);

        infoLinkButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        infoButtonFour.setOnClickListener(this);

        setTexts();

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the enabled state follows any change made in the system settings
        // meanwhile.
        updateFieldsEnabled();

        // Warns when there is no network but still lets the user change settings; they are sent
        // when the screen is left.
        if (!AppContext.getInstance().isNetworkAvailable()) {
            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.no_connection, 2);
        }
    }

    /** Leaving the screen (back, or its button's web page) saves and sends what was changed. */
    @Override
    public void onPause() {
        // Runs before super.onPause while the activity is still attached, because saveSettings
        // uses it to start the service.
        saveSettings();
        super.onPause();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch is not consumed and normal event handling goes on.
        clearFieldErrors();
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onRefresh();
        refreshTexts();

        // If notifications are off, the alert shows as soon as the view is created, above the
        // disabled rows.
        if (!WebUtils.areNotificationsEnabled(AppContext.getInstance()))
            showEnableDialog();
    }
}
