/*
 * Immutable bundle of device id, registration id, encrypted payload and active wallet id, set once
 * by the constructor. It has no getters, so it serves only as JSON output under the keys named in
 * @SerializedName.
 */
package walletpayload;

import com.google.gson.annotations.SerializedName;

/**
 * What the page needs to build the card's push-provisioning payload on this device.
 */
public class PayloadData {

    @SerializedName("deviceId")
    private final String deviceId;
    @SerializedName("registrationId")
    private final String registrationId;
    @SerializedName("encryptedPayload")
    private final String encryptedPayload;
    @SerializedName("activeWalletId")
    private final String activeWalletId;

    public PayloadData(String deviceId, String registrationId, String encryptedPayload, String activeWalletId) {
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.encryptedPayload = encryptedPayload;
        this.activeWalletId = activeWalletId;
    }
}
