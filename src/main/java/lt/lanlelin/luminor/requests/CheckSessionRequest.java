/*
 * Builds a GET session check request. It passes the session lifetime in seconds and the given
 * statuses to the base class before adding the device id.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class CheckSessionRequest extends ApiRequest {

    public CheckSessionRequest( int sessionLifetimeSec, Integer... statuses) {
        super("/api/easylogin/checksession");
        setSessionCheck(sessionLifetimeSec);
        setStatuses(statuses);

        String uid = AppUserSettings.getInstance().getDeviceUid();
        if (!uid.contentEquals("")) {
            addParam("deviceUid", uid);
        }
        setMethod("GET");
    }

}
