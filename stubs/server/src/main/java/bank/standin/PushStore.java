package bank.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * cnm.bank.example: push categories and push statistics, kept in memory. The app posts JSON
 * (Content-Type application/vnd.*+json) or a form; GET /stored lists what was kept.
 */
final class PushStore {
    private final Map<String, Map<String, Object>> categories = new LinkedHashMap<>();
    private final List<Map<String, Object>> statistics = new ArrayList<>();

    void register(BankStandIn.Router r) {
        r.add("POST", "/savePushCategories", this::saveCategories);
        r.add("POST", "/saveStatistics", this::saveStatistics);
        r.add("GET", "/stored", this::stored);
    }

    private static String flag(String v) {
        return v.equals("1") || v.equals("true") ? "1" : v.equals("0") || v.equals("false") ? "0" : null;
    }

    private synchronized void saveCategories(Req q) throws IOException {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : new String[] {"important", "products", "special"}) {
            String f = flag(q.p(k));
            if (f == null) {
                q.json(400, Map.of("saved", false, "message", k + " must be 1 or 0"));
                return;
            }
            row.put(k, f);
        }
        if (q.p("deviceId").isEmpty()) {
            q.json(400, Map.of("saved", false, "message", "deviceId is missing"));
            return;
        }
        row.put("deviceId", q.p("deviceId"));
        row.put("saved", Data.stamp(java.time.LocalDateTime.now().withNano(0)));
        categories.put(q.p("deviceId"), row);
        q.json(200, Map.of("saved", true));
    }

    private synchronized void saveStatistics(Req q) throws IOException {
        if (q.p("pushId").isEmpty() || !q.p("type").matches("\\d+")) {
            q.json(400, Map.of("saved", false, "message", "pushId and a numeric type are required"));
            return;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : new String[] {"pushId", "type", "date", "deviceId", "applicationVersion", "buttonId", "buttonTitle"}) {
            if (q.params.containsKey(k)) row.put(k, q.p(k));
        }
        statistics.add(row);
        q.json(200, Map.of("saved", true, "count", statistics.size()));
    }

    private synchronized void stored(Req q) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("pushCategories", new ArrayList<>(categories.values()));
        all.put("statistics", statistics);
        q.json(200, all);
    }
}
