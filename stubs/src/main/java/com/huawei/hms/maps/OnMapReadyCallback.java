// Stand-in for HMS Map Kit's com.huawei.hms.maps.OnMapReadyCallback, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap huaweiMap);
}
