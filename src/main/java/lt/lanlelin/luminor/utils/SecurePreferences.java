/*
 * Wraps SharedPreferences so that both keys and values are stored encrypted with AesCipher. The
 * cipher key is the Base64 text of the public key of an RSA pair kept in the Android Keystore
 * under a fixed alias; the pair is created on first use and the key is cached per instance. Every
 * read, write, removal or lookup encrypts the key first, so entries are found only when encrypting
 * the same key yields the same text each time. Ints are stored as encrypted strings. Each write
 * has an apply version that returns at once and a commit version that blocks until written.
 */
package lt.lanlelin.luminor.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

import crypto.AesCipher;
import lt.lanlelin.luminor.AppContext;

public class SecurePreferences {

    /**
     * Static, so the check-then-create of the keystore entry is guarded across all instances.
     */
    private final static Object lock = new Object();
    private final String keyAlias = "KEY_ALIAS";
    private final SharedPreferences prefs;
    /**
     * Filled by the first successful getMasterKey call; a failure leaves it null so that the next
     * call tries again.
     */
    private String cachedKey = null;

    public SecurePreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @SuppressLint("ApplySharedPref")
    public void clearSync() {
        this.prefs.edit().clear().commit();
    }

    public void clearAsync() {
        this.prefs.edit().clear().apply();
    }

    public void putString(String key, String value) {
        this.prefs.edit().putString(encrypt(key), encrypt(value)).apply();
    }

    @SuppressLint("ApplySharedPref")
    public void putStringSync(String key, String value) {
        this.prefs.edit().putString(encrypt(key), encrypt(value)).commit();
    }

    public void putInt(String key, int value) {
        this.prefs.edit().putString(encrypt(key), encryptInt(value)).apply();
    }

    @SuppressLint("ApplySharedPref")
    public void putIntSync(String key, int value) {
        this.prefs.edit().putString(encrypt(key), encryptInt(value)).commit();
    }

    public void remove(String key) {
        this.prefs.edit().remove(encrypt(key)).apply();
    }

    @SuppressLint("ApplySharedPref")
    public void removeSync(String key) {
        this.prefs.edit().remove(encrypt(key)).commit();
    }

    public boolean containsKey(String key) {
        return this.prefs.contains(encrypt(key));
    }

    public String getString(String key, String defaultValue) {
        String encryptedKey = encrypt(key);
        // An absent entry yields defaultValue. If that is null, the method returns null, and if
        // the stored text equals defaultValue, it is returned without decrypting.
        if (prefs.getString(encryptedKey, defaultValue) == null) {
            return null;
        } else if (prefs.getString(encryptedKey, defaultValue).equals(defaultValue)) {
            return defaultValue;
        }
        return decrypt(prefs.getString(encryptedKey, defaultValue));
    }

    public int getInt(String key, Integer defaultValue) {
        String encryptedKey = encrypt(key);
        // Example: getInt("count", 0) with no entry reads back "0", which equals the default text,
        // so it returns 0 without decrypting. A failed decrypt also falls back to the default.
        if (prefs.getString(encryptedKey, defaultValue.toString()).equals(defaultValue.toString())) {
            return defaultValue;
        }
        String decrypted = decrypt(prefs.getString(encryptedKey, defaultValue.toString()));
        return decrypted == null ? defaultValue : Integer.parseInt(decrypted);
    }

    private String encrypt(String value) {
        return encryptWithKey(value, getMasterKey());
    }

    private String encryptWithKey(String value, String key) {
        try {
            return AesCipher.encrypt(key, value);
        } catch (GeneralSecurityException e) {
            ErrorLogger.getInstance().logError(e);
            // A failure on the write side throws, so nothing is written for that call.
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String value) {
        return decryptWithKey(value, getMasterKey());
    }

    private String decryptWithKey(String value, String key) {
        try {
            return AesCipher.decrypt(key, value);
        } catch (GeneralSecurityException e) {
            ErrorLogger.getInstance().logError(e);
            // A failure on the read side returns null, which getInt turns into the default value
            // and getString passes back.
            return null;
        }
    }

    private String encryptInt(Integer value) {
        return encrypt(value.toString());
    }

    private String getMasterKey() {
        try {
            if (cachedKey == null) {
                cachedKey = loadOrCreateKey();
            }
            return cachedKey;
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return "";
        }
    }

    private String loadOrCreateKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        String key;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The alias check and the creation run under the lock, so two instances in this process
        // cannot both generate the pair. The keystore is loaded before the lock is taken, and the
        // certificate is read after it is released.
        synchronized (lock) {
            if (!ks.containsAlias(this.keyAlias)) {
                // API 23 and later use KeyGenParameterSpec; older versions fall back to
                // KeyPairGeneratorSpec.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    createKey();
                } else {
                    createLegacyKey();
                }
            }
        }
        // Only the public key's encoded bytes are used, Base64-encoded, as the AES key text; the
        // private key is never read here.
        key = Base64.encodeToString(ks.getCertificate(this.keyAlias).getPublicKey().getEncoded(), Base64.DEFAULT);
        return key;
    }

    private void createLegacyKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = null;
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The legacy certificate is valid from now for 30 years.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec;
        spec = new KeyPairGeneratorSpec.Builder(AppContext.getInstance())
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void createKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // Purposes and digests are set for signing, though this class only reads the public key
        // from the generated pair.
        generator.initialize(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .build());
        generator.generateKeyPair();
    }

}
