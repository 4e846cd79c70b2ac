/*
 * Builds a POST that updates push registration. The device id and registration id are sent only
 * when they are non-empty.
 */
package lt.lanlelin.luminor.requests;

import android.content.Context;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.utils.WebUtils;

public class UpdatePushRegistrationRequest extends ApiRequest {

    public UpdatePushRegistrationRequest(Context context) {
        super("/api/easylogin/updatePushRegistration");

        if (! AppUserSettings.getInstance().getDeviceUid().equals(""))
        addParam("deviceUid", AppUserSettings.getInstance().getDeviceUid());

        if (! AppUserSettings.getInstance().getDeviceRegistrationId().equals(""))
        addParam("deviceRegistrationId", AppUserSettings.getInstance().getDeviceRegistrationId());

        // The platform value is always sent; WebUtils gets it from the given context.
        addParam("deviceOS", WebUtils.getPlatform(context));

        setMethod("POST");
    }
}
