package app.crypto.error;

/**
 * Thrown when a MAC cannot be set up or computed.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
