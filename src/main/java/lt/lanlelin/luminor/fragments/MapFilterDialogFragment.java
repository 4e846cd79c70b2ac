/*
 * A dialog of four map filter checkboxes that reads the saved filter flags when its view is built
 * and writes back only the flags the user changed. onCreateView inflates the layout, sizes the
 * scroll area and copies the four flags from AppUserSettings into both the initial and the current
 * flag sets. Checkbox clicks and row clicks update only the current flags. Nothing is saved until
 * the apply button runs handleFilterSelection, which dismisses the dialog, stores each changed
 * flag and notifies the listener at most once.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.utils.FontManager;
import app.user.AppUserSettings;

/**
 * The listener arrives only through the one-argument constructor; the no-argument constructor lets
 * the framework recreate the fragment without a listener. The ValidFragment lint check is
 * suppressed for the argument constructor.
 */
@SuppressLint("ValidFragment")
public class MapFilterDialogFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener, RefreshListener {
  private static final boolean DEBUG = false;

  public static final String TAG = "MapFilterDialogFragment";


  private ScrollView scrollView;
  private TextView titleText;
  private RelativeLayout rootLayout;
  private CheckBox optionOneCheckBox;
  private CheckBox optionTwoCheckBox;
  private CheckBox optionThreeCheckBox;
  private CheckBox optionFourCheckBox;
  private Button applyButton;
  private TextView optionOneText;
  private TextView optionTwoText;
  private TextView optionThreeText;
  private TextView optionFourText;

  /**
   * Snapshot of the saved settings taken in onCreateView, compared against the current flags on
   * apply to tell which settings need writing.
   */
  private boolean initialFlagOne;
  private boolean initialFlagTwo;
  private boolean initialFlagThree;
  private boolean initialFlagFour;
  /**
   * Live checkbox states; a dismissal that skips the apply button discards them, because only
   * handleFilterSelection writes settings.
   */
  private boolean currentFlagOne;
  private boolean currentFlagTwo;
  private boolean currentFlagThree;
  private boolean currentFlagFour;

  private LinearLayout optionOneRow;
  private LinearLayout optionTwoRow;
  private LinearLayout optionThreeRow;
  private LinearLayout optionFourRow;

  /**
   * Screen density used to turn dp values into pixels; it stays 0 until onCreateView sets it.
   */
  private float density = 0.0f;

  /**
   * Null when the framework recreates the dialog through the no-argument constructor, so apply
   * still saves settings but notifies nobody.
   */
  private FilterChangeListener listener;

  public interface FilterChangeListener {
    void onFilterChanged();
  }

  public MapFilterDialogFragment() {
  }

  public MapFilterDialogFragment(FilterChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Dismisses first, then writes each flag whose current value differs from its initial one.
   * Example: if only the ATM box went from true to false, only setMapsFilterShowAtm(false) runs
   * and onFilterChanged fires once. If nothing changed, no setting is written and the listener is
   * not called.
   */
  private void handleFilterSelection() {
    dismiss();
    boolean hasAnyChanged = false;
    if (initialFlagOne != currentFlagOne) {
      hasAnyChanged = true;
      AppUserSettings.getInstance().setMapsFilterShowBranch(currentFlagOne);
    }

    if (initialFlagTwo != currentFlagTwo) {
      hasAnyChanged = true;
      AppUserSettings.getInstance().setMapsFilterShowAtm(currentFlagTwo);
    }

    if (initialFlagThree != currentFlagThree) {
      hasAnyChanged = true;
      AppUserSettings.getInstance().setMapsFilterShowDeposit(currentFlagThree);
    }

    if (initialFlagFour != currentFlagFour) {
      hasAnyChanged = true;
      AppUserSettings.getInstance().setMapsFilterShowWorkingNow(currentFlagFour);
    }

    if (hasAnyChanged && listener != null) {
      listener.onFilterChanged();
    }
  }

  /**
   * Sets the title, the four option labels and the button from localized strings; the views must
   * already be bound.
   */
  private void applyLabels() {
    titleText.setText(AppContext.getInstance().getLocalizedText(R.string.map_filter_title));
    optionOneText.setText(AppContext.getInstance().getLocalizedText(R.string.map_filter_option_one));
    optionTwoText.setText(AppContext.getInstance().getLocalizedText(R.string.map_filter_option_two));
    optionThreeText.setText(AppContext.getInstance().getLocalizedText(R.string.map_filter_option_three));
    optionFourText.setText(AppContext.getInstance().getLocalizedText(R.string.map_filter_option_four));
    applyButton.setText(AppContext.getInstance().getLocalizedText(R.string.generic_ok_text));
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // The no-title feature is requested before the inflated view is returned, because a window
    // accepts feature requests only before its content is set.
    Dialog d = getDialog();
    final Window window = d.getWindow();
    window.requestFeature(Window.FEATURE_NO_TITLE);

    density = AppContext.getInstance().getResources().getDisplayMetrics().density;
    View rootView = layoutInflater.inflate(R.layout.fragment_dialog_filter_maps, null);
    titleText = (TextView) rootView.findViewById(R.id.title_text);
    titleText.setTypeface(FontManager.getInstance().getBoldTypeface());

    rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
    rootLayout.setOnTouchListener(this);

    scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
    scrollView.setOnTouchListener(this);

    optionOneText = (TextView) rootView.findViewById(R.id.filter_option_one_text);
    optionTwoText = (TextView) rootView.findViewById(R.id.filter_option_two_text);
    optionThreeText = (TextView) rootView.findViewById(R.id.filter_option_three_text);
    optionFourText = (TextView) rootView.findViewById(R.id.filter_option_four_text);
    optionOneText.setTypeface(FontManager.getInstance().getRegularTypeface());
    optionTwoText.setTypeface(FontManager.getInstance().getRegularTypeface());
    optionThreeText.setTypeface(FontManager.getInstance().getRegularTypeface());
    optionFourText.setTypeface(FontManager.getInstance().getRegularTypeface());

    optionOneCheckBox = (CheckBox) rootView.findViewById(R.id.filter_one_checkBox);
    optionOneRow = (LinearLayout) rootView.findViewById(R.id.filter_one_row);
    optionTwoCheckBox = (CheckBox) rootView.findViewById(R.id.filter_two_checkBox);
    optionTwoRow = (LinearLayout) rootView.findViewById(R.id.filter_two_row);
    optionThreeCheckBox = (CheckBox) rootView.findViewById(R.id.filter_three_checkBox);
    optionThreeRow = (LinearLayout) rootView.findViewById(R.id.filter_three_row);
    optionFourCheckBox = (CheckBox) rootView.findViewById(R.id.filter_four_checkBox);
    optionFourRow = (LinearLayout) rootView.findViewById(R.id.filter_four_row);

    applyButton = (Button) rootView.findViewById(R.id.apply_filter_btn);
    applyButton.setTypeface(FontManager.getInstance().getBoldTypeface());

    // shrink the scroll view when the dialog does not fit into the visible screen height
    int h = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
    int maxHeight = 164;
    int visibleViewHeight = h - ((int) (352 * density) + 7);
    if (visibleViewHeight < (int) (maxHeight * density)) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params.height = h - (int)(maxHeight * density);
      scrollView.setLayoutParams(params);
    }

    initialFlagOne = AppUserSettings.getInstance().getMapsFilterShowBranch();
    initialFlagTwo = AppUserSettings.getInstance().getMapsFilterShowAtm();
    initialFlagThree = AppUserSettings.getInstance().getMapsFilterShowDeposit();
    initialFlagFour = AppUserSettings.getInstance().getMapsFilterShowWorkingNow();
    // Checkboxes show the saved state, and the current flags start equal to the initial ones so
    // that an apply with no interaction writes nothing.
    optionOneCheckBox.setChecked(initialFlagOne);
    optionTwoCheckBox.setChecked(initialFlagTwo);
    optionThreeCheckBox.setChecked(initialFlagThree);
    optionFourCheckBox.setChecked(initialFlagFour);

    currentFlagOne = initialFlagOne;
    currentFlagTwo = initialFlagTwo;
    currentFlagThree = initialFlagThree;
    currentFlagFour = initialFlagFour;

    // Checkbox clicks and row clicks use separate handlers: a tapped checkbox has already toggled
    // itself, while a tapped row must toggle its checkbox explicitly.
    FilterCheckListener mCheckedListener = new FilterCheckListener();
    optionOneCheckBox.setOnClickListener(mCheckedListener);
    optionOneRow.setOnClickListener(this);
    optionTwoCheckBox.setOnClickListener(mCheckedListener);
    optionTwoRow.setOnClickListener(this);
    optionThreeCheckBox.setOnClickListener(mCheckedListener);
    optionThreeRow.setOnClickListener(this);
    optionFourCheckBox.setOnClickListener(mCheckedListener);
    optionFourRow.setOnClickListener(this);


    applyButton.setOnClickListener(new ApplyFilterClickListener());
    applyLabels();
    return rootView;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }

  /**
   * When a CheckBox itself is clicked it has already flipped its checked state, so its current
   * flag simply mirrors isChecked. Ids not in the list are ignored.
   */
  private class FilterCheckListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.filter_one_checkBox:
          currentFlagOne = optionOneCheckBox.isChecked();
          break;

        case R.id.filter_two_checkBox:
          currentFlagTwo = optionTwoCheckBox.isChecked();
          break;

        case R.id.filter_three_checkBox:
          currentFlagThree = optionThreeCheckBox.isChecked();
          break;

        case R.id.filter_four_checkBox:
          currentFlagFour = optionFourCheckBox.isChecked();
          break;

        default:
          break;
      }
    }
  }

  private class ApplyFilterClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      handleFilterSelection();
    }
  }

  /**
   * Shows a try-again message through the host MainActivity; any exception from the cast or the
   * call is caught and ignored.
   */
  @Override
  public void onRefresh() {
    try {
      ((MainActivity)getActivity()).showMessage(AppContext.getInstance().getLocalizedText(R.string.try_again_later_key), "");
    } catch (Exception e) {
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.filter_one_row:
        optionOneCheckBox.setChecked(!optionOneCheckBox.isChecked());
        currentFlagOne = optionOneCheckBox.isChecked();
        break;
      case R.id.filter_two_row:
        optionTwoCheckBox.setChecked(!optionTwoCheckBox.isChecked());
        currentFlagTwo = optionTwoCheckBox.isChecked();
        break;
      case R.id.filter_three_row:
        optionThreeCheckBox.setChecked(!optionThreeCheckBox.isChecked());
        currentFlagThree = optionThreeCheckBox.isChecked();
        break;
      case R.id.filter_four_row:
        optionFourCheckBox.setChecked(!optionFourCheckBox.isChecked());
        currentFlagFour = optionFourCheckBox.isChecked();
        break;
      default:
        break;
    }
  }
}
