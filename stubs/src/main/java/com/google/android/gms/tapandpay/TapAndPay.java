// Stands in for Google Pay's TapAndPay (tapandpay SDK, not served by any registry): getClient only.
package com.google.android.gms.tapandpay;

import android.app.Activity;

public interface TapAndPay {

    static TapAndPayClient getClient(Activity activity) {
        return new TapAndPayClient(activity);
    }
}
