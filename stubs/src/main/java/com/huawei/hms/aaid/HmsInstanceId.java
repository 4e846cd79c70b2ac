// Stand-in for Huawei HMS's com.huawei.hms.aaid.HmsInstanceId (push token), which no registry serves; only what this project's code uses.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hms.common.ApiException;

/**
 * The HMS push token of this device. A token comes from HMS Core (package com.huawei.hwid); this
 * stand-in has no HMS Core to ask, so a device without it gets no token, as with the real SDK.
 */
public class HmsInstanceId {

    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Throws ApiException: without HMS Core there is no token, and with it this stand-in cannot
     * reach the HMS push service either.
     */
    public String getToken(String appId, String scope) throws ApiException {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ApiException("HMS Core is not installed");
        }
        throw new ApiException("HMS push service is not reachable for app " + appId + " (" + scope + ")");
    }
}
