package lt.lanlelin.luminor.requests;

/**
 * Helper callback interface.
 */
public interface Callback2 {
    /**
     * Has no arguments and no return value, so any result must be obtained elsewhere.
     */
    void onResult();
}
