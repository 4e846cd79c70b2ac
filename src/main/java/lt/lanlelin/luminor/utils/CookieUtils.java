/*
 * Builds and stores HTTP cookies. createCookie makes one cookie, marked HttpOnly on Android N and
 * later, and getDefaultCookies uses it for the three fixed cookies sent with app requests.
 * storeCookies parses a raw cookie header string, scopes each cookie to the URL's host and saves
 * the list in AppUserSettings.
 */
package lt.lanlelin.luminor.utils;

import android.os.Build;
import android.util.Log;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;

public class CookieUtils {

    public static HttpCookie createCookie(String name, String value){
        HttpCookie cookie = new HttpCookie(name, value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cookie.setHttpOnly(true);
        }
        return cookie;
    }

    public static List<HttpCookie> getDefaultCookies(){
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        cookies.add(createCookie("language", AppContext.getInstance().getLanguageCode()));
        cookies.add(createCookie("requestSender", "app"));
        cookies.add(createCookie("B8AuthType", "pin"));
        return cookies;
    }

    public static void storeCookies(final String fullUrl, final String curCookie, final String LOG_TAG,
                              final boolean DEBUG_ENABLED, final boolean cookieLogging) {
        try {
            if (curCookie == null) {
                return;
            }
            // Splits on semicolons; each part is then split at its first '=' only, so pieces
            // without '=' fail the length check and are skipped.
            String[] split = curCookie.split("[;]");
            if (split.length <= 0) {
                return;
            }
            List<HttpCookie> cookies = new ArrayList<>();
            for (String aSplit : split) {
                String[] keyValue = aSplit.split("[=]", 2);
                if (keyValue.length <= 1) {
                    continue;
                }
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                // Drops parts with an empty name or value, or whose value still holds '=' or '++'.
                // Example: 'a=b=c' gives key 'a' and value 'b=c', which is dropped.
                if(key.contentEquals("") || value.contentEquals("") || value.contains("=") || value.contains("++")){
                    continue;
                }
                HttpCookie cookie = new HttpCookie(key, value);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cookie.setHttpOnly(true);
                }
                cookie.setDomain(WebUtils.extractHost(fullUrl));
                cookies.add(cookie);
                if (DEBUG_ENABLED && cookieLogging) {
                    Log.i(LOG_TAG, key + " " + value);
                }
            }
            if (DEBUG_ENABLED) {
                Log.d(LOG_TAG, "Storing cookies from current URL to AppUser");
            }
            // The list is saved even when every part was skipped, in which case it is empty.
            AppUserSettings.getInstance().saveCookies(cookies);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }
}
