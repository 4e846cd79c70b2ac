/*
 * Builds the POST login request that carries the PIN, the device id and the profile session id.
 * Callers may then add whether the PIN came from biometric storage.
 */
package lt.lanlelin.luminor.requests;

public class CheckPinRequest extends ApiRequest {

    private static final String REQUEST_NAME = "CheckPINCodeRequest";

    public CheckPinRequest(String uid, String cardCode, String phpSessionId) {

        super("/api/easylogin/login");

        addParam("PageID", "3102");

        // Each constructor argument is sent only when it is non-empty, while the page id is always
        // included.
        if (!uid.contentEquals("")) {
            addParam("deviceUid", uid);
        }
        if (!cardCode.contentEquals("")) {
            addParam("pin", cardCode);
        }

        if (!phpSessionId.contentEquals("")) {
            addParam("lnProfileSessionId", phpSessionId);
        }

        setMethod("POST");

    }

    /**
     * Tells the server whether the PIN was taken from biometric storage ("1") or typed ("0").
     */
    public void setUseFingerprint(boolean useFingerprint) {
        addParam("useFingerprint", useFingerprint ? "1" : "0");
    }

}
