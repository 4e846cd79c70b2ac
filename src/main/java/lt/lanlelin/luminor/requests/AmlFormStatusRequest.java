package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class AmlFormStatusRequest extends ApiRequest {

    /**
     * <p>
     * Request for AML form status - check if user has filled the AML form
     */
    public AmlFormStatusRequest() {
        super("/api/easylogin/getamlformstatus");

        String uid = AppUserSettings.getInstance().getDeviceUid();
        // A blank device UID is omitted, so the server gets no deviceUid parameter at all.
        if (!uid.contentEquals("")) {
            addParam("deviceUid", uid);
        }

        setMethod("GET");
    }

}
