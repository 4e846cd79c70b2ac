/*
 * Serves as the Android application object and a process-wide hub, reached through the static
 * instance set in onCreate. It holds session flags such as login, permissions, offline mode and
 * pending sync, which other code sets and reads through plain accessors. As its own activity
 * lifecycle listener, it tracks whether any activity is resumed and whether MainActivity is paused
 * or stopped. It also resolves the app language for server codes and localized strings, builds a
 * device label, checks permissions and connectivity, and posts request-completion broadcasts in
 * process. onCreate must run before getInstance, getStorage or the broadcast helper return usable
 * objects.
 */
package lt.lanlelin.luminor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.user.AppUserSettings;
import app.user.BuildConfig;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.SecurePreferences;
import lt.lanlelin.luminor.utils.WebUtils;

public class AppContext extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppContext";
    private static final boolean DEBUG_MODE = false;
    /**
     * Assigned in onCreate, so any caller running before the application is created gets null from
     * getInstance.
     */
    private static AppContext instance;
    /**
     * Static so it can be set and read without an instance; in this class only setInForeground
     * writes it.
     */
    private static boolean inForeground = false;
    public static final Object LOCK = new Object();

    private SecurePreferences securePreferences;
    private LocalBroadcastManager broadcastManager;
    private RequestManager requestManager = null;
    private Activity currentActivity = null;
    private boolean visible = true;
    private boolean pendingSync = false;
    /**
     * activeCount counts finished requests toward targetCount in onRequestFinished, and both start
     * at zero.
     */
    private int activeCount = 0;
    private int targetCount = 0;
    private int retryCount = 0;
    /**
     * mainPaused and mainStopped start true and change only in lifecycle callbacks for
     * MainActivity, so they read as paused and stopped before it first starts.
     */
    private boolean mainPaused = true;
    private boolean mainStopped = true;

    private boolean keepAlive = false;
    private boolean loggedIn = false;
    private boolean pendingLogin = false;
    private boolean resumed = false;
    private boolean needsUpdate = false;
    private boolean permissionsGranted = false;
    private boolean offlineMode = false;
    private boolean notificationsEnabled = false;
    private boolean locationEnabled = false;

    /**
     * Stays the string "0" until setCountryCode is called.
     */
    private String countryCode = "0";
    private String userName = "";

    public static void setInForeground(boolean en) {
        inForeground = en;
    }

    /**
     * Asks Google Play services to install or update the platform security provider; a repairable
     * or missing Play services error is only logged, so startup carries on.
     */
    private void initSecurityProvider() {

        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static boolean isInForeground() { return inForeground; }

    private boolean checkPermission(String permission) {
        return (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Posts one request's completion to in-process receivers through LocalBroadcastManager with
     * the id as a long extra; it relies on broadcastManager having been set in onCreate.
     */
    public void sendRequestCompletedBroadcast(long requestId){

        Log.d(TAG, "sendLocalBroadcast: ");
        Intent i = new Intent("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction");
        i.putExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", requestId);
        broadcastManager.sendBroadcast(i);
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.loggedIn = isLoggedIn;

        // Push settings are sent only on login and only when a device registration id has been
        // stored; logging out never sends them.
        if (isLoggedIn && !AppUserSettings.getInstance().getDeviceRegistrationId().equals("")) {
            WebUtils.sendPushSettingsIfNeeded(this);
        }
    }

    public void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    public void setCountryCode(String code) {
        this.countryCode = code;
    }

    public void setPermissionsGranted(boolean granted) {
        this.permissionsGranted = granted;
    }

    public void setVisible(boolean en) {
       this.visible = en;
    }

    public void setPendingSync(boolean en) {
        this.pendingSync = en;
    }

    public void setActiveCount(int count) {
        this.activeCount = count;
    }

    // NEEDS UPDATE FLAG

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    // PENDING LOGIN FLAG

    public void setPendingLogin(Boolean pending) {
        this.pendingLogin = pending;
    }

    public void setOfflineMode(boolean en) {
        this.offlineMode = en;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public boolean isPendingLogin() {
        return pendingLogin;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Checks each required runtime permission in turn and returns false at the first one missing;
     * a false result leaves permissionsGranted as it was, while success sets it true.
     */
    public boolean checkRequiredPermissions() {

        if (!checkPermission(Manifest.permission.GET_ACCOUNTS))
            return false;

        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            return false;

        // The phone permission depends on API level: up to Q (29) READ_PHONE_STATE is required,
        // above Q READ_PHONE_NUMBERS, and from 33 POST_NOTIFICATIONS as well.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !checkPermission(Manifest.permission.READ_PHONE_STATE))
            return false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !checkPermission(Manifest.permission.READ_PHONE_NUMBERS))
            return false;

        if (Build.VERSION.SDK_INT >= 33 &&
                !checkPermission(Manifest.permission.POST_NOTIFICATIONS))
            return false;

        setPermissionsGranted(true);
        return true;
    }

    public boolean isPermissionsGranted() { return permissionsGranted; }

    public boolean hasPermission(String permission) {
        return (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUserName() {
        return userName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLanguageCode() {
        // Uses the user's saved language when it can be read, else the first system locale; any
        // exception from the settings is swallowed and treated as no choice.
        String locale = null;
        try {
            locale = AppUserSettings.getInstance().getCurrentLanguageCode(true);
        } catch (Exception e){
        }

        if (locale == null || locale.length() == 0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locale = getResources().getConfiguration().getLocales().get(0).toString();
            else
                locale = getResources().getConfiguration().locale.toString();
        }

        // Maps to server codes by prefix: lt_LT gives LIT, en_US gives ENG, and anything else,
        // such as de_DE, also falls back to LIT.
        if (locale.startsWith("lt") || locale.startsWith("LT")) {
            return "LIT";
        } else if (locale.startsWith("en") || locale.startsWith("EN")) {
            return "ENG";
        } else {
            return "LIT";
        }
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.getInstance().logError(e);
            // A return of 0 means the package info could not be read.
            return 0;
        }
    }

    public String getDeviceName() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        String deviceName = null;

        try {
            // With no Bluetooth the default adapter is null, so this call throws, the exception is
            // swallowed and control reaches the fallback below.
            deviceName = myDevice.getName();
        } catch (Exception e){
        }

        // Fall back to manufacturer and model when the adapter gives no name
        if (deviceName == null || deviceName.contentEquals("")) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the manufacturer when the model string already starts with it.
            if (model.startsWith(manufacturer))
                deviceName = WebUtils.capitalize(model);
            else
                deviceName = WebUtils.capitalize(manufacturer)+" "+model;
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        String formattedDate = df.format(c.getTime());

        // The label is the current local time in yyyy.MM.dd HH:mm form, then a space, then the
        // trimmed device name.
        return formattedDate+" "+deviceName.trim();
    }

    public SecurePreferences getStorage() {
        return securePreferences;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getLocalizedText(int stringResourceId ){
        // Unlike getLanguageCode, the fallback keeps only the language part, so a system locale of
        // lt_LT yields lt, which getTextForLocale turns into a Locale.
        String locale = null;
        try {
            locale = AppUserSettings.getInstance().getCurrentLanguageCode(true);
        } catch (Exception e){
        }

        if (locale == null || locale.length() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locale = getResources().getConfiguration().getLocales().get(0).getLanguage();
            else
                locale = getResources().getConfiguration().locale.getLanguage();
        }
        return getTextForLocale(stringResourceId, locale);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // mainStopped is set on destroy as well as in onActivityStopped.
        if (activity instanceof MainActivity)
            mainStopped = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity)
            mainPaused = true;
        // resumed follows whichever activity moved last; since Android pauses the old activity
        // before resuming the next one, it reads true while any activity is in front.
        resumed = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity)
            mainPaused = false;
        resumed = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof MainActivity)
            mainStopped = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof MainActivity)
            mainStopped = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance must be set before the LocalBroadcastManager line, which reads it through
        // getInstance; in the reverse order that call would receive null.
        instance = this;
        // All secure storage is backed by this private shared preferences file, and getStorage
        // hands out this wrapper.
        securePreferences = new SecurePreferences(getSharedPreferences("dnb_app_user_encrypted", MODE_PRIVATE));
        visible = true;
        pendingSync = false;
        setActiveCount(0);
        // Registering this object is what lets the lifecycle callbacks above update resumed,
        // mainPaused and mainStopped.
        registerActivityLifecycleCallbacks(this);
        broadcastManager = LocalBroadcastManager.getInstance(AppContext.getInstance());
        BuildConfig.CONFIG_FLAG.booleanValue();
        initSecurityProvider();
    }

    public String getTextForLocale(int stringResourceId, String langCode) {
        // Copies the current configuration so the app's own resources keep their locale; only the
        // derived context uses the requested one.
        Configuration conf = new Configuration(getResources().getConfiguration());
        conf.setLocale(new Locale(langCode));
        Context localizedContext = createConfigurationContext(conf);
        return localizedContext.getText(stringResourceId).toString();
    }

    public RequestManager getRequestManager() {
        // Created on first use and reused by every later call.
        if (requestManager == null)
            requestManager = new RequestManager();
        return requestManager;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    /**
     * Counts one finished request; when the count equals targetCount, the visible and pending-sync
     * flags are cleared and the count restarts at zero for the next batch.
     */
    public void onRequestFinished() {
        activeCount++;
        if (activeCount==targetCount) {
            setVisible(false);
            setPendingSync(false);
            setActiveCount(0);
        }
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isMainStopped() {
        return mainStopped;
    }

    public boolean isMainPaused() {
        return mainPaused;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is both connected and available; with no
        // active network the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

}
