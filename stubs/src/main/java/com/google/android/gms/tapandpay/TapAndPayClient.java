// Stands in for Google Pay's TapAndPayClient on a device without a wallet: the queries fail with
// "no active wallet", and each flow starts the wallet's screen for the caller's result.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class TapAndPayClient {

    /** TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET. */
    private static final int NO_ACTIVE_WALLET = 15002;

    private final Activity activity;

    TapAndPayClient(Activity activity) {
        this.activity = activity;
    }

    private static <T> Task<T> noWallet() {
        return Tasks.forException(new ApiException(new Status(NO_ACTIVE_WALLET, "No active wallet")));
    }

    private void startFlow(Activity caller, Intent intent, int requestCode) {
        caller.startActivityForResult(intent.setPackage("com.google.android.gms"), requestCode);
    }

    /**
     * Fails with status 15002 even on a device that has a wallet, unlike Google Pay, which returns
     * that wallet's ID; listTokens fails in the same way.
     */
    public Task<String> getActiveWalletId() {
        return noWallet();
    }

    public Task<String> getStableHardwareId() {
        return noWallet();
    }

    public Task<List<TokenInfo>> listTokens() {
        return noWallet();
    }

    public void createWallet(Activity caller, int requestCode) {
        startFlow(caller, new Intent("com.google.android.gms.tapandpay.CREATE_WALLET"), requestCode);
    }

    public void pushTokenize(Activity caller, PushTokenizeRequest request, int requestCode) {
        startFlow(caller, new Intent("com.google.android.gms.tapandpay.PUSH_TOKENIZE")
                .putExtra("opaque_payment_card", request.opaquePaymentCard)
                .putExtra("network", request.network)
                .putExtra("token_service_provider", request.tokenServiceProvider)
                .putExtra("display_name", request.displayName)
                .putExtra("last_digits", request.lastDigits), requestCode);
    }

    public void requestDeleteToken(Activity caller, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        startFlow(caller, new Intent("com.google.android.gms.tapandpay.DELETE_TOKEN")
                .putExtra("issuer_token_id", issuerTokenId)
                .putExtra("token_service_provider", tokenServiceProvider), requestCode);
    }

    public void requestSelectToken(Activity caller, String issuerTokenId, int tokenServiceProvider, int requestCode) {
        startFlow(caller, new Intent("com.google.android.gms.tapandpay.SELECT_TOKEN")
                .putExtra("issuer_token_id", issuerTokenId)
                .putExtra("token_service_provider", tokenServiceProvider), requestCode);
    }
}
