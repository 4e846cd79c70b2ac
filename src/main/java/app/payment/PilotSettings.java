package app.payment;

import com.google.gson.annotations.SerializedName;

/**
 * Pilot settings answer, read by Gson from JSON such as {"pilotEnabled": true}.
 */
public class PilotSettings {

    @SerializedName("pilotEnabled")
    private Boolean pilotEnabled;

    /**
     * Null when the key is missing.
     */
    public Boolean getPilotEnabled() {
        return pilotEnabled;
    }
}
