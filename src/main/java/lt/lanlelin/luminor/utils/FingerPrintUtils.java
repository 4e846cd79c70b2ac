/*
 * Keeps a PIN in the Android Keystore and reports whether biometric login can be used. The PIN is
 * not stored as data but as part of a key alias. savePinCode generates an RSA key pair under the
 * prefix plus the PIN, getPinCode and hasPinCode scan the aliases for that prefix, and
 * clearPinCode deletes every matching entry. Each lookup reloads the alias list from the keystore
 * opened in the constructor. isEnabled combines hasPinCode with canAuthenticate, which asks
 * BiometricManager whether strong biometrics are ready.
 */
package lt.lanlelin.luminor.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;

@TargetApi(Build.VERSION_CODES.M)
public class FingerPrintUtils {

    private static final String LOG_TAG = "FingerPrintUtils";
    private static final String PIN_ALIAS_PREFIX = "dnbPinCode=";
    private static final boolean DEBUG_ENABLED = false;
    private final Context context;

    /**
     * Refilled from the keystore by every loadAliases call, so it is not a lasting cache.
     */
    private List<String> aliases;
    private KeyStore keyStore;

    public FingerPrintUtils(Context context){
        this.context = context;
        this.loadKeyStore();
    }

    /**
     * Errors while listing are logged, and the method returns whatever was read so far, possibly
     * an empty list.
     */
    private List<String> loadAliases(){
        aliases = new ArrayList<>();
        try {
            Enumeration<String> aliasesEnum = keyStore.aliases();
            while (aliasesEnum.hasMoreElements()) {
                aliases.add(aliasesEnum.nextElement());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return aliases;
    }

    private void loadKeyStore(){
        try {
            // load(null) opens the Android Keystore, which takes no stream or password. If this
            // fails, keyStore stays null and loadAliases then returns an empty list.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    public boolean canAuthenticate() {
        boolean canAuth = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager helper = BiometricManager.from(this.context);
            int code = helper.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // 0 is BiometricManager.BIOMETRIC_SUCCESS; any other code, such as no hardware or
            // nothing enrolled, leaves the result false.
            if(code == 0){
                canAuth = true;
            }
        }
        return canAuth;
    }

    public boolean isEnabled() {
        boolean available = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPinCode = this.hasPinCode();
            boolean isAllowed = this.canAuthenticate();
            if (hasPinCode && isAllowed) {
                available = true;
            }
        }
        return available;
    }

    public void clearPinCode() {
        try {
            aliases = loadAliases();
            // Deletes every prefixed alias, not just the first.
            for (int i = 0; i < aliases.size(); ++i) {
                String curAlias = (String) aliases.get(i);
                if (curAlias.startsWith(PIN_ALIAS_PREFIX)) {
                    keyStore.deleteEntry(curAlias);
                }
            }
        } catch (KeyStoreException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }

    public String getPinCode() {
        String existing = "";
        aliases = loadAliases();
        for (int i = 0; i < aliases.size(); ++i) {
            String curAlias = (String) aliases.get(i);
            if (curAlias.startsWith(PIN_ALIAS_PREFIX)) {
                // Strips the prefix to recover the PIN and takes the first match in keystore
                // order; the result is the empty string when none is found.
                existing = curAlias.replace(PIN_ALIAS_PREFIX, "");
                break;
            }
        }
        return existing;
    }

    public boolean isNoneEnrolled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager helper = BiometricManager.from(this.context);
            int code = helper.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Distinguishes the nothing-enrolled case from the other reasons canAuthenticate
            // returns false.
            return code == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
        }
        return false;
    }

    public boolean hasPinCode() {
        aliases = loadAliases();
        boolean exists = false;
        for (int i = 0; i < aliases.size(); ++i) {
            String curAlias = (String) aliases.get(i);
            if (curAlias.startsWith(PIN_ALIAS_PREFIX)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void savePinCode(String pinCode) {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
        // Old PIN aliases are removed first; otherwise getPinCode, which takes the first match,
        // could return a previous PIN.
        this.clearPinCode();
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The generated certificate is valid from now for one year.
            end.add(Calendar.YEAR, 1);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context).setAlias(PIN_ALIAS_PREFIX + pinCode)
                    .setSubject(new X500Principal("CN=Sample Name, O=Android Authority")).setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime()).setEndDate(end.getTime()).build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();
            // These flags change only if key generation succeeded; a thrown exception skips them.
            AppUserSettings.getInstance().setFingerprintEnabled(Boolean.TRUE);
            AppContext.getInstance().setPendingLogin(Boolean.FALSE);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }
    }


}
