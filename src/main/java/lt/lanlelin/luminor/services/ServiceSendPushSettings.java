/*
 * Sends the user's push category choices and registration id to the server, then stops itself.
 * onCreate registers a local broadcast receiver for request completion before onStartCommand sends
 * the request. The receiver acts only on a broadcast whose request id matches the stored one;
 * handleResponse marks the settings sent on HTTP 200, then unregisters and stops the service.
 */
package lt.lanlelin.luminor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.requests.SavePushCategoriesRequest;
import lt.lanlelin.luminor.utils.ErrorLogger;

import app.user.AppUserSettings;

public class ServiceSendPushSettings extends Service {
    private static final String TAG = "ServiceSendPushSettings";

    private static final boolean DEBUG = false;
    /**
     * Id of the request in flight, -1 when none; broadcasts for other ids are ignored.
     */
    private long requestId = -1L;

    private RequestManager requestManager;

    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1L) == requestId) {
                handleResponse(requestId);
            }
        }
    };

    private void handleResponse(long requestId) {
        // Cleared first, so a later broadcast for the same id no longer matches.
        this.requestId = -1L;
        int responseCode = requestManager.getResponseCode(requestId);
        // Any other code leaves the sent flag unchanged, but the service still stops.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            AppUserSettings.getInstance().setPushSettingsSent(true);
        }

        unregisterReceiver();
        stopSelf();
    }

    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    private void sendPushSettings() {
        requestId = requestManager.sendRequest(new SavePushCategoriesRequest(
                AppUserSettings.getInstance().getDeviceRegistrationId(),
                AppUserSettings.getInstance().getReceiveImportantMessages(),
                AppUserSettings.getInstance().getReceiveProductsMessages(),
                AppUserSettings.getInstance().getReceiveSpecialMessages()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendPushSettings();
        // The system will not restart this service after killing it, so an unfinished send is not
        // retried here.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        requestManager = AppContext.getInstance().getRequestManager();

        // Registered in onCreate, so it listens before the first request goes out in
        // onStartCommand.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(requestReceiver, new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));
    }
}
