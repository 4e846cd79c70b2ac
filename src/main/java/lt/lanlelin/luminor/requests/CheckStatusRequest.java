/*
 * Builds a GET status check request with setNoRetry(false) and the device id when one is stored.
 * The second constructor also passes a session refresh flag.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class CheckStatusRequest extends ApiRequest {

    private static final String REQUEST_NAME = "CheckStatusRequest";

    public CheckStatusRequest() {
        super("/api/easylogin/checkstatus");
        setNoRetry(false);

        String uid = AppUserSettings.getInstance().getDeviceUid();
        if (!uid.contentEquals("")) {
            addParam("deviceUid", uid);
        }
        setMethod("GET");

    }

    public CheckStatusRequest(boolean refreshSession) {
        super("/api/easylogin/checkstatus");
        setNoRetry(false);
        // Only this constructor sets refresh; the no-argument constructor leaves it at whatever
        // the base class holds.
        setRefresh(refreshSession);

        String uid = AppUserSettings.getInstance().getDeviceUid();
        if (!uid.contentEquals("")) {
            addParam("deviceUid", uid);
        }
        setMethod("GET");
    }

}
