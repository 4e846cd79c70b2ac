/*
 * Delivers an encrypted payload string, or an error message and code.
 */
package walletcallbacks;

public interface EncryptedPayloadCallback {
    void onSuccess(String value);

    void onError(String message, Integer code);
}
