package app.payment;

import android.os.Bundle;

/**
 * EventBus event: a push message's data, for the running main screen to show in its dialog.
 */
public class ExtrasHolder {

    private final Bundle extras;

    public ExtrasHolder(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
