/*
 * Shows one localized message, chosen by the "messageType" index from the application data, under
 * a localized marketing title. onCreate reads the text before any view exists, and onCreateView
 * binds it once the views are looked up. refresh reloads the text without the cache and rebinds
 * it. Tapping the action layout hands control back to MainActivity's drawer handling.
 */
package lt.lanlelin.luminor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.objects.applications.datafromxml.Message;
import lt.lanlelin.luminor.utils.FontManager;

/**
 * Message fragment
 */

public class MessageFragment extends lt.lanlelin.luminor.fragments.base.BaseFragment implements View.OnClickListener {
	/**
	 * Set by onCreateView; initViews and hideOverlay both read it, so they only work after the
	 * layout is inflated.
	 */
	View rootView;
	RelativeLayout overlayLayout;

	TextView valueView;
	TextView titleView;
	ImageView iconView;
	RelativeLayout actionButton;

	private String valueText;
	private String titleText;

	/**
	 * Index into the application's message list, read by checkArguments; loadContent depends on it
	 * being set before onCreate runs.
	 */
	private int messageType;

	/**
	 * Snapshot of the application type and parse result, taken from ApplicationStepsFragment when
	 * the fragment is created.
	 */
	private int storedId;
	private boolean storedFlag;

	/**
	 * The title, action button and icon are looked up inside the nested message view, not in
	 * rootView directly; the icon starts hidden.
	 */
	private void initViews() {
		valueView = rootView.findViewById(R.id.tvLucentMainValue);
		View view = rootView.findViewById(R.id.vwLucentMessage);

		titleView = view.findViewById(R.id.tvLucentInfo);

		actionButton = view.findViewById(R.id.rlLucentActionLayout);

		iconView = view.findViewById(R.id.imgLucentLogo);
		iconView.setVisibility(View.GONE);

		valueView.setTypeface(FontManager.getInstance().getBoldTypeface());
		titleView.setTypeface(FontManager.getInstance().getBoldTypeface());

		actionButton.setOnClickListener(this);
	}

	/**
	 * Looks up the Message at position messageType and keeps only the first entry of its
	 * current-language list; an empty list makes get(0) throw. The noCache flag is passed straight
	 * to getValueByCurrentLanguage.
	 */
	private void loadContent(boolean noCache) {
		Message type = (Message) ApplicationsFragment.getApplicationData().getMessages().getMessages().get(messageType);
		List messages = type.getValueByCurrentLanguage(noCache);

		valueText = (String) messages.get(0);
		titleText = AppContext.getInstance().getLocalizedText(R.string.marketing_title);
	}

	private void updateViews() {
		titleView.setText(titleText);
		valueView.setText(valueText);
	}

	@Override
	public String getLogTag() {
		return MessageFragment.class.getSimpleName();
	}

	@Override
	public boolean isLoggingEnabled() {
		return false;
	}

	@Override
	public boolean checkArguments(Bundle bundle) {
		// Bundle.getInt returns 0 when the key is missing, which selects the first message.
		messageType = getArguments().getInt("messageType");

		return (true);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		logDebug("onCreate()");
		super.onCreate(savedInstanceState);

		this.storedId = ApplicationStepsFragment.getApplicationsType();
		this.storedFlag = ApplicationStepsFragment.isParsingSuccessful();
		// Loading here means the text is ready before onCreateView calls updateViews.
		this.loadContent(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_lucent_message, container, false);
		overlayLayout = rootView.findViewById(R.id.rlLucentOverlayHolder);
		initViews();
		// Must follow initViews, because updateViews writes into the views that initViews finds.
		updateViews();
		return rootView;
	}

	public void hideOverlay() {
		overlayLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Passes true to loadContent so the message is read again without the cache; call it only
	 * after onCreateView, because updateViews needs the views.
	 */
	public void refresh() {
		loadContent(true);
		updateViews();
	}

	@Override
	public void onClick(View v) {
		// Assumes the host activity is MainActivity; otherwise the cast throws.
		MainActivity activity = (MainActivity)getActivity();
		
		activity.handleDrawerBack(false);
	}
}
