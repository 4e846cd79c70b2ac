// Stand-in for HMS Location Kit's com.huawei.hms.location.LocationServices, which no registry serves; only what this project's code uses.
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
