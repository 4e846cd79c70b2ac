package auth;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Starts an easy-login PIN check: each check gets a fresh one-time challenge, which the login
 * request sends to the server as lnProfileSessionId.
 */
public final class PinAuthenticator {

    /**
     * Gets the challenge of one check, together with the callback registered through
     * setPinResultCallback (null when none was).
     */
    public interface PinResultCallback {
        void onChallenge(String challenge, PinResultCallback resultCallback);
    }

    private static SecureRandom random;
    private static PinResultCallback resultCallback;

    private PinAuthenticator() {
    }

    public static synchronized void init(Context context) {
        if (random == null) {
            random = new SecureRandom();
        }
    }

    public static void initialize(Context context) {
        init(context);
    }

    public static synchronized void setPinResultCallback(PinResultCallback callback) {
        resultCallback = callback;
    }

    /**
     * Makes a new challenge (32 hex digits) and hands it to the callback at once.
     */
    public static void authenticate(PinResultCallback callback) {
        byte[] bytes = new byte[16];
        PinResultCallback registered;
        synchronized (PinAuthenticator.class) {
            random.nextBytes(bytes);
            registered = resultCallback;
        }
        StringBuilder challenge = new StringBuilder();
        for (byte b : bytes) {
            challenge.append(String.format("%02x", b));
        }
        callback.onChallenge(challenge.toString(), registered);
    }
}
