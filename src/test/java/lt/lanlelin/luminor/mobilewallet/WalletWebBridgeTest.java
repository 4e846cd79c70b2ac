/*
 * A single Robolectric test drives the WalletNativeAndroid bridge of web function 15 through all
 * seven of its requests on a device without a wallet. Each answer reaches the page as a
 * javascript: URL that calls the matching WalletWeb response function with a JSON object, and
 * answer reads it after idling. The requests that need a wallet screen start an activity for
 * result with request codes 200 to 203. finishFlow checks the code and feeds back the chosen
 * result code, which decides the status in the answer.
 */
package lt.lanlelin.luminor.mobilewallet;

import static lt.lanlelin.luminor.web.WebTestHost.host;
import static lt.lanlelin.luminor.web.WebTestHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.fragments.WebFunctionPageFragment;

@RunWith(RobolectricTestRunner.class)
public class WalletWebBridgeTest {

    private WebView webView;
    private MainActivity activity;

    /**
     * Idles first so any evaluation posted to the main thread has run, then returns the last URL
     * loaded into the page.
     */
    private String answer() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The wallet's screen that the call started, answered with resultCode. */
    private Intent finishFlow(int requestCode, int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        // The started intent is returned so the caller can check the extras the request put on it.
        return started.intent;
    }

    @Test
    public void answersEachOfItsSevenCallsOnADeviceWithoutAWallet() {
        Bundle args = new Bundle();
        args.putInt("easylogin_web_function", 15);
        activity = host(new WebFunctionPageFragment(), args);
        webView = activity.findViewById(R.id.webview);
        WalletJsInterface page = (WalletJsInterface) shadowOf(webView).getJavascriptInterface("WalletNativeAndroid");

        // Without a wallet, the device still counts as supported, NFC is reported unavailable, the
        // active wallet id is "none" and listing tokens fails with error 15002.
        page.nativeCheckDeviceMeetsRequirementsRequest("{}");
        assertEquals("javascript:WalletWeb.nativeCheckDeviceMeetsRequirementsResponse("
                + "{\"isDeviceSupported\":true,\"isNfcAvailable\":false,\"status\":\"Ok\"})", answer());

        page.nativeGetActiveWalletIdRequest("{}");
        assertEquals("javascript:WalletWeb.nativeGetActiveWalletIdResponse({\"activeWalletId\":\"none\",\"status\":\"Ok\"})", answer());

        page.nativeGetTokensRequest("{}");
        assertEquals("javascript:WalletWeb.nativeGetTokensResponse({\"status\":\"Error\",\"errorMessage\":\"15002: No active wallet\",\"errorCode\":15002})", answer());

        page.nativeGetEncryptedPayloadRequest("{}");
        // The idle lets the posted activity start happen before finishFlow looks for it; a
        // canceled result answers Cancelled.
        idle();
        finishFlow(200, Activity.RESULT_CANCELED);
        assertEquals("javascript:WalletWeb.nativeGetEncryptedPayloadResponse({\"status\":\"Cancelled\"})", answer());

        // The base64 card field reaches the tokenize intent as the byte array asserted below, and
        // the network and token service provider extras are both set to 4.
        page.nativePushTokenizeRequest("{\"opaquePaymentCard\":\"AQID\",\"displayName\":\"Visa\",\"lastDigits\":\"4242\","
                + "\"userAddress\":{\"line1\":\"Main 1\",\"city\":\"Vilnius\",\"countryCode\":\"LT\"}}");
        Intent tokenize = finishFlow(201, Activity.RESULT_OK);
        assertArrayEquals(new byte[]{1, 2, 3}, tokenize.getByteArrayExtra("opaque_payment_card"));
        assertEquals(4, tokenize.getIntExtra("network", 0));
        assertEquals(4, tokenize.getIntExtra("token_service_provider", 0));
        assertEquals("javascript:WalletWeb.nativePushTokenizeResponse({\"status\":\"Ok\"})", answer());

        page.nativeDeleteTokenRequest("{\"tokenID\":\"tok-1\"}");
        // The request's tokenID is passed on as issuer_token_id.
        assertEquals("tok-1", finishFlow(202, Activity.RESULT_OK).getStringExtra("issuer_token_id"));
        assertEquals("javascript:WalletWeb.nativeDeleteTokenResponse({\"status\":\"Ok\"})", answer());

        page.nativeSetDefaultRequest("{\"tokenID\":\"tok-1\"}");
        // A result code of 7 answers Failure and passes the code through as errorCode.
        finishFlow(203, 7);
        assertEquals("javascript:WalletWeb.nativeSetDefaultResponse({\"status\":\"Failure\",\"errorCode\":7})", answer());
    }
}
