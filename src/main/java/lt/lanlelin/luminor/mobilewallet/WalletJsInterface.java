/*
 * Exposes the seven wallet requests to the page's JavaScript and passes each one to the
 * WalletRequestHandler given at construction, without parsing or checking its argument. Android
 * calls these methods on a WebView background thread, not the UI thread.
 */
package lt.lanlelin.luminor.mobilewallet;

import android.webkit.JavascriptInterface;

public class WalletJsInterface {
    private final WalletRequestHandler handler;

    public WalletJsInterface(WalletRequestHandler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void nativeCheckDeviceMeetsRequirementsRequest(String params) {
        handler.checkDeviceMeetsRequirements(params);
    }

    @JavascriptInterface
    public void nativeDeleteTokenRequest(String data) {
        handler.deleteToken(data);
    }

    /**
     * The page's argument is dropped for this request, as it is for the tokens and encrypted
     * payload requests.
     */
    @JavascriptInterface
    public void nativeGetActiveWalletIdRequest(String params) {
        handler.getActiveWalletId();
    }

    @JavascriptInterface
    public void nativeGetEncryptedPayloadRequest(String params) {
        handler.getEncryptedPayload();
    }

    @JavascriptInterface
    public void nativeGetTokensRequest(String params) {
        handler.getTokens();
    }

    @JavascriptInterface
    public void nativePushTokenizeRequest(String data) {
        handler.pushTokenize(data);
    }

    @JavascriptInterface
    public void nativeSetDefaultRequest(String data) {
        handler.setDefault(data);
    }
}
