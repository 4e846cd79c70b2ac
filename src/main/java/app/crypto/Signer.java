package app.crypto;

import app.crypto.error.CryptoException;

/**
 * Computes a MAC over data.
 */
public interface Signer {
    byte[] sign(byte[] data) throws CryptoException;
}
