// Stand-in for HMS Location Kit's com.huawei.hms.location.LocationCallback, which no registry serves; only what this project's code uses.
package com.huawei.hms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
