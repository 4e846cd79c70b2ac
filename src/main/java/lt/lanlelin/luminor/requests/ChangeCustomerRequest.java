/*
 * Builds a POST request that switches the active customer to the given id and sends the stored
 * device id with it.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

public class ChangeCustomerRequest extends ApiRequest {

    /**
     * <p>
     * Request for changing customer id
     */
    public ChangeCustomerRequest(String customerId) {
        super("/api/easylogin/changecustomer");

        String uid = AppUserSettings.getInstance().getDeviceUid();
        // Each of the two values is added only when it is non-empty, so an empty one is left out
        // rather than sent blank.
        if (!uid.contentEquals("")) {
            addParam("deviceUid", uid);
        }
        if (!customerId.contentEquals("")) {
            addParam("id", customerId);
        }
        setMethod("POST");
    }
}
