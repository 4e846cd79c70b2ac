/*
 * Builds a GET quick balance request. The device id is added without an emptiness check, so an
 * empty value is still sent.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;

/**
 * <p>
 * Request for the quick balance.
 * </p>
 *
 */
public class GetQuickBalanceRequest extends ApiRequest {

    public GetQuickBalanceRequest() {
        super("/api/easylogin/getquickbalance");
        addParam("deviceUid", AppUserSettings.getInstance().getDeviceUid());

        setMethod("GET");
    }

}
