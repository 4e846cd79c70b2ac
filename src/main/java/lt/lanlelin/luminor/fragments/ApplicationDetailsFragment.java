/*
 * Shows one confirmation step of an application flow: a title, a subtitle, an HTML body in a
 * WebView and an agreement checkbox that gates an action button. onCreate calls loadTexts to read
 * the localized strings into fields. onCreateView inflates the layout, calls bindViews to style
 * the views and wire listeners, then calls fillViews to push those strings into them; reloadLocale
 * repeats the read and the fill after a language change. Clicking the enabled button reports the
 * checkbox state to the parent fragment, which onAttach requires to be a MediaListener.
 */
package lt.lanlelin.luminor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import callbacks.MediaListener;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.fragments.base.BaseFragment;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData2;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationData;
import lt.lanlelin.luminor.utils.FontManager;

public class ApplicationDetailsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

  View rootView;
  RelativeLayout actionButton;
  TextView titleView, subtitleView, captionView;
  CheckBox acceptCheckBox;
  int applicationType;
  WebView webView;
  private MediaListener listener;

  @Override
  public String getLogTag() {
    return ApplicationDetailsFragment.class.getSimpleName();
  }

  @Override
  public boolean isLoggingEnabled() {
    return true;
  }

  /**
   * Keeps the button's enabled state and its look in step: the branded drawable when enabled, a
   * flat step2_back color when disabled. Needs actionButton from bindViews and an attached context
   * for getContext().
   */
  private void updateButtonState(boolean checked) {
    actionButton.setEnabled(checked);
    if (checked) {
      actionButton.setBackgroundResource(R.drawable.luminor_button);
    } else {
      actionButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.step2_back));
    }
  }

  /**
   * Ignores the bundle parameter and checks getArguments() instead. Both keys written by
   * newInstance must be present, but only the type is stored; the parsing flag is only checked for
   * presence here. Returns false when the fragment has no arguments at all.
   */
  @Override
  public boolean checkArguments(Bundle bundle) {
    logDebug("parseArguments()");
    if (getArguments() != null && getArguments().containsKey("applicationsType") && getArguments()
        .containsKey("applicationsIsParsingSuccessful")) {
      applicationType = getArguments().getInt("applicationsType");
      return true;
    } else {
      return false;
    }
  }

  private void bindViews() {
    View stepView = rootView.findViewById(R.id.step_2_layout);
    subtitleView = (TextView) rootView.findViewById(R.id.second_step_subtitle);
    webView = (WebView) rootView.findViewById(R.id.app_details_web_view);
    captionView = (TextView) rootView.findViewById(R.id.second_step_text);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    titleView = (TextView) stepView.findViewById(R.id.second_step_title_text);
    actionButton = (RelativeLayout) stepView.findViewById(R.id.step_2_button);
    acceptCheckBox = (CheckBox) rootView.findViewById(R.id.second_step_check_box);
    titleView.setTypeface(FontManager.getInstance().getBoldTypeface());
    subtitleView.setTypeface(FontManager.getInstance().getBoldTypeface());
    acceptCheckBox.setTypeface(FontManager.getInstance().getBoldTypeface());
    acceptCheckBox.setOnCheckedChangeListener(this);
    // The button starts disabled; only a checkbox change, reported through onCheckedChanged,
    // enables it.
    updateButtonState(false);
    actionButton.setOnClickListener(this);

    webView.getSettings().setJavaScriptEnabled(true);

    webView.setWebViewClient(new WebViewClient() {

      // Adds a right margin to the loaded page body
      public void onPageFinished(WebView view, String url) {
        // Runs after every page load. The trailing void 0 makes the javascript: URL evaluate to
        // undefined, so the WebView keeps the page instead of replacing it with the expression's
        // result.
        webView.loadUrl("javascript:document.body.style.marginRight=\"8%\"; void 0");
      }
    });

    // Converts the pixel dimension back to density-independent units, e.g. a 24px dimension at
    // density 2.0 gives a default font size of 12.
    webView.getSettings().setDefaultFontSize(
        (int) (getResources().getDimension(R.dimen.webView_text_size) / getContext().getResources()
            .getDisplayMetrics().density));
  }

  public static ApplicationDetailsFragment newInstance(int applicationsType, boolean isParsingSuccessful) {
    Bundle arguments = new Bundle();
    arguments.putInt("applicationsType", applicationsType);
    arguments.putBoolean("applicationsIsParsingSuccessful", isParsingSuccessful);
    ApplicationDetailsFragment fragment = new ApplicationDetailsFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Set by loadTexts and read by fillViews, so loadTexts must run first; onCreate does that before
   * onCreateView calls fillViews.
   */
  String subtitleText, bodyHtml, checkboxLabel, titleText;

  private void loadTexts(boolean isLocaleChanged) {
    ApplicationData2 data;
    // Falls back to a freshly built ApplicationData when the shared static data is null, so
    // getFields() is never called on null.
    if (ApplicationsFragment.getApplicationData() != null) {
      data = ApplicationsFragment.getApplicationData().getFields();
    } else {
      data = new ApplicationData().getFields();
    }
    subtitleText = data.getConfirmation().getLabels().getAppPage().getValueByCurrentLanguage(isLocaleChanged);
    bodyHtml = data.getConfirmation().getText().getValueByCurrentLanguage(isLocaleChanged);
    checkboxLabel = data.getConfirmation().getAgreement().getAppPage().getValueByCurrentLanguage(isLocaleChanged);
    titleText = AppContext.getInstance().getLocalizedText(R.string.insurance);
  }

  private void fillViews() {
    // The @font-face rule registers the bundled asset font under the family name 'arial', and the
    // inline body style selects that family; an inline style outranks the body rule in the style
    // block.
    String text =
        "<html><head><style>@font-face {font-family: 'arial';src: url('file:///android_asset/fonts/FedraSansPro Book.otf');}body {font-family: 'Fedra-Sans-Alt';}</style></head><body style=\"font-family: arial\">" + bodyHtml + "</body></html>";

    titleView.setText(titleText);
    subtitleView.setText(subtitleText);
    acceptCheckBox.setText(checkboxLabel);
    webView.loadDataWithBaseURL("", text, "text/html;", "utf-8", "");
  }

  /**
   * Re-reads the texts with the locale-changed flag set and refreshes the views; the views must
   * already be bound, so this only works after onCreateView.
   */
  public void reloadLocale() {
    logDebug("onLocaleChange()");
    loadTexts(true);
    fillViews();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Works only as a child fragment whose parent implements MediaListener; any other host fails
    // at attach time with a RuntimeException.
    if (getParentFragment() instanceof MediaListener) {
      listener = (MediaListener) getParentFragment();
    } else {
      throw new RuntimeException("IApplicationStepsFragmentListener not implemented in parent");
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    updateButtonState(isChecked);
  }

  @Override
  public void onClick(View view) {
    // The button is enabled only while the box is checked, so a click normally passes true.
    listener.setPlaying(acceptCheckBox.isChecked());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    logDebug("onCreate()");
    super.onCreate(savedInstanceState);
    // Takes the type from ApplicationStepsFragment's static getter, which replaces any value
    // checkArguments stored earlier from the arguments.
    applicationType = ApplicationStepsFragment.getApplicationsType();
    loadTexts(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_application_step_1, container, false);
    bindViews();
    fillViews();
    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
}
