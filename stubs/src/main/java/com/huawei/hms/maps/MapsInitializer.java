// Stand-in for HMS Map Kit's com.huawei.hms.maps.MapsInitializer, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
