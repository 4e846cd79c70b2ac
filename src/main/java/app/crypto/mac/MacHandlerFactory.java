/*
 * Hands out signing and verifying handlers that share one key and one MAC algorithm. A caller
 * fills the nested builder, whose algorithm defaults to MacAlgorithm.of("HMAC"), and build()
 * refuses a null key with a CryptoException. Each getSignHandler or getVerifyHandler call builds a
 * fresh MacParameters that carries the algorithm. It then passes that, the key and a null third
 * argument to a new HmacSigner or HmacVerifier.
 */
package app.crypto.mac;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import app.crypto.error.CryptoException;
import app.crypto.HmacSigner;
import app.crypto.HmacVerifier;
import app.crypto.MacAlgorithm;
import app.crypto.MacFactory;
import app.crypto.MacParameters;
import app.crypto.Signer;
import app.crypto.Verifier;

public class MacHandlerFactory implements MacFactory {
    public final Key key;
    public final MacAlgorithm algorithm;

    private MacHandlerFactory(MacAlgorithm algorithm, Key key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    @Override
    public Signer getSignHandler() throws CryptoException {
        MacParameters params = new MacParameters();
        params.setAlgorithm(algorithm);
        return new HmacSigner(key, params, null);
    }

    @Override
    public Verifier getVerifyHandler() throws CryptoException {
        MacParameters params = new MacParameters();
        params.setAlgorithm(algorithm);
        return new HmacVerifier(key, params, null);
    }

    public static class MacHandlerFactoryBuilder {

        public MacAlgorithm algorithm = MacAlgorithm.of("HMAC");
        public Key key;

        public MacHandlerFactoryBuilder() {
        }

        public MacHandlerFactory build() throws CryptoException {
            if (key == null) throw new CryptoException("key cannot be null");
            return new MacHandlerFactory(algorithm, key);
        }

        public MacHandlerFactoryBuilder setAlgorithm(MacAlgorithm algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public MacHandlerFactoryBuilder setKey(Key key) {
            this.key = key;
            return this;
        }

        /**
         * The key is tagged with the algorithm name held at this moment, so setAlgorithm must be
         * called first; a later setAlgorithm does not retag it. SecretKeySpec throws
         * IllegalArgumentException for null or empty bytes.
         */
        public MacHandlerFactoryBuilder setKeyBytes(byte[] bytes) {
            this.key = new SecretKeySpec(bytes, algorithm.getName());
            return this;
        }
    }
}
