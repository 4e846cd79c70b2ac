/*
 * Receives Firebase Cloud Messaging messages and token changes. Each message's data map is copied
 * into a HashMap and shown through NotificationsBuilder. On a new token, a stored registration id
 * is replaced by the token from the Firebase instance id, and the sent flag is cleared.
 */
package lt.lanlelin.luminor.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.utils.NotificationsBuilder;

import app.user.AppUserSettings;

public class ServiceFcmListener extends FirebaseMessagingService {
    private static final String TAG = "ServiceFcmListener";

    public static final boolean DEBUG = false;

    private static void storeToken(InstanceIdResult instanceIdResult) {
        String newToken = instanceIdResult.getToken();
        // The app version code is stored together with the new token.
        AppUserSettings.getInstance().setAppVersion(AppContext.getInstance().getVersionCode());
        AppUserSettings.getInstance().setDeviceRegistrationId(newToken);
        AppUserSettings.getInstance().setGcmTokenSent(false);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        new NotificationsBuilder(this).show(new HashMap<>(remoteMessage.getData()));
    }

    @Override
    public void onNewToken(String newFcmToken) {
        super.onNewToken(newFcmToken);
        // The token argument is not stored; storeToken reads it from the instance id result, and
        // only when a registration id is already stored.
        if (!AppUserSettings.getInstance().getDeviceRegistrationId().isEmpty()) {
            // Existing device id is not empty, get instance ID.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(ServiceFcmListener::storeToken);
        }
    }
}
