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
        NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        return nfcManager.getDefaultAdapter() != null;
    }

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
        com.google.android.gms.tapandpay.b_2.a(activity)
                .i(activity, 200);
    }

    public void checkDeviceRequirements(DeviceCheckCallback callback) {
        callback.onResult(isDeviceSupported(), isNfcAvailable());
    }

    public void deleteToken(tokenrequests.DeleteTokenData data) {
        com.google.android.gms.tapandpay.b_2.a(activity)
                .m(activity, data.getTokenId(), 4, 202);
    }

    public void getActiveWalletId(ActiveWalletIdCallback callback) {
        com.google.android.gms.tapandpay.b_2.a(activity)
                .a()
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(exception -> reportError(callback, exception));
    }

    public void getEncryptedPayload(EncryptedPayloadCallback callback) {
        com.google.android.gms.tapandpay.b_2.a(activity)
                .s()
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(exception -> reportStatusError(callback, exception));
    }

    public void getTokens(TokensCallback callback) {
        com.google.android.gms.tapandpay.b_2.a(activity)
                .c()
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(exception -> reportTokensError(callback, exception));
    }

    public void pushTokenize(tokenizerequests.PushTokenizeData data) {
        UserAddress userAddress = UserAddress.Z1()
                .b(data.getUserAddress().getLine1())
                .c(data.getUserAddress().getLine2())
                .f(data.getUserAddress().getCity())
                .d(data.getUserAddress().getAdministrativeArea())
                .e(data.getUserAddress().getCountryCode())
                .i(data.getUserAddress().getPostalCode())
                .h(data.getUserAddress().getPhoneNumber())
                .a();

        byte[] encryptedOpc = Base64.decode(data.getOpaquePaymentCard(), Base64.DEFAULT);
        PushTokenizeRequest pushTokenizeRequest = new PushTokenizeRequest.a_2()
                .f(encryptedOpc)
                .e(4)
                .g(4)
                .b(data.getDisplayName())
                .d(data.getLastDigits())
                .h(userAddress)
                .a();

        com.google.android.gms.tapandpay.b_2.a(activity)
                .o(activity, pushTokenizeRequest, 201);
    }

    public void setDefaultToken(tokenrequests.SetDefaultData data) {
        com.google.android.gms.tapandpay.b_2.a(activity)
                .h(activity, data.getTokenId(), 4, 203);
    }
}
