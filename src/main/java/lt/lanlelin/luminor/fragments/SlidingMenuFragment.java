/*
 * A side-menu fragment that shows navigation rows, an English/Lithuanian language switch and a
 * fingerprint login toggle, and routes each tap to the host MainActivity. onCreate keeps the
 * instance across configuration changes and creates the fingerprint helper only on API 23 and
 * above. onCreateView binds views, then applies the saved language, which stores the choice and
 * refreshes all menu texts and the activity's texts. Row taps go through handleMenuClick, which
 * mostly pops the back stack and shows a fragment or starts an activity with a request code.
 * onResume re-syncs the fingerprint row with the helper and the stored setting.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.constants.Endpoints;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.rangebar.RangeBar;
import lt.lanlelin.luminor.tutorial.ActivityTutorial;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FingerPrintUtils;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WindowInsetsUtils;
import app.user.AppUserSettings;

public class SlidingMenuFragment extends Fragment implements View.OnClickListener {
  private static final String TAG = "SlidingMenuFragment";

  private static final boolean DEBUG = false;

  /**
   * Inflated layout that bindViews searches, so it must be set before bindViews runs.
   */
  private View rootView;

  private RelativeLayout headerLayout;
  private TextView titleText;
  private TextView versionText;
  private TextView leftLanguageText;
  private TextView rightLanguageText;
  private RangeBar rangeBar;

  private LinearLayout mapRow;
  private LinearLayout helpRow;
  private LinearLayout aboutRow;
  private LinearLayout loginRow;
  private LinearLayout settingsRow;
  private LinearLayout customersRow;
  private LinearLayout fingerprintRow;
  private LinearLayout tutorialRow;
  private LinearLayout rateRow;

  private TextView item1Text;
  private TextView item2Text;
  private TextView item3Text;
  private TextView item4Text;
  private TextView item5Text;
  private TextView item6Text;
  private TextView item7Text;
  private TextView item8Text;
  private TextView item9Text;

  private LinearLayout optionsLayout;
  private RelativeLayout logoutLayout;


  private CheckBox fingerprintCheckBox;
  /**
   * Stays null below API 23. updateFingerprintRow checks the SDK level before using it.
   */
  private FingerPrintUtils fingerprintHelper;

  public static SlidingMenuFragment newInstance() {
    SlidingMenuFragment fragment = new SlidingMenuFragment();
    return fragment;
  }

  @Override
  public void onClick(View v){
    handleMenuClick(v.getId());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps these fields across configuration changes;
    // onConfigurationChanged then refreshes the texts.
    setRetainInstance(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      fingerprintHelper = new FingerPrintUtils(getContext());
    }
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    rootView = inflater.inflate(R.layout.fragment_sliding_menu, viewGroup, false);
    bindViews();
    // Runs after bindViews because it drives the range bar and the language texts bound there.
    applySavedLocale();
    return rootView;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Texts are reapplied before the superclass handles the new configuration.
    refreshUi();
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onResume(){
    super.onResume();
    // Re-syncs the fingerprint row after returning from security settings or the PIN screen, which
    // may have changed enrollment or the stored flag.
    updateFingerprintRow();
  }

  @Override
  public void onPause(){
    super.onPause();
  }

  /**
   * Needs headerLayout, so it can only be called after onCreateView.
   */
  public void setHeaderBackground() {
    headerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.luminor_blue));
  }

  /**
   * Reloads this menu's texts first, then asks the activity to refresh its own texts; if the host
   * is not a MainActivity or the call throws, the error is logged and the menu texts stay updated.
   */
  private void refreshUi() {
    applyTexts();
    try {
      ((MainActivity)getActivity()).refreshTexts();
    } catch (Exception e) {
      ErrorLogger.getInstance().logError(e);
    }
  }

  /**
   * Index 0 highlights the left label and stores "en_US"; index 1 highlights the right label and
   * stores "lt_LT". Any other index changes nothing. The code stores the language before calling
   * refreshUi, so the reload follows the change.
   */
  protected void setLanguage(int leftIndex) {
    switch (leftIndex) {
      case 0:
        leftLanguageText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        rightLanguageText.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_alpha));
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        refreshUi();
        break;
      case 1:
        leftLanguageText.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_alpha));
        rightLanguageText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        AppUserSettings.getInstance().setCurrentUserLanguage("lt_LT");
        refreshUi();
        break;
    }
  }

  private void applyTypefaces() {
    FontManager fm = FontManager.getInstance();
    titleText.setTypeface(fm.getRegularTypeface());
    versionText.setTypeface(fm.getRegularTypeface());
    leftLanguageText.setTypeface(fm.getRegularTypeface());
    rightLanguageText.setTypeface(fm.getRegularTypeface());

    item1Text.setTypeface(fm.getRegularTypeface());
    item2Text.setTypeface(fm.getRegularTypeface());
    item3Text.setTypeface(fm.getRegularTypeface());
    item4Text.setTypeface(fm.getRegularTypeface());
    item5Text.setTypeface(fm.getRegularTypeface());
    item6Text.setTypeface(fm.getRegularTypeface());
    item7Text.setTypeface(fm.getRegularTypeface());
    item8Text.setTypeface(fm.getRegularTypeface());
    item9Text.setTypeface(fm.getRegularTypeface());
  }

  /**
   * A saved code that is null or not exactly two characters falls back to the device locale
   * string. Matching uses contains: for example, "lt" or "lt_LT" selects index 1, while "en_GB" or
   * an unknown "de_DE" selects index 0. Both the labels and the range bar position are set, so
   * they agree.
   */
  private void applySavedLocale() {
    AppUserSettings settings = AppUserSettings.getInstance();
    String langCode = settings.getCurrentLanguageCode(true);
    if (langCode == null || langCode.length() != 2) {
      langCode = getResources().getConfiguration().locale.toString();
    }
    if (langCode.contains("en")) {
      setLanguage(0);
      rangeBar.setIndex(0);
    } else if (langCode.contains("lt")) {
      setLanguage(1);
      rangeBar.setIndex(1);
    } else {
      setLanguage(0);
      rangeBar.setIndex(0);
    }
  }

  /**
   * With a keep-alive session it opens the settings web view directly. Otherwise it launches the
   * PIN screen with the get_customers_list extra under request code 108.
   */
  private void openCustomersOrSettings() {
    AppContext.setInForeground(true);
    ((MainActivity) getActivity()).popBackStack();
    Bundle args = new Bundle();
    args.putString("settings_url", Endpoints.KREPSELIAI_LOGIN_URL);
    if (AppContext.getInstance().isKeepAlive()) {
      ((MainActivity) getActivity()).showFragment(new FragmentSettingsWebView(), args, 1);
    } else {
      Intent intent = ((MainActivity) getActivity()).buildPinCodeIntent();
      intent.putExtra("get_customers_list", true);
      ((MainActivity) getActivity()).startActivityWithAnim(intent, 108);
    }
  }

  /**
   * Shows PushSettingsFragment with no arguments after clearing the back stack.
   */
  private void openCustomersList() {
    AppContext.setInForeground(true);
    ((MainActivity) getActivity()).popBackStack();
    PushSettingsFragment fs = new PushSettingsFragment();
    ((MainActivity) getActivity()).showFragment(fs, null, 1);
  }

  /**
   * Each web row loads its URL into FragmentSettingsWebView through the "settings_url" argument.
   */
  private void openWebPage(String url) {
    AppContext.setInForeground(true);
    ((MainActivity) getActivity()).popBackStack();
    Bundle args = new Bundle();
    args.putString("settings_url", url);
    ((MainActivity) getActivity()).showFragment(new FragmentSettingsWebView(), args, 1);
  }

  /**
   * With no enrolled fingerprints it sends the user to the system security settings (request 107).
   * Otherwise it starts the PIN screen (request 101) and closes the drawer. Both paths set a
   * pending login, and onResume later refreshes the row.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void enableFingerprintLogin() {
    if (fingerprintHelper.isNoneEnrolled()) {
      Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
      startActivityForResult(intent, 107);
      AppContext.getInstance().setPendingLogin(Boolean.TRUE);
    } else {
      Intent intent = ((MainActivity) getActivity()).buildPinCodeIntent();
      ((MainActivity) getActivity()).startActivityWithAnim(intent, 101);
      ((MainActivity) getActivity()).closeDrawerWithAnim(false);
      AppContext.getInstance().setPendingLogin(Boolean.TRUE);
    }
  }


  /**
   * Shows the options block only for a logged-in user; GONE also removes it from the layout.
   */
  public void setOptionsVisible(boolean isLoggedIn) {
    if (isLoggedIn) {
      optionsLayout.setVisibility(View.VISIBLE);
    } else {
      optionsLayout.setVisibility(View.GONE);
    }
  }

  /**
   * updateFingerprintRow is called only after both the row and its checkbox are bound, and
   * applyTypefaces runs last because it touches all nine item texts. The range bar reports its
   * left pin index, which maps directly onto setLanguage's 0 or 1.
   */
  private void bindViews() {
    headerLayout = (RelativeLayout)rootView.findViewById(R.id.sliding_menu_header);
    WindowInsetsUtils.applyInsetsPadding(headerLayout);
    versionText = (TextView)rootView.findViewById(R.id.version_text);
    titleText = (TextView)rootView.findViewById(R.id.title_text);
    leftLanguageText = (TextView)rootView.findViewById(R.id.left_language_text);
    rightLanguageText = (TextView)rootView.findViewById(R.id.right_language_text);
    rangeBar = (RangeBar)rootView.findViewById(R.id.language_range_bar);
    // A zero tick height and transparent bar and connecting-line colors leave those parts
    // invisible.
    rangeBar.setTickHeight(0.0f);
    rangeBar.setBarColor(android.graphics.Color.TRANSPARENT);
    rangeBar.setConnectingLineColor(android.graphics.Color.TRANSPARENT);
    rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
      @Override
      public void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {
        setLanguage(leftPinIndex);
      }
    });
    mapRow = (LinearLayout) rootView.findViewById(R.id.row_map);
    mapRow.setOnClickListener(this);
    item1Text = (TextView)rootView.findViewById(R.id.item1_text);
    optionsLayout = (LinearLayout)rootView.findViewById(R.id.row_options);
    helpRow = (LinearLayout) rootView.findViewById(R.id.row_help);
    helpRow.setOnClickListener(this);
    item2Text = (TextView)rootView.findViewById(R.id.item2_text);
    aboutRow = (LinearLayout) rootView.findViewById(R.id.row_about);
    aboutRow.setOnClickListener(this);
    item3Text = (TextView)rootView.findViewById(R.id.item3_text);
    loginRow = (LinearLayout) rootView.findViewById(R.id.row_login);
    loginRow.setOnClickListener(this);
    item4Text = (TextView)rootView.findViewById(R.id.item4_text);
    settingsRow = (LinearLayout) rootView.findViewById(R.id.row_settings);
    settingsRow.setOnClickListener(this);
    item5Text = (TextView)rootView.findViewById(R.id.item5_text);
    customersRow = (LinearLayout) rootView.findViewById(R.id.row_customers);
    customersRow.setOnClickListener(this);
    item6Text = (TextView)rootView.findViewById(R.id.item6_text);
    fingerprintRow = (LinearLayout) rootView.findViewById(R.id.row_fingerprint);
    logoutLayout = (RelativeLayout) rootView.findViewById(R.id.row_logout);
    logoutLayout.setOnClickListener(this);
    item7Text = (TextView)rootView.findViewById(R.id.item7_text);
    fingerprintCheckBox = (CheckBox)rootView.findViewById(R.id.fingerprint_checkbox);
    fingerprintCheckBox.setOnClickListener(this);
    updateFingerprintRow();
    tutorialRow = (LinearLayout) rootView.findViewById(R.id.row_tutorial);
    tutorialRow.setOnClickListener(this);
    item8Text = (TextView)rootView.findViewById(R.id.item8_text);
    rateRow = (LinearLayout) rootView.findViewById(R.id.row_rate);
    rateRow.setOnClickListener(this);
    item9Text = (TextView)rootView.findViewById(R.id.item9_text);
    applyTypefaces();
  }

  /**
   * The version line is the localized short-version prefix followed by a fixed version string, so
   * changing it means editing this line.
   */
  public void applyTexts() {
    String shortVersion = AppContext.getInstance().getLocalizedText(R.string.short_version);
    titleText.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_title));
    versionText.setText(shortVersion + " 7.1");
    item1Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_find_bank));
    item2Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_help));
    item3Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_about));
    item4Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_login));
    item5Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_settings));
    item6Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_customers));
    item7Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_fingerprint_login_option));
    item8Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_tutorial));
    item9Text.setText(AppContext.getInstance().getLocalizedText(R.string.slide_menu_rate_app));
  }

  /**
   * The null check covers calls before the views are bound. The row is shown only on API 23 and
   * above when the helper can authenticate, and the box is checked only when both the helper and
   * the stored setting report fingerprint login as enabled.
   */
  private void updateFingerprintRow() {
    if (fingerprintRow != null && fingerprintCheckBox != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        if (fingerprintHelper.canAuthenticate()){
          fingerprintRow.setVisibility(View.VISIBLE);
          fingerprintCheckBox.setChecked(fingerprintHelper.isEnabled() && AppUserSettings.getInstance().getFingerprintEnabled());
        } else {
          fingerprintRow.setVisibility(View.GONE);
        }
      } else {
        fingerprintRow.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Public so that other code can trigger a menu action by view id. The fingerprint and map cases
   * pop the back stack before anything else is shown, and unknown ids do nothing.
   */
  public void handleMenuClick(int menuItemId) {
    AppUserSettings settings;
    switch (menuItemId) {
      case R.id.row_map:
        AppContext.setInForeground(true);
        ((MainActivity) getActivity()).popBackStack();
        break;
      case R.id.row_help:
        openWebPage(Endpoints.PREDEFINED_PAYMENTS_URL);
        break;
      case R.id.row_about:
        openWebPage(Endpoints.EASY_LOGIN_SETTINGS_URL);
        break;
      case R.id.row_login:
        openCustomersOrSettings();
        break;
      case R.id.row_settings:
        openWebPage(Endpoints.ANKETA_LOGIN_URL);
        break;
      case R.id.row_customers:
        openCustomersList();
        break;
      case R.id.fingerprint_checkbox:
        // a tap on the checkbox first restores its state, then toggles like the row below
        fingerprintCheckBox.setChecked(fingerprintHelper.isEnabled());
      // Toggles fingerprint login: when it is enabled, the stored PIN is cleared, the box is
      // unchecked and the setting is stored as false. When it is disabled, the enable flow starts
      // and the box is resynced on resume.
      case R.id.row_logout:
        settings = AppUserSettings.getInstance();
        if (fingerprintHelper.isEnabled()) {
          fingerprintHelper.clearPinCode();
          fingerprintCheckBox.setChecked(false);
          settings.setFingerprintEnabled(Boolean.FALSE);
        } else {
          enableFingerprintLogin();
        }
        break;
      // Closes the drawer without animation and starts the tutorial with StartNewActivity set to
      // false, using a fade transition.
      case R.id.row_tutorial:
        ((MainActivity) getActivity()).closeDrawerWithAnim(false);
        Intent i = new Intent(getActivity(), ActivityTutorial.class);
        i.putExtra("StartNewActivity", false);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        break;
      // Clears the back stack and then resets the main fragment, in that order.
      case R.id.row_rate:
        AppContext.setInForeground(true);
        ((MainActivity) getActivity()).popBackStack();
        ((MainActivity) getActivity()).resetMainFragment();
        break;
    }
  }
}
