/*
 * Reports device support and NFC availability. The status is always Ok because the only factory
 * builds through a constructor that fixes it. The boxed Booleans let a null flag drop out of the
 * JSON rather than read as false.
 */
package walletresponses;

import com.google.gson.annotations.SerializedName;

public class DeviceCheckResponse extends BaseResponse {

    @SerializedName("isDeviceSupported")
    private final Boolean isDeviceSupported;
    @SerializedName("isNfcAvailable")
    private final Boolean isNfcAvailable;

    private DeviceCheckResponse(Boolean isDeviceSupported, Boolean isNfcAvailable) {
        super(Status.Ok, null, null);
        this.isDeviceSupported = isDeviceSupported;
        this.isNfcAvailable = isNfcAvailable;
    }

    public static DeviceCheckResponse createSuccess(Boolean isDeviceSupported, Boolean isNfcAvailable) {
        return new DeviceCheckResponse(isDeviceSupported, isNfcAvailable);
    }
}
