// Stand-in for HMS Map Kit's com.huawei.hms.maps.model.LatLng, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
