/*
 * Reports together whether the device is supported and NFC is available.
 */
package walletcallbacks;

public interface DeviceCheckCallback {
    void onResult(boolean isDeviceSupported, boolean isNfcAvailable);
}
