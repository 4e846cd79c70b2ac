package app.crypto;

import app.crypto.error.CryptoException;

/**
 * Checks a MAC against data.
 */
public interface Verifier {
    boolean verify(byte[] data, byte[] signature) throws CryptoException;
}
