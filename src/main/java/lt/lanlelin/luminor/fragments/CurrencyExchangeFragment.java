/*
 * Runs a currency converter and three rate tables from currency and currency-pair records kept in
 * a local database, and refreshes those records from XML feeds. onCreateView binds the views and
 * fills both spinners from the database. onViewCreated and the background-task broadcast then call
 * loadIfStale, which either starts the network tasks or only rebuilds the tables. RatesInfoTask
 * and RatesListTask run in parallel, and the info task chains CurrencyListTask only when the
 * server reports newer currency info. finishWhenReady waits for both the info side and the rates
 * side, reloads data if any was stored, and rebuilds the tables on a worker thread. Edits to
 * either amount, spinner changes, rate-type changes and swaps all go through
 * recalculateConversion, and editingDirection records which field is the input.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseHandler;
import app.payment.CostBreakdown;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.CustomSwipeRefreshLayout;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.xmlparsers.CurrenciesInfoParser;
import lt.lanlelin.luminor.xmlparsers.CurrenciesValuesParser;
import lt.lanlelin.luminor.xmlparsers.UpdatesParser;

import org.xmlpull.v1.XmlPullParserException;

public class CurrencyExchangeFragment extends Fragment implements View.OnClickListener, CustomSwipeRefreshLayout.OnRefreshListener, RadioGroup.OnCheckedChangeListener, View.OnTouchListener, RefreshListener {
	private static final String TAG = "CurrencyExchange";
	private static final boolean DEBUG = false;
	private View rootView;
	/**
	 * infoReady and ratesReady are the two halves of the join in finishWhenReady, and each is set
	 * by one side of a fetch round. hasNonUnitRates is true when any currency's quantity is not
	 * the string "1", and it controls the notice text.
	 */
	private boolean infoReady = false, ratesReady = false, hasNonUnitRates = false;
	private RadioGroup rateTypeGroup;
	private RadioButton firstRateRadio, secondRateRadio, thirdRateRadio;
	private Spinner fromSpinner, toSpinner;
	/**
	 * rateType selects which stored columns a conversion and the visible table use: 1, 2 and 3
	 * follow the three radio buttons, and it starts at 2. editingDirection is 1 when the source
	 * amount was edited last and 2 when the destination amount was.
	 */
	private int rateType = 2, editingDirection = 1;
	/**
	 * The watchers are kept in fields so code that writes into an amount field can detach the
	 * field's watcher first and reattach it afterwards. Otherwise each programmatic write would
	 * start another recalculation in the opposite direction.
	 */
	private TextWatcher amountWatcher;
	private TextWatcher resultWatcher;
	private ArrayAdapter<CharSequence> currencyAdapter = null;
	private EditText fromAmountEdit, toAmountEdit;
	/**
	 * currencies holds single-currency rows in spinner order, so spinner positions index it
	 * directly. rates holds pair rows whose getSubtotal value has the form "A/B".
	 */
	private List<CostBreakdown> currencies, rates;
	/**
	 * Set by the parse methods when they store new data in the database. finishWhenReady reloads
	 * lists and selections only while it is true.
	 */
	private boolean dataChanged = false;
	private TextView headerTextView, firstHeaderTextView, secondHeaderTextView, thirdHeaderTextView, footerTextView, updatedTextView, summaryTableText, noticeTextView, noteTextView;
	private TableLayout firstTable, secondTable, thirdTable;
	private ImageView swapButton, refreshIcon;
	private Animation rotateAnimation, refreshAnimation;
	/**
	 * fromPosition and toPosition mirror the spinner selections so the swap animation can exchange
	 * them. The remaining ints are pixel sizes computed once from screen density.
	 */
	private int fromPosition, toPosition, hairLineSize, rowSize, padding, flagWidthPx, flagHeightPx;
	private float pixelDensity;
	private CustomSwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * loading is true while the table-building worker runs, and handleLoadResult does nothing
	 * until it is cleared. firstRun makes the first completed load skip the error toast.
	 */
	private boolean loading = false, firstRun = true;
	/**
	 * Code of the first currency whose five unit fields are all "1", or "" when there is none. Its
	 * table rows are hidden, and a conversion that ends in it skips the second rate step.
	 */
	private String defaultCurrency = "";
	/**
	 * Index of that same currency in currencies, or -1 when there is none. The table builders use
	 * it to hide a separator that would otherwise dangle at the end.
	 */
	private int defaultCurrencyPosition = -1;
	/**
	 * loadError is set by the two list parsers on failure and cleared when a new fetch starts.
	 * needsInverse comes from WebUtils for the loaded list and decides whether rates are applied
	 * by multiplying or by dividing.
	 */
	private boolean loadError = false, needsInverse = false;
	private ScrollView scrollView;
	/**
	 * These references let startFetchTasks refuse to start a second round while any task is still
	 * RUNNING. Each task's onPostExecute clears its own reference.
	 */
	private RatesInfoTask mRatesInfoTask = null;
	private RatesListTask mRatesListTask = null;
	private CurrencyListTask mCurrencyListTask = null;
	private ProgressBar progressBar;

	/**
	 * Registered in onResume for the local task-completed action. Only a background_task_type
	 * extra of 0 triggers loadIfStale. A missing extra reads as -1 and is ignored.
	 */
	BroadcastReceiver taskCompletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("background_task_type", -1);

			if (action == 0) {
				loadIfStale();
			}
		}
	};

	/**
	 * Rereads both lists from the database and refills the shared spinner adapter in the same
	 * order, so adapter positions keep matching indexes into currencies.
	 */
	private void loadCurrencyData() {
		try {
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
			currencies = db.getActiveCurrencies();
			needsInverse = WebUtils.getInstance().isEligibleCurrencies(currencies);
			rates = db.getActivePairCurrencies();
		} catch (NullPointerException ex) {
			ErrorLogger.getInstance().logError(ex);
		}

		// The default currency is looked up again because its index can move when the list
		// changes.
		defaultCurrency = findDefaultCurrency();
		defaultCurrencyPosition = findDefaultCurrencyPosition();

		currencyAdapter.clear();
		// Reset before the scan so a flag set for an earlier list does not linger.
		hasNonUnitRates = false;

		for (CostBreakdown currency : currencies) {
			currencyAdapter.add(currency.getSubtotal());
			if (!currency.getQuantity().contentEquals("1")) {
				hasNonUnitRates = true;
			}
		}

		// Both spinners share one adapter, so they always list the same currencies in the same
		// order.
		fromSpinner.setAdapter(currencyAdapter);
		toSpinner.setAdapter(currencyAdapter);

		currencyAdapter.notifyDataSetChanged();
	}

	/**
	 * With fresh set, shows a fixed localized text. Otherwise it reads the stored rates timestamp:
	 * an empty value gives another fixed text, and any other value is handed to TimeAgoRunnable on
	 * a new thread, which posts the label back to the UI thread. It returns without doing anything
	 * when the fragment has no activity.
	 */
	private void updateLastUpdatedText(boolean fresh) {
		if (getActivity() == null) {
			return;
		}

		if (fresh) {
			updatedTextView.setText(" " + AppContext.getInstance().getLocalizedText(2131689664) + " " + AppContext.getInstance().getLocalizedText(2131689661));
		} else {
			String lastUpdated = AppUserSettings.getInstance().getCurrenciesValuesLastUpdateDate();
			if (lastUpdated.contentEquals("")) {
				updatedTextView.setText(" " + AppContext.getInstance().getLocalizedText(2131689655));
			} else {
				Thread thread = new Thread(new TimeAgoRunnable(lastUpdated));
				thread.start();
			}
		}
	}

	private void highlightRateTypeButton(int type) {
		// First pass: the checked button gets a zero-radius shadow, which means no shadow, and the
		// other two get a 1-pixel upward shadow.
		switch (rateTypeGroup.getCheckedRadioButtonId()) {
			case R.id.radioButtonFirst:
				firstRateRadio.setShadowLayer(0, 0, 0, 2131099696);
				secondRateRadio.setShadowLayer(1, 0, -1, 2131099696);
				thirdRateRadio.setShadowLayer(1, 0, -1, 2131099696);
				break;
			case R.id.radioButtonSecond:
				firstRateRadio.setShadowLayer(1, 0, -1, 2131099696);
				secondRateRadio.setShadowLayer(0, 0, 0, 2131099696);
				thirdRateRadio.setShadowLayer(1, 0, -1, 2131099696);
				break;
			case R.id.radioButtonThird:
				firstRateRadio.setShadowLayer(1, 0, -1, 2131099696);
				secondRateRadio.setShadowLayer(1, 0, -1, 2131099696);
				thirdRateRadio.setShadowLayer(0, 0, 0, 2131099696);
				break;
		}

		// Second pass: types 1 to 3 also clear the shadow on the touched button, so on ACTION_DOWN
		// it looks selected before the check changes. Type 0, passed by onCheckedChanged, leaves
		// only the first pass in effect.
		switch (type) {
			case 1:
				firstRateRadio.setShadowLayer(0, 0, 0, 2131099696);
				break;
			case 2:
				secondRateRadio.setShadowLayer(0, 0, 0, 2131099696);
				break;
			case 3:
				thirdRateRadio.setShadowLayer(0, 0, 0, 2131099696);
				break;
		}
	}

	private void updateRateLabels() {
		// Picks one of two label pairs for the third radio button and the summary heading. The
		// second pair is used when WebUtils reports the cutoff date has passed or when
		// needsInverse is set.
		if (WebUtils.getInstance().isAfterCutoffDate() || needsInverse) {
			thirdRateRadio.setText(AppContext.getInstance().getLocalizedText(2131689647));
			summaryTableText.setText(AppContext.getInstance().getLocalizedText(2131689653));
		} else {
			thirdRateRadio.setText(AppContext.getInstance().getLocalizedText(2131689646));
			summaryTableText.setText(AppContext.getInstance().getLocalizedText(2131689652));
		}
	}

	/**
	 * Join point of a fetch round, called from RatesListTask and CurrencyListTask, or from
	 * RatesInfoTask when no currency list is fetched. Nothing happens until both flags are set.
	 * Resetting them first lets the next round start clean.
	 */
	private void finishWhenReady() {
		if (infoReady && ratesReady) {
			infoReady = false;
			ratesReady = false;
			if (dataChanged) {
				loadCurrencyData();
				// Toggles the flag from true back to false, so later rounds reload only if a
				// parser stores new data again.
				dataChanged = !dataChanged;

				try {
					// Errors here are logged so the table rebuild below still runs.
					selectDefaultCurrencies();
					updateRateLabels();
				} catch (Exception ex) {
					ErrorLogger.getInstance().logError(ex);
				}
			}

			// The tables are rebuilt even when nothing changed, and this also ends the loading
			// state through handleLoadResult.
			fetchOrShowError();
		}
	}

	private void updateNoticeVisibility() {
		// The notice is shown only when at least one currency is quoted per more than one unit.
		if (hasNonUnitRates) {
			noticeTextView.setVisibility(View.VISIBLE);
		} else {
			noticeTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the stored timestamp into an elapsed-time label and uses the largest whole unit. For
	 * example, 90 minutes gives 0 days and 1 hour, so the singular hour text. 45 seconds gives 0
	 * minutes and 45 seconds, which is 10 or more, so the count plus the seconds text. 5 seconds
	 * gives the same fixed text as the fresh branch of updateLastUpdatedText.
	 */
	public class TimeAgoRunnable implements Runnable {

		String date1;

		public TimeAgoRunnable(String date1) {
			this.date1 = date1;
		}

		@Override
		public void run() {
			try {
				// Uses the same pattern and default locale that parseRatesList uses when writing
				// the stamp, so the stored strings parse back.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date mDate = sdf.parse(date1);
				// If the stored time is ahead of the device clock, the difference is negative.
				// Every unit then truncates to zero or below, and the under-10-seconds text is
				// chosen.
				long timeDiff = Calendar.getInstance().getTime().getTime() - mDate.getTime();

				String updateLabel = "";
				long timeInDays = TimeUnit.MILLISECONDS.toDays(timeDiff);
				if (timeInDays > 0) {
					// A count of exactly 1 uses the singular text, and larger counts use the
					// plural text.
					if (timeInDays == 1) {
						updateLabel = " " + timeInDays + " " + AppContext.getInstance().getLocalizedText(2131689662) + " " + AppContext.getInstance().getLocalizedText(2131689661);
					} else {
						updateLabel = " " + timeInDays + " " + AppContext.getInstance().getLocalizedText(2131689663) + " " + AppContext.getInstance().getLocalizedText(2131689661);
					}
				} else {
					long timeInHours = TimeUnit.MILLISECONDS.toHours(timeDiff);
					if (timeInHours > 0) {
						if (timeInHours == 1) {
							updateLabel = " " + timeInHours + " " + AppContext.getInstance().getLocalizedText(2131689665) + " " + AppContext.getInstance().getLocalizedText(2131689661);
						} else {
							updateLabel = " " + timeInHours + " " + AppContext.getInstance().getLocalizedText(2131689666) + " " + AppContext.getInstance().getLocalizedText(2131689661);
						}
					} else {
						long timeInMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff);
						if (timeInMinutes > 0) {
							if (timeInMinutes == 1) {
								updateLabel = " " + timeInMinutes + " " + AppContext.getInstance().getLocalizedText(2131689667) + " " + AppContext.getInstance().getLocalizedText(2131689661);
							} else {
								updateLabel = " " + timeInMinutes + " " + AppContext.getInstance().getLocalizedText(2131689668) + " " + AppContext.getInstance().getLocalizedText(2131689661);
							}
						} else {
							long timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeDiff);
							if (timeInSeconds < 10) {
								updateLabel = " " + AppContext.getInstance().getLocalizedText(2131689664) + " " + AppContext.getInstance().getLocalizedText(2131689661);
							} else {
								updateLabel = " " + timeInSeconds + " " + AppContext.getInstance().getLocalizedText(2131689669) + " " + AppContext.getInstance().getLocalizedText(2131689661);
							}
						}
					}
				}

				// Views may only be changed on the UI thread. If getActivity() is null here, the
				// resulting exception goes to the catch below.
				getActivity().runOnUiThread(new SetTextRunnable(updateLabel));

			} catch (Exception ex) {
				// Any failure, such as an unparseable stamp or a detached fragment, shows " -".
				// Posting through the view keeps that update on the UI thread.
				updatedTextView.post(new SetTextRunnable(" -"));
			}
		}
	}

	public class SetTextRunnable implements Runnable {

		String text;

		public SetTextRunnable(String text) {
			this.text = text;
		}

		@Override
		public void run() { //This method runs in the same thread as the UI.
			updatedTextView.setText(text);
		}
	}

	/**
	 * Reads the amount from the field named by editingDirection, converts it and writes the other
	 * field with that field's watcher detached. When both spinners are equal the text is only
	 * copied. Otherwise step one turns the input into an intermediate amount, using a pair rate if
	 * one exists or else the input currency's own column, divided by its quantity. Step two, which
	 * is skipped when the output currency is the default currency or when a pair rate served rate
	 * types 1 or 2, applies the output currency's per-unit column.
	 */
	private void recalculateConversion() {
		if (fromSpinner.getSelectedItemPosition() == toSpinner.getSelectedItemPosition()) {
			if (editingDirection == 1) {
				toAmountEdit.removeTextChangedListener(resultWatcher);
				toAmountEdit.setText(fromAmountEdit.getText().toString());
				toAmountEdit.addTextChangedListener(resultWatcher);
			} else {
				fromAmountEdit.removeTextChangedListener(amountWatcher);
				fromAmountEdit.setText(toAmountEdit.getText().toString());
				fromAmountEdit.addTextChangedListener(amountWatcher);
			}

			return;
		}

		// fromIsFirst is true whenever rates has a row for the two codes in either order,
		// "FROM/TO" or "TO/FROM". It does not depend on which order is stored.
		boolean fromIsFirst = hasRate(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()), inverseFound = false;
		// Every branch below overwrites this starting value.
		float lookupResult = 1.0f;

		if (editingDirection == 1) {
			try {
				// An empty or non-numeric input throws NumberFormatException, and the catch at the
				// end clears the output field.
				float amountChanged = Float.parseFloat(fromAmountEdit.getText().toString());

				// Rate type 1 with a pair row: if the row is stored as "TO/FROM", the pair's
				// getTotalCost is used, otherwise its getShippingCost. Without a pair row, the
				// source currency's getShippingCost is used.
				if (rateType == 1) {
					if (fromIsFirst) {
						inverseFound = isInverseRate(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal());

						if (inverseFound) {
							lookupResult = Float.parseFloat(findReverseRateAmount(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						} else {
							lookupResult = Float.parseFloat(findReverseRate(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						}
					} else {
						lookupResult = Float.parseFloat(currencies.get(fromSpinner.getSelectedItemPosition()).getShippingCost());
					}
				} else if (rateType == 2) {
					// Rate type 2 follows the same pattern: getServiceFee for a reversed row,
					// getTax for a row in order, and the source currency's getTax without a pair
					// row.
					if (fromIsFirst) {
						inverseFound = isInverseRate(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal());

						if (inverseFound) {
							lookupResult = Float.parseFloat(findRateAlt(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						} else {
							lookupResult = Float.parseFloat(findReverseRateAlt(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						}
					} else {
						lookupResult = Float.parseFloat(currencies.get(fromSpinner.getSelectedItemPosition()).getTax());
					}
				} else {
					// Rate type 3 never uses pair rows and always takes the source currency's
					// getInsuranceFee.
					lookupResult = Float.parseFloat(currencies.get(fromSpinner.getSelectedItemPosition()).getInsuranceFee());
				}

				// Per-unit rate: the looked-up value divided by the source currency's integer
				// quantity. For example, 4.30 with quantity "100" gives 0.043. A quantity of "0"
				// gives float Infinity rather than an exception, and a non-integer quantity throws
				// NumberFormatException.
				float executeRates = (lookupResult / Integer.parseInt(currencies.get(fromSpinner.getSelectedItemPosition()).getQuantity())), executeTotalRate;

				// The amount is multiplied when inverseFound equals needsInverse and divided
				// otherwise. A zero, infinite or NaN rate makes the result 0. For example, 100 ×
				// 0.043 = 4.3 when neither flag is set.
				if (inverseFound) {

					if (needsInverse) {
						executeTotalRate = amountChanged * executeRates;
					} else {
						if (executeRates != 0 && !Float.isInfinite(executeRates) && !Float.isNaN(executeRates)) {
							executeTotalRate = (amountChanged / executeRates);
						} else {
							executeTotalRate = 0.0f;
						}
					}

				} else {

					if (!needsInverse) {
						executeTotalRate = amountChanged * executeRates;
					} else {
						if (executeRates != 0 && !Float.isInfinite(executeRates) && !Float.isNaN(executeRates)) {
							executeTotalRate = amountChanged / executeRates;
						} else {
							executeTotalRate = 0.0f;
						}
					}

				}

				float targetRate;

				// When the destination is not the default currency and a pair rate served rate
				// types 1 or 2, the step-one result is final. Otherwise the destination's per-unit
				// column is taken: getTotalCost for type 1, getServiceFee for type 2 and
				// getInsuranceFee for type 3.
				if (!currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal().contentEquals(defaultCurrency)) {
					if (fromIsFirst && (rateType != 3)) {
						toAmountEdit.removeTextChangedListener(resultWatcher);
						// The "%.2f" format follows the default locale and may use a comma.
						// Replacing the comma with a dot keeps the text readable by
						// Float.parseFloat when it is later used as input.
						toAmountEdit.setText("" + String.format("%.2f", executeTotalRate).replace(",", "."));
						toAmountEdit.addTextChangedListener(resultWatcher);
						return;
					} else {
						targetRate = Float.parseFloat((rateType == 1 ? currencies.get(toSpinner.getSelectedItemPosition()).getTotalCost() : rateType == 2 ? currencies.get(toSpinner.getSelectedItemPosition()).getServiceFee() : currencies.get(toSpinner.getSelectedItemPosition()).getInsuranceFee())) / Integer.parseInt(currencies.get(toSpinner.getSelectedItemPosition()).getQuantity());
					}
				} else {
					// When the destination is the default currency, the step-one amount is already
					// expressed in it.
					toAmountEdit.removeTextChangedListener(resultWatcher);
					toAmountEdit.setText("" + String.format("%.2f", executeTotalRate).replace(",", "."));
					toAmountEdit.addTextChangedListener(resultWatcher);
					return;
				}

				// Second step: divide by the destination rate, or multiply under needsInverse. For
				// example, 4.3 with targetRate 2.0 gives 2.15, or 8.6 under needsInverse. A zero,
				// infinite or NaN divisor gives 0.
				if (needsInverse) {
					executeTotalRate = executeTotalRate * targetRate;
				} else if (targetRate != 0 && !Float.isInfinite(targetRate) && !Float.isNaN(targetRate)) {
					executeTotalRate = executeTotalRate / targetRate;
				} else {
					executeTotalRate = 0.0f;
				}

				toAmountEdit.removeTextChangedListener(resultWatcher);
				toAmountEdit.setText("" + String.format("%.2f", executeTotalRate).replace(",", "."));
				toAmountEdit.addTextChangedListener(resultWatcher);
			} catch (NumberFormatException ex) {
				// Unparseable input or rates clear the output instead of leaving a stale number.
				toAmountEdit.removeTextChangedListener(resultWatcher);
				toAmountEdit.setText("");
				toAmountEdit.addTextChangedListener(resultWatcher);
			}
		} else {
			try {
				float amountChanged = Float.parseFloat(toAmountEdit.getText().toString());

				if (rateType == 1) {
					if (fromIsFirst) {
						// The arguments are swapped here, so inverseFound is true when the row is
						// stored as "FROM/TO". The column choice is swapped as well:
						// getShippingCost for such a row, getTotalCost otherwise.
						inverseFound = isInverseRate(currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal());

						if (inverseFound) {
							lookupResult = Float.parseFloat(findReverseRate(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						} else {
							lookupResult = Float.parseFloat(findReverseRateAmount(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						}
					} else {
						lookupResult = Float.parseFloat(currencies.get(toSpinner.getSelectedItemPosition()).getTotalCost());
					}
				} else if (rateType == 2) {
					if (fromIsFirst) {
						// Rate type 2 mirrored: getTax through findReverseRateAlt for a row in
						// "FROM/TO" form, getServiceFee through findRateAlt otherwise, and the
						// destination's getServiceFee without a pair row.
						inverseFound = isInverseRate(currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal());

						if (inverseFound) {
							lookupResult = Float.parseFloat(findReverseRateAlt(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						} else {
							lookupResult = Float.parseFloat(findRateAlt(currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal(), currencies.get(toSpinner.getSelectedItemPosition()).getSubtotal()));
						}
					} else {
						lookupResult = Float.parseFloat(currencies.get(toSpinner.getSelectedItemPosition()).getServiceFee());
					}
				} else {
					lookupResult = Float.parseFloat(currencies.get(toSpinner.getSelectedItemPosition()).getInsuranceFee());
				}

				// Per-unit rate of the destination currency, which is the input side in this
				// branch.
				float executeRates = (lookupResult / Integer.parseInt(currencies.get(toSpinner.getSelectedItemPosition()).getQuantity())), executeTotalRate;

				if (inverseFound) {

					if (needsInverse) {
						executeTotalRate = amountChanged * executeRates;
					} else {
						if (executeRates != 0 && !Float.isInfinite(executeRates) && !Float.isNaN(executeRates)) {
							executeTotalRate = (amountChanged / executeRates);
						} else {
							executeTotalRate = 0.0f;
						}
					}

				} else {

					if (!needsInverse) {
						executeTotalRate = amountChanged * executeRates;
					} else {
						if (executeRates != 0 && !Float.isInfinite(executeRates) && !Float.isNaN(executeRates)) {
							executeTotalRate = amountChanged / executeRates;
						} else {
							executeTotalRate = 0.0f;
						}
					}

				}

				float targetRate;

				// The second step is skipped when the source currency, the output side here, is
				// the default currency.
				if (!currencies.get(fromSpinner.getSelectedItemPosition()).getSubtotal().contentEquals(defaultCurrency)) {
					if (fromIsFirst && (rateType != 3)) {
						fromAmountEdit.removeTextChangedListener(amountWatcher);
						fromAmountEdit.setText("" + String.format("%.2f", executeTotalRate).replace(",", "."));
						fromAmountEdit.addTextChangedListener(amountWatcher);
						return;
					} else {
						// Source columns for step two: getShippingCost for type 1, getTax for type
						// 2 and getInsuranceFee for type 3. These match the columns the first
						// branch uses for the source in step one.
						targetRate = Float.parseFloat((rateType == 1 ? currencies.get(fromSpinner.getSelectedItemPosition()).getShippingCost() : rateType == 2 ? currencies.get(fromSpinner.getSelectedItemPosition()).getTax() : currencies.get(fromSpinner.getSelectedItemPosition()).getInsuranceFee())) / Integer.parseInt(currencies.get(fromSpinner.getSelectedItemPosition()).getQuantity());
					}
				} else {
					fromAmountEdit.removeTextChangedListener(amountWatcher);
					fromAmountEdit.setText("" + String.format("%.2f", executeTotalRate).replace(",", "."));
					fromAmountEdit.addTextChangedListener(amountWatcher);
					return;
				}

				if (needsInverse) {
					executeTotalRate = executeTotalRate * targetRate;
				} else if (targetRate != 0 && !Float.isInfinite(targetRate) && !Float.isNaN(targetRate)) {
					executeTotalRate = executeTotalRate / targetRate;
				} else {
					executeTotalRate = 0.0f;
				}

				fromAmountEdit.removeTextChangedListener(amountWatcher);
				fromAmountEdit.setText("" + String.format("%.2f", executeTotalRate).replace(",", "."));
				fromAmountEdit.addTextChangedListener(amountWatcher);
			} catch (NumberFormatException ex) {
				// Unparseable input or rates clear the source field.
				fromAmountEdit.removeTextChangedListener(amountWatcher);
				fromAmountEdit.setText("");
				fromAmountEdit.addTextChangedListener(amountWatcher);
			}
		}
	}

	/**
	 * Returns getShippingCost of the first pair row whose code is "A/B" or "B/A". It returns ""
	 * when none matches, which makes the caller's Float.parseFloat throw and clear the output.
	 */
	private String findReverseRate(String currencyCode1, String currencyCode2) {
		for (CostBreakdown rate : rates) {
			if (rate.getSubtotal().contentEquals(currencyCode1 + "/" + currencyCode2) || rate.getSubtotal().contentEquals(currencyCode2 + "/" + currencyCode1)) {
				return rate.getShippingCost();
			}
		}

		return "";
	}

	/**
	 * Same matching rule as findReverseRate, but returns the pair's getTotalCost.
	 */
	private String findReverseRateAmount(String currencyCode1, String currencyCode2) {
		for (CostBreakdown rate : rates) {
			if (rate.getSubtotal().contentEquals(currencyCode1 + "/" + currencyCode2) || rate.getSubtotal().contentEquals(currencyCode2 + "/" + currencyCode1)) {
				return rate.getTotalCost();
			}
		}

		return "";
	}

	/**
	 * Returns the code of the first currency whose getTotalCost, getShippingCost, getServiceFee,
	 * getTax and getShipping are all exactly "1". The comparison is on strings, so "1.00" does not
	 * match. A null list, an empty list or no match gives "".
	 */
	private String findDefaultCurrency() {
		if (currencies != null && currencies.size() > 0) {
			for (int i = 0; i < currencies.size(); i++) {
				if (currencies.get(i).getTotalCost().contentEquals("1") && currencies.get(i).getShippingCost().contentEquals("1") && currencies.get(i).getServiceFee().contentEquals("1") && currencies.get(i).getTax().contentEquals("1") && currencies.get(i).getShipping().contentEquals("1")) {
					return currencies.get(i).getSubtotal();
				}
			}
		}

		return "";
	}

	/**
	 * Uses the same test as findDefaultCurrency and returns the index, or -1. The two methods must
	 * stay in step so the code and the position describe the same row.
	 */
	private int findDefaultCurrencyPosition() {
		if (currencies != null && currencies.size() > 0) {
			for (int i = 0; i < currencies.size(); i++) {
				if (currencies.get(i).getTotalCost().contentEquals("1") && currencies.get(i).getShippingCost().contentEquals("1") && currencies.get(i).getServiceFee().contentEquals("1") && currencies.get(i).getTax().contentEquals("1") && currencies.get(i).getShipping().contentEquals("1")) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Same matching rule as findReverseRate, returning the pair's getTax.
	 */
	private String findReverseRateAlt(String currencyCode1, String currencyCode2) {
		for (CostBreakdown rate : rates) {
			if (rate.getSubtotal().contentEquals(currencyCode1 + "/" + currencyCode2) || rate.getSubtotal().contentEquals(currencyCode2 + "/" + currencyCode1)) {
				return rate.getTax();
			}
		}

		return "";
	}

	/**
	 * Same matching rule as findReverseRate, returning the pair's getServiceFee.
	 */
	private String findRateAlt(String currencyCode1, String currencyCode2) {
		for (CostBreakdown rate : rates) {
			if (rate.getSubtotal().contentEquals(currencyCode1 + "/" + currencyCode2) || rate.getSubtotal().contentEquals(currencyCode2 + "/" + currencyCode1)) {
				return rate.getServiceFee();
			}
		}

		return "";
	}

	/**
	 * True if a pair row exists in either orientation.
	 */
	private boolean hasRate(String currencyCode1, String currencyCode2) {
		for (CostBreakdown rate : rates) {
			if (rate.getSubtotal().contentEquals(currencyCode1 + "/" + currencyCode2) || rate.getSubtotal().contentEquals(currencyCode2 + "/" + currencyCode1)) {
				return true;
			}
		}

		return false;
	}

	private boolean isInverseRate(String currencyCode1, String currencyCode2) { // Currency pair is stored reversed
		for (CostBreakdown rate : rates) {
			// For example, isInverseRate("AAA", "BBB") is true only when a row "BBB/AAA" exists.
			if (rate.getSubtotal().contentEquals(currencyCode2 + "/" + currencyCode1)) {
				return true;
			}
		}

		return false;
	}

	private void setupSwipeRefresh() {
		mSwipeRefreshLayout.setOnRefreshListener(this);
		styleSwipeRefresh();
	}

	private void setupSwapAnimation() {
		// The swap happens only when the rotation ends, so the values change after the animation
		// has played.
		rotateAnimation = AnimationUtils.loadAnimation(getActivity(), 2130771995);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Positions, spinner selections and both texts are exchanged.
				int helper = fromPosition;
				fromPosition = toPosition;
				toPosition = helper;

				fromSpinner.setSelection(fromPosition);
				toSpinner.setSelection(toPosition);

				String helperEdit = fromAmountEdit.getText().toString();
				// Both watchers are detached while the texts are exchanged so neither write starts
				// a recalculation halfway through the swap. The single recalculation below then
				// uses the current editingDirection.
				fromAmountEdit.removeTextChangedListener(amountWatcher);
				toAmountEdit.removeTextChangedListener(resultWatcher);
				fromAmountEdit.setText(toAmountEdit.getText().toString());
				toAmountEdit.setText(helperEdit);
				fromAmountEdit.addTextChangedListener(amountWatcher);
				toAmountEdit.addTextChangedListener(resultWatcher);

				recalculateConversion();
			}
		});
		// Started by showRefreshing and cancelled by stopLoadingIndicator.
		refreshAnimation = AnimationUtils.loadAnimation(getActivity(), 2130771996);
	}

	/**
	 * First load at view creation: reads both lists from the database and builds the adapter
	 * shared by both spinners. Its items are currency codes. Drop-down rows read currencies by
	 * position, so the adapter and currencies must keep the same order and size.
	 */
	private void setupCurrencySpinners() {
		DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
		currencies = db.getActiveCurrencies();
		needsInverse = WebUtils.getInstance().isEligibleCurrencies(currencies);
		rates = db.getActivePairCurrencies();
		defaultCurrency = findDefaultCurrency();
		defaultCurrencyPosition = findDefaultCurrencyPosition();

		currencyAdapter = new ArrayAdapter<CharSequence>(getActivity(), 2131492926) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused when one is passed in.
				if(convertView==null){
					convertView = LayoutInflater.from(getContext()).inflate(2131493014, null);
				}

				TextView textView = (TextView) convertView.findViewById(R.id.spinnerText);
				textView.setTypeface(FontManager.getInstance().getBoldTypeface());

				// For the "lt_LT" user language the drop-down shows the code with getDiscount, and
				// for other languages the code with getHandlingFee.
				if (AppUserSettings.getInstance().getCurrentUserLanguage().contentEquals("lt_LT")) {
					textView.setText(currencies.get(position).getSubtotal() + " - " + currencies.get(position).getDiscount());
				} else {
					textView.setText(currencies.get(position).getSubtotal() + " - " + currencies.get(position).getHandlingFee());
				}

				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// ArrayAdapter builds the collapsed view with the code text, and this override
				// only changes its typeface.
				View v = super.getView(position, convertView, parent);
				if (v == null) {
					v = LayoutInflater.from(getContext()).inflate(2131492926, null);
				}

				TextView tv = (TextView) v.findViewById(R.id.spinnerSelectedText);
				tv.setTypeface(FontManager.getInstance().getBoldTypeface());

				return v;
			}
		};
		currencyAdapter.setDropDownViewResource(2131493014);

		for (CostBreakdown currency : currencies) {
			currencyAdapter.add(currency.getSubtotal());

			// Same non-unit rule as in loadCurrencyData.
			if (!currency.getQuantity().contentEquals("1")) {
				hasNonUnitRates = true;
			}
		}

		toSpinner.setAdapter(currencyAdapter);
		fromSpinner.setAdapter(currencyAdapter);

		toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The listeners store the selected index for the swap and recalculate with the new
				// currency.
				toPosition = arg2;
				recalculateConversion();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				fromPosition = arg2;
				recalculateConversion();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		try {
			// A failure while selecting defaults is logged so view creation continues.
			selectDefaultCurrencies();
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
	}

	/**
	 * Converts dp to pixels as (int)(dp × density + 0.5). For example, at density 2.75 the row is
	 * 40 dp → 110 px, the hairline 1 dp → 3 px, and the flag 21×14 dp → 58×39 px.
	 */
	private void loadDensityMetrics() {
		pixelDensity = getActivity().getBaseContext().getResources().getDisplayMetrics().density;
		hairLineSize = (int) (1.0f * pixelDensity + 0.5f);
		rowSize = (int) (40.0f * pixelDensity + 0.5f);
		padding = (int) (8.0f * pixelDensity + 0.5f);
		flagWidthPx = (int) (21.0f * pixelDensity + 0.5f);
		flagHeightPx = (int) (14.0f * pixelDensity + 0.5f);
	}

	private void bindViews() {
		// Must run after rootView is inflated and before any code that touches these fields.
		mSwipeRefreshLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		rateTypeGroup = (RadioGroup) rootView.findViewById(R.id.rateTypeGroup);
		rateTypeGroup.setOnCheckedChangeListener(this);
		firstRateRadio = (RadioButton) rootView.findViewById(R.id.radioButtonFirst);
		firstRateRadio.setOnTouchListener(this);
		secondRateRadio = (RadioButton) rootView.findViewById(R.id.radioButtonSecond);
		secondRateRadio.setOnTouchListener(this);
		thirdRateRadio = (RadioButton) rootView.findViewById(R.id.radioButtonThird);
		thirdRateRadio.setOnTouchListener(this);
		headerTextView = (TextView) rootView.findViewById(R.id.headerTextView);
		noteTextView = (TextView) rootView.findViewById(R.id.noteTextView);
		footerTextView = (TextView) rootView.findViewById(R.id.footerTextView);
		fromSpinner = (Spinner) rootView.findViewById(R.id.sourceCurrencySpinner);
		toSpinner = (Spinner) rootView.findViewById(R.id.destinationCurrencySpinner);

		fromAmountEdit = (EditText) rootView.findViewById(R.id.sourceAmount);
		fromAmountEdit.setTypeface(FontManager.getInstance().getBoldTypeface());
		amountWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Marks the source field as the input so recalculateConversion writes the
				// destination field.
				editingDirection = 1;
				recalculateConversion();
			}
		};
		fromAmountEdit.addTextChangedListener(amountWatcher);
		toAmountEdit = (EditText) rootView.findViewById(R.id.destinationAmount);
		toAmountEdit.setTypeface(FontManager.getInstance().getBoldTypeface());
		resultWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Marks the destination field as the input so the conversion runs in the opposite
				// direction.
				editingDirection = 2;
				recalculateConversion();
			}
		};
		toAmountEdit.addTextChangedListener(resultWatcher);
		swapButton = (ImageView) rootView.findViewById(R.id.swapButton);
		swapButton.setOnClickListener(this);
		refreshIcon = (ImageView) rootView.findViewById(R.id.refreshIcon);
		updatedTextView = (TextView) rootView.findViewById(R.id.lastUpdateTextView);
		firstTable = (TableLayout) rootView.findViewById(R.id.firstTableLayout);
		secondTable = (TableLayout) rootView.findViewById(R.id.secondTableLayout);
		thirdTable = (TableLayout) rootView.findViewById(R.id.thirdTableLayout);
		firstHeaderTextView = (TextView) rootView.findViewById(R.id.firstHeaderTextView);
		secondHeaderTextView = (TextView) rootView.findViewById(R.id.secondHeaderTextView);
		thirdHeaderTextView = (TextView) rootView.findViewById(R.id.thirdHeaderTextView);
		summaryTableText = (TextView) rootView.findViewById(R.id.summaryTableText);
		noticeTextView = (TextView) rootView.findViewById(R.id.noticeTextView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		applyTypefaces();
	}

	@SuppressLint("NewApi")
	private void startFetchTasks() {
		// The refresh indicator is shown even when the method returns early because a round is
		// already running.
		showRefreshing();

		// If any of the three tasks is still running, no new round starts, which keeps the
		// infoReady and ratesReady join from mixing two rounds.
		if (mRatesInfoTask != null && (mRatesInfoTask.getStatus() == AsyncTask.Status.RUNNING)) {
			return;
		}

		if (mRatesListTask != null && (mRatesListTask.getStatus() == AsyncTask.Status.RUNNING)) {
			return;
		}

		if (mCurrencyListTask != null && (mCurrencyListTask.getStatus() == AsyncTask.Status.RUNNING)) {
			return;
		}

		// Cleared here so each round reports only its own parse failures.
		loadError = false;
		mRatesInfoTask = new RatesInfoTask();
		// The feed addresses come from localized texts.
		mRatesInfoTask.execute(AppContext.getInstance().getLocalizedText(2131689948));

		mRatesListTask = new RatesListTask();

		// The default execute runs tasks one after another, so the rates task uses
		// THREAD_POOL_EXECUTOR to run alongside the info task.
		mRatesListTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				AppContext.getInstance().getLocalizedText(2131689944)
				);

	}

	/**
	 * Checks whether the server's currency-info stamp is newer than the stored one. If it is,
	 * onPostExecute chains CurrencyListTask, which sets infoReady when it finishes. If not, it
	 * sets infoReady itself. Either way one infoReady arrives per round.
	 */
	private class RatesInfoTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) { // params come from the execute() call: params[0] is the url.
			try {
				return parseRatesInfo(params[0]);
			} catch (IOException e) {
				// doInBackground runs off the UI thread, so the toast is posted to the UI thread,
				// and only while the fragment has an activity.
				ErrorLogger.getInstance().logError(e);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
						}
					});
				}
				return false;
			} catch (XmlPullParserException e) {
				ErrorLogger.getInstance().logError(e);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
						}
					});
				}
				return false;
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Currency info is downloaded only when the stamp check returned true.
				mCurrencyListTask = new CurrencyListTask();
				mCurrencyListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppContext.getInstance().getLocalizedText(2131689943));
			} else {
				infoReady = true;
				finishWhenReady();
			}
			// The reference is cleared so the next startFetchTasks is not blocked. The chained
			// task has its own reference.
			mRatesInfoTask = null;
		}
	}

	/**
	 * The returned list is not used by onPostExecute. New rates reach the screen through the
	 * database and the dataChanged flag.
	 */
	private class RatesListTask extends AsyncTask<String, Void, List<CurrenciesValuesParser.CurrencyRate>> {

		@Override
		protected List<CurrenciesValuesParser.CurrencyRate> doInBackground(String... params) { // params come from the execute() call: params[0] is the url.
			try {
				List<CurrenciesValuesParser.CurrencyRate> result = parseRatesList(params[0]);

				return result;
			} catch (IOException e) {
				ErrorLogger.getInstance().logError(e);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
						}
					});
				}
				return null;
			} catch (XmlPullParserException e) {
				ErrorLogger.getInstance().logError(e);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
						}
					});
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<CurrenciesValuesParser.CurrencyRate> result) {
			super.onPostExecute(result);

			// The rates side always reports, even after a failure, so the round can complete.
			ratesReady = true;
			finishWhenReady();

			mRatesListTask = null;
		}
	}

	/**
	 * Downloads the currency list and stores it. Completion marks the info side of the round ready
	 * whether or not parsing worked.
	 */
	private class CurrencyListTask extends AsyncTask<String, Void, List<CurrenciesInfoParser.CurrencyInfo>> {
		@Override
		protected List<CurrenciesInfoParser.CurrencyInfo> doInBackground(String... params) { // params come from the execute() call: params[0] is the url.
			try {
				List<CurrenciesInfoParser.CurrencyInfo> result = parseCurrencyList(params[0]);

				return result;
			} catch (IOException e) {
				ErrorLogger.getInstance().logError(e);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
						}
					});
				}
				return null;
			} catch (XmlPullParserException e) {
				ErrorLogger.getInstance().logError(e);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
						}
					});
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<CurrenciesInfoParser.CurrencyInfo> result) {
			super.onPostExecute(result);
			infoReady = true;

			finishWhenReady();

			mCurrencyListTask = null;
		}
	}

	/**
	 * Downloads and parses the currency feed, upserts it into the database and sets dataChanged.
	 * Any failure sets loadError and returns whatever was parsed so far, which is null if it
	 * failed before getCurrencies.
	 */
	private List<CurrenciesInfoParser.CurrencyInfo> parseCurrencyList(String urlString) throws XmlPullParserException, IOException {
		List<CurrenciesInfoParser.CurrencyInfo> currencies = null;
		InputStream stream = null;
		CurrenciesInfoParser newsXmlParser = new CurrenciesInfoParser();

		try {
			stream = WebUtils.openStream(urlString);
			newsXmlParser.parse(stream);
			currencies = newsXmlParser.getCurrencies();

			// This runs on a worker thread. A null activity throws here and is recorded as a load
			// error.
			DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
			db.upsertCurrencies(currencies);
			dataChanged = true;
		} catch (Exception ex) {
			loadError = true;
			ErrorLogger.getInstance().logError(ex);
		} finally {
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
			if (stream != null) {
				// An exception from close leaves this method and reaches the task's IOException
				// handler.
				stream.close();
			}
		}

		return currencies;
	}

	/**
	 * Parses the rates feed and compares its stamp with the stored one. If nothing is stored or
	 * the server is newer, the rates go to the database, dataChanged is set and the device's
	 * current time is stored. If the server is not newer, only the timestamp is refreshed. An
	 * empty server stamp changes nothing. It returns null unless rates were stored.
	 */
	private List<CurrenciesValuesParser.CurrencyRate> parseRatesList(String urlString) throws XmlPullParserException, IOException {
		List<CurrenciesValuesParser.CurrencyRate> rates = null;
		InputStream stream = null;
		CurrenciesValuesParser newsXmlParser = new CurrenciesValuesParser();

		// The time is taken before the download, so the stored stamp marks when this request
		// started, not the server's own time.
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String nowString = sdf.format(now);
		String lastUpdated = AppUserSettings.getInstance().getCurrenciesValuesLastUpdateDate();

		try {
			stream = WebUtils.openStream(urlString);
			newsXmlParser.parse(stream);

			String serverUpdated = newsXmlParser.getLastUpdated();

			if (!serverUpdated.contentEquals("")) {
				// If either stamp fails to parse, the ParseException is caught below and counted
				// as a load error.
				if (lastUpdated.contentEquals("") || sdf.parse(lastUpdated).compareTo(sdf.parse(serverUpdated)) < 0) {
					rates = newsXmlParser.getCurrencies();
					DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
					db.updateCurrencies(rates);
					dataChanged = true;
					AppUserSettings.getInstance().setCurrenciesValuesLastUpdateDate(nowString);
				} else {
					AppUserSettings.getInstance().setCurrenciesValuesLastUpdateDate(nowString);
				}
			}
		} catch (Exception ex) {
			loadError = true;
			ErrorLogger.getInstance().logError(ex);
		} finally {
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
			if (stream != null) {
				stream.close();
			}
		}

		return rates;
	}

	/**
	 * Returns true only when the server's "currency_rates_info" stamp is newer than the stored one
	 * or nothing is stored, and then records the current time. Failures are logged without setting
	 * loadError and return false, so the round continues on the rates side alone.
	 */
	private boolean parseRatesInfo(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		UpdatesParser newsXmlParser = new UpdatesParser();

		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String nowString = sdf.format(now);
		String lastUpdated = AppUserSettings.getInstance().getCurrenciesInfoLastUpdateDate();

		boolean result = false;

		try {
			stream = WebUtils.openStream(urlString);
			newsXmlParser.parse(stream);
			String serverUpdated = newsXmlParser.getUpdateText("currency_rates_info");

			if (!serverUpdated.contentEquals("")) {
				if (lastUpdated.contentEquals("") || sdf.parse(lastUpdated).compareTo(sdf.parse(serverUpdated)) < 0) {
					result = true;
				}
			}

			if (result) {
				AppUserSettings.getInstance().setCurrenciesInfoLastUpdateDate(nowString);
			}
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		} finally {
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
			if (stream != null) {
				stream.close();
			}
		}

		return result;
	}

	/**
	 * Fragments are recreated through their public no-argument constructor.
	 */
	public CurrencyExchangeFragment() {
	}

	public static CurrencyExchangeFragment newInstance() {
		CurrencyExchangeFragment f = new CurrencyExchangeFragment();

		return f;
	}

	/**
	 * Decides between a network refresh and a rebuild from stored data. A rates stamp older than
	 * the integer resource's minute count refreshes when the network is available. The comparison
	 * is strict, so a stamp exactly that many minutes old still counts as fresh. With no network,
	 * or with fresh or unparseable data, the tables are rebuilt from the database. A missing stamp
	 * is treated like stale data.
	 */
	private void checkDataFreshness() {
		if (!AppUserSettings.getInstance().getCurrenciesValuesLastUpdateDate().contentEquals("")) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

			try {
				Date d = f.parse(AppUserSettings.getInstance().getCurrenciesValuesLastUpdateDate());

				Date now = Calendar.getInstance().getTime();
				long milliseconds = (now.getTime() - d.getTime());
				long timeInMinutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
				if (timeInMinutes > getResources().getInteger(2131361796)) {
					if (AppContext.getInstance().isNetworkAvailable()) {
						refreshData();
					} else {
						try {
							// The toast needs an activity, and a NullPointerException from a
							// detached fragment is logged instead of thrown.
							ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689815, 2);
						} catch (NullPointerException ex) {
							ErrorLogger.getInstance().logError(ex);
						}
						fetchOrShowError();
					}
				} else {
					fetchOrShowError();
				}
			} catch (ParseException ex) {
				fetchOrShowError();
			}
		} else {
			if (AppContext.getInstance().isNetworkAvailable()) {
				refreshData();
			} else {
				try {
					ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689815, 2);
				} catch (NullPointerException ex) {
					ErrorLogger.getInstance().logError(ex);
				}
				fetchOrShowError();
			}
		}
	}

	/**
	 * This does nothing while loading is set. The first call after creation only shows the stored
	 * timestamp, with no toast, and clears firstRun. Later calls show the stored timestamp on success,
	 * or a toast plus the stored timestamp on failure.
	 */
	private void handleLoadResult() {
		if (!loading) {
			// Stops the swipe indicator and resets the toolbar title before the timestamp text is
			// updated.
			stopLoadingIndicator();
			if (!firstRun) {
				if (!loadError) {
					updateLastUpdatedText(false);
				} else {
					try {
						ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689706, 0);
					} catch (NullPointerException ex) {
						ErrorLogger.getInstance().logError(ex);
					}

					updateLastUpdatedText(false);
				}
			} else {
				updateLastUpdatedText(false);
				// Flips firstRun from true to false. Only this branch runs while it is true, so it
				// stays false afterwards.
				firstRun = !firstRun;
			}
		}
	}

	private void loadIfStale() {
		// Single entry point shared by view creation and the background-task broadcast.
		checkDataFreshness();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields and running tasks across configuration changes,
		// while onCreateView runs again and rebinds the views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters here: densities are needed by the table builders, bindViews must precede
		// every view access, refreshAnimation must exist before showRefreshing, and the spinners
		// need bound views.
		rootView = inflater.inflate(2131492945, container, false);

		loadDensityMetrics();
		bindViews();
		setupSwipeRefresh();
		setupSwapAnimation();
		setupCurrencySpinners();
		updateLastUpdatedText(false);
		updateRateLabels();

		return rootView;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// While the app is in the foreground the transition is replaced by an empty zero-duration
		// animation.
		if (AppContext.isInForeground()) {
			Animation noAnim = new Animation() {};
			noAnim.setDuration(0);
			return noAnim;
		} else {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering depends on getActivity(), and any exception it throws is logged.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(taskCompletedReceiver);
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// While a background currency task is flagged as running, nothing loads here, and the
		// receiver's type-0 path is the entry point that calls loadIfStale.
		if (!AppUserSettings.getInstance().getBackgroundTaskCurrenciesInProgress()) {
			loadIfStale();
		}

		try {
			((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689909), "");
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
		refreshTexts();

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Unregistering before registering keeps repeated onResume calls from registering the
			// receiver twice.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(taskCompletedReceiver);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(taskCompletedReceiver, new IntentFilter("lt.lanlelin.luminor.backgroundtask.taskCompletedAction"));
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
	}

	/**
	 * Runs on the fetchOrShowError worker thread. It creates views off the UI thread, but every
	 * change to the attached table is posted with runOnUiThread, so the clear, each row, each
	 * separator and the hide actions apply in the order they are posted. It shows getInsuranceFee,
	 * the column used by rate type 3.
	 */
	private void buildSummaryTable() {
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				thirdTable.removeAllViews();
			}
		});

		// Each currency adds one row, and each one except the last also adds a separator, so the
		// table's children alternate row and separator.
		int currencyCount = currencies.size();

		for (int i = 0; i < currencyCount; i++) {
			final TableLayout tableLayout = thirdTable;
			tableLayout.setWeightSum(2.0f);

			final TableRow tableRow = new TableRow(getActivity().getApplicationContext());
			tableRow.setBackgroundResource(2131230853);
			tableRow.setPadding(padding, 0, padding, 0);

			LinearLayout tempLayout = new LinearLayout(getActivity().getApplicationContext());
			tempLayout.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
			tempLayout.setOrientation(LinearLayout.HORIZONTAL);
			tempLayout.setGravity(Gravity.CENTER_VERTICAL);
			tableRow.addView(tempLayout);

			String packageName = getActivity().getApplicationContext().getPackageName();
			// A flag is looked up as the drawable "icon_flag_" plus the lower-cased code.
			// getIdentifier returns 0 when no such drawable exists.
			String resourceName = "icon_flag_" + currencies.get(i).getSubtotal().toLowerCase(Locale.getDefault());
			int imageResource = getActivity().getResources().getIdentifier(resourceName, "drawable", packageName);
			boolean weHaveImage = false;

			if (imageResource != 0) { // OMG we have a flag!
				weHaveImage = true;
				ImageView imageView = new ImageView(getActivity().getApplicationContext());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(flagWidthPx, flagHeightPx);
				layoutParams.setMargins(0, 0, 4 * hairLineSize, 0);
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundResource(imageResource);
				tempLayout.addView(imageView);
			}

			TextView tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowSize));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tempText.getLayoutParams();
			if (weHaveImage) {
				params.setMargins(0, 0, 0, 0);
			} else {
				// Without a flag, the code is indented by the flag width plus its margin so codes
				// line up with rows that have flags.
				params.setMargins(flagWidthPx + 4 * hairLineSize, 0, 0, 0);
			}
			tempText.setLayoutParams(params);
			tempText.setText(currencies.get(i).getSubtotal());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230932));
			tempText.setTypeface(FontManager.getInstance().getBoldTypeface());
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tempLayout.addView(tempText);

			// Quantities other than "1" are shown as a small suffix, for example " (100)".
			if (!currencies.get(i).getQuantity().contentEquals("1")) {
				tempText = new TextView(getActivity().getApplicationContext());
				tempText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowSize));
				params = (LinearLayout.LayoutParams) tempText.getLayoutParams();
				if (weHaveImage) {
					params.setMargins(0, 0, 0, 0);
				} else {
					params.setMargins(0, 0, 0, 0);
				}
				tempText.setLayoutParams(params);
				tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
				tempText.setText(" (" + currencies.get(i).getQuantity() + ")");
				tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230932));
				tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tempText.setBackgroundColor(0);
				tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				tempLayout.addView(tempText);
			}

			tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new TableRow.LayoutParams(0, rowSize, 1.0f));
			TableRow.LayoutParams tableRowParams = (TableRow.LayoutParams) tempText.getLayoutParams();
			tableRowParams.setMargins(0, 0, 0, 0);
			tempText.setLayoutParams(tableRowParams);
			tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
			tempText.setText(currencies.get(i).getInsuranceFee());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230933));
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tableRow.addView(tempText);

			tableRow.setClickable(true);
			tableRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View tableRowSent) {
					// Rows alternate with separator rows
					final int rowPosition = tableLayout.indexOfChild(tableRow) / 2;
					toAmountEdit.clearFocus();
					fromAmountEdit.clearFocus();
					// Clicking a row makes its currency the source and scrolls back to the
					// converter.
					fromSpinner.setSelection(rowPosition);

					scrollView.smoothScrollTo(0, 0);

					recalculateConversion();
				}
			});

			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
			});

			boolean balalogica = false;

			// The default currency's row is hidden but still added, so the index-divided-by-2
			// mapping to currencies stays correct.
			if (!defaultCurrency.contentEquals("")) {
				if (currencies.get(i).getSubtotal().contentEquals(defaultCurrency)) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							tableRow.setVisibility(View.GONE);
						}
					});
					balalogica = true;
				}
			}

			// No separator is added after the last currency.
			if (i != currencies.size() - 1) {
				final TableRow lineRow = new TableRow(getActivity().getApplicationContext());
				lineRow.setPadding(padding, 0, padding, 0);

				View line = new View(getActivity().getApplicationContext());
				line.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, hairLineSize, 3.0f));
				line.setBackgroundColor(ContextCompat.getColor(getContext(), 2131100093));
				lineRow.addView(line);

				getActivity().runOnUiThread(new Runnable() {

					public void run() {
						tableLayout.addView(lineRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					}
				});

				// The separator under a hidden default row is hidden. When the default currency is
				// last, the separator before it is hidden too. For example, with 5 currencies and
				// the default at index 4, the separator added at i = 3 is hidden.
				if (balalogica || ((defaultCurrencyPosition == (currencies.size() - 1)) && (i == (currencies.size() - 2)))) {
					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							lineRow.setVisibility(View.GONE);
						}
					});
				}
			}

		}

	}

	/**
	 * Same structure as buildSummaryTable with two value columns, getTotalCost and
	 * getShippingCost, which are the ones rate type 1 uses. A weight sum of 3 gives the name and
	 * each value one third of the width.
	 */
	private void buildCompactTable() {
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				firstTable.removeAllViews();
			}
		});

		int currencyCount = currencies.size();

		for (int i = 0; i < currencyCount; i++) {
			final TableLayout tableLayout = firstTable;
			tableLayout.setWeightSum(3.0f);

			final TableRow tableRow = new TableRow(getActivity().getApplicationContext());
			tableRow.setBackgroundResource(2131230853);
			tableRow.setPadding(padding, 0, padding, 0);

			LinearLayout tempLayout = new LinearLayout(getActivity().getApplicationContext());
			tempLayout.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
			tempLayout.setOrientation(LinearLayout.HORIZONTAL);
			tempLayout.setGravity(Gravity.CENTER_VERTICAL);
			tableRow.addView(tempLayout);

			String packageName = getActivity().getApplicationContext().getPackageName();
			String resourceName = "icon_flag_" + currencies.get(i).getSubtotal().toLowerCase(Locale.getDefault());
			int imageResource = getActivity().getResources().getIdentifier(resourceName, "drawable", packageName);
			boolean weHaveImage = false;

			if (imageResource != 0) { // OMG we have a flag!
				weHaveImage = true;
				ImageView imageView = new ImageView(getActivity().getApplicationContext());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(flagWidthPx, flagHeightPx);
				layoutParams.setMargins(0, 0, 4 * hairLineSize, 0);
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundResource(imageResource);
				tempLayout.addView(imageView);
			}

			TextView tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowSize));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tempText.getLayoutParams();
			if (weHaveImage) {
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins(flagWidthPx + 4 * hairLineSize, 0, 0, 0);
			}
			tempText.setLayoutParams(params);
			tempText.setText(currencies.get(i).getSubtotal());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230932));
			tempText.setTypeface(FontManager.getInstance().getBoldTypeface());
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.CENTER_VERTICAL);
			tempLayout.addView(tempText);

			if (!currencies.get(i).getQuantity().contentEquals("1")) {
				tempText = new TextView(getActivity().getApplicationContext());
				tempText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowSize));
				params = (LinearLayout.LayoutParams) tempText.getLayoutParams();
				if (weHaveImage) {
					params.setMargins(0, 0, 0, 0);
				} else {
					params.setMargins(0, 0, 0, 0);
				}
				tempText.setLayoutParams(params);
				tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
				tempText.setText(" (" + currencies.get(i).getQuantity() + ")");
				tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230932));
				tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tempText.setBackgroundColor(0);
				tempText.setGravity(Gravity.CENTER_VERTICAL);
				tempLayout.addView(tempText);
			}

			tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new TableRow.LayoutParams(0, rowSize, 1.0f));
			tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
			tempText.setText(currencies.get(i).getTotalCost());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230933));
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tableRow.addView(tempText);

			tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new TableRow.LayoutParams(0, rowSize, 1.0f));
			tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
			tempText.setText(currencies.get(i).getShippingCost());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230933));
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tableRow.addView(tempText);

			tableRow.setClickable(true);
			tableRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View tableRowSent) {
					// Rows alternate with separator rows
					final int rowPosition = tableLayout.indexOfChild(tableRow) / 2;
					toAmountEdit.clearFocus();
					fromAmountEdit.clearFocus();
					fromSpinner.setSelection(rowPosition);

					scrollView.smoothScrollTo(0, 0);

					recalculateConversion();
				}
			});

			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
			});

			boolean balalogica = false;

			if (!defaultCurrency.contentEquals("")) {
				if (currencies.get(i).getSubtotal().contentEquals(defaultCurrency)) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							tableRow.setVisibility(View.GONE);
						}
					});
					balalogica = true;
				}
			}

			if (i != currencies.size() - 1) {
				final TableRow lineRow = new TableRow(getActivity().getApplicationContext());
				lineRow.setPadding(padding, 0, padding, 0);

				View line = new View(getActivity().getApplicationContext());
				line.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, hairLineSize, 3.0f));
				line.setBackgroundColor(ContextCompat.getColor(getContext(), 2131100093));
				lineRow.addView(line);

				getActivity().runOnUiThread(new Runnable() {

					public void run() {
						tableLayout.addView(lineRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					}
				});

				if (balalogica || ((defaultCurrencyPosition == (currencies.size() - 1)) && (i == (currencies.size() - 2)))) {
					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							lineRow.setVisibility(View.GONE);
						}
					});
				}
			}
		}

	}

	/**
	 * Rebuilds all three tables from the current lists. On the UI thread it sets loading, hides
	 * the notice and tables and shows the progress bar. A worker thread then builds the tables and
	 * posts a step that shows the table for rateType and calls handleLoadResult. Any exception,
	 * including a detached fragment or an interrupt, still clears loading and calls
	 * handleLoadResult.
	 */
	private void fetchOrShowError() {
		loading = true;
		noticeTextView.setVisibility(View.GONE);

		firstTable.setVisibility(View.GONE);
		secondTable.setVisibility(View.GONE);
		thirdTable.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The worker waits a fixed 2000 ms before building.
					Thread.sleep(2000);

					buildCompactTable();
					buildDetailTable();
					buildSummaryTable();

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);
							switch (rateType) {
								case 1:
									showCompactLayout();
									break;
								case 2:
									showDetailLayout();
									break;
								case 3:
									showSummaryLayout();
									break;
							}

							updateNoticeVisibility();
							// loading must be cleared before handleLoadResult, which returns
							// without doing anything while it is true.
							loading = false;
							handleLoadResult();
						}
					});

				} catch (Exception ex) {
					ErrorLogger.getInstance().logError(ex);
					// Posting through the progress bar keeps this fallback on the UI thread even
					// when getActivity() is null.
					progressBar.post(new Runnable() {
						public void run() {
							loading = false;
							handleLoadResult();
						}
					});
				}
			}
		});

		downloadThread.start();

	}

	/**
	 * Same structure as buildCompactTable with getServiceFee and getTax, the columns rate type 2
	 * uses.
	 */
	private void buildDetailTable() {
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				secondTable.removeAllViews();
			}
		});

		int currencyCount = currencies.size();

		for (int i = 0; i < currencyCount; i++) {
			final TableLayout tableLayout = secondTable;
			tableLayout.setWeightSum(3.0f);

			final TableRow tableRow = new TableRow(getActivity().getApplicationContext());
			tableRow.setBackgroundResource(2131230853);
			tableRow.setPadding(padding, 0, padding, 0);

			LinearLayout tempLayout = new LinearLayout(getActivity().getApplicationContext());
			tempLayout.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
			tempLayout.setOrientation(LinearLayout.HORIZONTAL);
			tempLayout.setGravity(Gravity.CENTER_VERTICAL);
			tableRow.addView(tempLayout);

			String packageName = getActivity().getApplicationContext().getPackageName();
			String resourceName = "icon_flag_" + currencies.get(i).getSubtotal().toLowerCase(Locale.getDefault());
			int imageResource = getActivity().getResources().getIdentifier(resourceName, "drawable", packageName);
			boolean weHaveImage = false;

			if (imageResource != 0) { // OMG we have a flag!
				weHaveImage = true;
				ImageView imageView = new ImageView(getActivity().getApplicationContext());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(flagWidthPx, flagHeightPx);
				layoutParams.setMargins(0, 0, 4 * hairLineSize, 0);
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundResource(imageResource);
				tempLayout.addView(imageView);
			}

			TextView tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowSize));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tempText.getLayoutParams();
			if (weHaveImage) {
				params.setMargins(0, 0, 0, 0);
			} else {
				params.setMargins(flagWidthPx + 4 * hairLineSize, 0, 0, 0);
			}
			tempText.setLayoutParams(params);
			tempText.setText(currencies.get(i).getSubtotal());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230932));
			tempText.setTypeface(FontManager.getInstance().getBoldTypeface());
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tempLayout.addView(tempText);

			if (!currencies.get(i).getQuantity().contentEquals("1")) {
				tempText = new TextView(getActivity().getApplicationContext());
				tempText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowSize));
				params = (LinearLayout.LayoutParams) tempText.getLayoutParams();
				if (weHaveImage) {
					params.setMargins(0, 0, 0, 0);
				} else {
					params.setMargins(0, 0, 0, 0);
				}
				tempText.setLayoutParams(params);
				tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
				tempText.setText(" (" + currencies.get(i).getQuantity() + ")");
				tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230932));
				tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tempText.setBackgroundColor(0);
				tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				tempLayout.addView(tempText);
			}

			tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new TableRow.LayoutParams(0, rowSize, 1.0f));
			tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
			tempText.setText(currencies.get(i).getServiceFee());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230933));
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tableRow.addView(tempText);

			tempText = new TextView(getActivity().getApplicationContext());
			tempText.setLayoutParams(new TableRow.LayoutParams(0, rowSize, 1.0f));
			tempText.setTypeface(FontManager.getInstance().getRegularTypeface());
			tempText.setText(currencies.get(i).getTax());
			tempText.setTextColor(ContextCompat.getColorStateList(getContext(), 2131230933));
			tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tempText.setBackgroundColor(0);
			tempText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tableRow.addView(tempText);

			tableRow.setClickable(true);
			tableRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View tableRowSent) {
					// Rows alternate with separator rows
					final int rowPosition = tableLayout.indexOfChild(tableRow) / 2;
					toAmountEdit.clearFocus();
					fromAmountEdit.clearFocus();
					fromSpinner.setSelection(rowPosition);

					scrollView.smoothScrollTo(0, 0);

					recalculateConversion();
				}
			});

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
			});

			boolean balalogica = false;

			if (!defaultCurrency.contentEquals("")) {
				if (currencies.get(i).getSubtotal().contentEquals(defaultCurrency)) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							tableRow.setVisibility(View.GONE);
						}
					});
					balalogica = true;
				}
			}

			if (i != currencies.size() - 1) {
				final TableRow lineRow = new TableRow(getActivity().getApplicationContext());
				lineRow.setPadding(padding, 0, padding, 0);

				View line = new View(getActivity().getApplicationContext());
				line.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, hairLineSize, 3.0f));
				line.setBackgroundColor(ContextCompat.getColor(getContext(), 2131100093));
				lineRow.addView(line);

				getActivity().runOnUiThread(new Runnable() {

					public void run() {
						tableLayout.addView(lineRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					}
				});

				if (balalogica || ((defaultCurrencyPosition == (currencies.size() - 1)) && (i == (currencies.size() - 2)))) {
					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							lineRow.setVisibility(View.GONE);
						}
					});
				}
			}
		}

	}

	private void styleSwipeRefresh() {
		// The same color resource is given in all four slots, so the spinner has one color.
		mSwipeRefreshLayout.setColorSchemeResources(2131099718, 2131099718, 2131099718, 2131099718);
		mSwipeRefreshLayout.setSoundEffectsEnabled(true);
	}

	/**
	 * Starts a fetch round when the network is available. Otherwise it shows a toast when
	 * attached, stops the indicator and shows the stored timestamp.
	 */
	@Override
	public void refreshData() {
		if (AppContext.getInstance().isNetworkAvailable()) {
			startFetchTasks();
		} else {
			if (getActivity() != null) {
				ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689815, 2);
			}
			stopLoadingIndicator();
			updateLastUpdatedText(false);
			return;
		}
	}

	/**
	 * The swipe callback only resets the toolbar title, and fetching starts through refreshData.
	 */
	@Override
	public void onRefresh() {
		try {
			((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689909), "");
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
	}

	/**
	 * Picks the initial source and target by matching codes against localized texts, using a
	 * different pair of texts when needsInverse is set. The first match wins for each spinner, and
	 * a code not found leaves that selection unchanged. A null list changes nothing.
	 */
	private void selectDefaultCurrencies() {
		if (currencies != null) {
			int currencyCount = currencies.size();

			// The needsInverse branch also requires both adapters to be non-empty before it
			// selects anything.
			if (needsInverse && fromSpinner.getAdapter().getCount() > 0 && toSpinner.getAdapter().getCount() > 0) {
				boolean firstFound = false, secondFound = false;

				for (int i = 0; i < currencyCount; i++) {
					if (!firstFound) {
						if (currencies.get(i).getSubtotal().contentEquals(AppContext.getInstance().getLocalizedText(2131689675))) {
							fromSpinner.setSelection(i);
							firstFound = true;
						}
					}

					if (!secondFound) {
						if (currencies.get(i).getSubtotal().contentEquals(AppContext.getInstance().getLocalizedText(2131689673))) {
							toSpinner.setSelection(i);
							secondFound = true;
						}
					}

				}
			} else {
				boolean firstFound = false, secondFound = false;

				for (int i = 0; i < currencyCount; i++) {
					if (!firstFound) {
						if (currencies.get(i).getSubtotal().contentEquals(AppContext.getInstance().getLocalizedText(2131689674))) {
							fromSpinner.setSelection(i);
							firstFound = true;
						}
					}

					if (!secondFound) {
						if (currencies.get(i).getSubtotal().contentEquals(AppContext.getInstance().getLocalizedText(2131689672))) {
							toSpinner.setSelection(i);
							secondFound = true;
						}
					}
				}

			}
		}
	}

	private void applyTypefaces() {

		firstRateRadio.setTypeface(FontManager.getInstance().getBoldTypeface());
		secondRateRadio.setTypeface(FontManager.getInstance().getBoldTypeface());
		thirdRateRadio.setTypeface(FontManager.getInstance().getBoldTypeface());
		headerTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		noteTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		firstHeaderTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		secondHeaderTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		thirdHeaderTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		summaryTableText.setTypeface(FontManager.getInstance().getBoldTypeface());
		footerTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		noticeTextView.setTypeface(FontManager.getInstance().getBoldTypeface());
		updatedTextView.setTypeface(FontManager.getInstance().getBoldTypeface());

	}

	/**
	 * Highlights on ACTION_DOWN for immediate feedback. Returning false lets the radio button
	 * handle the touch itself and become checked.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (v.getId()) {
			case R.id.radioButtonFirst:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					highlightRateTypeButton(1);
				}
				break;
			case R.id.radioButtonSecond:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					highlightRateTypeButton(2);
				}
				break;
			case R.id.radioButtonThird:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					highlightRateTypeButton(3);
				}
				break;
		}
		return false;
	}

	/**
	 * Maps progress to a toolbar title: 0 gives the screen title, values below 100, negatives
	 * included, give a progress title, and 100 or more give a completion title. Failures from a
	 * missing or non-MainActivity host are logged.
	 */
	@Override
	public void onProgressUpdate(int progress) {
		if (progress == 0) {
			try {
				((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689909), "");
			} catch (Exception ex) {
				ErrorLogger.getInstance().logError(ex);
			}
		} else if (progress < 100) {
			try {
				((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689656), "");
			} catch (Exception ex) {
				try {
					ErrorLogger.getInstance().logError(ex);
				} catch (Exception ex2) {
					ErrorLogger.getInstance().logError(ex2);
				}
			}
		} else {
			try {
				((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689670), "");
			} catch (Exception ex) {
				try {
					ErrorLogger.getInstance().logError(ex);
				} catch (Exception ex2) {
					ErrorLogger.getInstance().logError(ex2);
				}
			}
		}
	}

	/**
	 * Turns on the swipe indicator and starts the refresh icon's animation, which
	 * stopLoadingIndicator undoes.
	 */
	public void showRefreshing() {
		mSwipeRefreshLayout.setRefreshing(true);
		refreshIcon.startAnimation(refreshAnimation);
	}

	/**
	 * Rate type 3 hides the two column headers and shows the summary heading with the third table.
	 */
	private void showSummaryLayout() {
		secondHeaderTextView.setVisibility(View.GONE);
		thirdHeaderTextView.setVisibility(View.GONE);
		summaryTableText.setVisibility(View.VISIBLE);
		firstTable.setVisibility(View.GONE);
		secondTable.setVisibility(View.GONE);
		thirdTable.setVisibility(View.VISIBLE);
	}

	/**
	 * Rate type 1 shows the column headers and the first table only.
	 */
	private void showCompactLayout() {
		secondHeaderTextView.setVisibility(View.VISIBLE);
		thirdHeaderTextView.setVisibility(View.VISIBLE);
		summaryTableText.setVisibility(View.GONE);
		firstTable.setVisibility(View.VISIBLE);
		secondTable.setVisibility(View.GONE);
		thirdTable.setVisibility(View.GONE);

	}

	/**
	 * Rate type 2 shows the column headers and the second table only.
	 */
	private void showDetailLayout() {
		secondHeaderTextView.setVisibility(View.VISIBLE);
		thirdHeaderTextView.setVisibility(View.VISIBLE);
		summaryTableText.setVisibility(View.GONE);
		firstTable.setVisibility(View.GONE);
		secondTable.setVisibility(View.VISIBLE);
		thirdTable.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		// Only the animation starts here, and the exchange itself runs in the animation's end
		// listener.
		if (v.getId() == R.id.swapButton) {
			swapButton.startAnimation(rotateAnimation);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == R.id.rateTypeGroup) {

			// Each case stores the type, shows its table, clears the touch highlight with type 0
			// and recalculates, because each type reads different rate columns.
			switch (checkedId) {

				case R.id.radioButtonFirst:
					rateType = 1;
					showCompactLayout();
					highlightRateTypeButton(0);
					recalculateConversion();
					break;
				case R.id.radioButtonSecond:
					rateType = 2;
					showDetailLayout();
					highlightRateTypeButton(0);
					recalculateConversion();
					break;
				case R.id.radioButtonThird:
					rateType = 3;
					showSummaryLayout();
					highlightRateTypeButton(0);
					recalculateConversion();
					break;
			}

		}
	}

	public void disableRefresh() {
		mSwipeRefreshLayout.setEnabled(false);
	}

	public void enableRefresh() {
		mSwipeRefreshLayout.setEnabled(true);
	}

	/**
	 * Ends the refresh indicator and animation and resets the toolbar title, logging a failure
	 * from a missing host.
	 */
	public void stopLoadingIndicator() {
		mSwipeRefreshLayout.setRefreshing(false);
		refreshAnimation.cancel();

		try {
			((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689909), "");
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}

	}

	/**
	 * Reapplies all localized texts. It ends with updateRateLabels because the third button and
	 * the summary heading depend on the cutoff date and needsInverse.
	 */
	public void refreshTexts() {
		try {
			((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(2131689909), "");
		} catch (Exception ex) {
			ErrorLogger.getInstance().logError(ex);
		}
		firstRateRadio.setText(AppContext.getInstance().getLocalizedText(2131689649));
		secondRateRadio.setText(AppContext.getInstance().getLocalizedText(2131689659));
		headerTextView.setText(AppContext.getInstance().getLocalizedText(2131689658));
		noteTextView.setText(AppContext.getInstance().getLocalizedText(2131689648));
		footerTextView.setText(AppContext.getInstance().getLocalizedText(2131689657));

		updateLastUpdatedText(false);
		firstHeaderTextView.setText(AppContext.getInstance().getLocalizedText(2131689650));
		secondHeaderTextView.setText(AppContext.getInstance().getLocalizedText(2131689651));
		thirdHeaderTextView.setText(AppContext.getInstance().getLocalizedText(2131689654));
		noticeTextView.setText(AppContext.getInstance().getLocalizedText(2131689660));

		updateRateLabels();

	}

}
