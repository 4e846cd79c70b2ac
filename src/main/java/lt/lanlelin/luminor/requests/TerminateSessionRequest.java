/*
 * Builds a POST that ends the easylogin session. It always adds the stored device id, without the
 * emptiness check that some other requests use.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class TerminateSessionRequest extends ApiRequest {

    /**
     * <p>
     * Terminate Session request
     * </p>
     *
     */
    public TerminateSessionRequest() {
        super("/api/easylogin/terminatesession");
        String uid = AppUserSettings.getInstance().getDeviceUid();
        addParam("deviceUid", uid);
        setMethod("POST");
    }

}
