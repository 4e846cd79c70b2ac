// Stand-in for HMS Map Kit's com.huawei.hms.maps.CameraUpdateFactory, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
