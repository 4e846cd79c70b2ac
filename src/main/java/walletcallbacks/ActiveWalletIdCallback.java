/*
 * Delivers the active wallet id, or an error message and code.
 */
package walletcallbacks;

public interface ActiveWalletIdCallback {
    void onSuccess(String value);

    void onError(String message, Integer code);
}
