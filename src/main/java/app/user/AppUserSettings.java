/*
 * Keeps per-user app state in two stores reached through one eagerly created instance: CACHE_*
 * keys go to the SecurePreferences cache from AppContext, while PREF_* keys and a few literal keys
 * go to a private SharedPreferences file. Cookies and customers are flattened into indexed key
 * families (prefix_field_i) plus a prefix_count key, and readers walk slots 0 to count-1, so
 * writers must keep the count in step with the slots. Grid layouts are stored as JSON array
 * strings. SharedPreferences setters write with apply(), except setWidgetState.
 */
package app.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.SecurePreferences;

import org.json.JSONArray;
import org.json.JSONException;

import app.auth.SkipPinCodeEnabler;
import app.constants.ServiceIdFilter;

public class AppUserSettings implements SkipPinCodeEnabler {

    private static final String TAG = "AppUser";
    private static final boolean LOG_ENABLED = false;

    /**
     * Keys named CACHE_* are read and written only through the SecurePreferences cache, never
     * through prefs.
     */
    private static final String CACHE_STORAGE_GRID_LAYING = "grid_laying";
    private static final String CACHE_STORAGE_DELETED_GRID_LAYING = "deleted_grid_laying";
    private static final String CACHE_STORAGE_NEXT_PENDING_IBS_ACTION = "next_pending_ibs_action";
    private static final String CACHE_STORAGE_NOTIFICATION_ID = "notificationId";
    private static final String CACHE_STORAGE_WIDGET_REQUEST_CODE = "widget_request_code";
    private static final String CACHE_STORAGE_WIDGET_UNLOCK_TIME = "widget_unlock_time";
    private static final String CACHE_STORAGE_DEFAULT_USER_AGENT = "default_user_agent";
    private static final String CACHE_STORAGE_DEVICE_UID = "device_uid";
    private static final String CACHE_STORAGE_DEVICE_REGISTRATION_ID = "device_registration_id";
    private static final String CACHE_STORAGE_COOKIES = "cookies";
    private static final String CACHE_STORAGE_CUSTOMERS = "customers";
    private static final String CACHE_STORAGE_APP_VERSION = "app_version";

    /**
     * Keys named PREF_* are read and written only through the SharedPreferences file opened in the
     * constructor.
     */
    private static final String PREF_STORAGE_LAST_CHECKED_PLAY_STORE_UPDATE_VERSION = "lastCheckedPlayStoreUpdateVersion";
    private static final String PREF_STORAGE_LAST_CHECKED_HUAWEI_UPDATE_VERSION_CODE = "lastCheckedHuaweiVersionCode";
    private static final String PREF_STORAGE_GCM_TOKEN_SENT = "gcm_token_sent";
    private static final String PREF_STORAGE_PUSH_SETTINGS_SENT = "push_settings_sent";
    private static final String PREF_STORAGE_FIRST_TIME_ACTIVATE = "first_time_activate";
    private static final String PREF_STORAGE_QUICK_BALANCE_VIEW_STATE = "quick_balance_view_state";
    private static final String PREF_STORAGE_CURRENT_USER_LANGUAGE = "current_user_language";
    private static final String PREF_STORAGE_MESSAGES_FROM_BANK_COUNT = "messages_from_bank_count";
    private static final String PREF_STORAGE_BACKGROUND_TASK_MAPS_IN_PROGRESS = "background_task_maps_in_progress";
    private static final String PREF_STORAGE_BACKGROUND_TASK_CURRENCIES_IN_PROGRESS = "background_task_currencies_in_progress";
    private static final String PREF_STORAGE_MAPS_LAST_UPDATE_DATE = "maps_last_update_date";
    private static final String PREF_STORAGE_MAPS_LAST_UPDATE_CHECK_DATE = "maps_last_update_check_date";
    private static final String PREF_STORAGE_MAPS_LAST_UPDATE_FAILED = "maps_last_update_failed";

    private static final String PREF_STORAGE_LAST_SUSPEND_TIMESTAMP = "last_suspend_timestamp";
    /**
     * Grace period used by isSuspendTimeoutElapsed: the stored suspend time plus this many seconds
     * must lie in the past.
     */
    private static final int SUSPEND_TIMEOUT_SECONDS = 120; // 2 minutes

    private static final String PREF_STORAGE_MAPS_FILTER_SHOW_WORKING_NOW = "maps_filter_show_working_now";
    private static final String PREF_STORAGE_MAPS_FILTER_SHOW_ATM = "maps_filter_show_atm";
    private static final String PREF_STORAGE_MAPS_FILTER_SHOW_BRANCH = "maps_filter_show_branch";
    private static final String PREF_STORAGE_MAPS_FILTER_SHOW_DEPOSIT = "maps_filter_show_deposit";
    private static final String PREF_STORAGE_FINGERPRINT_ENABLED = "is_fingerprint_enabled";
    private static final String PREF_STORAGE_WIDGET_STATE = "widget_state";
    private static final String PREF_STORAGE_CURRENCIES_VALUES_LAST_UPDATE_DATE = "currencies_values_last_update_date";
    private static final String PREF_STORAGE_CURRENCIES_INFO_LAST_UPDATE_DATE = "currencies_info_last_update_date";
    private static final String PREF_WAS_ENABLE_PUSH_NOTIFICATIONS_PROMPTED = "was_enable_push_notifications_prompted";

    private static final String PREF_SHOULD_CHECK_STATE_IN_PIN_ACTIVITY = "should_check_state_in_pin_activity";
    private static final String PREF_SHOULD_SHOW_QB_AFTER_LOGIN = "should_show_qb_after_login";

    private static final String PREF_EL_USER_STATUS = "user_el_status";
    private static final String PREF_SKIP_PIN_CODE_REQUIREMENT = "skip_pin_code_requirement";
    private static final String PREF_TIMES_AUTHENTICATED_USING_EL = "times_authenticated_using_el";

    private static final String PREF_TUTORIAL_SEEN = "tutorial_seen";
    private static final String PREF_WALLETS_TUTORIAL_SEEN = "wallets_tutorial_seen";
    private static final String PREF_WALLETS_PILOT_MODE_ENABLED = "wallets_pilot_mode_enabled";

    /**
     * Created when the class is first loaded, and the constructor reads AppContext, so AppContext
     * must already be set up by then. The constructor is public, so other instances can exist;
     * they use the same stores.
     */
    private static AppUserSettings INSTANCE = new AppUserSettings();

    /**
     * Holds the cookie and customer slots, device identifiers, grid layouts and the other CACHE_*
     * values.
     */
    private SecurePreferences cache;
    private SharedPreferences prefs;

    public AppUserSettings() {
        cache = AppContext.getInstance().getStorage();
        prefs = AppContext.getInstance().getSharedPreferences("dnb_app_user", Context.MODE_PRIVATE);
    }

    public static AppUserSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Empties both stores. apply() updates the in-memory prefs at once and writes the file in the
     * background.
     */
    public void clearAll() {
        cache.clearAsync();
        prefs.edit().clear().apply();
    }

    /**
     * Each cookie is kept as four keys, cookies_name_i, _value_i, _domain_i and _expiry_date_i,
     * with cookies_count giving how many slots are in use. An incoming cookie whose trimmed name
     * matches a stored slot updates that slot. Otherwise it is appended at the next index. The
     * count is written once, after the whole list.
     */
    public void saveCookies(List<HttpCookie> cookies) {

        // The inner search is bounded by this count. Cookies appended earlier in the same call
        // raise it, so a later cookie with the same name updates that slot and does not add a
        // second one.
        int persistedCount = cache.getInt(CACHE_STORAGE_COOKIES + "_count", 0);

        for (HttpCookie cookie : cookies) {
            boolean contains = false;

            for (int x = 0; x < persistedCount; x++) {
                if (cache.getString(CACHE_STORAGE_COOKIES + "_name_" + x, "")
                        .contentEquals(cookie.getName().trim())) {

                    // Values containing "++" or "=" and the four listed names are never written.
                    // Example: a matching cookie with value "a=b" is skipped. It still counts as
                    // found, so its old stored value stays as it was.
                    if (!cookie.getValue().contains("++")
                            && !cookie.getValue().contains("=")
                            && !cookie.getName().contentEquals("language")
                            && !cookie.getName().contentEquals("requestSender")
                            && !cookie.getName().contentEquals("B8AuthType")
                            && !cookie.getName().contentEquals("dnb_session_token")) {

                        try {
                            cache.putString(CACHE_STORAGE_COOKIES + "_value_" + x, cookie.getValue().trim());
                        } catch (Exception ignored) {
                            cache.putString(CACHE_STORAGE_COOKIES + "_value_" + x, "");
                        }

                        // A null domain makes trim() throw, and the slot then gets "" in its
                        // place.
                        try {
                            cache.putString(CACHE_STORAGE_COOKIES + "_domain_" + x, cookie.getDomain().trim());
                        } catch (Exception ignored) {
                            cache.putString(CACHE_STORAGE_COOKIES + "_domain_" + x, "");
                        }

                        // The expiry key is always written as "", so no expiry survives a save and
                        // restore.
                        try {
                            cache.putString(CACHE_STORAGE_COOKIES + "_expiry_date_" + x, "");
                        } catch (Exception ignored) {
                            cache.putString(CACHE_STORAGE_COOKIES + "_expiry_date_" + x, "");
                        }

                        contains = true;
                        break;
                    }

                    // A name match that fails the filter still stops the search and blocks the
                    // append below.
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                if (!cookie.getName().contentEquals("language") && !cookie.getValue().contains("++") && !cookie.getValue().contains("=") && !cookie.getName().contentEquals("requestSender") && !cookie.getName().contentEquals("B8AuthType") && !cookie.getName().contentEquals("dnb_session_token")) {
                    try {
                        cache.putString(CACHE_STORAGE_COOKIES + "_name_" + persistedCount, cookie.getName().trim());
                    } catch (Exception ignored) {
                        cache.putString(CACHE_STORAGE_COOKIES + "_name_" + persistedCount, "");
                    }

                    try {
                        cache.putString(CACHE_STORAGE_COOKIES + "_value_" + persistedCount, cookie.getValue().trim());
                    } catch (Exception ignored) {
                        cache.putString(CACHE_STORAGE_COOKIES + "_value_" + persistedCount, "");
                    }

                    try {
                        cache.putString(CACHE_STORAGE_COOKIES + "_domain_" + persistedCount, cookie.getDomain().trim());
                    } catch (Exception ignored) {
                        cache.putString(CACHE_STORAGE_COOKIES + "_domain_" + persistedCount, "");
                    }

                    try {
                        cache.putString(CACHE_STORAGE_COOKIES + "_expiry_date_" + persistedCount, "");
                    } catch (Exception ignored) {
                        cache.putString(CACHE_STORAGE_COOKIES + "_expiry_date_" + persistedCount, "");
                    }
                    persistedCount++;
                }
            }
        }

        // Only now does the stored count cover the slots appended in this call.
        cache.putInt(CACHE_STORAGE_COOKIES + "_count", persistedCount);
    }

    /**
     * Rebuilds HttpCookie objects from the slots. A slot is skipped when its name or value is
     * empty, as happens after removeCookie, which leaves the count unchanged. Expiry is not
     * restored, and the domain may come back as "".
     */
    public ArrayList<HttpCookie> getCookies() {

        int size = cache.getInt(CACHE_STORAGE_COOKIES + "_count", 0);

        ArrayList<HttpCookie> cookies = new ArrayList<>(size);

        for (int x = 0; x < size; x++) {

            if (!cache.getString(CACHE_STORAGE_COOKIES + "_name_" + x, "").contentEquals("") &&
                    !cache.getString(CACHE_STORAGE_COOKIES + "_value_" + x, "").contentEquals("")) {
                HttpCookie cookie = new HttpCookie(
                        cache.getString(CACHE_STORAGE_COOKIES + "_name_" + x, ""),
                        cache.getString(CACHE_STORAGE_COOKIES + "_value_" + x, ""));

                // HttpCookie.setHttpOnly exists on Android only from API level 24, so older
                // devices get cookies without the flag.
                if (Build.VERSION.SDK_INT >= 24) cookie.setHttpOnly(true);
                cookie.setDomain(cache.getString(CACHE_STORAGE_COOKIES + "_domain_" + x, ""));

                cookies.add(cookie);
            }
        }
        return cookies;
    }

    /**
     * Reads only the stored count, so slots emptied by removeCookie still count here even when
     * getCookies would return none of them.
     */
    public boolean hasCookies() {
        return cache.getInt(CACHE_STORAGE_COOKIES + "_count", 0) > 0;
    }

    /**
     * Compacts the slots, keeping only B8wp and PCode and moving them to the front in their
     * original order. Example: slots [sid, B8wp, PCode] become [B8wp, PCode] with a count of 2.
     */
    public void clearCookiesExceptPersistent() {

        int size = cache.getInt(CACHE_STORAGE_COOKIES + "_count", 0);

        int index = 0;

        // The count is dropped first and rewritten only when a cookie is kept. With nothing kept
        // it stays absent and reads as 0.
        cache.remove(CACHE_STORAGE_COOKIES + "_count");

        for (int x = 0; x < size; x++) {
            String cookieName = cache.getString(CACHE_STORAGE_COOKIES + "_name_" + x, "");

            if (cookieName.contentEquals("B8wp") || cookieName.contentEquals("PCode")) {
                // The target index never exceeds x, so copying forward only overwrites slots
                // already read. Old copies left past the new count are never reached again.
                cache.putString(CACHE_STORAGE_COOKIES + "_name_" + index, cookieName);
                cache.putString(CACHE_STORAGE_COOKIES + "_value_" + index, cache.getString(CACHE_STORAGE_COOKIES + "_value_" + x, ""));
                cache.putString(CACHE_STORAGE_COOKIES + "_domain_" + index, cache.getString(CACHE_STORAGE_COOKIES + "_domain_" + x, ""));
                cache.putString(CACHE_STORAGE_COOKIES + "_expiry_date_" + index, cache.getString(CACHE_STORAGE_COOKIES + "_expiry_date_" + x, ""));
                index++;
                cache.putInt(CACHE_STORAGE_COOKIES + "_count", index);
            } else {
                cache.remove(CACHE_STORAGE_COOKIES + "_name_" + x);
                cache.remove(CACHE_STORAGE_COOKIES + "_value_" + x);
                cache.remove(CACHE_STORAGE_COOKIES + "_domain_" + x);
                cache.remove(CACHE_STORAGE_COOKIES + "_expiry_date_" + x);
            }
        }
    }

    public void clearCustomers() {

        int size = cache.getInt(CACHE_STORAGE_CUSTOMERS + "_count", 0);

        for (int x = 0; x < size; x++) {
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_id_" + x);
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_name_" + x);
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_current_" + x);
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_type_" + x);
        }

        cache.remove(CACHE_STORAGE_CUSTOMERS + "_count");
    }

    /**
     * Old slots are removed before writing, so a shorter list leaves no stale entries past its
     * end. The count is set to the list size, and an empty list leaves 0.
     */
    public void saveCustomers(List<HashMap<String, String>> customers) {

        int counter = 0;
        int size = customers.size();

        int persistedCount = cache.getInt(CACHE_STORAGE_CUSTOMERS + "_count", 0);

        for (int x = 0; x < persistedCount; x++) {
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_id_" + x);
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_name_" + x);
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_current_" + x);
            cache.remove(CACHE_STORAGE_CUSTOMERS + "_type_" + x);
        }

        for (HashMap<String, String> customer : customers) {
            cache.putString(CACHE_STORAGE_CUSTOMERS + "_id_" + counter, customer.get("id"));
            cache.putString(CACHE_STORAGE_CUSTOMERS + "_name_" + counter, customer.get("name"));
            cache.putString(CACHE_STORAGE_CUSTOMERS + "_current_" + counter, customer.get("current"));
            cache.putString(CACHE_STORAGE_CUSTOMERS + "_type_" + counter, customer.get("type"));

            counter++;
        }

        cache.putInt(CACHE_STORAGE_CUSTOMERS + "_count", size);
    }

    /**
     * Builds fresh maps with the keys id, name, current and type. A missing slot value comes back
     * as "".
     */
    public List<HashMap<String, String>> getCustomers() {

        int size = cache.getInt(CACHE_STORAGE_CUSTOMERS + "_count", 0);

        List<HashMap<String, String>> customers = new ArrayList<>(size);

        for (int x = 0; x < size; x++) {
            // Each call builds new maps, so changing a returned map does not touch storage;
            // changes must go back through saveCustomers.
            HashMap<String, String> customer = new HashMap<>(3);

            customer.put("id", cache.getString(CACHE_STORAGE_CUSTOMERS + "_id_" + x, ""));
            customer.put("name", cache.getString(CACHE_STORAGE_CUSTOMERS + "_name_" + x, ""));
            customer.put("current", cache.getString(CACHE_STORAGE_CUSTOMERS + "_current_" + x, ""));
            customer.put("type", cache.getString(CACHE_STORAGE_CUSTOMERS + "_type_" + x, ""));

            customers.add(customer);
        }
        return customers;
    }

    /**
     * Returns the first customer whose current field is exactly "yes", or null if none is. Each
     * getCustomers() call in the loop reads the whole list from the cache again.
     */
    public HashMap<String, String> getCurrentCustomer() {
        if (getCustomers() != null && getCustomers().size() > 0) {
            for (int x = 0; x < getCustomers().size(); x++) {
                if (getCustomers().get(x).get("current").equals("yes")) {
                    return getCustomers().get(x);
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getCurrentCustomer, but returns only that customer's type value, or null when
     * no customer is marked "yes".
     */
    public String getCurrentCustomerType() {
        for (int x = 0; x < getCustomers().size(); x++) {
            if (getCustomers().get(x).get("current").equals("yes")) {
                return getCustomers().get(x).get("type");
            }
        }

        return null;
    }

    public void setAppVersion(int appVersion) {
        cache.putInt(CACHE_STORAGE_APP_VERSION, appVersion);
    }

    public int getAppVersion() {
        return cache.getInt(CACHE_STORAGE_APP_VERSION, 0);
    }

    public void setDefaultUserAgent(String userAgent) {
        cache.putString(CACHE_STORAGE_DEFAULT_USER_AGENT, userAgent);
    }

    /**
     * Clears only the first slot whose name matches and leaves cookies_count unchanged. The
     * emptied slot then reads as "" and is skipped by getCookies.
     */
    public void removeCookie(String cookieName) {

        int size = cache.getInt(CACHE_STORAGE_COOKIES + "_count", 0);

        for (int x = 0; x < size; x++) {
            String cookie = cache.getString(CACHE_STORAGE_COOKIES + "_name_" + x, "");

            if (cookie.contentEquals(cookieName)) {
                cache.remove(CACHE_STORAGE_COOKIES + "_name_" + x);
                cache.remove(CACHE_STORAGE_COOKIES + "_value_" + x);
                cache.remove(CACHE_STORAGE_COOKIES + "_domain_" + x);
                cache.remove(CACHE_STORAGE_COOKIES + "_expiry_date_" + x);

                break;
            }
        }
    }

    /**
     * Returns the value of the first slot with this exact name, or "" when there is none.
     */
    public String getCookieValue(String cookieName) {

        int size = cache.getInt(CACHE_STORAGE_COOKIES + "_count", 0);

        boolean found = false;
        String value = "";

        for (int x = 0; x < size; x++) {
            String name = cache.getString(CACHE_STORAGE_COOKIES + "_name_" + x, "");
            // value is overwritten on every pass. The found flag stops the last slot's value from
            // leaking out when no name matches.
            value = cache.getString(CACHE_STORAGE_COOKIES + "_value_" + x, "");

            if (name.contentEquals(cookieName)) {
                found = true;
                break;
            }
        }

        if (found) {
            return value;
        }
        return "";
    }

    public String getDefaultUserAgent() {
        return cache.getString(CACHE_STORAGE_DEFAULT_USER_AGENT, "");
    }

    public void setDeviceUid(String deviceUid) {
        cache.putString(CACHE_STORAGE_DEVICE_UID, deviceUid);
    }

    public String getDeviceUid() {
        return cache.getString(CACHE_STORAGE_DEVICE_UID, "");
    }

    public void setDeviceRegistrationId(String deviceRegistrationId) {
        cache.putString(CACHE_STORAGE_DEVICE_REGISTRATION_ID, deviceRegistrationId);
    }

    public String getDeviceRegistrationId() {
        return cache.getString(CACHE_STORAGE_DEVICE_REGISTRATION_ID, "");
    }

    /**
     * Stores the ids in order as a JSON array string, for example [3,1,7].
     */
    public void setGridLaying(int[] gridLaying) {
        JSONArray gridLayingArrayJson = new JSONArray();

        for (int id : gridLaying) {
            gridLayingArrayJson.put(id);
        }

        cache.putString(CACHE_STORAGE_GRID_LAYING, gridLayingArrayJson.toString());
    }

    /**
     * With nothing stored, returns a copy of the known service ids, so callers can change it
     * without touching the shared array. With a stored value, returns a fixed array of 19 ints, so
     * the stored array must hold at most 19 entries.
     */
    public int[] getGridLaying() {
        String gridLayingArrayJsonString = cache.getString(CACHE_STORAGE_GRID_LAYING, null);

        if(gridLayingArrayJsonString==null) return ServiceIdFilter.getKnownServiceIds().clone();

        int[] gridLaying = new int[19];

        JSONArray gridLayingArrayJson = null;

        try {
            gridLayingArrayJson = new JSONArray(gridLayingArrayJsonString);

            Log.d(TAG, "GET GRID LAYING: " + gridLayingArrayJson.toString());
        } catch (JSONException e) {
            // On a parse failure the array stays null, the loop below does not run, and 19 zeros
            // are returned.
            ErrorLogger.getInstance().logError(e);
        }

        for(int x = 0; x < (gridLayingArrayJson != null ? gridLayingArrayJson.length() : 0); x++) {
            // Positions past the stored length stay 0. optInt also gives 0 for an entry that is
            // not a number.
            gridLaying[x] = gridLayingArrayJson.optInt(x);
        }

        return gridLaying;
    }

    /**
     * Each Integer is unboxed, so the list must not contain null.
     */
    public void setDeletedGridLaying(List<Integer> deletedGridLaying) {

        JSONArray deletedGridLayingArrayJson = new JSONArray();

        for (Integer id : deletedGridLaying) {
            deletedGridLayingArrayJson.put((int)id);
        }

        cache.putString(CACHE_STORAGE_DELETED_GRID_LAYING, deletedGridLayingArrayJson.toString());
    }

    /**
     * Returns an empty list when nothing is stored or the stored text fails to parse.
     */
    public List<Integer> getDeletedGridLaying() {
        List<Integer> deletedGridLaying = new ArrayList<>();

        String deletedGridLayingArrayJsonString = cache.getString(CACHE_STORAGE_DELETED_GRID_LAYING, null);

        if (deletedGridLayingArrayJsonString == null) return deletedGridLaying;

        JSONArray deletedGridLayingArrayJson = null;

        try {
            deletedGridLayingArrayJson = new JSONArray(deletedGridLayingArrayJsonString);

            Log.d(TAG, "GET deleted GRID LAYING: " + deletedGridLayingArrayJson.toString());
        } catch (JSONException e) {
            ErrorLogger.getInstance().logError(e);
        }

        for (int x = 0; x < (deletedGridLayingArrayJson != null ? deletedGridLayingArrayJson.length() : 0); x++) {
            deletedGridLaying.add(deletedGridLayingArrayJson.optInt(x));
        }

        return deletedGridLaying;
    }

    public void setNextPendingIbsAction(int actionIndex) {
        cache.putInt(CACHE_STORAGE_NEXT_PENDING_IBS_ACTION, actionIndex);
    }

    public int getNextPendingIbsAction() {
        // -1 is what a caller sees when no action index was ever saved.
        return cache.getInt(CACHE_STORAGE_NEXT_PENDING_IBS_ACTION, -1);
    }

    public void setNotificationId(int notificationId) {
        cache.putInt(CACHE_STORAGE_NOTIFICATION_ID, notificationId);
    }

    public int getNotificationId() {
        return cache.getInt(CACHE_STORAGE_NOTIFICATION_ID, 0);
    }

    public void setWidgetRequestCode(int widgetRequestCode) {
        cache.putInt(CACHE_STORAGE_WIDGET_REQUEST_CODE, widgetRequestCode);
    }

    public int getWidgetRequestCode() {
        return cache.getInt(CACHE_STORAGE_WIDGET_REQUEST_CODE, 0);
    }

    public void setWidgetUnlockTime(int unlockTime) {
        cache.putInt(CACHE_STORAGE_WIDGET_UNLOCK_TIME, unlockTime);
    }

    public int getWidgetUnlockTime() {
        // When unset, falls back to the integer resource bank_activity_auto_minimize_time, read on
        // each call.
        return cache.getInt(CACHE_STORAGE_WIDGET_UNLOCK_TIME, AppContext.getInstance().getResources().getInteger(R.integer.bank_activity_auto_minimize_time));
    }

    public void setLastCheckedPlayStoreUpdateVersion(int playStoreUpdateVersion) {
        prefs.edit().putInt(PREF_STORAGE_LAST_CHECKED_PLAY_STORE_UPDATE_VERSION, playStoreUpdateVersion).apply();
    }

    public int getLastCheckedPlayStoreUpdateVersion() {
        return prefs.getInt(PREF_STORAGE_LAST_CHECKED_PLAY_STORE_UPDATE_VERSION, 0);
    }

    public void setLastCheckedHuaweiVersionCode(String versionCode) {
        prefs.edit().putString(PREF_STORAGE_LAST_CHECKED_HUAWEI_UPDATE_VERSION_CODE, versionCode).apply();
    }

    public String getLastCheckedHuaweiVersionCode() {
        return prefs.getString(PREF_STORAGE_LAST_CHECKED_HUAWEI_UPDATE_VERSION_CODE, "");
    }

    public void setGcmTokenSent(boolean tokenSent) {
        prefs.edit().putBoolean(PREF_STORAGE_GCM_TOKEN_SENT, tokenSent).apply();
    }

    public boolean getGcmTokenSent() {
        return prefs.getBoolean(PREF_STORAGE_GCM_TOKEN_SENT, false);
    }

    public void setPushSettingsSent(boolean settingsSent) {
        prefs.edit().putBoolean(PREF_STORAGE_PUSH_SETTINGS_SENT, settingsSent).apply();
    }

    public boolean isPushSettingsSent() {
        return prefs.getBoolean(PREF_STORAGE_PUSH_SETTINGS_SENT, false);
    }

    public void setFirstTimeActivate(boolean firsTime) {
        prefs.edit().putBoolean(PREF_STORAGE_FIRST_TIME_ACTIVATE, firsTime).apply();
    }

    public boolean getFirstTimeActivate() {
        // Defaults to true, so a fresh install reads as a first activation until it is set to
        // false.
        return prefs.getBoolean(PREF_STORAGE_FIRST_TIME_ACTIVATE, true);
    }

    public void setReceiveImportantMessages(boolean receive) {
        // These three message settings use literal keys rather than PREF_* constants and default
        // to true when never set.
        prefs.edit().putBoolean("receive_important_messages", receive).apply();
    }

    public boolean getReceiveImportantMessages() {
        return prefs.getBoolean("receive_important_messages", true);
    }

    public void setReceiveSpecialMessages(boolean receive) {
        prefs.edit().putBoolean("receive_special_messages", receive).apply();
    }

    public boolean getReceiveSpecialMessages() {
        return prefs.getBoolean("receive_special_messages", true);
    }

    public void setReceiveProductsMessages(boolean receive) {
        prefs.edit().putBoolean("receive_products_messages", receive).apply();
    }

    public boolean getReceiveProductsMessages() {
        return prefs.getBoolean("receive_products_messages", true);
    }

    public void setQuickBalanceViewState(int state) {
        prefs.edit().putInt(PREF_STORAGE_QUICK_BALANCE_VIEW_STATE, state).apply();
    }

    public int getQuickBalanceViewState() {
        return prefs.getInt(PREF_STORAGE_QUICK_BALANCE_VIEW_STATE, 0);
    }

    public void setCurrentUserLanguage(String language) {
        prefs.edit().putString(PREF_STORAGE_CURRENT_USER_LANGUAGE, language).apply();
    }

    public String getCurrentUserLanguage() {
        return prefs.getString(PREF_STORAGE_CURRENT_USER_LANGUAGE, "");
    }

    /**
     * The short form is the first two characters, for example "lt_LT" gives "lt". A stored
     * language shorter than two characters, including the "" returned when unset, makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public String getCurrentLanguageCode(boolean isShort) {
        if (isShort) {
            return getCurrentUserLanguage().substring(0, 2);
        } else {
            return getCurrentUserLanguage();
        }
    }

    public void setMessagesFromBankCount(int count) {
        prefs.edit().putInt(PREF_STORAGE_MESSAGES_FROM_BANK_COUNT, count).apply();
    }

    public int getMessagesFromBankCount() {
        return prefs.getInt(PREF_STORAGE_MESSAGES_FROM_BANK_COUNT, 0);
    }

    public void setBackgroundTaskMapsInProgress(boolean inProgress) {
        prefs.edit().putBoolean(PREF_STORAGE_BACKGROUND_TASK_MAPS_IN_PROGRESS, inProgress).apply();
    }

    public boolean getBackgroundTaskMapsInProgress() {
        return prefs.getBoolean(PREF_STORAGE_BACKGROUND_TASK_MAPS_IN_PROGRESS, false);
    }

    public void setBackgroundTaskCurrenciesInProgress(boolean inProgress) {
        prefs.edit().putBoolean(PREF_STORAGE_BACKGROUND_TASK_CURRENCIES_IN_PROGRESS, inProgress).apply();
    }

    public boolean getBackgroundTaskCurrenciesInProgress() {
        return prefs.getBoolean(PREF_STORAGE_BACKGROUND_TASK_CURRENCIES_IN_PROGRESS, false);
    }

    public void setMapsLastUpdateDate(String date) {
        prefs.edit().putString(PREF_STORAGE_MAPS_LAST_UPDATE_DATE, date).apply();
    }

    public String getMapsLastUpdateDate() {
        return prefs.getString(PREF_STORAGE_MAPS_LAST_UPDATE_DATE, "");
    }

    public void setMapsLastUpdateCheckDate(String date) {
        prefs.edit().putString(PREF_STORAGE_MAPS_LAST_UPDATE_CHECK_DATE, date).apply();
    }

    public String getMapsLastUpdateCheckDate() {
        return prefs.getString(PREF_STORAGE_MAPS_LAST_UPDATE_CHECK_DATE, "");
    }

    public void setMapsLastUpdateFailed(boolean lastUpdateFailed) {
        prefs.edit().putBoolean(PREF_STORAGE_MAPS_LAST_UPDATE_FAILED, lastUpdateFailed).apply();
    }

    public boolean getMapsLastUpdateFailed() {
        return prefs.getBoolean(PREF_STORAGE_MAPS_LAST_UPDATE_FAILED, false);
    }

    public void setMapsFilterShowWorkingNow(boolean value) {
        prefs.edit().putBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_WORKING_NOW, value).apply();
    }

    public boolean getMapsFilterShowWorkingNow() {
        return prefs.getBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_WORKING_NOW, false);
    }

    public void setMapsFilterShowAtm(boolean value) {
        prefs.edit().putBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_ATM, value).apply();
    }

    public boolean getMapsFilterShowAtm() {
        return prefs.getBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_ATM, true);
    }

    public void setMapsFilterShowBranch(boolean value) {
        prefs.edit().putBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_BRANCH, value).apply();
    }

    public boolean getMapsFilterShowBranch() {
        return prefs.getBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_BRANCH, true);
    }

    public void setMapsFilterShowDeposit(boolean value) {
        prefs.edit().putBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_DEPOSIT, value).apply();
    }

    public boolean getMapsFilterShowDeposit() {
        return prefs.getBoolean(PREF_STORAGE_MAPS_FILTER_SHOW_DEPOSIT, true);
    }

    /**
     * The Boolean is unboxed by putBoolean, so null throws a NullPointerException. The same holds
     * for the other Boolean and Integer setters below.
     */
    public void setFingerprintEnabled(Boolean value) {
        prefs.edit().putBoolean(PREF_STORAGE_FINGERPRINT_ENABLED, value).apply();
    }

    public boolean getFingerprintEnabled() {
        // Defaults to true when the setting was never written.
        return prefs.getBoolean(PREF_STORAGE_FINGERPRINT_ENABLED, true);
    }

    public void setWidgetState(int state) {
        // Uses commit(), which writes to disk on the calling thread before returning, unlike the
        // apply() calls elsewhere.
        prefs.edit().putInt(PREF_STORAGE_WIDGET_STATE, state).commit();
    }

    public int getWidgetState() {
        return prefs.getInt(PREF_STORAGE_WIDGET_STATE, 0);
    }

    public void setCurrenciesValuesLastUpdateDate(String date) {
        prefs.edit().putString(PREF_STORAGE_CURRENCIES_VALUES_LAST_UPDATE_DATE, date).apply();
    }

    public String getCurrenciesValuesLastUpdateDate() {
        return prefs.getString(PREF_STORAGE_CURRENCIES_VALUES_LAST_UPDATE_DATE, "");
    }

    public void setCurrenciesInfoLastUpdateDate(String date) {
        prefs.edit().putString(PREF_STORAGE_CURRENCIES_INFO_LAST_UPDATE_DATE, date).apply();
    }

    public String getCurrenciesInfoLastUpdateDate() {
        return prefs.getString(PREF_STORAGE_CURRENCIES_INFO_LAST_UPDATE_DATE, "");
    }

    public void setWasEnablePushNotificationsPrompted(boolean wasPrompted) {
        prefs.edit().putBoolean(PREF_WAS_ENABLE_PUSH_NOTIFICATIONS_PROMPTED, wasPrompted).apply();
    }

    public boolean getWasEnablePushNotificationsPrompted() {
        return prefs.getBoolean(PREF_WAS_ENABLE_PUSH_NOTIFICATIONS_PROMPTED, false);
    }

    public void setShouldCheckStateInPinActivity(boolean checkState) {
        prefs.edit().putBoolean(PREF_SHOULD_CHECK_STATE_IN_PIN_ACTIVITY, checkState).apply();
    }

    public boolean getShouldCheckStateInPinActivity() {
        return prefs.getBoolean(PREF_SHOULD_CHECK_STATE_IN_PIN_ACTIVITY, false);
    }

    public void setShouldShowQbAfterLogin(boolean showQb) {
        prefs.edit().putBoolean(PREF_SHOULD_SHOW_QB_AFTER_LOGIN, showQb).apply();
    }

    public boolean getShouldShowQbAfterLogin() {
        return prefs.getBoolean(PREF_SHOULD_SHOW_QB_AFTER_LOGIN, false);
    }

    public int getUserElStatus() {
        return prefs.getInt(PREF_EL_USER_STATUS, 0);
    }

    public void setUserElStatus(int elStatus) {
        prefs.edit().putInt(PREF_EL_USER_STATUS, elStatus).apply();
    }

    public boolean getSkipPinCodeRequirement() {
        return prefs.getBoolean(PREF_SKIP_PIN_CODE_REQUIREMENT, false);
    }

    /**
     * SkipPinCodeEnabler's hook simply stores true for the skip-PIN flag.
     */
    @Override
    public void enableSkipPinCode() {
        setSkipPinCodeRequirement(true);
    }

    public void setSkipPinCodeRequirement(boolean skipPinCode) {
        prefs.edit().putBoolean(PREF_SKIP_PIN_CODE_REQUIREMENT, skipPinCode).apply();
    }
    
    /**
     * The stored int is boxed, so this never returns null; it returns 0 when unset.
     */
    public Integer getTimesAuthenticatedUsingEl() {
        return prefs.getInt(PREF_TIMES_AUTHENTICATED_USING_EL, 0);
    }

    public void setTimesAuthenticatedUsingEl(Integer times) {
        prefs.edit().putInt(PREF_TIMES_AUTHENTICATED_USING_EL, times).apply();
    }

    public boolean getTutorialSeen() {
        return prefs.getBoolean(PREF_TUTORIAL_SEEN, false);
    }

    public void setTutorialSeen(Boolean tutorialSeen) {
        prefs.edit().putBoolean(PREF_TUTORIAL_SEEN, tutorialSeen).apply();
    }

    public Boolean getWalletsTutorialSeen() {
        return prefs.getBoolean(PREF_WALLETS_TUTORIAL_SEEN, false);
    }

    public void setWalletsTutorialSeen(Boolean walletsTutorialSeen) {
        prefs.edit().putBoolean(PREF_WALLETS_TUTORIAL_SEEN, walletsTutorialSeen).apply();
    }

    public Boolean getWalletsPilotModeEnabled() {
        return prefs.getBoolean(PREF_WALLETS_PILOT_MODE_ENABLED, false);
    }

    public void setWalletsPilotModeEnabled(Boolean walletsPilotModeEnabled) {
        prefs.edit().putBoolean(PREF_WALLETS_PILOT_MODE_ENABLED, walletsPilotModeEnabled).apply();
    }

    /**
     * Stores the current local wall-clock time as ISO_LOCAL_DATE_TIME text, which carries no zone
     * or offset. Any failure is logged and leaves the previous value in place.
     */
    public void recordSuspendTimestamp() {
        try {
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            prefs.edit().putString(PREF_STORAGE_LAST_SUSPEND_TIMESTAMP, timestamp).apply();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    /**
     * Returns true when the stored time plus 120 seconds is strictly before now. Example: stored
     * 10:00:00 gives false at 10:01:59 and true at 10:02:01. With no timestamp, "" fails to parse,
     * the error is logged and true is returned.
     */
    public boolean isSuspendTimeoutElapsed() {
        String timestamp = prefs.getString(PREF_STORAGE_LAST_SUSPEND_TIMESTAMP, "");
        try {
            LocalDateTime dateTime = LocalDateTime.parse(timestamp, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            return dateTime.plusSeconds(SUSPEND_TIMEOUT_SECONDS).isBefore(LocalDateTime.now());
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return true;
        }
    }
}
