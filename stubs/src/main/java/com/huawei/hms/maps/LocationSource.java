// Stand-in for HMS Map Kit's com.huawei.hms.maps.LocationSource, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
