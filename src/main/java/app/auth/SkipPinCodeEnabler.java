package app.auth;

/**
 * Lets a caller that has already checked the user waive the next PIN entry.
 */
public interface SkipPinCodeEnabler {
    void enableSkipPinCode();
}
