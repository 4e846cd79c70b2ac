/*
 * Receives Huawei push messages and tokens alongside ServiceFcmListener: message data maps are
 * copied and shown through NotificationsBuilder. A new token is stored as the device registration
 * id, with its sent flag cleared, only on devices without Google services and only when non-empty.
 */
package lt.lanlelin.luminor.services;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.HashMap;

import lt.lanlelin.luminor.utils.NotificationsBuilder;
import lt.lanlelin.luminor.utils.WebUtils;

import app.user.AppUserSettings;

public class ServiceHcmListener extends HmsMessageService {

    private static final String TAG = "HmsMessageListener";
    public static final boolean DEBUG = true;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        new NotificationsBuilder(this).show(new HashMap<>(remoteMessage.getDataOfMap()));
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken()");
        boolean hasGoogleServices = WebUtils.isGoogleServicesAvailable(getApplicationContext());
        // With Google services available the token comes from FCM instead.
        if(!hasGoogleServices) {
            if (!TextUtils.isEmpty(token)) {
                // Unlike the FCM path, the app version code is not updated here.
                AppUserSettings.getInstance().setDeviceRegistrationId(token);
                AppUserSettings.getInstance().setGcmTokenSent(false);
            }
        }
    }
}
