/*
 * Builds a POST to an absolute URL that saves a device's three push category choices, with each
 * flag encoded as "1" or "0" and a categories content type.
 */
package lt.lanlelin.luminor.requests;

public class SavePushCategoriesRequest extends ApiRequest {

    public SavePushCategoriesRequest(String deviceId, boolean important, boolean products, boolean special) {
        super("https://cnm.bank.example/savePushCategories", true);
        addParam("important", important ? "1" : "0");
        addParam("products", products ? "1" : "0");
        addParam("special", special ? "1" : "0");
        addParam("deviceId", deviceId);
        addHeader("Content-Type", "application/vnd.dnb.categories.v1+json");
        setMethod("POST");
        finish();
    }
}
