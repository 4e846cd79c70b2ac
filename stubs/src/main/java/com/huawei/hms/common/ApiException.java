// Stand-in for Huawei HMS's com.huawei.hms.common.ApiException, which no registry serves; only what this project's code uses.
package com.huawei.hms.common;

/**
 * A failed HMS call.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
