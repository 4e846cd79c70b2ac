package app.payment;

/**
 * A name with an on/off flag: a language of the language spinner, and whether it is the chosen one.
 */
public class FlaggedKey {

    private final String key;
    private boolean enabled;

    public FlaggedKey(String key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    public String getKey() { return key; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
