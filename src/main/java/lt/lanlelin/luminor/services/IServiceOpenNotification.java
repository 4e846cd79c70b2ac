/*
 * Handles taps on push notifications on the IntentService worker thread. onHandleIntent sets the
 * order: a received-message request is forwarded and ends there; otherwise statistics are
 * enqueued, the notification is cancelled, and the callback is parsed. handleCallback fills the
 * shared callback fields, which openSmartBanner and openMainScreen then read, so it must run
 * before either. A paused main screen gets results through new activity intents; an active one
 * gets holder objects posted on the default EventBus.
 */
package lt.lanlelin.luminor.services;

import app.payment.ExtrasHolder;
import app.payment.TokenHolder;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Locale;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.ActivitySplash;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.WebUtils;

import app.constants.AppConstants;

public class IServiceOpenNotification extends IntentService {
    /**
     * Per-intent state, overwritten on each intent, since one service instance handles its intents
     * one at a time.
     */
    private boolean sendStatistics = false;
    private boolean hasCallback = false;
    private boolean resolvingCallback = false;
    private boolean showReceivedMessageDialog = false;
    private boolean hasSmartBannerCommand = false;
    private String smartBannersCommand = null;
    private String callbackUrl = null;

    public static final String TAG = "ServiceOpenNotification";
    public static final boolean DEBUG = false;

    public IServiceOpenNotification() {
        super(TAG);
    }

    private void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    private Intent createMainIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * An empty or null callback (a button without an action) returns before hasCallback is set,
     * so the app opens normally. A known custom-protocol command stops here, and the smart banner
     * is opened later. HTTP URLs are opened right here. Anything else is built into a URL and
     * marked as resolving, so the main screen receives it.
     */
    private void handleCallback(Intent intent) {
        // Reset first, so a callback from an earlier tap cannot carry into openMainScreen for a
        // later one.
        hasCallback = false;
        resolvingCallback = false;
        hasSmartBannerCommand = false;
        smartBannersCommand = null;
        callbackUrl = null;
        if (intent.hasExtra("callback")) {
            callbackUrl = intent.getStringExtra("callback");
            if (callbackUrl == null || callbackUrl.isEmpty()) {
                return;
            }

            hasCallback = true;
            // Matching runs on the lower-cased URL, so a protocol string containing upper case
            // would never match.
            if (callbackUrl.toLowerCase(Locale.getDefault()).contains(getString(R.string.customProtocol1))
                    || callbackUrl.toLowerCase(Locale.getDefault()).contains(getString(R.string.customProtocol2))) {
                String command = null;
                try {
                    if (callbackUrl.toLowerCase(Locale.getDefault()).contains(getString(R.string.customProtocol1))) {
                        // The command is the text after the last occurrence of the protocol, taken
                        // from the original string so it keeps its case; a protocol of length 6
                        // found at index 0 gives the substring from index 6.
                        command = callbackUrl.substring(callbackUrl.toLowerCase(Locale.getDefault()).lastIndexOf(getString(R.string.customProtocol1)) + getString(R.string.customProtocol1).length());
                    } else {
                        command = callbackUrl.substring(callbackUrl.toLowerCase(Locale.getDefault()).lastIndexOf(getString(R.string.customProtocol2)) + getString(R.string.customProtocol2).length());
                    }
                } catch (Exception e) {
                    // On failure the command stays null, and the flow falls through to the HTTP
                    // check below.
                    ErrorLogger.getInstance().logError(e);
                }

                if (command != null && command.length() > 0) {
                    // Only recognised paths become smart banner commands; an empty or unknown
                    // command is treated like any other callback.
                    if (AppConstants.isKnownPath(command)) {
                        hasSmartBannerCommand = true;
                        this.smartBannersCommand = command;
                    }
                }

                if (hasSmartBannerCommand) return;
            }

            // resolvingCallback stays false here, so onHandleIntent opens no screen afterwards.
            if (WebUtils.isHttpUrl(callbackUrl)) {
                WebUtils.openUrl(callbackUrl, this);
            } else {
                resolvingCallback = true;
                callbackUrl = WebUtils.buildUrl(callbackUrl);
            }
        }
    }

    /**
     * When paused, a callback starts MainActivity with the URL; with no callback the splash starts
     * only if the app is not resumed. When not paused, only a callback is delivered, as a
     * TokenHolder.
     */
    private void openMainScreen() {
        if (AppContext.getInstance().isMainPaused()) {
            if (hasCallback) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", callbackUrl);
                startActivity(intent);
            } else {
                if (!AppContext.getInstance().isResumed()) {
                    Intent intent = new Intent(this, ActivitySplash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } else {
            if (hasCallback) {
                TokenHolder holder = new TokenHolder(callbackUrl);
                EventBus.getDefault().post(holder);
            }
        }
    }

    private void openSmartBanner() {
        Intent intent = new Intent(this, ActivitySplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("smart_banners_command", smartBannersCommand);
        startActivity(intent);
    }

    private void showReceivedMessage(Bundle extra) {
        if (AppContext.getInstance().isMainPaused()) {
            Intent intent = createMainIntent();
            intent.putExtra("notification_data", extra);
            startActivity(intent);
        } else {
            ExtrasHolder holder = new ExtrasHolder(extra);
            EventBus.getDefault().post(holder);
        }
    }

    private void enqueueStatisticsWorker(Intent intent) {
        Data.Builder dataBuilder = new Data.Builder();
        // Type 2 marks a plain tap and type 3 a button tap with id and title, matching the cases
        // SendPushStatisticsWorker switches on.
        int statisticsType = 2;
        if (intent.hasExtra("statistics_button_id")) {
            dataBuilder.putInt("statistics_button_id", intent.getIntExtra("statistics_button_id", 0));
            dataBuilder.putString("statistics_button_title", intent.getStringExtra("statistics_button_title"));
            statisticsType = 3;
        }

        dataBuilder.putInt("statistics_type", statisticsType);
        dataBuilder.putString("statistics_push_id", intent.getStringExtra("statistics_push_id"));
        // The tap time is captured now, not when WorkManager later runs the worker.
        dataBuilder.putLong("statistics_push_date", new Date().getTime());
        OneTimeWorkRequest saveRequest = new OneTimeWorkRequest.Builder(SendPushStatisticsWorker.class).setInputData(dataBuilder.build()).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(saveRequest);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A received-message request skips statistics, cancelling and callback handling entirely.
        showReceivedMessageDialog = intent.getBooleanExtra("show_received_message_dialog", false);
        if (showReceivedMessageDialog) {
            Bundle extra = intent.getBundleExtra("notification_data");
            showReceivedMessage(extra);
            return;
        }

        sendStatistics = intent.getBooleanExtra("send_statistics", false);
        if (sendStatistics) {
            enqueueStatisticsWorker(intent);
        }

        if (intent.hasExtra("notification_id")) {
            final int notificationId = intent.getIntExtra("notification_id", 0);
            cancelNotification(notificationId);
        }

        // Handles callback from push. If there is some callback - opens it.
        // If there is no callback or can not resolve internal callback - opens the app.
        handleCallback(intent);
        // A screen opens with no callback, a rebuilt internal URL, or a smart banner command; an
        // HTTP callback was already opened.
        if (!hasCallback || resolvingCallback || hasSmartBannerCommand) {
            if (hasSmartBannerCommand && smartBannersCommand != null) {
                openSmartBanner();
            } else {
                openMainScreen();
            }
        }
    }
}
