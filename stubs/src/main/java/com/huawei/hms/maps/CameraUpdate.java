// Stand-in for HMS Map Kit's com.huawei.hms.maps.CameraUpdate, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
