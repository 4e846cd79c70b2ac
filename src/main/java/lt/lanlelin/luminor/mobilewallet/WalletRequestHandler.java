/*
 * Requests the page can send; string arguments are the page's raw JSON text, parsed by the
 * implementation.
 */
package lt.lanlelin.luminor.mobilewallet;

public interface WalletRequestHandler {
    void getActiveWalletId();

    void deleteToken(String data);

    void getTokens();

    void getEncryptedPayload();

    void checkDeviceMeetsRequirements(String params);

    void pushTokenize(String data);

    void setDefault(String data);
}
