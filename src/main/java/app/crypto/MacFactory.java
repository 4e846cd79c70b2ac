package app.crypto;

import app.crypto.error.CryptoException;

/**
 * Hands out signers and verifiers that share one key and algorithm.
 */
public interface MacFactory {
    Signer getSignHandler() throws CryptoException;

    Verifier getVerifyHandler() throws CryptoException;
}
