/*
 * Delivers the wallet's Tap and Pay token list, or an error message and code.
 */
package walletcallbacks;

import com.google.android.gms.tapandpay.issuer.TokenInfo;

import java.util.List;

public interface TokensCallback {
    void onSuccess(List<TokenInfo> tokens);

    void onError(String message, Integer code);
}
