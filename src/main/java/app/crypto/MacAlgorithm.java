package app.crypto;

/**
 * A javax.crypto.Mac algorithm name; "HMAC" means HmacSHA256, any other name is used as given.
 */
public final class MacAlgorithm {
    private final String name;

    private MacAlgorithm(String name) {
        this.name = name;
    }

    public static MacAlgorithm of(String name) {
        return new MacAlgorithm("HMAC".equalsIgnoreCase(name) ? "HmacSHA256" : name);
    }

    /**
     * The name as javax.crypto.Mac.getInstance takes it, e.g. "HmacSHA256".
     */
    public String getName() {
        return name;
    }
}
