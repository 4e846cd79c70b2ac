package app.crypto;

import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;

import javax.crypto.Mac;

import app.crypto.error.CryptoException;

/**
 * Verifies with javax.crypto.Mac and a constant-time compare; a null provider means the default
 * one. Not thread-safe.
 */
public class HmacVerifier implements Verifier {
    private final Mac mac;

    public HmacVerifier(Key key, MacParameters params, Provider provider) throws CryptoException {
        this.mac = HmacSigner.initMac(key, params, provider);
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) throws CryptoException {
        return MessageDigest.isEqual(mac.doFinal(data), signature);
    }
}
