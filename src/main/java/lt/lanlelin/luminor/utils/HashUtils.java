/*
 * Computes a SHA-256 digest of a string's UTF-8 bytes and returns it Base64-encoded, or null if
 * the digest or the encoding is unavailable.
 */
package lt.lanlelin.luminor.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.Base64;

public class HashUtils {

    public String sha256(String input) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes("UTF-8"));
            // Flag 0 is Base64.DEFAULT, whose output ends with a newline.
            hash = Base64.encodeToString(digest.digest(), 0);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException error) {
            ErrorLogger.getInstance().logError(error);
        }
        return hash;
    }

}
