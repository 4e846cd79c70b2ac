/*
 * Builds a POST to an absolute URL that reports a push message event: the type, the formatted
 * time, the device registration id and the app version. addButton can add the pressed button's id
 * and title.
 */
package lt.lanlelin.luminor.requests;

import app.user.AppUserSettings;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveStatisticsRequest extends ApiRequest {

    public SaveStatisticsRequest(Date date, int type, String messageId) {
        super("https://cnm.bank.example/saveStatistics", true);
        addParam("pushId", messageId);
        addParam("type", String.valueOf(type));
        // The English locale keeps the formatted date independent of the device language, and the
        // Z pattern appends a numeric zone offset such as +0300.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
        addParam("date", sdf.format(date));
        addParam("deviceId", AppUserSettings.getInstance().getDeviceRegistrationId());
        addParam("applicationVersion", "7.1");
        addHeader("Content-Type", "application/vnd.dnb.push.v1+json");
        setMethod("POST");
        finish();
    }

    public void addButton(int id, String title) {
        addParam("buttonId", String.valueOf(id));
        addParam("buttonTitle", title);
    }
}
