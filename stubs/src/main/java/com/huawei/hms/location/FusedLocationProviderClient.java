// Stand-in for HMS Location Kit's com.huawei.hms.location.FusedLocationProviderClient, which no registry serves; only what this project's code uses.
package com.huawei.hms.location;

import android.os.Looper;

/**
 * The fused location provider of HMS Core. Without HMS Core on the device no fix is ever
 * delivered, so requested updates never reach the callback.
 */
public class FusedLocationProviderClient {

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    }

    public void removeLocationUpdates(LocationCallback callback) {
    }
}
