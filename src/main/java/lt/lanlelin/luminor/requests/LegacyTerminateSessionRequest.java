/*
 * Builds a POST to /api/terminatesession, outside the easylogin path, that always sends the stored
 * device id.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class LegacyTerminateSessionRequest extends ApiRequest {

    public LegacyTerminateSessionRequest() {
        super("/api/terminatesession");
        String uid = AppUserSettings.getInstance().getDeviceUid();
        addParam("deviceUid", uid);
        setMethod("POST");
    }
}
