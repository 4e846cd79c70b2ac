package lt.lanlelin.luminor.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.objects.applications.datafromxml.ApplicationSettings;
import lt.lanlelin.luminor.xmlparsers.XmlResponseParser;
import model.LoanApplication;
import model.ResponseStatus;

/**
 * The app's request classes against the stand-in bank server, which the build starts on this
 * machine; the JVM settings point the bank's hosts at it.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    private final RequestManager manager = AppContext.getInstance().getRequestManager();
    private final XmlResponseParser parser = new XmlResponseParser();

    private long sendAndWait(ApiRequest request) throws InterruptedException {
        long id = manager.sendRequest(request);
        for (int i = 0; i < 200 && !manager.isCompleted(id); i++) {
            Thread.sleep(50);
        }
        assertTrue(manager.isCompleted(id));
        return id;
    }

    private String text(long id, String parent, String child) {
        Document document = parser.parse(manager.getResponseBody(id));
        return parser.getElementText((Element) document.getElementsByTagName(parent).item(0), child);
    }

    @Test
    public void deviceLogsInAndReadsItsCustomersAndBalance() throws Exception {
        final List<Long> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppContext.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1));
            }
        }, new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));
        AppUserSettings.getInstance().setDeviceUid("dev-active");

        long status = sendAndWait(new CheckStatusRequest());
        assertEquals(200, manager.getResponseCode(status));
        assertEquals("Activated", text(status, "easyLoginDevice", "status"));
        // isCompleted turns true just before the broadcast is posted
        for (int i = 0; i < 100 && completed.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(status), completed);
        manager.releaseRequest(status);
        manager.releaseRequest(status);
        assertNull(manager.getResponseBody(status));

        long wrong = sendAndWait(new CheckPinRequest("dev-active", "0000", ""));
        assertEquals("NotAuthenticated", text(wrong, "easyLoginAuthenticationResult", "status"));
        long login = sendAndWait(new CheckPinRequest("dev-active", "1234", ""));
        assertEquals("Authenticated", text(login, "easyLoginAuthenticationResult", "status"));

        long customers = sendAndWait(new GetCustomersRequest());
        assertEquals(200, manager.getResponseCode(customers));
        Document document = parser.parse(manager.getResponseBody(customers));
        assertEquals(3, document.getElementsByTagName("customer").getLength());

        long balance = sendAndWait(new GetQuickBalanceRequest());
        assertEquals("1523.45", text(balance, "quickBalance", "balance"));
        assertEquals("", text(balance, "quickBalance", "missing"));
    }

    @Test
    public void refusalsFailuresAndNonXmlBodies() throws Exception {
        AppUserSettings.getInstance().setDeviceUid("dev-new");
        long customers = sendAndWait(new GetCustomersRequest());
        assertEquals(401, manager.getResponseCode(customers));

        long unreachable = sendAndWait(new ApiRequest("https://nowhere.invalid/api", true));
        assertEquals(-1, manager.getResponseCode(unreachable));

        long json = sendAndWait(new ApiRequest("https://www.bank.example/api/pilotsettings", true));
        assertEquals(200, manager.getResponseCode(json));
        assertNull(parser.parse(manager.getResponseBody(json)));
        assertNull(parser.parse(""));
    }

    @Test
    public void apiClientReadsJsonAndXmlDocuments() throws Exception {
        assertFalse(ApiClient.getService().getPilotSettings().execute().body().getPilotEnabled());
        AppUserSettings.getInstance().setCurrentUserLanguage("en_US");
        ApplicationSettings settings = ApiClient.getService().getApplicationSettings().execute().body();
        assertEquals("Consumer credit", settings.getApplications().getConsumerCredit().getName().getValueByCurrentLanguage(false));
        assertTrue(ApiClient.getService().getType20ApplicationData().execute().body().getMessages().getMessages().size() >= 6);

        LoanApplication incomplete = new LoanApplication("", 0, 0, 0, 0, "", false, false, "", "", "", false,
                "", 0, "", "consumer_credit", "");
        ResponseStatus refused = ApiClient.getService().submitApplication("application/json", incomplete).execute().body();
        assertFalse(refused.isStatus());
    }
}
