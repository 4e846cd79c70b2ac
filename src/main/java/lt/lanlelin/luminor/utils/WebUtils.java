/*
 * Gathers static helpers for URLs, text and HTML fragments, time and weekday formatting,
 * notification settings, platform checks and blocked-access pages. It also offers a lazily created
 * singleton whose instance methods manage cookies through the app-wide CookieManager. The public
 * cookie methods reduce a URL to its host and hand it to private merge methods, which combine
 * cookies stored in AppUserSettings with a supplied list, giving stored names priority.
 * removeCookies overwrites cookies with the value "-1", the same value the merge methods skip.
 * Push eligibility combines a currency rule over CostBreakdown entries with a date cutoff read
 * from a string resource.
 */
package lt.lanlelin.luminor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.constants.Endpoints;
import app.payment.CostBreakdown;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.BlockedIpActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.services.ServiceSendPushSettings;

import okhttp3.ResponseBody;

@SuppressWarnings({"WeakerAccess", "WeakerAccess", "NewApi"})
public class WebUtils {

    private static final String TAG = "Utils";

    private static final boolean DEBUG = false;

    private static WebUtils instance;

    // True exactly when Google Play services are not reported available, since getPlatform has
    // only two results.
    public static boolean isHuawei(Context context) {

        String huawei = "HUAWEI";

        return getPlatform(context).equals(huawei);
    }

    // Prints only when the debug flag is true and both tag and message are non-null; each call in
    // this class passes DEBUG, which is false.
    public static void logDebug(boolean debug, String tag, String msg) {

        if (debug && tag != null && msg != null) {
            Log.d(tag, msg);
        }
    }

    // Needs no WebView instance; the value is the system WebView's default user agent for this
    // device.
    static class UserAgentProvider {

        @SuppressLint("NewApi")
        static String fetchDefaultUserAgent(Context context) {

            return WebSettings.getDefaultUserAgent(context);
        }
    }

    // Sets each cookie as "name=value" against url, which the public callers pass as a bare host.
    // With apply_subdomain, stored cookies go first, and a supplied cookie is set only if no
    // stored cookie has its name: stored {a=1} and supplied {a=2, b=3} set a=1 and b=3. Without
    // the flag, every supplied cookie is set.
    private void applyCookiesMerged(WebView webView, String url, List<HttpCookie> httpCookies, boolean apply_subdomain) {

        List<HttpCookie> cookiesSettings = null;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (apply_subdomain) {

            cookiesSettings = AppUserSettings.getInstance().getCookies();

            for (int j = 0; j < cookiesSettings.size(); j++) {

                HttpCookie cookie = cookiesSettings.get(j);

                String name = cookie.getName();
                String value = cookie.getValue();

                String cookieValue = name + "=" + value;

                // A value of -1 marks a removed cookie
                if (!cookie.getValue().contentEquals("-1")) {

                    try {

                        cookieManager.setCookie(url, cookieValue);
                        logDebug(DEBUG, TAG, "Added cookie to URL:" + cookieValue);
                    } catch (Exception e) {

                        logDebug(DEBUG, TAG, e.getMessage());
                    }
                }
            }
        }

        for (int i = 0; i < httpCookies.size(); i++) {

            // Stays true unless a stored cookie shares this name; true means the supplied cookie
            // will be set.
            boolean matchingNameFound = true;

            if (apply_subdomain) {

                for (int j = 0; j < cookiesSettings.size(); j++) {

                    if (cookiesSettings.get(j).getName().contentEquals(httpCookies.get(i).getName())) {

                        matchingNameFound = false;
                        break;
                    }
                }
            }

            HttpCookie cookie = httpCookies.get(i);

            String name = cookie.getName();
            String value = cookie.getValue();

            String cookieValue = name + "=" + value;

            if (matchingNameFound && !cookie.getValue().contentEquals("-1")) {

                try {

                    cookieManager.setCookie(url, cookieValue);
                    logDebug(DEBUG, TAG, "Added cookie to URL:" + cookieValue);
                } catch (Exception e) {

                    logDebug(DEBUG, TAG, e.getMessage());
                }
            }
        }

        CookieManager.getInstance().flush();
    }

    // Always merges and also filters names by substring: a cookie is skipped when its name
    // contains any given string. A supplied cookie is also skipped when a stored cookie has the
    // same name, even an excluded one. With "sess", stored sessionId=1 and lang=en plus supplied
    // lang=lt and token=x set lang=en and token=x.
    private void applyCookiesMergedExcept(WebView webView, String url, List<HttpCookie> httpCookies, boolean apply_subdomain, String... namesToExcept) {

        List<HttpCookie> cookiesSettings = AppUserSettings.getInstance().getCookies();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        for (int j = 0; j < cookiesSettings.size(); j++) {

            HttpCookie cookie = cookiesSettings.get(j);

            String name = cookie.getName();

            boolean matchingNameFound = true;

            if (namesToExcept.length > 0) {

                for (String nameToExcept : namesToExcept) {

                    if (name.contains(nameToExcept)) {

                        matchingNameFound = false;
                        break;
                    }
                }
            }

            String value = cookie.getValue();

            String cookieValue = name + "=" + value;

            if (matchingNameFound && !cookie.getValue().contentEquals("-1")) {

                cookieManager.setCookie(url, cookieValue);
            }
        }

        for (int i = 0; i < httpCookies.size(); i++) {

            HttpCookie cookie = httpCookies.get(i);

            String name = cookie.getName();

            boolean matchingNameFound = true;

            if (namesToExcept.length > 0) {

                for (String nameToExcept : namesToExcept) {

                    if (name.contains(nameToExcept)) {

                        matchingNameFound = false;
                        break;
                    }
                }
            }

            for (int j = 0; j < cookiesSettings.size(); j++) {

                if (cookiesSettings.get(j).getName().contentEquals(httpCookies.get(i).getName())) {

                    matchingNameFound = false;
                    break;
                }
            }

            String value = cookie.getValue();

            String cookieValue = name + "=" + value;

            if (matchingNameFound && !cookie.getValue().contentEquals("-1")) {

                cookieManager.setCookie(url, cookieValue);
            }
        }

        CookieManager.getInstance().flush();
    }

    // Matches easylogin/ anywhere in the string, including the query; url must be non-null.
    public static boolean isEasyLoginUrl(String url) {

        if (url.contains("easylogin/")) {

            return true;

        } else {

            return false;
        }
    }

    public static boolean isHttpUrl(String url) {

        return url.startsWith("http") || url.startsWith("www");
    }

    // A package that is not installed counts as disabled; otherwise the result is its
    // applicationInfo enabled flag.
    public static boolean isPackageEnabled(String packageName, Context context) {

        boolean enabled;

        try {
            enabled = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.enabled;

        } catch (PackageManager.NameNotFoundException e) {

            enabled = false;
        }

        return enabled;
    }

    // Covers 1 to 7 only, matching the seven day slots of formatRomanRanges; any other number
    // gives an empty string.
    private static String toRomanNumeral(int numeral) {

        switch (numeral) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "IV";
            case 5:
                return "V";
            case 6:
                return "VI";
            case 7:
                return "VII";
        }

        return "";
    }

    // Groups consecutive equal days into ranges such as "I-V 8:00"
    public static String[] formatRomanRanges(String day[]) {

        // day needs at least seven entries; rangeStart and rangeEnd hold 0-based indexes of the
        // open run. Five "8:00" entries then "10:00" and "-" give "I-V 8:00", "VI 10:00" and "VII
        // -".
        String result[] = new String[7];
        int rangeStart = 0;
        int rangeEnd = 0;
        int index = 0;

        for (int i = 0; i < 7; i++) {

            if (i != 6 && day[i].equals(day[i + 1])) {

                rangeEnd++;

            } else {

                result[index] = toRomanNumeral(rangeStart + 1) + (rangeStart == rangeEnd ? "" : "-" + toRomanNumeral(rangeEnd + 1)) + " " + day[i];

                rangeStart = i + 1;
                rangeEnd = rangeStart;

                index++;
            }
        }

        // Keeps only the filled slots, one per run, so the result has between 1 and 7 entries.
        String resultCopy[] = new String[index];
        for (int i = 0; i < index; i++) {
            resultCopy[i] = result[i];
        }

        return resultCopy;
    }

    // Null or empty gives ""; only the first char can change, so "monday" gives "Monday", and text
    // that already starts uppercase comes back as is.
    public static String capitalize(final String line) {

        if (line == null || line.length() == 0) {
            return "";
        }

        if (Character.isUpperCase((line.charAt(0)))) {
            return line;
        }

        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    // Works on whatever CookieManager returns for url; an empty url becomes null and nothing
    // happens. flush runs only when parseCookieNames found at least one name.
    private void removeCookies(WebView webView, String url) {

        url = url.contentEquals("") ? null : url;

        if (url != null) {

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String cookies = cookieManager.getCookie(url);

            Vector<String> cookieNames = parseCookieNames(cookies);
            if (cookieNames != null && !cookieNames.isEmpty()) {

                for (int j = 0; j < cookieNames.size(); j++) {

                    String cookieName = cookieNames.get(j);

                    // Overwrites the cookie with -1 to mark it as removed
                    String cookieValue = cookieName + "=-1";

                    cookieManager.setCookie(url, cookieValue);
                }

                CookieManager.getInstance().flush();
            }
        }
    }

    // Takes the two characters right after the marker, whose length is 33; "...Country code (based
    // on your IP): LT..." gives "LT". The page must contain the marker.
    private static String extractCountryCode(String source) {

        int index = source.indexOf("Country code (based on your IP): ");

        String countryCode = source.substring(index + 33, index + 35);

        return countryCode;
    }

    // Returns everything between "Your IP: ", which is 9 characters long, and the first "Country
    // code", spaces and markup included; "Your IP: X Country code" gives "X ".
    private static String extractPublicIp(String source) {

        int ip_location_start_index = source.indexOf("Your IP: ") + 9;

        int ip_location_end_index = source.indexOf("Country code");

        String publicIp = source.substring(ip_location_start_index, ip_location_end_index);

        return publicIp;
    }

    // Below Android 8 the constant does not exist, so the same action string is spelled out, and
    // the package is passed in app_package and app_uid extras.
    public static void openNotificationSettings(Context context) {

        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        } else {

            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        context.startActivity(intent);
    }

    public static void openUrl(String url, Context context) {

        if (url.startsWith("www")) {

            url = "http://" + url;
        }

        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openUrlIntent.setData(Uri.parse(url));
        context.startActivity(openUrlIntent);
    }

    // Starts the service only while AppUserSettings reports the settings as unsent; this method
    // does not change that flag.
    public static void sendPushSettingsIfNeeded(Context context) {

        if (!AppUserSettings.getInstance().isPushSettingsSent()) {

            context.startService(new Intent(context, ServiceSendPushSettings.class));
        }
    }

    // The page is recognised by its exact title tag, and the two letters after the country-code
    // marker are sent as translation_language. A null context returns at once, but html must be
    // non-null.
    public static void startBlockedActivityIfBlocked(String html, @Nullable Context context) {

        if (context == null) {

            return;
        }

        final String keyWord = "<title>Luminor - Blocked Access</title>";

        if (html.contains(keyWord)) {

            final Intent blockedIntent = new Intent(context, BlockedIpActivity.class);

            String countryCode = WebUtils.extractCountryCode(html);

            blockedIntent.putExtra("translation_language", countryCode);

            String publicIp = WebUtils.extractPublicIp(html);
            blockedIntent.putExtra("public_ip", publicIp);

            context.startActivity(blockedIntent);
        }
    }

    // response.string() reads and consumes the whole body even when context is null, so the caller
    // cannot read it again. Any exception, such as one from a blocked page missing its markers, is
    // printed and swallowed.
    public static void startBlockedActivityIfBlockedResponse(ResponseBody response, @Nullable Context context) {

        try {

            String html = response.string();

            if (context == null) {

                return;
            }

            final String keyWord = "<title>Luminor - Blocked Access</title>";

            if (html.contains(keyWord)) {

                final Intent blockedIntent = new Intent(context, BlockedIpActivity.class);

                String countryCode = WebUtils.extractCountryCode(html);

                blockedIntent.putExtra("translation_language", countryCode);

                String publicIp = WebUtils.extractPublicIp(html);
                blockedIntent.putExtra("public_ip", publicIp);

                context.startActivity(blockedIntent);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    // Each pass cuts from "<img" to the next "/>" and removes every copy of that exact text, so
    // "a<img src=\"x\"/>b" gives "ab". On an exception the error is logged, and the text as
    // stripped so far is returned.
    public static String removeImages(String bodyText) {

        try {

            while (bodyText.indexOf("<img") != -1) {

                int imageStart = bodyText.indexOf("<img");

                int imageEnd = bodyText.indexOf("/>", imageStart);

                String imgTagPattern = bodyText.substring(imageStart, imageEnd + 2);

                bodyText = bodyText.replace(imgTagPattern, "");
            }

        } catch (Exception e) {

            ErrorLogger.getInstance().logError(e);
        }

        return bodyText;
    }

    // Only the first image is read, and "&amp;" is decoded. The result is "" when there is no
    // image or on any error.
    public static String extractImageUrl(String bodyText) {

        String imageUrl = "";

        try {

            if (bodyText.indexOf("<img") != -1) {

                int imageStart = bodyText.indexOf("<img");

                int imageEnd = bodyText.indexOf("/>", imageStart);

                String imgTagPattern = bodyText.substring(imageStart, imageEnd + 2);

                int srcStartIndex = imgTagPattern.indexOf("src=\"");

                // The URL runs from just after src=\" to the next quote, so
                // src=\"p.png?a=1&amp;b=2\" gives p.png?a=1&b=2.
                imageUrl = imgTagPattern.substring(srcStartIndex + 5, imgTagPattern.indexOf("\"", srcStartIndex + 6));

                imageUrl = imageUrl.replaceAll("&amp;", "&");
            }

        } catch (Exception e) {

            ErrorLogger.getInstance().logError(e);
        }

        return imageUrl;
    }

    // Lowercases first so that only the lowercase letters need replacing; "Šiauliai" gives
    // "siauliai". All other characters are left as they are.
    public static String transliterateLithuanian(String lt) {

        lt = lt.toLowerCase(Locale.ENGLISH);
        lt = lt.replaceAll("ą", "a");
        lt = lt.replaceAll("č", "c");
        lt = lt.replaceAll("ė", "e");
        lt = lt.replaceAll("ę", "e");
        lt = lt.replaceAll("į", "i");
        lt = lt.replaceAll("š", "s");
        lt = lt.replaceAll("ų", "u");
        lt = lt.replaceAll("ū", "u");
        lt = lt.replaceAll("ž", "z");

        return lt;
    }

    // Splits a Cookie header such as "a=1; b=2; c" into the names [a, b]; parts without "=" are
    // dropped, and null, not an empty vector, means no names were found.
    private Vector<String> parseCookieNames(String header) {

        final Vector<String> cookieNames = new Vector<String>();

        if (header == null || header.contentEquals("")) {

            return null;
        }

        String[] parts = header.split(";");

        for (int i = 0, cnt = parts.length; i < cnt; i++) {

            parts[i] = parts[i].trim();
        }

        for (String part : parts) {

            if (!part.contentEquals("") && part.contains("=")) {

                cookieNames.add(part.split("=")[0]);
            }
        }

        if (cookieNames.isEmpty()) {

            return null;
        }

        return cookieNames;
    }

    public static String getUserAgent(Context context) {

        return UserAgentProvider.fetchDefaultUserAgent(context);
    }

    // Opens a GET connection with a 15 s connect timeout, a 10 s read timeout and a fixed
    // User-Agent. The caller owns the returned stream and must close it; an HTTP error status
    // makes getInputStream throw an IOException.
    public static InputStream openStream(String urlAddress) throws IOException {

        URL url = new URL(urlAddress);
        HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
        cnx.setReadTimeout(10000);
        cnx.setConnectTimeout(15000);
        cnx.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
        cnx.setRequestMethod("GET");
        cnx.setDoInput(true);
        cnx.connect();

        return cnx.getInputStream();
    }

    // Only SUCCESS counts; missing, outdated or disabled Google Play services all give false.
    public static boolean isGoogleServicesAvailable(Context context) {

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public static String getPlatform(Context context) {

        if (isGoogleServicesAvailable(context)) {

            return "ANDROID";
        }

        return "HUAWEI";
    }

    // Null or empty gives the text "NULL". All-digit input is read as hours then minutes: "0"
    // gives "00:00", "830" gives "8:30" and "1230" gives "12:30". Other lengths and non-digit text
    // such as "8:30" come back unchanged.
    public static String formatTime(String time) {

        if (time == null || time.isEmpty()) {

            return "NULL";
        }

        if (TextUtils.isDigitsOnly(time)) {

            if (time.equals("0")) {

                time = "0000";
            }

            if (time.length() == 4) {

                time = time.substring(0, 2) + ":" + time.substring(2, 4);

            } else if (time.length() == 3) {

                time = time.substring(0, 1) + ":" + time.substring(1, 3);
            }
        }

        return time;
    }

    // Adds a leading slash only when it is missing, so "news" and "/news" both give BASE_URL +
    // "/news".
    public static String buildUrl(String path) {

        String normalizedPath = !path.startsWith("/") ? "/" + path : path;

        return Endpoints.BASE_URL + normalizedPath;
    }

    // Html.fromHtml turns tags and entities into styled text and toString drops the styling, so
    // "<b>a</b>&amp;b" gives "a&b".
    public static String stripHtml(String html) {

        return Html.fromHtml(html).toString();
    }

    public static String extractHost(final String urlString)
            throws URISyntaxException {

        final String host = new URI(urlString).getHost();

        if (host.startsWith("www.")) {

            return host.substring(4);

        } else {

            return host;
        }
    }

    // A known template selects a string-array resource, and option indexes into it, with 0 and 1
    // being the two button titles NotificationsBuilder asks for. An unknown template gives "", and
    // a null template throws NullPointerException from the string switch.
    public static String getTemplateOption(Context context, String template, int option) {

        String[] array;

        switch (template) {

            case "ThanksNo":
                array = context
                        .getResources().getStringArray(R.array.array_thanks_no);
                return array[option];

            case "Interested":
                array = context
                        .getResources().getStringArray(R.array.array_interested);
                return array[option];

            case "YesNo":
                array = context
                        .getResources().getStringArray(R.array.array_yesno);
                return array[option];
        }

        return "";
    }

    // On Android 8 and later a single channel set to IMPORTANCE_NONE makes the result false even
    // when other channels are on; with no channels, the app-wide flag decides alone.
    public static boolean areNotificationsEnabled(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (!notificationManager.areNotificationsEnabled()) {

                return false;

            } else {

                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {

                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {

                        return false;
                    }
                }

                return true;
            }
        } else {

            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    // Shows the no-connection toast and returns false when AppContext reports no network;
    // otherwise it returns true with no side effect.
    public static boolean checkConnection(Activity activity) {

        if (!AppContext.getInstance().isNetworkAvailable()) {

            ToastHelper.showOrUpdateToast(activity, activity.getLayoutInflater(), R.string.no_internet_connection, 2);
            return false;
        }

        return true;
    }

    public void applyAllCookies(WebView webView, String url, List<HttpCookie> httpCookies) {

        String domain = Uri.parse(url).getHost();

        applyCookiesMerged(webView, domain, httpCookies, true);
    }

    public void clearCookiesForHost(WebView webView, String url) {

        String domain = Uri.parse(url).getHost();

        removeCookies(webView, url);
        removeCookies(webView, "http://." + domain);
        removeCookies(webView, "https://." + domain);
    }

    public void applyCookies(WebView webView, String url, List<HttpCookie> httpCookies, boolean apply_subdomain) {

        String domain = Uri.parse(url).getHost();

        applyCookiesMerged(webView, domain, httpCookies, apply_subdomain);
    }

    // With no names given, only the rule that stored names win filters the supplied cookies.
    public void applyCookiesExcept(WebView webView, String url, List<HttpCookie> httpCookies, String... namesToExcept) {

        String domain = Uri.parse(url).getHost();

        applyCookiesMergedExcept(webView, domain, httpCookies, true, namesToExcept);
    }

    // CookieManager is shared by every WebView in the app, so this clears cookies for all sites;
    // null means no completion callback.
    public void clearAllCookies(WebView webView) {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);

        CookieManager.getInstance().flush();
    }

    // Parses the localized resource as yyyy/MM/dd in the default time zone, which is the start of
    // that day. It returns true from that moment on, and false when the text fails to parse.
    public boolean isAfterCutoffDate() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        String string_date = AppContext.getInstance().getLocalizedText(R.string.push_eligibility_cutoff_date);

        Date date = null;

        try {

            date = formatter.parse(string_date);

        } catch (ParseException e) {

            return false;
        }

        Date currentDate = new Date();

        if (date != null && currentDate.compareTo(date) >= 0) {

            return true;
        }

        return false;
    }

    // A breakdown qualifies when its subtotal field holds LTL or EUR and the other five fields all
    // equal "1". Only EUR qualifiers give true and only LTL qualifiers give false; both, neither
    // or a null list fall back to isAfterCutoffDate.
    public boolean isEligibleCurrencies(List<CostBreakdown> costBreakdowns) {

        boolean eligibleCurrencyLTLExists = false;
        boolean eligibleCurrencyEURExists = false;

        if (costBreakdowns != null) {

            for (CostBreakdown costBreakdown : costBreakdowns) {

                if (costBreakdown.getSubtotal().contentEquals("LTL") &&
                        costBreakdown.getShipping().contentEquals("1") &&
                        costBreakdown.getShippingCost().contentEquals("1") &&
                        costBreakdown.getTotalCost().contentEquals("1") &&
                        costBreakdown.getTax().contentEquals("1") &&
                        costBreakdown.getServiceFee().contentEquals("1")) {

                    eligibleCurrencyLTLExists = true;

                } else if (costBreakdown.getSubtotal().contentEquals("EUR") &&
                        costBreakdown.getShipping().contentEquals("1") &&
                        costBreakdown.getShippingCost().contentEquals("1") &&
                        costBreakdown.getTotalCost().contentEquals("1") &&
                        costBreakdown.getTax().contentEquals("1") &&
                        costBreakdown.getServiceFee().contentEquals("1")) {

                    eligibleCurrencyEURExists = true;
                }
            }

            if (eligibleCurrencyLTLExists && !eligibleCurrencyEURExists) {

                return false;

            } else if (!eligibleCurrencyLTLExists && eligibleCurrencyEURExists) {

                return true;
            }
        }

        return isAfterCutoffDate();
    }

    // Draws the drawable into an ARGB_8888 bitmap of its intrinsic size. A drawable without one,
    // such as a plain color, reports -1, and createBitmap then throws IllegalArgumentException.
    public static Bitmap drawableToBitmap(Context context, final int id) {

        Drawable drawable = ContextCompat.getDrawable(context, id);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Creates the instance on the first call and returns that same one afterwards; the private
    // constructor keeps other classes from making more.
    public static WebUtils getInstance() {

        if (instance == null) {

            instance = new WebUtils();
        }

        return instance;
    }

    private WebUtils() {
    }

}
