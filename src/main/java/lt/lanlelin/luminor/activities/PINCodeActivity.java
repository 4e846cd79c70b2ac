/*
 * Runs the PIN entry screen: it checks a four-digit PIN against the server, or a PIN stored behind
 * a strong biometric prompt. On success it opens the main screen, returns a result to the caller,
 * or, when opened from the home-screen widget, fetches a quick balance and pushes it to the
 * widget. Each server request made here goes through the shared RequestManager: the activity keeps
 * one id per kind of request, a local broadcast receiver matches each completion against those
 * ids, and a process method parses the XML reply and clears its id. Because the receiver is
 * unregistered in onPause, onResume polls isCompleted for replies that landed in the background
 * and, when a flag is set, forces a fresh device status check. An integer panelState selects the
 * visible panel, chained view animations switch panels according to it, and a looping two-image
 * background slideshow runs on its own.
 */
package lt.lanlelin.luminor.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.requests.CheckPinRequest;
import lt.lanlelin.luminor.requests.CheckStatusRequest;
import lt.lanlelin.luminor.requests.GetCustomersRequest;
import lt.lanlelin.luminor.requests.GetQuickBalanceRequest;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.requests.UpdatePushRegistrationRequest;
import lt.lanlelin.luminor.services.ServiceSendPushSettings;
import lt.lanlelin.luminor.smoothprogressbar.SmoothProgressBar;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.utils.WindowInsetsUtils;
import lt.lanlelin.luminor.widget.WidgetProvider;
import lt.lanlelin.luminor.xmlparsers.XmlResponseParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import auth.PinAuthenticator;
import config.RemoteConfig;
import app.user.AppUserSettings;

public class PINCodeActivity extends FragmentActivity implements View.OnClickListener {

    private final static String TAG = "PINCodeActivity";
    private final static boolean DEBUG = false;

    private TextView digit1View;
    private TextView digit2View;
    private TextView digit3View;
    private TextView digit4View;
    private TextView digit5View;
    private TextView digit6View;
    private TextView digit7View;
    private TextView digit8View;
    private TextView digit9View;
    private TextView digit0View;
    private TextView deleteButton;
    private TextView cancelButton;
    private TextView touchIdCancelText;
    private TextView touchIdTitle;
    private TextView touchIdSubtitle;
    private TextView unblockTitle;

    private TextView titleText;
    private TextView statusText;
    private TextView loadingLabel;
    private TextView retryLabel;
    private TextView pinInfoText;
    private TextView digitHintText;

    private LinearLayout dotsContainer;
    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private ImageView pinDot4;
    private LinearLayout numpadPanel;
    private LinearLayout activationPanel;
    private LinearLayout blockedPanel;
    private LinearLayout balancePanel;
    private LinearLayout unblockButton;
    private LinearLayout chooseAccountButton;
    private LinearLayout loginButton;
    private LinearLayout retryButton;
    private LinearLayout errorPanel;

    private ProgressBar spinner;
    private SmoothProgressBar progressBar;
    private FrameLayout fingerprintFrame;

    private Animation showNumpadAnim;
    private Animation switchPanelAnim;
    private Animation showDotsAnim;
    private Animation hideDotsAnim;
    private Animation showInfoAnim;
    private Animation hideNumpadAnim;
    private Animation shakeAnimation;

    /**
     * Time of the last back press that showed the tap-again toast; onBackPressed finishes a root
     * launch only if the next press comes within 3000 ms of it.
     */
    private long lastBackPressTime = 0;

    /**
     * Set when the fourth digit or a biometric login starts a check; cleared by resetPinInput,
     * resetPinState, the panel switches and the end of the shake animation, so after a wrong PIN
     * the pad stays locked until the shake finishes.
     */
    private boolean pinBusy = false;    // PIN input is locked while a check is running
    /**
     * Forced to true by showBalancePanel and showActivationPanel whenever the screen was started
     * for a result, and read after a successful login or customer load to decide between returning
     * RESULT_OK and restarting the main screen.
     */
    private boolean checkOnly = false;  // only verify the PIN and return the result to the caller
    private boolean b2bPinCheck = false;    // return a cancelled result when easy login is not active
    private boolean fetchCustomers = false;
    /**
     * Read from the pin_code_should_exit extra; start() always sets it to true.
     */
    private boolean exitOnDone = false;     // started as root screen: back needs a second tap, cancel restarts MainActivity

    /**
     * Read from the pin_code_activity_state extra and switched on by onResume, updateUiState and
     * the end of switchPanelAnim; callers must set it before starting switchPanelAnim, because the
     * listener reads it only when the animation ends.
     */
    private int panelState = 0;     // 0 numpad, 1 blocked, 2 not activated, 3 checking status, 4 balance, 5 error
    /**
     * Number of digits typed, from 0 to 4, kept equal to the length of pinInput and drawn by
     * updatePinDots.
     */
    private int pinLength = 0;

    /**
     * Ids returned by RequestManager.sendRequest for each request still awaited, or -1 when none;
     * every process method resets its id to -1 before reading the reply, so a repeated broadcast
     * for the same id is not handled twice.
     */
    private long profileRequestId = -1;
    private long deviceStatusRequestId = -1;
    private long loginRequestId = -1;
    private long balanceRequestId = -1;
    private long customersRequestId = -1;

    private String pinInput = "";

    /**
     * The application-wide request manager, fetched in onCreate before any request is sent.
     */
    private RequestManager requestManager;

    private Vibrator vibrator;
    /**
     * Created only on API 23 and up in onCreate, so it is null on older devices and the code that
     * uses it checks the SDK level first.
     */
    private lt.lanlelin.luminor.utils.FingerPrintUtils fingerprintHelper;
    /**
     * Built once in onCreate together with promptInfo; startBiometricAuth shows it.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Non-null while a push token fetch runs, so repeated taps on the login button start only one;
     * onPostExecute clears it.
     */
    private PushTokenTask pushTokenTask;

    /**
     * processLoginResponse copies and clears this, then passes it to onWrongPin so a rejected
     * stored PIN turns fingerprint login off.
     */
    private boolean loginPending = false;           // set while a fingerprint login is in progress

    private ImageView slideImageA;
    private ImageView slideImageB;
    private Animator fadeInAnimatorA;
    private Animator fadeInAnimatorB;
    private Animator fadeOutAnimatorA;
    private Animator fadeOutAnimatorB;
    private Animator slideInAnimatorA;
    private Animator slideInAnimatorB;
    private Animator slideOutAnimatorB;
    private AnimatorSet animatorSet;
    /**
     * Stops the slideshow loop: the end listener of fadeOutAnimatorB starts the next round only
     * while this is false; closeScreen and onDestroy set it.
     */
    private boolean slideshowCancelled = false;
    private Interpolator interpolator;
    private SecureRandom random = new SecureRandom();
    /**
     * The intro animation needs the content view's measured height, which is available once the
     * window has focus, so it starts on the first focus change only.
     */
    private boolean firstFocus = true;
    private ArrayList<Drawable> drawables;
    /**
     * Index in drawables of the image on slideImageB, always different from the index used for
     * slideImageA.
     */
    private int secondImageIndex;
    /**
     * Guards against registering requestReceiver twice when both onCreate and onResume run;
     * onPause clears it after unregistering.
     */
    private boolean receiverRegistered = false;

    /**
     * True when the launching intent carries the INTENT_FROM_WIDGET key; widget launches load a
     * quick balance after login instead of opening the main screen, and close without setting a
     * result.
     */
    private boolean fromWidget = false;

    /**
     * Requests management using local broadcast manager
     */
    BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All completions share one action, so the request id extra picks the handler: login,
            // device status, push registration, quick balance (only on widget launches) and
            // customers, tested in that order; a broadcast whose id matches none of the fields is
            // ignored.
            if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == loginRequestId) {
                processLoginResponse(loginRequestId);
            } else if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == deviceStatusRequestId) {
                processDeviceStatus(deviceStatusRequestId);
            } else if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == profileRequestId) {
                // A 200 on the push registration request records the token as sent, so
                // processLoginResponse will not send it again, and then sends the notification
                // settings if needed.
                if (requestManager.getResponseCode(profileRequestId) == 200) {
                    AppUserSettings.getInstance().setGcmTokenSent(true);
                    WebUtils.sendPushSettingsIfNeeded(PINCodeActivity.this);
                }
            } else if (fromWidget && intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == balanceRequestId) {
                processBalanceStatus(balanceRequestId);
            } else if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == customersRequestId){
                processCustomersStatus(customersRequestId);
            }
        }
    };

    /**
     * Fills the image list for the background slideshow and puts two distinct entries on the two
     * image views; it must run after bindViews, since shuffleDrawables writes to slideImageA and
     * slideImageB.
     */
    private void initDrawables() {
        drawables = new ArrayList<>();
        drawables.add(ContextCompat.getDrawable(this, R.drawable.img_pin));
        drawables.add(ContextCompat.getDrawable(this, R.drawable.img_pin));
        shuffleDrawables();
    }

    /**
     * The prompt accepts strong biometrics only and its negative button falls back to the PIN pad;
     * callbacks run on the main executor, so they can touch views and start requests directly.
     */
    private void initBiometricPrompt(){
        // error -> showBiometricError, failed attempt -> toast, success -> log in with the stored PIN
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(PINCodeActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                showBiometricError(errorCode);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                onBiometricFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                loginAfterBiometric();
            }
        });
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(AppContext.getInstance().getLocalizedText(R.string.brand_prompt_info_title))
                .setSubtitle(AppContext.getInstance().getLocalizedText(R.string.brand_prompt_info_subtitle))
                .setDescription(AppContext.getInstance().getLocalizedText(R.string.brand_prompt_info_description))
                .setNegativeButtonText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_touchId_use_pin))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
    }

    private void bindViews() {
        WindowInsetsUtils.applyInsetsPadding(findViewById(R.id.pin_code_layout));

        progressBar = (SmoothProgressBar) findViewById(R.id.progressBar);
        // The thin progress bar stays hidden until a PIN check starts; appendDigit and
        // loginAfterBiometric show it and resetPinInput hides it.
        progressBar.setVisibility(View.INVISIBLE);
        dotsContainer = (LinearLayout)findViewById(R.id.dots_container);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(AppContext.getInstance().getLocalizedText(R.string.pin_title));
        pinDot1 = (ImageView) findViewById(R.id.pin_dot_1);
        pinDot2 = (ImageView) findViewById(R.id.pin_dot_2);
        pinDot3 = (ImageView) findViewById(R.id.pin_dot_3);
        pinDot4 = (ImageView) findViewById(R.id.pin_dot_4);
        numpadPanel = (LinearLayout) findViewById(R.id.numpad_panel);
        digit1View = (TextView) findViewById(R.id.digit_1);
        digit2View = (TextView) findViewById(R.id.digit_2);
        digit3View = (TextView) findViewById(R.id.digit_3);
        digit4View = (TextView) findViewById(R.id.digit_4);
        digit5View = (TextView) findViewById(R.id.digit_5);
        digit6View = (TextView) findViewById(R.id.digit_6);
        digit7View = (TextView) findViewById(R.id.digit_7);
        digit8View = (TextView) findViewById(R.id.digit_8);
        digit9View = (TextView) findViewById(R.id.digit_9);
        digit0View = (TextView) findViewById(R.id.digit_0);
        deleteButton = (TextView) findViewById(R.id.deleteBtn);
        fingerprintFrame = (FrameLayout) findViewById(R.id.frameFinger);
        // fingerprintHelper exists only on API 23 and up and is created in onCreate before
        // bindViews runs, so this check also keeps older devices from touching it; the frame
        // appears only if the helper and the user setting both allow fingerprint login.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintHelper.isEnabled() && AppUserSettings.getInstance().getFingerprintEnabled())
                fingerprintFrame.setVisibility(View.VISIBLE);
        }
        activationPanel = (LinearLayout) findViewById(R.id.activation_panel);
        unblockButton = (LinearLayout) findViewById(R.id.unblock_button);
        touchIdTitle = (TextView) findViewById(R.id.touchId_title);
        touchIdTitle.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_touchId_title));
        touchIdSubtitle = (TextView) findViewById(R.id.touchId_subtitle);
        touchIdSubtitle.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_touchId_subtitle));
        touchIdCancelText = (TextView) findViewById(R.id.touchId_cancel_text);
        touchIdCancelText.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_touchId_use_pin));
        blockedPanel = (LinearLayout) findViewById(R.id.blocked_panel);
        loginButton = (LinearLayout) findViewById(R.id.login_button);
        unblockTitle = (TextView) findViewById(R.id.unblock_title);
        unblockTitle.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_backup_title));
        balancePanel = (LinearLayout) findViewById(R.id.balance_panel);
        retryButton = (LinearLayout) findViewById(R.id.retry_button);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        loadingLabel = (TextView) findViewById(R.id.loading_label);
        loadingLabel.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_label_loading));
        retryLabel = (TextView) findViewById(R.id.retry_label);
        retryLabel.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_label_retry));
        errorPanel = (LinearLayout) findViewById(R.id.error_panel);
        chooseAccountButton = (LinearLayout) findViewById(R.id.choose_account_button);
        statusText = (TextView) findViewById(R.id.status_text);
        statusText.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_choose_account));
        pinInfoText = (TextView) findViewById(R.id.pin_info_text);
        digitHintText = (TextView) findViewById(R.id.digits_hint_text);
        digitHintText.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_pin_hint));
        pinInfoText.setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_pin_description));
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton .setText(AppContext.getInstance().getLocalizedText(R.string.exit));
        slideImageA = (ImageView) findViewById(R.id.slide_image_1);
        slideImageB = (ImageView) findViewById(R.id.slide_image_2);
    }

    private void deleteDigit() {
        // Ignored on an empty PIN and while a check runs. Example: pinInput "123" with pinLength 3
        // becomes "12" and 2; if the two ever disagreed and the string were empty, the catch
        // resets both to empty instead of crashing.
        if (pinLength > 0 && !pinBusy) {
            pinLength--;
            try {
                pinInput = pinInput.substring(0, pinInput.length() - 1);    // this can throw IndexOutOfBoundsException if something went wrong
            } catch (IndexOutOfBoundsException e) {
                pinLength = 0;
                pinInput = "";
            }
            updatePinDots(pinLength);
        }
    }

    /**
     * Input stops at four digits and while a check runs. The fourth digit triggers the check:
     * PinAuthenticator is asked for a challenge and hands it to verifyPin, which sends the
     * request, and the reply comes back through requestReceiver to processLoginResponse. Example:
     * tapping 1, 2, 3, 4 leaves pinInput "1234" and pinLength 4, then locks the pad and shows the
     * progress bar.
     */
    private void appendDigit(int digit) {
        if (pinLength != 4 && !pinBusy) {
            pinLength++;
            updatePinDots(pinLength);
            pinInput += String.valueOf(digit);
            if (pinLength == 4) {
                if (AppContext.getInstance().isNetworkAvailable()) {
                    pinBusy = true;
                    progressBar.setVisibility(View.VISIBLE);
                    PinAuthenticator.init(getApplicationContext());
                    PinAuthenticator.authenticate((challenge, pinResultCallback) -> verifyPin(challenge, pinResultCallback));
                } else {
                    // Without a network the four digits are dropped at once, so the user can type
                    // again once connected.
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activation_check_network, 2);
                    pinLength = 0;
                    pinInput = "";
                    updatePinDots(0);
                }
            }
        }
    }

    /**
     * Cancel button handler: a widget launch just finishes, a root launch restarts the main
     * activity, and a launch for a result reports RESULT_CANCELED. The slideshow is then stopped
     * so no further round is queued.
     */
    private void closeScreen() {
        if (fromWidget) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
            finish();
        } else if (exitOnDone) {
            MainActivity.restart(this, false);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
        slideshowCancelled = true;
        if (animatorSet != null)
            animatorSet.cancel();
        if (slideImageA != null)
            slideImageA = null;
        if (slideImageB != null)
            slideImageB = null;
    }

    private void verifyPin(String challenge, PinAuthenticator.PinResultCallback callback) {
        // The request carries the device id, the typed PIN and the server challenge; its id is
        // stored so requestReceiver routes the reply to processLoginResponse.
        CheckPinRequest checkPin = new CheckPinRequest(AppUserSettings.getInstance().getDeviceUid(), pinInput, challenge);
        loginRequestId = requestManager.sendRequest(checkPin);
    }

    private void verifyPinWithFingerprint(String challenge, PinAuthenticator.PinResultCallback callback) {
        // Same as verifyPin, but sends the PIN saved by the fingerprint helper and flags the
        // request as fingerprint-based.
        CheckPinRequest checkPin = new CheckPinRequest(AppUserSettings.getInstance().getDeviceUid(), fingerprintHelper.getPinCode(), challenge);
        checkPin.setUseFingerprint(true);
        loginRequestId = requestManager.sendRequest(checkPin);
    }

    /**
     * Unlocks the pad fully after a failed or unusable reply: clears digits and dots, releases
     * pinBusy and hides the progress bar, unlike resetPinState, which leaves the bar alone.
     */
    private void resetPinInput() {
        pinInput = "";
        pinLength = 0;
        updatePinDots(0);
        pinBusy = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * A single unrecognised finger only shows a toast; the system prompt stays open for another
     * try.
     */
    private void onBiometricFailed() {
        lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activity_login_touchId_sensor_not_recognised, Toast.LENGTH_SHORT);
    }

    /**
     * Marks loginPending before the check so processLoginResponse can tell that a NotAuthenticated
     * reply came from the stored PIN. Without a network only a toast is shown and the pad is left
     * as it was.
     */
    private void loginAfterBiometric() {
        if (AppContext.getInstance().isNetworkAvailable()) {
            pinBusy = true;
            progressBar.setVisibility(View.VISIBLE);
            loginPending = true;
            PinAuthenticator.init(getApplicationContext());
            PinAuthenticator.authenticate((challenge, pinResultCallback) -> verifyPinWithFingerprint(challenge, pinResultCallback));
        } else {
            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activation_check_network, 2);
        }
    }

    /**
     * User cancel, the use-PIN button and system cancel are silent. Any other error drops the
     * stored PIN, hides the fingerprint button and sets the pending-login flag, which is one of
     * the conditions under which processLoginResponse saves the next correctly typed PIN for
     * fingerprint use again.
     */
    private void showBiometricError(int errorCode) {
        if ((errorCode != BiometricPrompt.ERROR_USER_CANCELED) && (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) && (errorCode != BiometricPrompt.ERROR_CANCELED)) {
            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activity_login_touchId_sensor_failed_activity, Toast.LENGTH_SHORT);
            fingerprintHelper.clearPinCode();
            fingerprintFrame.setVisibility(View.GONE);
            AppContext.getInstance().setPendingLogin(Boolean.TRUE);
        }
    }

    /**
     * Runs after a Blocked login reply: hideNumpadAnim hides the pad and, when it ends, starts
     * showNumpadAnim on activationPanel. Stored cookies other than persistent ones, and the
     * customer list, are cleared on a separate thread so the UI thread is not held; any exception
     * there is only logged.
     */
    private void onAccountBlocked() {
        numpadPanel.startAnimation(hideNumpadAnim);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUserSettings.getInstance().clearCookiesExceptPersistent();
                    AppUserSettings.getInstance().clearCustomers();
                } catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }).start();
    }

    /**
     * Called when the device status is Activated while balancePanel is shown: it returns to state
     * 0, lets switchPanelAnim bring in the numpad, then opens the biometric prompt.
     * getCallingActivity is non-null only for launches by startActivityForResult, so such a caller
     * gets a result instead of a jump to the main screen.
     */
    private void showBalancePanel() {
        panelState = 0;
        if (getCallingActivity() != null) {
            checkOnly = true;
        }
        pinBusy = false;
        updatePinDots(0);
        balancePanel.startAnimation(switchPanelAnim);
        startBiometricAuth();
    }

    /**
     * State 1 makes the end of switchPanelAnim bring in activationPanel through showNumpadAnim.
     */
    private void showBlockedPanel() {
        panelState = 1;
        balancePanel.startAnimation(switchPanelAnim);
    }

    /**
     * State 2 makes the end of switchPanelAnim bring in blockedPanel through showInfoAnim.
     */
    private void showNotActivatedPanel() {
        panelState = 2;
        balancePanel.startAnimation(switchPanelAnim);
    }

    /**
     * Activated reply while activationPanel is shown: state 0, then hideDotsAnim hides
     * activationPanel and its end brings in the numpad, which resets the PIN as it starts.
     */
    private void showActivationPanel() {
        panelState = 0;
        if (getCallingActivity() != null) {
            checkOnly = true;
        }
        pinBusy = false;
        updatePinDots(0);
        activationPanel.startAnimation(hideDotsAnim);
    }

    /**
     * The digits are cleared but pinBusy stays set until the shake animation ends, so taps during
     * the shake are ignored. When the rejected PIN was the stored fingerprint PIN, it is deleted
     * and the fingerprint button hidden, so only typed PINs are offered next.
     */
    private void onWrongPin(boolean showFinger) {
        vibrator.vibrate(getResources().getInteger(R.integer.vibrator_duration_long));
        dotsContainer.startAnimation(shakeAnimation);
        pinInput = "";
        pinLength = 0;
        updatePinDots(0);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && showFinger) {
            fingerprintFrame.setVisibility(View.GONE);
            fingerprintHelper.clearPinCode();
            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_login_touchId_fallback_to_pin, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the system prompt only on API 23 and up, and only if the device can authenticate, the
     * user enabled fingerprint login and the helper reports it enabled; otherwise nothing happens
     * and the pad stays usable.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startBiometricAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintHelper.canAuthenticate() && AppUserSettings.getInstance().getFingerprintEnabled() && fingerprintHelper.isEnabled()) {
                biometricPrompt.authenticate(promptInfo);
            }
        }
    }

    /**
     * Clears the typed PIN and unlocks input without touching the progress bar; showDotsAnim calls
     * it as the numpad appears.
     */
    private void resetPinState() {
        pinLength = 0;
        pinInput = "";
        pinBusy = false;
        updatePinDots(0);
    }

    /**
     * Needs the views from bindViews; every label and key gets the same regular typeface.
     */
    private void applyTypeface(){
        digit0View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit1View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit2View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit3View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit4View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit5View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit6View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit7View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit8View.setTypeface(FontManager.getInstance().getRegularTypeface());
        digit9View.setTypeface(FontManager.getInstance().getRegularTypeface());
        deleteButton.setTypeface(FontManager.getInstance().getRegularTypeface());
        digitHintText.setTypeface(FontManager.getInstance().getRegularTypeface());
        titleText.setTypeface(FontManager.getInstance().getRegularTypeface());
        cancelButton.setTypeface(FontManager.getInstance().getRegularTypeface());
        touchIdTitle.setTypeface(FontManager.getInstance().getRegularTypeface());
        touchIdSubtitle.setTypeface(FontManager.getInstance().getRegularTypeface());
        touchIdCancelText.setTypeface(FontManager.getInstance().getRegularTypeface());
        unblockTitle.setTypeface(FontManager.getInstance().getRegularTypeface());
        statusText.setTypeface(FontManager.getInstance().getRegularTypeface());
        pinInfoText.setTypeface(FontManager.getInstance().getRegularTypeface());
        loadingLabel.setTypeface(FontManager.getInstance().getRegularTypeface());
        retryLabel.setTypeface(FontManager.getInstance().getRegularTypeface());
    }

    /**
     * Every key and button is routed to onClick, which dispatches on the view id.
     */
    private void bindClickListeners() {
        // bind button click listeners
        digit1View.setOnClickListener(this);
        digit2View.setOnClickListener(this);
        digit3View.setOnClickListener(this);
        digit4View.setOnClickListener(this);
        digit5View.setOnClickListener(this);
        digit6View.setOnClickListener(this);
        digit7View.setOnClickListener(this);
        digit8View.setOnClickListener(this);
        digit9View.setOnClickListener(this);
        digit0View.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        fingerprintFrame.setOnClickListener(this);
        unblockButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        chooseAccountButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Puts the loading area into its retry state. With callCheckState the stored status becomes 3,
     * which makes the retry button send a new status check; without it, a widget launch is
     * switched to the balance panel (state 4) if not there already, and its retry asks for the
     * quick balance again.
     */
    private void updatePanels(boolean callCheckState) {
        if (callCheckState) {
            // mark that the device status has to be checked again on retry
            AppUserSettings.getInstance().setUserElStatus(3);
        } else {
            // started from the widget: switch to the balance panel
            if (fromWidget && panelState != 4) {
                panelState = 4;
                numpadPanel.setVisibility(View.GONE);
                activationPanel.setVisibility(View.GONE);
                blockedPanel.setVisibility(View.GONE);
                errorPanel.setVisibility(View.GONE);
                balancePanel.setVisibility(View.VISIBLE);
            }
        }
        loadingLabel.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * State 5: only the error panel stays visible. showLoadingState runs before balancePanel is
     * set to GONE, so its INVISIBLE setting for that panel is overridden.
     */
    private void showErrorPanel() {
        panelState = 5;
        numpadPanel.setVisibility(View.GONE);
        activationPanel.setVisibility(View.GONE);
        blockedPanel.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
        showLoadingState();
        balancePanel.setVisibility(View.GONE);
    }

    /**
     * Start PIN code activity from other activities and finish the caller
     */
    public static void start(Activity from, int panelState) {
        Intent intent = new Intent(from, PINCodeActivity.class);
        intent.putExtra("pin_code_activity_state", panelState);
        intent.putExtra("pin_code_should_exit", true);
        from.startActivity(intent);
        from.finish();
        from.overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * With forceCheck the screen enters state 3, shows the loading spinner and sends a device
     * status check whose reply goes to processDeviceStatus. Without it the panels are redrawn for
     * the current state after readIntentExtras re-applies the launching intent's extras, so a
     * state extra in the intent replaces any panelState set since launch.
     */
    private void updateUiState(boolean forceCheck) {
        // 1. check status
        if (forceCheck) {
            panelState = 3;

            numpadPanel.setVisibility(View.GONE);
            activationPanel.setVisibility(View.GONE);
            blockedPanel.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            showLoadingState();
            balancePanel.setVisibility(View.VISIBLE);
            deviceStatusRequestId = requestManager.sendRequest(new CheckStatusRequest());
        } else {
            readIntentExtras();
            // restore last UI state -> check current status in onResume
            switch (panelState) {
                case 3:
                case 4:
                    numpadPanel.setVisibility(View.GONE);
                    activationPanel.setVisibility(View.GONE);
                    errorPanel.setVisibility(View.GONE);
                    blockedPanel.setVisibility(View.GONE);
                    showLoadingState();
                    balancePanel.setVisibility(View.VISIBLE);
                    break;

                // State 0 shows the numpad and at once offers the biometric prompt when allowed.
                case 0:
                    numpadPanel.setVisibility(View.VISIBLE);
                    activationPanel.setVisibility(View.GONE);
                    blockedPanel.setVisibility(View.GONE);
                    errorPanel.setVisibility(View.GONE);
                    showLoadingState();
                    balancePanel.setVisibility(View.GONE);
                    startBiometricAuth();
                    break;

                // Here state 1 shows activationPanel and state 2 shows blockedPanel, the same
                // panels the end of switchPanelAnim brings in for those states.
                case 1:
                    numpadPanel.setVisibility(View.GONE);
                    activationPanel.setVisibility(View.VISIBLE);
                    blockedPanel.setVisibility(View.GONE);
                    errorPanel.setVisibility(View.GONE);
                    showLoadingState();
                    balancePanel.setVisibility(View.GONE);
                    break;

                case 2:
                    numpadPanel.setVisibility(View.GONE);
                    activationPanel.setVisibility(View.GONE);
                    errorPanel.setVisibility(View.GONE);
                    blockedPanel.setVisibility(View.VISIBLE);
                    showLoadingState();
                    balancePanel.setVisibility(View.GONE);
                    break;

                // State 5 and any other value leave the panels as they are.
                default:
                    break;
            }
        }
    }

    /**
     * Dots before the cursor are filled, the dot for the next digit is marked selected and the
     * rest are empty. Example: 2 fills dots 1 and 2, selects dot 3 and empties dot 4; 4 fills all
     * four. Values outside 0 to 4 leave the dots unchanged.
     */
    private void updatePinDots(int pinLength) {
        switch (pinLength) {
            case 4:
                pinDot1.setBackgroundResource(R.drawable.pin_dot);
                pinDot2.setBackgroundResource(R.drawable.pin_dot);
                pinDot3.setBackgroundResource(R.drawable.pin_dot);
                pinDot4.setBackgroundResource(R.drawable.pin_dot);
                break;

            case 3:
                pinDot1.setBackgroundResource(R.drawable.pin_dot);
                pinDot2.setBackgroundResource(R.drawable.pin_dot);
                pinDot3.setBackgroundResource(R.drawable.pin_dot);
                pinDot4.setBackgroundResource(R.drawable.pin_dot_selected);
                break;

            case 2:
                pinDot1.setBackgroundResource(R.drawable.pin_dot);
                pinDot2.setBackgroundResource(R.drawable.pin_dot);
                pinDot3.setBackgroundResource(R.drawable.pin_dot_selected);
                pinDot4.setBackgroundResource(R.drawable.pin_dot_empty);
                break;

            case 1:
                pinDot1.setBackgroundResource(R.drawable.pin_dot);
                pinDot2.setBackgroundResource(R.drawable.pin_dot_selected);
                pinDot3.setBackgroundResource(R.drawable.pin_dot_empty);
                pinDot4.setBackgroundResource(R.drawable.pin_dot_empty);
                break;

            case 0:
                pinDot1.setBackgroundResource(R.drawable.pin_dot_selected);
                pinDot2.setBackgroundResource(R.drawable.pin_dot_empty);
                pinDot3.setBackgroundResource(R.drawable.pin_dot_empty);
                pinDot4.setBackgroundResource(R.drawable.pin_dot_empty);
                break;
        }
    }

    /**
     * Each field is overwritten only when its key is present, so missing extras keep the current
     * values. Runs in onCreate and again from updateUiState on every refresh that is not forced.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("pin_code_check_only"))
                checkOnly = getIntent().getExtras().getBoolean("pin_code_check_only");
            if (getIntent().getExtras().containsKey("pin_code_activity_state"))
                panelState = getIntent().getExtras().getInt("pin_code_activity_state");
            if (getIntent().getExtras().containsKey("pin_code_should_exit"))
                exitOnDone = getIntent().getExtras().getBoolean("pin_code_should_exit");
            if (getIntent().getExtras().containsKey("b2b_pin_code_check"))
                b2bPinCheck = getIntent().getExtras().getBoolean("b2b_pin_code_check");
            if (getIntent().getExtras().containsKey("get_customers_list"))
                fetchCustomers = getIntent().getExtras().getBoolean("get_customers_list");
        }
    }

    /**
     * The receiver is off while paused, so a quick balance reply that finished then is only found
     * here by polling; returns true if such a reply was handled, which tells onResume not to reset
     * the pad.
     */
    private boolean resumeBalanceCheck() {
        if (balanceRequestId != -1 && requestManager.isCompleted(balanceRequestId)) {
            processBalanceStatus(balanceRequestId);
            return true;
        } else
            return false;
    }

    /**
     * On the first successful PIN login (stored count 0) all three message categories are switched
     * off and ServiceSendPushSettings is started; the count then goes up by one on every call.
     * Example: 0 becomes 1 with the settings sent, while 5 becomes 6 with nothing else done.
     */
    private void incrementLaunchCount() {
        Integer timesAuthenticated = AppUserSettings.getInstance().getTimesAuthenticatedUsingEl();
        if (timesAuthenticated == 0) {
            AppUserSettings.getInstance().setReceiveImportantMessages(false);
            AppUserSettings.getInstance().setReceiveProductsMessages(false);
            AppUserSettings.getInstance().setReceiveSpecialMessages(false);
            Intent intent = new Intent(getApplicationContext(), ServiceSendPushSettings.class);
            getApplicationContext().startService(intent);
        }
        AppUserSettings.getInstance().setTimesAuthenticatedUsingEl((timesAuthenticated + 1));
    }

    /**
     * Reads the saved loginPending before clearing it, because onWrongPin needs to know whether
     * the rejected PIN came from the fingerprint path. Any status other than 200 shows an error
     * and unlocks the pad; a 200 reply is parsed for an easyLoginAuthenticationResult status.
     */
    private void processLoginResponse(long requestId) {
        loginRequestId = -1;
        boolean loginWasPending = loginPending;
        loginPending = false;
        int result = requestManager.getResponseCode(requestId);

        if (result != 200) {
            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
            resetPinInput(); // in cases of error or timeout close numpad
        }

        if (result == 200) {
            // check if gcm token not sent
            if (!AppUserSettings.getInstance().getGcmTokenSent()) {
                UpdatePushRegistrationRequest uprRequest = new UpdatePushRegistrationRequest(this);
                profileRequestId = requestManager.sendRequest(uprRequest);
            } else {
                WebUtils.sendPushSettingsIfNeeded(this);
            }

            String responseString = requestManager.getResponseBody(requestId);
            requestManager.releaseRequest(requestId);
            XmlResponseParser parser = new XmlResponseParser();
            Document doc = parser.parse(responseString);

            if (doc == null) {  // we parsed the response with successful status, but the answer has errors or has an empty body
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                resetPinInput();
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            NodeList responseParent = doc.getElementsByTagName("easyLoginAuthenticationResult");
            if (responseParent.getLength() != 0) {
                Element responseElement = (Element) responseParent.item(0);
                String status = parser.getElementText(responseElement, "status");

                // Authenticated: counts the login, may save the PIN for fingerprint use, then
                // chooses where to go; the progress bar and pinBusy stay on because the screen is
                // about to close or keep loading.
                if (status.contentEquals("Authenticated")) {
                    incrementLaunchCount();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (fingerprintHelper.canAuthenticate()) {
                            // The typed PIN is saved only on API 23 and up with usable hardware,
                            // when fingerprint login is on or a biometric error left a pending
                            // login, and only if no PIN is stored yet.
                            if (AppUserSettings.getInstance().getFingerprintEnabled() || (AppContext.getInstance().isPendingLogin())) {
                                if (!fingerprintHelper.hasPinCode())
                                    fingerprintHelper.savePinCode(pinInput);
                            }
                        }
                    }

                    // An empty stored customer list forces a customer fetch; while that fetch runs
                    // the screen does not close here, and loadCustomers closes it once the list
                    // has been handled.
                    if (AppUserSettings.getInstance().getCustomers().size() == 0) {
                        fetchCustomers = true;
                    }

                    if (fetchCustomers) {
                        GetCustomersRequest request = new GetCustomersRequest();
                        customersRequestId = requestManager.sendRequest(request);
                    }

                    // Widget launches ask for the quick balance, whose reply requestReceiver
                    // routes to processBalanceStatus. Other launches close now unless a customer
                    // fetch is pending, returning RESULT_OK to a check-only caller or restarting
                    // the main activity.
                    if (fromWidget) {   // started from the widget: load the quick balance instead of opening the main screen
                        GetQuickBalanceRequest quickBalanceRequest = new GetQuickBalanceRequest();
                        balanceRequestId = requestManager.sendRequest(quickBalanceRequest);
                    } else {
                        AppContext.getInstance().setOfflineMode(true);
                        // pin code was checked and login occurred -> go to main screen
                        if (!fetchCustomers) {
                            if (checkOnly) {
                                setResult(RESULT_OK);
                                finish();
                                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                            } else {
                                MainActivity.restart(this, true);
                            }
                        }
                    }
                } else if (status.contentEquals("NotAuthenticated")) {  // wrong PIN
                    // loginWasPending tells onWrongPin whether to drop the stored fingerprint PIN.
                    onWrongPin(loginWasPending);
                    progressBar.setVisibility(View.INVISIBLE);
                } else if (status.contentEquals("Blocked")) {
                    onAccountBlocked();
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    // Any other status just unlocks the pad for another attempt.
                    resetPinInput();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } else { // we parsed the response, it's not null but has a wrong structure
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                resetPinInput();
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        requestManager.releaseRequest(requestId);
    }

    /**
     * Handles the device status reply. The should-check flag is cleared first so the next onResume
     * does not send another check. Network failures (-1), 404, 500, redirects, 400 and 401 all
     * leave a retry button that repeats the status check; other non-200 codes change nothing on
     * screen.
     */
    private void processDeviceStatus(long requestId){
        deviceStatusRequestId = -1;
        int result = requestManager.getResponseCode(requestId);
        AppUserSettings.getInstance().setShouldCheckStateInPinActivity(false);      // clear the flag so that on next onResume we do not make another status check

        switch (result) {
            case -1:
            case 404:
            case 500:
                updatePanels(true);
                break;

            case 301:
            case 302:
                updatePanels(true);
                break;

            case 400:
            case 401:
                updatePanels(true);
                break;

            default:
                break;
        }

        // On 200 the easyLoginDevice status is stored as 1 (Activated), 2 (Blocked) or 0
        // (NotActivated); onResume forces a fresh check only while this stored value is not 0.
        if (result == 200){
            String responseString = requestManager.getResponseBody(requestId);
            requestManager.releaseRequest(requestId);
            XmlResponseParser parser = new XmlResponseParser();
            Document doc = parser.parse(responseString);

            if (doc == null) {  // we parsed the response with successful status, but the answer has errors or has an empty body
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                return;
            }

            NodeList responseParent = doc.getElementsByTagName("easyLoginDevice");
            if (responseParent.getLength() != 0) {
                Element responseElement = (Element) responseParent.item(0);
                String status = parser.getElementText(responseElement, "status");

                if (status.contentEquals("Activated")) {
                    if (AppUserSettings.getInstance().getFirstTimeActivate())
                        AppUserSettings.getInstance().setFirstTimeActivate(false);
                    AppUserSettings.getInstance().setUserElStatus(1);
                    // The panel to animate from is picked by what is visible: the balance panel
                    // after a forced check, or else activationPanel.
                    if (balancePanel.getVisibility() == View.VISIBLE)
                        showBalancePanel();
                    else if (activationPanel.getVisibility() == View.VISIBLE)
                        showActivationPanel();
                } else if (status.contentEquals("Blocked")) {
                    AppUserSettings.getInstance().setUserElStatus(2);
                    // A b2b caller only wants a working PIN, so a blocked or inactive device ends
                    // the screen with a cancelled result carrying easy_login_not_active.
                    if (b2bPinCheck) {
                        returnCancelled();
                        return;
                    }
                    if (balancePanel.getVisibility() == View.VISIBLE)
                        showBlockedPanel();
                } else if (status.contentEquals("NotActivated")) {
                    AppUserSettings.getInstance().setUserElStatus(0);
                    if (b2bPinCheck) {
                        returnCancelled();
                        return;
                    }
                    if (balancePanel.getVisibility() == View.VISIBLE)
                        showNotActivatedPanel();
                } else {
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                }

                // Widget launches broadcast an update to every placed widget of this provider so
                // it reflects the new status; this runs for every parsed status, unrecognised ones
                // included.
                if (fromWidget) {
                    Intent widgetIntent = new Intent(getApplicationContext(), WidgetProvider.class);
                    widgetIntent.setAction("ACTION_WIDGET_UPDATE");
                    widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class)));
                    sendBroadcast(widgetIntent);
                }
            } else { // we parsed the response, it's not null but has a wrong structure
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
            }
            requestManager.releaseRequest(requestId);
        }
    }

    /**
     * Reads and parses the customer list off the UI thread and posts toasts back with
     * runOnUiThread. Each customer element becomes a map of its id, name, current and type
     * attributes, with an empty string for any missing one; for example id="7" name="A" alone
     * gives {id=7, name=A, current=, type=}. The list is saved only if at least one customer
     * element exists.
     */
    private void loadCustomers(final long requestId) {
        final PINCodeActivity activity = this;
        new Thread() {
            @Override
            public void run() {
                String responseString = requestManager.getResponseBody(requestId);
                requestManager.releaseRequest(requestId);
                XmlResponseParser parser = new XmlResponseParser();
                Document doc = parser.parse(responseString);

                if (doc == null) {  // we parsed the response with successful status, but the answer has errors or has an empty body
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                                } catch (Exception e) {
                                    ErrorLogger.getInstance().logError(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                } else {

                    NodeList details = doc.getElementsByTagName("customers");
                    if (details.getLength() == 0) { // we parsed the response, it's not null but has a wrong structure
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                                    } catch (Exception e) {
                                        ErrorLogger.getInstance().logError(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                    } else {
                        Element element = (Element) details.item(0);

                        NodeList all = element.getElementsByTagName("customer");
                        if (all.getLength() != 0) {

                            List<HashMap<String, String>> customers = new ArrayList<>();

                            for (int i = 0; i < all.getLength(); i++) {
                                Node curNode = all.item(i);
                                NamedNodeMap map = curNode.getAttributes();

                                HashMap<String, String> custMap = new HashMap<>();

                                String id = "";
                                if (map.getNamedItem("id") != null)
                                    id = map.getNamedItem("id").getNodeValue();
                                String name = "";
                                if (map.getNamedItem("name") != null)
                                    name = map.getNamedItem("name").getNodeValue();
                                String current = "";
                                if (map.getNamedItem("current") != null)
                                    current = map.getNamedItem("current").getNodeValue();
                                String type = "";
                                if (map.getNamedItem("type") != null)
                                    type = map.getNamedItem("type").getNodeValue();

                                custMap.put("id", id);
                                custMap.put("name", name);
                                custMap.put("current", current);
                                custMap.put("type", type);

                                customers.add(custMap);
                            }

                            AppUserSettings.getInstance().saveCustomers(customers);
                        } else {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                                        } catch (Exception e) {
                                            ErrorLogger.getInstance().logError(e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                ErrorLogger.getInstance().logError(e);
                            }
                        }
                    }
                }

                // The screen moves on whatever the parse outcome: a check-only caller gets
                // RESULT_OK, a normal launch restarts the main activity, and a widget launch stays
                // for its quick balance.
                if (checkOnly) {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                } else if (!fromWidget) {
                    MainActivity.restart(activity, true);
                }

            }
        }.start();
    }

    /**
     * Handles the customer list reply. Failures and 400 release the request and show an error; 401
     * opens a nested check-only PIN screen; redirects are left as they are; on 200 loadCustomers
     * reads, releases and parses the body.
     */
    private void processCustomersStatus(long requestId) {

        customersRequestId = -1;
        int result = AppContext.getInstance().getRequestManager().getResponseCode(requestId);

        switch (result) {
            case -1:
            case 404:
            case 500:
                requestManager.releaseRequest(requestId);
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                break;

            case 301:
            case 302:
                break;

            case 400:
                requestManager.releaseRequest(requestId);
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                break;

            case 401:
                // ask for the PIN again
                requestManager.releaseRequest(requestId);
                // pin_code_should_exit false keeps the nested screen from acting as root, so its
                // cancel returns RESULT_CANCELED to request 101 in onActivityResult, which resets
                // the pad, while RESULT_OK resends the customer request.
                Intent intent = new Intent(this, PINCodeActivity.class);
                intent.putExtra("pin_code_check_only", true);
                intent.putExtra("pin_code_should_exit", false);
                startActivityForResult(intent, 101);
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                break;

            case 200:
                break;

            default:
                requestManager.releaseRequest(requestId);
                lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
                break;
        }

        if (result == 200) {
            loadCustomers(requestId);
        }
    }

    /**
     * A 200 reply is shown by showQuickBalance; any other code leaves the balance panel with a
     * retry button through updatePanels(false).
     */
    private void processBalanceStatus(long requestId) {
        balanceRequestId = -1;
        int result = requestManager.getResponseCode(requestId);

        if (result == 200) {
            showQuickBalance(requestId);
        } else {
            // redirect responses are not released here
            if (result != 301 && result != 302) {
                requestManager.releaseRequest(requestId);
            }
            updatePanels(false);
        }
    }

    /**
     * Shows the spinner and loading label and hides balancePanel while keeping its space, so
     * callers that want it shown set it VISIBLE afterwards.
     */
    private void showLoadingState() {
        loadingLabel.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        balancePanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the panel animations once, in onCreate; each listener starts the next step, so a
     * switch is a chain: switchPanelAnim, hideNumpadAnim and hideDotsAnim hide one panel and then
     * start showDotsAnim, showNumpadAnim or showInfoAnim on the next. Panels are made visible in
     * the start callbacks of the show animations, so they appear as the slide begins.
     */
    private void createAnimations() {
        shakeAnimation =  AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlocks PIN input only after the wrong-PIN shake has played.
                pinBusy = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        showNumpadAnim =  AnimationUtils.loadAnimation(this, R.anim.activity_open_translate);
        showNumpadAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // This animation reveals activationPanel, not the numpad; both the blocked flow
                // and state 1 use it.
                activationPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideNumpadAnim =  AnimationUtils.loadAnimation(this, R.anim.activity_close_scale);
        hideNumpadAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the numpad's space in the layout while activationPanel slides
                // in.
                numpadPanel.setVisibility(View.INVISIBLE);

                activationPanel.startAnimation(showNumpadAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideDotsAnim =  AnimationUtils.loadAnimation(this, R.anim.activity_close_scale);
        hideDotsAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activationPanel.setVisibility(View.INVISIBLE);

                numpadPanel.startAnimation(showDotsAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        switchPanelAnim =  AnimationUtils.loadAnimation(this, R.anim.activity_close_scale);
        switchPanelAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                balancePanel.setVisibility(View.INVISIBLE);

                // panelState was set by the caller before the animation started: 0 brings back the
                // numpad, 1 activationPanel, 2 blockedPanel, and any other value starts nothing.
                switch (panelState) {
                    case 0:
                        numpadPanel.startAnimation(showDotsAnim);
                        break;
                    case 1:
                        activationPanel.startAnimation(showNumpadAnim);
                        break;
                    case 2:
                        blockedPanel.startAnimation(showInfoAnim);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        showDotsAnim =  AnimationUtils.loadAnimation(this, R.anim.activity_open_translate);
        showDotsAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The reset runs as the numpad starts to appear, so it always opens empty and
                // unlocked.
                resetPinState();
                numpadPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        showInfoAnim =  AnimationUtils.loadAnimation(this, R.anim.activity_open_translate);
        showInfoAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                blockedPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Request code 103 brings the user back to onActivityResult, which rechecks the device status
     * on success.
     */
    public void openActivation() {
        Intent activationIntent = new Intent(this, ActivateEasyLoginActivity.class);
        startActivityForResult(activationIntent, 103);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Request code 105: on RESULT_OK, onActivityResult reloads the quick balance for the chosen
     * account.
     */
    public void openChooseAccount() {
        Intent chooseAccountIntent = new Intent(this, ChooseAccountActivity.class);
        startActivityForResult(chooseAccountIntent, 105);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Reads the body and releases the request before parsing. A null document or a reply without
     * quickBalance leaves the retry button. A reply with both balance and currency non-empty sets
     * the widget state to 2, sends both values to every widget of this provider and closes the
     * screen. An empty balance or currency shows the error panel.
     */
    public void showQuickBalance(long requestId) {
        String responseString = requestManager.getResponseBody(requestId);
        requestManager.releaseRequest(requestId);
        XmlResponseParser parser = new XmlResponseParser();
        Document doc = parser.parse(responseString);

        if (doc == null) {  // we parsed the response with successful status, but the answer has errors or has an empty body
            updatePanels(false);
            return;
        }

        NodeList details = doc.getElementsByTagName("quickBalance");

        if (details.getLength() == 0) { // we parsed the response, it's not null but has a wrong structure
            updatePanels(false);
            return;
        }

        Element element = (Element) details.item(0);
        String balance = parser.getElementText(element, "balance");
        String currency = parser.getElementText(element, "currency");

        Intent widgetIntent = new Intent(getApplicationContext(), WidgetProvider.class);

        if (!balance.contentEquals("") && !currency.contentEquals("")) {
            AppUserSettings.getInstance().setWidgetState(2);
            widgetIntent.putExtra("WIDGET_BALANCE", balance);
            widgetIntent.putExtra("WIDGET_CURRENCY", currency);
            widgetIntent.setAction("ACTION_WIDGET_UPDATE");
            widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class)));
            sendBroadcast(widgetIntent);

            AppContext.getInstance().setOfflineMode(true);

            // balance sent to the widget -> close the screen
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
            finish();
        } else {
            showErrorPanel();
        }
    }

    /**
     * Every finish, including those from helpers that already call overridePendingTransition,
     * plays the same close transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 101 is the nested PIN check from processCustomersStatus, 103 activation,
        // 104 unblock and 105 account choice; a result code of -2 from activation or unblock
        // closes this screen too.
        switch (requestCode) {

            case 101:   // PIN asked again after the customer list answered 401
                if (resultCode == RESULT_OK) {
                    GetCustomersRequest request = new GetCustomersRequest();
                    customersRequestId = requestManager.sendRequest(request);
                } else {
                    resetPinInput();
                }
                break;

            case 103:   // activation
                // Activation success rechecks the status unless the first-time flag is still set,
                // in which case nothing happens; cancel or -2 closes the screen.
                if (resultCode == RESULT_OK && !AppUserSettings.getInstance().getFirstTimeActivate()) {
                    // activation is complete -> check the device status again
                    updateUiState(true);
                } else if (resultCode == RESULT_CANCELED || resultCode == -2) {
                    finish();
                }
                break;

            case 104:   // unblock
                // check the status for any result
                updateUiState(true);
                if (resultCode == -2)
                    finish();
                break;

            case 105:   // choose account
                if (resultCode == RESULT_OK) {  // reload quick balance data with the account selected by user
                    requestBalanceCheck();
                } else if (resultCode == RESULT_CANCELED) {
                    overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                    finish();
                }
                break;
        }
    }

    /**
     * Obtains a push token off the UI thread when none is stored, then opens activation from
     * onPostExecute on the UI thread.
     */
    private class PushTokenTask extends AsyncTask<Void, Void, Void> {

        private void storeFcmToken(InstanceIdResult task) {
            String deviceToken = task.getToken();
            AppUserSettings.getInstance().setDeviceRegistrationId(deviceToken);
            AppUserSettings.getInstance().setAppVersion(AppContext.getInstance().getVersionCode());
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (WebUtils.isGoogleServicesAvailable(getApplicationContext())) {
                // With Google Play services available, the token arrives through a success
                // listener that stores it together with the app version code.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(task -> storeFcmToken(task));
            } else {
                try {
                    // Otherwise the token is fetched from the HMS instance id service for the app
                    // id in remote config. A non-empty token is stored and marked unsent, so the
                    // next successful login registers it; an ApiException leaves the stored id
                    // unchanged, and activation still opens.
                    String appId = RemoteConfig.fromContext(PINCodeActivity.this).getString("client/app_id");
                    String pushToken = HmsInstanceId.getInstance(PINCodeActivity.this).getToken(appId, "HCM");

                    if (!TextUtils.isEmpty(pushToken)) {
                        AppUserSettings.getInstance().setDeviceRegistrationId(pushToken);
                        AppUserSettings.getInstance().setGcmTokenSent(false);
                    }
                } catch (ApiException e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            openActivation();
            pushTokenTask = null;
        }
    }

    /**
     * Widget launches close at once, and other non-root launches report RESULT_CANCELED. A root
     * launch needs two presses within 3000 ms: a press at 10000 ms shows the toast and stores
     * 10000, a press at 12000 ms then finishes, while one at 14000 ms would only show the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        if (fromWidget) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
            finish();
        } else {
            if (exitOnDone) {
                if (lastBackPressTime < System.currentTimeMillis() - 3000) {
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_quick_balance_tap_again, 2);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Network state is read once per click and used by the buttons that send requests or open
        // online screens.
        final boolean networkAvailable = AppContext.getInstance().isNetworkAvailable();
        switch (view.getId()) {
            case R.id.digit_0:
                appendDigit(0);
                break;

            case R.id.digit_1:
                appendDigit(1);
                break;

            case R.id.digit_2:
                appendDigit(2);
                break;

            case R.id.digit_3:
                appendDigit(3);
                break;

            case R.id.digit_4:
                appendDigit(4);
                break;

            case R.id.digit_5:
                appendDigit(5);
                break;

            case R.id.digit_6:
                appendDigit(6);
                break;

            case R.id.digit_7:
                appendDigit(7);
                break;

            case R.id.digit_8:
                appendDigit(8);
                break;

            case R.id.digit_9:
                appendDigit(9);
                break;

            case R.id.deleteBtn:
                deleteDigit();
                break;

            case R.id.frameFinger:
                // Ignored while a PIN check is in flight, as shown by the progress bar.
                if (progressBar.getVisibility() == View.VISIBLE)
                    return;
                startBiometricAuth();
                break;

            case R.id.login_button:
                if (networkAvailable) {
                    // An empty registration id means no push token yet, so PushTokenTask fetches
                    // one and opens activation afterwards; a second tap while it runs does
                    // nothing.
                    if (AppUserSettings.getInstance().getDeviceRegistrationId().contentEquals("")) {
                        // no push id yet: fetch it before opening the activation
                        if (pushTokenTask == null) {
                            pushTokenTask = new PushTokenTask();
                            pushTokenTask.execute();
                        }
                    } else {
                        openActivation();
                    }
                } else {
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activation_check_network, 2);
                }
                break;

            case R.id.unblock_button:
                if (networkAvailable) {
                    Intent unblockIntent = new Intent(this, PINCodeUnblockActivity.class);
                    startActivityForResult(unblockIntent, 104);
                    overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                } else {
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activation_check_network, 2);
                }
                break;

            case R.id.choose_account_button:
                if (networkAvailable) {
                    openChooseAccount();
                } else {
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activation_check_network, 2);
                }
                break;

            case R.id.retry_button:
                if (networkAvailable) {
                    retryButton.setVisibility(View.INVISIBLE);
                    loadingLabel.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                    // The stored status 3 set by updatePanels(true) makes retry repeat the status
                    // check; otherwise a widget launch retries the quick balance.
                    if (AppUserSettings.getInstance().getUserElStatus() == 3) {
                        deviceStatusRequestId = requestManager.sendRequest(new CheckStatusRequest());
                    } else {
                        if (fromWidget) {
                            GetQuickBalanceRequest quickBalanceRequest = new GetQuickBalanceRequest();
                            balanceRequestId = requestManager.sendRequest(quickBalanceRequest);
                        }
                    }
                } else {
                    lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(PINCodeActivity.this, getLayoutInflater(), R.string.activation_check_network, 2);
                }
                break;

            case R.id.cancel_button:
                closeScreen();
                break;

            default:
                break;
        }
    }

    /**
     * Startup order matters: widget extras are read first, the receiver is registered before any
     * request can be sent, fingerprintHelper is created before bindViews reads it, and the views
     * must exist before typefaces, listeners, animations and slideshow images are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        fromWidget = false;
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("INTENT_FROM_WIDGET")) {
                    fromWidget = true;
                    overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                    // A widget that already knows the device is not activated opens straight in
                    // state 2 without a status check; any other widget launch asks onResume for a
                    // check.
                    if (intent.getExtras().containsKey("INTENT_FROM_WIDGET_NOT_ACTIVATED") && intent.getExtras().getBoolean("INTENT_FROM_WIDGET_NOT_ACTIVATED")) {
                        panelState = 2;
                        AppUserSettings.getInstance().setShouldCheckStateInPinActivity(false);
                    } else {    // request status
                        AppUserSettings.getInstance().setShouldCheckStateInPinActivity(true);
                    }
                }
            }
        }

        setContentView(R.layout.activity_pin_code);

        if (!receiverRegistered) {
            receiverRegistered = true;
            LocalBroadcastManager.getInstance(PINCodeActivity.this).registerReceiver(requestReceiver, new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));
        }

        // Extras here may replace the panelState chosen above for widget launches.
        readIntentExtras();

        requestManager = AppContext.getInstance().getRequestManager();

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper = new lt.lanlelin.luminor.utils.FingerPrintUtils(this);
        }

        bindViews();
        applyTypeface();
        bindClickListeners();
        createAnimations();

        // background slideshow images
        initDrawables();
        initBiometricPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        slideshowCancelled = true;
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * While paused no completion broadcasts arrive, so onResume polls the pending ids instead. The
     * should-check flag makes the next onResume force a device status check unless the stored
     * status is 0. A failure to unregister is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            LocalBroadcastManager.getInstance(PINCodeActivity.this).unregisterReceiver(requestReceiver);
        } catch (Exception e) {

        }

        // request the status again when the screen comes back
        AppUserSettings.getInstance().setShouldCheckStateInPinActivity(true);
        receiverRegistered = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A forced check runs only if the flag is set and the device is not stored as not
        // activated (status 0). Example: coming back from the background with status 1 sends a new
        // status check and switches to state 3.
        updateUiState(AppUserSettings.getInstance().getShouldCheckStateInPinActivity()
                && AppUserSettings.getInstance().getUserElStatus() != 0);

        switch (panelState) {
            case 0:    // may be loading of balance or loading to log in
                // A login reply that finished while paused is handled now; failing that, a
                // finished quick balance reply is; if neither, the pad is cleared for a fresh
                // entry.
                if (loginRequestId != -1 && requestManager.isCompleted(loginRequestId))
                    processLoginResponse(loginRequestId);
                else if (!resumeBalanceCheck()) {   // instead of cancelling balance we will check if we loaded it
                    // just reset pin pad to previous state
                    pinInput = "";
                    pinLength = 0;
                    updatePinDots(0);
                    pinBusy = false;
                }
                break;

            case 1:
            case 3:
                if (deviceStatusRequestId != -1 && requestManager.isCompleted(deviceStatusRequestId)) {
                    // the status check finished while the screen was in background
                    processDeviceStatus(deviceStatusRequestId);
                }
                break;

            case 4:
                resumeBalanceCheck();
                break;
        }

        // Re-registers the receiver, except in state 2, so replies from now on arrive by
        // broadcast.
        if (!receiverRegistered && panelState != 2) {
            receiverRegistered = true;
            LocalBroadcastManager.getInstance(PINCodeActivity.this).registerReceiver(requestReceiver, new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (firstFocus) {
            firstFocus = false;

            try {
                // The content view's height sets how far the background image pans; exceptions
                // from the animation setup are only logged.
                int initialHeight = getWindow().findViewById(android.R.id.content).getHeight();
                startIntroAnimation(initialHeight);
                playEntranceAnimation(true);
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    /**
     * Returns a random value in [minInclusive, maxInclusive] that is none of the excluded values.
     */
    public int pickDistinctIndex(Random rand, int minInclusive, int maxInclusive, int... excludeInAscendingOrder) {
        // Draws from the count of allowed values, then shifts the draw up past every excluded
        // value it reaches. Example: range 0 to 4 excluding 1 and 3 gives steps 3, and draws 0, 1,
        // 2 map to 0, 2, 4. Excluded values must be distinct, ascending and inside the range, and
        // at least one value must remain, since nextInt throws IllegalArgumentException when steps
        // is 0 or less.
        int steps = maxInclusive + 1 - minInclusive - excludeInAscendingOrder.length;
        int i = minInclusive + rand.nextInt(steps);
        for (int v: excludeInAscendingOrder) {
            if (i >= v) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * Sets up the background slideshow animators, which playEntranceAnimation combines. The image
     * is scaled to the parent height at the 1548 by 1024 ratio, and slideInOffset is how much
     * wider than the screen it then is. Example: height 2048 and screen width 1080 give 3096 -
     * 1080 = 2016 pixels, and at speed 4 per second a duration of 2016 / 4 * 1000 = 504000 ms,
     * using integer division.
     */
    private void startIntroAnimation(int parentHeight) {
        lt.lanlelin.luminor.utils.DisplayUtils.getInstance().init(getApplicationContext());

        final int originalBitmapWidth = 1548;
        final int originalBitmapHeight = 1024;
        final int speed = 4;
        final int slideInOffset = (int) ((float) parentHeight / (float) originalBitmapHeight * (float) originalBitmapWidth) - lt.lanlelin.luminor.utils.DisplayUtils.getInstance().getScreenWidth();

        long duration = ((long)slideInOffset) / speed * 1000;

        interpolator = new LinearInterpolator();
        // Each fade lasts 3000 ms; the fade-outs and fadeInAnimatorB start 3000 ms before the
        // slide ends, so one image fades out while the other fades in over those last 3000 ms.
        long slideFadeDuration = 3000L;
        fadeInAnimatorA = ObjectAnimator.ofFloat(slideImageA, "alpha", 0f, 1f).setDuration(slideFadeDuration);
        fadeInAnimatorA.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationStart(Animator anim) {
                // hide the second image while the first one fades in
                try {
                    ViewHelper.setAlpha(slideImageB, 0);
                } catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        });
        slideInAnimatorA = ObjectAnimator.ofFloat(slideImageA, "translationX", -slideInOffset).setDuration(duration);
        slideInAnimatorA.setInterpolator(interpolator);

        slideInAnimatorB = ObjectAnimator.ofFloat(slideImageA, "translationX", -slideInOffset).setDuration(duration - 1000L);
        slideInAnimatorB.setInterpolator(interpolator);
        slideInAnimatorB.setStartDelay(1000L);

        fadeOutAnimatorA = ObjectAnimator.ofFloat(slideImageA, "alpha", 1f, 0f).setDuration(slideFadeDuration);
        // An offset below 4 pixels rounds the duration to 0, and a negative offset from a narrower
        // image would make setDuration throw, which onWindowFocusChanged catches and logs.
        fadeOutAnimatorA.setStartDelay(duration - slideFadeDuration);
        fadeOutAnimatorA.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator anim) {
                // the first image is gone: make sure the second one is fully visible
                try {
                    ViewHelper.setAlpha(slideImageB, 1f);
                } catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        });

        slideOutAnimatorB = ObjectAnimator.ofFloat(slideImageB, "translationX", -slideInOffset).setDuration(duration);
        slideOutAnimatorB.setInterpolator(interpolator);

        fadeOutAnimatorB = ObjectAnimator.ofFloat(slideImageB, "alpha", 1f, 0f).setDuration(slideFadeDuration);
        fadeOutAnimatorB.setStartDelay(duration - slideFadeDuration);
        fadeOutAnimatorB.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator anim) {
                // Starts the next round only while the slideshow has not been cancelled by
                // closeScreen or onDestroy.
                if (!slideshowCancelled)
                    playEntranceAnimation(false);
            }
        });

        fadeInAnimatorB = ObjectAnimator.ofFloat(slideImageB, "alpha", 0f, 1f).setDuration(slideFadeDuration);
        fadeInAnimatorB.setStartDelay(duration - slideFadeDuration);
    }

    /**
     * Builds a fresh AnimatorSet for each round and keeps it in animatorSet, so closeScreen and
     * onDestroy can cancel the running one. The first round leaves out fadeInAnimatorA, so
     * slideImageA starts at its layout alpha; later rounds fade it back in. Both groups start
     * together, and the delays set in startIntroAnimation stagger the fades.
     */
    private void playEntranceAnimation(boolean first) {
        animatorSet = new AnimatorSet();

        if (first) {
            animatorSet.play(slideInAnimatorA).with(fadeOutAnimatorA);
            animatorSet.play(fadeInAnimatorB).with(slideOutAnimatorB).with(fadeOutAnimatorB);
        } else {
            animatorSet.play(fadeInAnimatorA).with(slideInAnimatorA).with(fadeOutAnimatorA);
            animatorSet.play(fadeInAnimatorB).with(slideOutAnimatorB).with(fadeOutAnimatorB);
        }

        animatorSet.start();
    }

    /**
     * Picks a random first image and a different second one; with the two-entry list, a first
     * index of 0 always gives 1 and the reverse. slideImageB starts transparent and is faded in by
     * the slideshow.
     */
    private void shuffleDrawables() {
        int firstIndex = random.nextInt(drawables.size());
        secondImageIndex = pickDistinctIndex(random, 0, drawables.size() - 1, firstIndex);
        slideImageA.setImageDrawable(drawables.get(firstIndex));
        slideImageB.setImageDrawable(drawables.get(secondImageIndex));
        ViewHelper.setAlpha(slideImageB, 0);
    }

    /**
     * Reached after the user chose an account: sets state 4 and redraws the balance panel with the
     * spinner, without a status check, then asks for the quick balance again; the reply reaches
     * processBalanceStatus only on widget launches.
     */
    private void requestBalanceCheck(){
        panelState = 4;
        updateUiState(false);   // on result from choose account activity do NOT load status
        GetQuickBalanceRequest quickBalanceRequest = new GetQuickBalanceRequest();
        balanceRequestId = requestManager.sendRequest(quickBalanceRequest);
    }

    /**
     * The cancelled result with easy_login_not_active true lets a b2b caller tell an inactive or
     * blocked device apart from the cancel results set by back or the cancel button, which carry
     * no intent.
     */
    private void returnCancelled(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("easy_login_not_active", true);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * No-op base listener, so each slideshow listener overrides only the callback it needs.
     */
    private class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
        @Override public void onAnimationEnd(Animator animation) {}
        @Override public void onAnimationStart(Animator animation) {}
    }
}
