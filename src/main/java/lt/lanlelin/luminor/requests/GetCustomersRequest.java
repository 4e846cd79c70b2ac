/*
 * Builds a GET customers request. The device id is added without an emptiness check, so an empty
 * stored id is still sent.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class GetCustomersRequest extends ApiRequest {

    /**
     * <p>
     * Request for getting all customers
     */
    public GetCustomersRequest() {
        super("/api/easylogin/getcustomers");

        addParam("deviceUid", AppUserSettings.getInstance().getDeviceUid());

        setMethod("GET");
    }
}
