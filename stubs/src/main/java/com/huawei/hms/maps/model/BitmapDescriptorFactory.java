// Stand-in for HMS Map Kit's com.huawei.hms.maps.model.BitmapDescriptorFactory, which no registry serves; only what this project's code uses.
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
