package lt.lanlelin.luminor.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.requests.ApiRequest;
import lt.lanlelin.luminor.requests.RequestManager;

/**
 * The device's part in the push tests: WorkManager started as the app's startup provider would
 * start it, and what the stand-in's push host has recorded (GET /stored), read through the app's
 * request layer.
 */
final class PushHost {

    /**
     * A fresh WorkManager for this test's application, with an in-memory work database. A device
     * names the app's process after its package; Robolectric leaves the name null, and WorkManager
     * then runs nothing here.
     */
    static void startWorkManager() {
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    static JSONObject stored() throws Exception {
        RequestManager manager = AppContext.getInstance().getRequestManager();
        long id = manager.sendRequest(new ApiRequest("https://cnm.bank.example/stored", true));
        for (int i = 0; i < 200 && !manager.isCompleted(id); i++) {
            Thread.sleep(50);
        }
        JSONObject stored = new JSONObject(manager.getResponseBody(id));
        manager.releaseRequest(id);
        return stored;
    }

    /** The statistics rows of one push, as "type" or "type/buttonId/buttonTitle". */
    static List<String> statistics(String pushId) throws Exception {
        List<String> rows = new ArrayList<>();
        JSONArray all = stored().getJSONArray("statistics");
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (row.getString("pushId").equals(pushId)) {
                rows.add(row.has("buttonId") ? row.getString("type") + "/" + row.getString("buttonId") + "/"
                        + row.getString("buttonTitle") : row.getString("type"));
            }
        }
        return rows;
    }

    /** Waits, running the main looper, until the push has that many statistics rows. */
    static List<String> awaitStatistics(String pushId, int count) throws Exception {
        List<String> rows = statistics(pushId);
        for (int i = 0; i < 100 && rows.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            rows = statistics(pushId);
        }
        return rows;
    }
}
