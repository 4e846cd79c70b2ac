// Stand-in for HMS Map Kit's com.huawei.hms.maps.model.BitmapDescriptor, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
