/*
 * Connects a WebView page to the device wallet: the constructor registers a JavaScript interface
 * named WalletNativeAndroid, and each incoming request is carried out through WalletOperations.
 * Every answer is a JSON object passed to a matching WalletWeb.native…Response function in the
 * page, run on the UI thread. Queries answer from their callbacks. Deletion, push tokenization and
 * default selection only start a Play services screen, and the page is answered when the activity
 * hands that screen's result code to the matching send method.
 */
package lt.lanlelin.luminor.mobilewallet;

import walletresponses.ActiveWalletIdResponse;
import walletresponses.DeleteTokenResponse;
import walletresponses.DeviceCheckResponse;
import walletresponses.PushTokenizeResponse;
import walletresponses.SetDefaultResponse;

import walletpayload.PayloadData;
import walletpayload.WalletResponse;

import walletcallbacks.ActiveWalletIdCallback;
import walletcallbacks.EncryptedPayloadCallback;
import walletcallbacks.TokensCallback;

import tokenrequests.DeleteTokenData;
import tokenrequests.SetDefaultData;

import tokenizerequests.PushTokenizeData;

import app.user.AppUserSettings;

import android.app.Activity;
import android.webkit.WebView;

import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.luminor.mobilewallet.responses.gettokens.GetTokensResponse;
import lt.lanlelin.luminor.mobilewallet.responses.gettokens.TokenSummary;
import lt.lanlelin.luminor.utils.WebUtils;

public class WalletWebBridge implements WalletRequestHandler {

    private final Activity activity;
    private final WalletOperations walletOperations;
    private final WebView webView;

    public WalletWebBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.walletOperations = new WalletOperations(activity);
        // The interface becomes visible to scripts only after the WebView next loads a page.
        webView.addJavascriptInterface(new WalletJsInterface(this), "WalletNativeAndroid");
    }

    private void callActiveWalletIdResponse(String json) {
        // The JSON text is spliced into the script as the call's argument, so it must be a
        // complete JSON value.
        runScript("nativeGetActiveWalletIdResponse(" + json + ")");
    }

    private void callCheckDeviceResponse(String json) {
        runScript("nativeCheckDeviceMeetsRequirementsResponse(" + json + ")");
    }

    private void callDeleteTokenResponse(String json) {
        runScript("nativeDeleteTokenResponse(" + json + ")");
    }

    private void callEncryptedPayloadResponse(String json) {
        runScript("nativeGetEncryptedPayloadResponse(" + json + ")");
    }

    private void callPushTokenizeResponse(String json) {
        runScript("nativePushTokenizeResponse(" + json + ")");
    }

    private void callSetDefaultResponse(String json) {
        runScript("nativeSetDefaultResponse(" + json + ")");
    }

    private void callTokensResponse(String json) {
        runScript("nativeGetTokensResponse(" + json + ")");
    }


    private void evaluateScript(String script) {
        // The javascript: URL runs the script in the current page; WebView needs this call on the
        // UI thread, which runScript provides.
        webView.loadUrl("javascript:WalletWeb." + script);
    }

    /**
     * Reads the active wallet id first and the payload second, and answers the page once. With
     * fallbackToActivation true, error code 15002 starts wallet creation instead of answering. A
     * later OK result through sendEncryptedPayloadResponse retries with false, so a second 15002
     * is reported, not looped.
     */
    private void fetchEncryptedPayload(Boolean fallbackToActivation) {
        walletOperations.getActiveWalletId(new ActiveWalletIdCallback() {

            @Override
            public void onError(String message, Integer code) {
                // The helper receives the error message before the page is answered, here and in
                // each other error callback.
                WebUtils.startBlockedActivityIfBlocked(message, activity);
                if (code != null && code == 15002 && fallbackToActivation) {
                    walletOperations.activateWallet();
                } else {
                    String response = WalletResponse.createError(message, code).toJson();
                    callEncryptedPayloadResponse(response);
                }
            }

            @Override
            public void onSuccess(String activeWalletId) {
                walletOperations.getEncryptedPayload(new EncryptedPayloadCallback() {
                    @Override
                    public void onError(String message, Integer code) {
                        WebUtils.startBlockedActivityIfBlocked(message, activity);
                        String response = WalletResponse.createError(message, code).toJson();
                        callEncryptedPayloadResponse(response);
                    }

                    @Override
                    public void onSuccess(String encryptedPayload) {
                        // Device uid and registration id are read from the user settings at the
                        // moment of success and sent with the payload and wallet id.
                        String deviceId = AppUserSettings.getInstance().getDeviceUid();
                        String registrationId = AppUserSettings.getInstance().getDeviceRegistrationId();
                        PayloadData data = new PayloadData(
                                deviceId, registrationId, encryptedPayload, activeWalletId);
                        String response = WalletResponse.createSuccess(data).toJson();
                        callEncryptedPayloadResponse(response);
                    }
                });
            }
        });
    }

    private void onDeviceRequirementsResult(Boolean isDeviceSupported, Boolean isNfcAvailable) {
        String deviceCheckJson = DeviceCheckResponse.createSuccess(isDeviceSupported, isNfcAvailable).toJson();
        callCheckDeviceResponse(deviceCheckJson);
    }

    private void runScript(String script) {
        // Requests arrive on a WebView background thread, so every script is posted to the UI
        // thread before it touches the WebView.
        activity.runOnUiThread(() -> WalletWebBridge.this.evaluateScript(script));
    }

    /**
     * Despite its name the value is an activity result code: RESULT_OK gives success,
     * RESULT_CANCELED gives cancelled, and any other value, say 5, becomes a failure carrying 5.
     */
    public void sendDeleteTokenResponse(int requestCode) {
        String response;
        if (requestCode == Activity.RESULT_OK) {
            response = DeleteTokenResponse.createSuccess().toJson();
        } else if (requestCode == Activity.RESULT_CANCELED) {
            response = DeleteTokenResponse.createCancelled().toJson();
        } else {
            response = DeleteTokenResponse.createFailure(requestCode).toJson();
        }
        callDeleteTokenResponse(response);
    }

    /**
     * A successful result retries the whole fetch with the creation fallback off; other codes
     * answer the page directly.
     */
    public void sendEncryptedPayloadResponse(int requestCode) {
        if (requestCode == Activity.RESULT_OK) {
            fetchEncryptedPayload(false);
        } else if (requestCode == Activity.RESULT_CANCELED) {
            callEncryptedPayloadResponse(WalletResponse.createCancelled().toJson());
        } else {
            callEncryptedPayloadResponse(WalletResponse.createFailure(requestCode).toJson());
        }
    }

    /**
     * Same mapping of result codes as sendDeleteTokenResponse, answered to the push tokenize
     * function.
     */
    public void sendPushTokenizeResponse(int requestCode) {
        String response;
        if (requestCode == Activity.RESULT_OK) {
            response = PushTokenizeResponse.createSuccess().toJson();
        } else if (requestCode == Activity.RESULT_CANCELED) {
            response = PushTokenizeResponse.createCancelled().toJson();
        } else {
            response = PushTokenizeResponse.createFailure(requestCode).toJson();
        }
        callPushTokenizeResponse(response);
    }

    public void sendSetDefaultResponse(int requestCode) {
        String response;
        if (requestCode == Activity.RESULT_OK) {
            response = SetDefaultResponse.createSuccess().toJson();
        } else if (requestCode == Activity.RESULT_CANCELED) {
            response = SetDefaultResponse.createCancelled().toJson();
        } else {
            response = SetDefaultResponse.createFailure(requestCode).toJson();
        }
        callSetDefaultResponse(response);
    }

    @Override
    public void getActiveWalletId() {
        walletOperations.getActiveWalletId(new ActiveWalletIdCallback() {
            @Override
            public void onError(String message, Integer code) {
                WebUtils.startBlockedActivityIfBlocked(message, activity);
                String response;
                // Error code 15002 is answered as success with the wallet id "none", so the page
                // gets a normal result; other errors go back as errors.
                if (code != null && code == 15002) {
                    response = ActiveWalletIdResponse.createSuccess("none").toJson();
                } else {
                    response = ActiveWalletIdResponse.createError(message, code).toJson();
                }
                callActiveWalletIdResponse(response);
            }

            @Override
            public void onSuccess(String activeWalletId) {
                String responseJson = ActiveWalletIdResponse.createSuccess(activeWalletId).toJson();
                callActiveWalletIdResponse(responseJson);
            }
        });
    }

    @Override
    public void deleteToken(String tokenId) {
        // The argument is a whole JSON object parsed into DeleteTokenData, not a bare token id;
        // the page is answered only through sendDeleteTokenResponse.
        DeleteTokenData data = new Gson().fromJson(tokenId, DeleteTokenData.class);
        walletOperations.deleteToken(data);
    }

    @Override
    public void getEncryptedPayload() {
        // A request from the page allows wallet creation on error 15002, unlike the retry after a
        // creation result.
        fetchEncryptedPayload(true);
    }

    @Override
    public void getTokens() {
        walletOperations.getTokens(new TokensCallback() {
            @Override
            public void onError(String message, Integer code) {
                WebUtils.startBlockedActivityIfBlocked(message, activity);
                String response = GetTokensResponse.createError(message, code).toJson();
                callTokensResponse(response);
            }

            @Override
            public void onSuccess(List<TokenInfo> tokens) {
                List<TokenSummary> summaries = new ArrayList<>();
                // Token order is kept, and each summary keeps only the issuer token id, default
                // flag and token state.
                for (TokenInfo token : tokens) {
                    summaries.add(new TokenSummary(token.getIssuerTokenId(), token.getIsDefaultToken(), token.getTokenState()));
                }
                String response = GetTokensResponse.createSuccess(summaries).toJson();
                callTokensResponse(response);
            }
        });
    }

    @Override
    public void checkDeviceMeetsRequirements(String params) {
        // The page's params are ignored; the check answers synchronously, so the response script
        // is posted before this call returns.
        walletOperations.checkDeviceRequirements(WalletWebBridge.this::onDeviceRequirementsResult);
    }

    @Override
    public void pushTokenize(String params) {
        // Malformed JSON makes Gson throw here, before any Play services call is made.
        PushTokenizeData data = new Gson().fromJson(params, PushTokenizeData.class);
        walletOperations.pushTokenize(data);
    }

    @Override
    public void setDefault(String tokenId) {
        // As in deleteToken, the argument is a JSON object for SetDefaultData, and the answer
        // comes through sendSetDefaultResponse.
        SetDefaultData data = new Gson().fromJson(tokenId, SetDefaultData.class);
        walletOperations.setDefaultToken(data);
    }

}
