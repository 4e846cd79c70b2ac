/*
 * Wraps the Google Tap and Pay client for one activity, and each public method gets the client
 * afresh. Wallet creation, token deletion, push tokenization and default selection start a Play
 * services screen with request codes 200 to 203 and report nothing here; their outcome returns as
 * the activity's result. The three queries hand a success value or an error message with an
 * optional status code to a callback. The device check answers its callback synchronously, before
 * the call returns.
 */
package lt.lanlelin.luminor.mobilewallet;

import walletcallbacks.ActiveWalletIdCallback;
import walletcallbacks.DeviceCheckCallback;
import walletcallbacks.EncryptedPayloadCallback;
import walletcallbacks.TokensCallback;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcManager;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.UserAddress;

public class WalletOperations {

    private final Activity activity;

    public WalletOperations(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only ApiException carries a Play services status code; for any other exception the callers
     * pass a null code along with the message.
     */
    private Integer extractErrorCode(Exception exception) {
        if (exception instanceof ApiException) {
            return ((ApiException) exception).getStatusCode();
        }
        return null;
    }

    // No device requirement besides NFC is checked
    private boolean isDeviceSupported() {
        return true;
    }

    private boolean isNfcAvailable() {
        // A device without NFC hardware has no default adapter, so this returns false there.
        NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        return nfcManager.getDefaultAdapter() != null;
    }

    /**
     * Each of the three report methods sends the exception message and extracted code; they differ
     * only in callback type.
     */
    private void reportError(ActiveWalletIdCallback callback, Exception exception) {
        Integer code = extractErrorCode(exception);
        callback.onError(exception.getMessage(), code);
    }

    private void reportStatusError(EncryptedPayloadCallback callback, Exception exception) {
        Integer code = extractErrorCode(exception);
        callback.onError(exception.getMessage(), code);
    }

    private void reportTokensError(TokensCallback callback, Exception exception) {
        Integer code = extractErrorCode(exception);
        callback.onError(exception.getMessage(), code);
    }

    public void activateWallet() {
        // Request code 200 identifies this screen's result when it comes back to the activity.
        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .createWallet(activity, 200);
    }

    public void checkDeviceRequirements(DeviceCheckCallback callback) {
        callback.onResult(isDeviceSupported(), isNfcAvailable());
    }

    public void deleteToken(tokenrequests.DeleteTokenData data) {
        // Request code 202 marks the deletion result; the same 4 is passed here as in pushTokenize
        // and setDefaultToken.
        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .requestDeleteToken(activity, data.getTokenId(), 4, 202);
    }

    public void getActiveWalletId(ActiveWalletIdCallback callback) {
        // Listeners added without an executor run on the main thread when the task completes, and
        // only one of the two fires.
        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .getActiveWalletId()
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(exception -> reportError(callback, exception));
    }

    public void getEncryptedPayload(EncryptedPayloadCallback callback) {
        // The payload handed to the callback is the stable hardware id reported by the client,
        // passed through unchanged.
        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .getStableHardwareId()
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(exception -> reportStatusError(callback, exception));
    }

    public void getTokens(TokensCallback callback) {
        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .listTokens()
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(exception -> reportTokensError(callback, exception));
    }

    public void pushTokenize(tokenizerequests.PushTokenizeData data) {
        // Every address field is read through data.getUserAddress(), so the request must include
        // an address object or this throws.
        UserAddress userAddress = UserAddress.newBuilder()
                .setAddress1(data.getUserAddress().getLine1())
                .setAddress2(data.getUserAddress().getLine2())
                .setLocality(data.getUserAddress().getCity())
                .setAdministrativeArea(data.getUserAddress().getAdministrativeArea())
                .setCountryCode(data.getUserAddress().getCountryCode())
                .setPostalCode(data.getUserAddress().getPostalCode())
                .setPhoneNumber(data.getUserAddress().getPhoneNumber())
                .build();

        // The opaque card arrives Base64 encoded; malformed text makes decode throw
        // IllegalArgumentException before any request is sent.
        byte[] encryptedOpc = Base64.decode(data.getOpaquePaymentCard(), Base64.DEFAULT);
        PushTokenizeRequest pushTokenizeRequest = new PushTokenizeRequest.Builder()
                .setOpaquePaymentCard(encryptedOpc)
                .setNetwork(4)
                .setTokenServiceProvider(4)
                .setDisplayName(data.getDisplayName())
                .setLastDigits(data.getLastDigits())
                .setUserAddress(userAddress)
                .build();

        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .pushTokenize(activity, pushTokenizeRequest, 201);
    }

    public void setDefaultToken(tokenrequests.SetDefaultData data) {
        com.google.android.gms.tapandpay.TapAndPay.getClient(activity)
                .requestSelectToken(activity, data.getTokenId(), 4, 203);
    }
}
