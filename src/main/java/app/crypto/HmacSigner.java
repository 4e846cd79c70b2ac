/*
 * Computes MACs over byte arrays with a Mac that the constructor sets up once from the key, the
 * parameters' algorithm name and an optional provider. initMac has package access, so HmacVerifier
 * builds its Mac the same way.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;

import javax.crypto.Mac;

import app.crypto.error.CryptoException;

/**
 * Signs with javax.crypto.Mac; a null provider means the default one. Not thread-safe.
 */
public class HmacSigner implements Signer {
    private final Mac mac;

    public HmacSigner(Key key, MacParameters params, Provider provider) throws CryptoException {
        this.mac = HmacSigner.initMac(key, params, provider);
    }

    @Override
    public byte[] sign(byte[] data) throws CryptoException {
        // doFinal resets the Mac after each use, so every call signs its own data, with nothing
        // carried over from an earlier call.
        return mac.doFinal(data);
    }

    static Mac initMac(Key key, MacParameters params, Provider provider) throws CryptoException {
        String name = params.getAlgorithm().getName();
        try {
            Mac mac = null == provider ? Mac.getInstance(name) : Mac.getInstance(name, provider);
            mac.init(key);
            return mac;
        } catch (GeneralSecurityException e) {
            throw new CryptoException("cannot set up " + name + ": " + e.getMessage(), e);
        }
    }
}
