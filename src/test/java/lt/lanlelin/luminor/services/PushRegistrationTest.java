/*
 * Covers push registration for a device using ServiceHcmListener. onNewToken stores the token in
 * AppUserSettings as not yet sent. UpdatePushRegistrationRequest then sends it through
 * RequestManager. Marking the app logged in starts ServiceSendPushSettings, which
 * runSettingsService runs until it stops itself. The categories it sent are then read back through
 * PushHost.stored. runSettingsService takes the next started service, so no other service may be
 * started between the login and that call.
 */
package lt.lanlelin.luminor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.requests.UpdatePushRegistrationRequest;

/**
 * The push token of a device without Google services, sent after the login with the registration
 * request, and the categories that the login's settings service sends to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /**
     * The settings singleton that the services and requests read and update.
     */
    private final AppUserSettings settings = AppUserSettings.getInstance();

    /** Runs the settings service that the login started, until it has its answer. */
    private ServiceController<ServiceSendPushSettings> runSettingsService() throws Exception {
        // Asserts that the next started service is the settings service, then runs its start
        // command. It polls up to 100 times 50 ms for stopSelf, idling the main looper between
        // checks so callbacks posted to it can run.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceSendPushSettings.class.getName(), started.getComponent().getClassName());
        ServiceController<ServiceSendPushSettings> service =
                Robolectric.buildService(ServiceSendPushSettings.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void firstLoginSendsTheRegistrationAndTheCategories() throws Exception {
        // A new token is stored as the registration id and marked as not yet sent.
        Robolectric.buildService(ServiceHcmListener.class).create().get().onNewToken("hms-token-1");
        assertEquals("hms-token-1", settings.getDeviceRegistrationId());
        assertFalse(settings.getGcmTokenSent());

        settings.setDeviceUid("dev-active");
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(new UpdatePushRegistrationRequest(RuntimeEnvironment.getApplication()));
        for (int i = 0; i < 200 && !manager.isCompleted(id); i++) {
            Thread.sleep(50);
        }
        assertEquals(200, manager.getResponseCode(id));
        // The response body contains deviceOS HUAWEI.
        assertTrue(manager.getResponseBody(id).contains("<deviceOS>HUAWEI</deviceOS>"));

        // Special messages are switched off before login so that the category row shows them as
        // "0"; setLoggedIn(true) is what starts the settings service.
        settings.setReceiveSpecialMessages(false);
        AppContext.getInstance().setLoggedIn(true);
        runSettingsService();
        assertTrue(settings.isPushSettingsSent());
        JSONArray categories = PushHost.stored().getJSONArray("pushCategories");
        JSONObject row = null;
        // Scans every stored category row for this token; the last match wins. If none matches,
        // row stays null and the next line throws.
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("deviceId").equals("hms-token-1")) {
                row = categories.getJSONObject(i);
            }
        }
        // The categories are stored as the strings "1" and "0", not as booleans.
        assertEquals("1", row.getString("important"));
        assertEquals("0", row.getString("special"));
    }

    @Test
    public void refusedCategoriesStayUnsent() throws Exception {
        // An empty registration id with the sent flag cleared. The service is started directly and
        // the server refuses it, so the flag must stay false.
        settings.setDeviceRegistrationId("");
        settings.setPushSettingsSent(false);
        AppContext.getInstance().startService(new Intent(AppContext.getInstance(), ServiceSendPushSettings.class));
        runSettingsService();
        assertFalse(settings.isPushSettingsSent());
    }
}
