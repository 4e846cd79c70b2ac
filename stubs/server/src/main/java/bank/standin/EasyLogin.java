package bank.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * The easy-login API (H1-H10 of the notes), the activation and settings pages and the pilot
 * settings, over devices.xml and settings.xml. A session is the value of the cookie
 * easyLoginSessionToken set on login; a request without that cookie is matched to a live session
 * by its deviceUid.
 */
final class EasyLogin {
    static final String COOKIE = "easyLoginSessionToken";
    /** The web screens send the same token under this name. */
    static final String WEB_COOKIE = "dnb_session_token";
    /** The easy-login settings page (Endpoints.EASY_LOGIN_SETTINGS_URL). */
    static final String SETTINGS = "/mobile/settings/easyloginsettings";

    static final class Customer {
        String id, name, type, currency;
        BigDecimal balance;
    }

    static final class Device {
        String uid, status, pin, name = "", registrationId = "", os = "";
        int wrongPins;
        boolean amlFilled;
        String currentId = "";
        List<Customer> customers = new ArrayList<>();
    }

    static final class Session {
        String token, uid;
        long lastUsed;
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Element newDevice;
    private final long sessionMillis;
    private final int maxWrongPins;
    private final boolean pilotEnabled;
    private final SecureRandom random = new SecureRandom();

    EasyLogin(Path dataDir) {
        Element settings = Data.load(dataDir, "settings.xml");
        sessionMillis = Long.parseLong(Data.a(settings, "sessionMinutes", "10")) * 60_000L;
        maxWrongPins = Integer.parseInt(Data.a(settings, "maxWrongPins", "3"));
        pilotEnabled = Boolean.parseBoolean(Data.a(settings, "pilotEnabled", "false"));
        Element root = Data.load(dataDir, "devices.xml");
        newDevice = Data.kid(root, "newDevice");
        for (Element e : Data.kids(root, "device")) {
            Device d = new Device();
            d.uid = e.getAttribute("uid");
            d.status = Data.a(e, "status", "NotActivated");
            d.pin = Data.a(e, "pin");
            d.wrongPins = Integer.parseInt(Data.a(e, "wrongPins", "0"));
            d.amlFilled = "filled".equals(Data.a(e, "aml"));
            addCustomers(d, e);
            devices.put(d.uid, d);
        }
        for (Element e : Data.kids(root, "session")) {
            Session s = new Session();
            s.uid = e.getAttribute("device");
            s.token = e.getAttribute("token");
            s.lastUsed = System.currentTimeMillis();
            sessions.put(s.token, s);
        }
    }

    private static void addCustomers(Device d, Element from) {
        for (Element c : Data.kids(from, "customer")) {
            Customer k = new Customer();
            k.id = c.getAttribute("id");
            k.name = c.getAttribute("name");
            k.type = Data.a(c, "type", "P");
            k.balance = new BigDecimal(Data.a(c, "balance", "0"));
            k.currency = Data.a(c, "currency", "EUR");
            d.customers.add(k);
            if ("yes".equals(c.getAttribute("current")) || d.currentId.isEmpty()) d.currentId = k.id;
        }
    }

    void register(BankStandIn.Router r) {
        r.add("GET", "/api/easylogin/checkstatus", this::checkStatus);
        r.add("POST", "/api/easylogin/login", this::login);
        r.add("POST", "/api/easylogin/updatePushRegistration", this::updatePushRegistration);
        r.add("GET", "/api/easylogin/getcustomers", this::getCustomers);
        r.add("POST", "/api/easylogin/changecustomer", this::changeCustomer);
        r.add("GET", "/api/easylogin/getquickbalance", this::quickBalance);
        r.add("GET", "/api/easylogin/checksession", this::checkSession);
        r.add("POST", "/api/easylogin/terminatesession", this::terminate);
        r.add("POST", "/api/terminatesession", this::terminate);
        r.add("GET", "/api/easylogin/getamlformstatus", this::amlStatus);
        r.add("GET", "/mobile/easyloginactivation/activate", this::activate);
        r.add("GET", SETTINGS, this::settings);
        r.add("POST", SETTINGS, this::settings);
        r.add("GET", "/api/pilotsettings", q -> q.json(200, Map.of("pilotEnabled", pilotEnabled)));
    }

    private synchronized void checkStatus(Req q) throws IOException {
        Device d = devices.get(q.p("deviceUid"));
        String status = d == null ? "NotActivated" : d.status;
        q.xml(200, "<easyLoginDevice><status>" + status + "</status></easyLoginDevice>\n");
    }

    private synchronized void login(Req q) throws IOException {
        Device d = devices.get(q.p("deviceUid"));
        String status;
        int left = 0;
        String token = null;
        if (d == null || d.status.equals("NotActivated")) {
            status = "NotAuthenticated";
        } else if (d.status.equals("Blocked")) {
            status = "Blocked";
        } else if (!q.p("pin").isEmpty() && q.p("pin").equals(d.pin)) {
            status = "Authenticated";
            d.wrongPins = 0;
            left = maxWrongPins;
            Session s = new Session();
            s.token = HexFormat.of().formatHex(bytes(16));
            s.uid = d.uid;
            s.lastUsed = System.currentTimeMillis();
            sessions.put(s.token, s);
            token = s.token;
            q.header("Set-Cookie", COOKIE + "=" + token + "; Path=/; Secure; HttpOnly");
        } else {
            d.wrongPins++;
            left = Math.max(0, maxWrongPins - d.wrongPins);
            if (left == 0) {
                d.status = "Blocked";
                endSessions(d.uid);
                status = "Blocked";
            } else {
                status = "NotAuthenticated";
            }
        }
        q.xml(200, "<easyLoginAuthenticationResult><status>" + status + "</status><attemptsLeft>" + left
                + "</attemptsLeft>" + (token == null ? "" : "<sessionToken>" + token + "</sessionToken>")
                + "</easyLoginAuthenticationResult>\n");
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private synchronized void updatePushRegistration(Req q) throws IOException {
        Device d = devices.get(q.p("deviceUid"));
        if (d == null) {
            q.xml(404, "<error>unknown device</error>\n");
            return;
        }
        if (!q.p("deviceRegistrationId").isEmpty()) d.registrationId = q.p("deviceRegistrationId");
        if (!q.p("deviceOS").isEmpty()) d.os = q.p("deviceOS");
        q.xml(200, "<pushRegistration><status>Updated</status><deviceOS>" + Data.esc(d.os)
                + "</deviceOS></pushRegistration>\n");
    }

    /** The live session of this request: by cookie, else by deviceUid; null when none. */
    private Session session(Req q) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now - s.lastUsed > sessionMillis
                || !"Activated".equals(devices.containsKey(s.uid) ? devices.get(s.uid).status : ""));
        String uid = q.p("deviceUid");
        Session found = null;
        for (String name : new String[] {COOKIE, WEB_COOKIE}) {
            Session s = sessions.get(q.cookie(name));
            if (s != null && (uid.isEmpty() || uid.equals(s.uid))) found = s;
        }
        if (found == null && !uid.isEmpty()) {
            for (Session s : sessions.values()) {
                if (s.uid.equals(uid) && (found == null || s.lastUsed > found.lastUsed)) found = s;
            }
        }
        if (found != null) found.lastUsed = now;
        return found;
    }

    private void endSessions(String uid) {
        sessions.values().removeIf(s -> s.uid.equals(uid));
    }

    private String customersXml(Device d) {
        StringBuilder b = new StringBuilder("<customers>\n");
        for (Customer c : d.customers) {
            b.append("  <customer id=\"").append(Data.esc(c.id)).append("\" name=\"").append(Data.esc(c.name))
                    .append("\" current=\"").append(c.id.equals(d.currentId) ? "yes" : "no")
                    .append("\" type=\"").append(Data.esc(c.type)).append("\"/>\n");
        }
        return b.append("</customers>\n").toString();
    }

    private synchronized void getCustomers(Req q) throws IOException {
        Session s = session(q);
        if (s == null) {
            unauthorized(q);
            return;
        }
        q.xml(200, customersXml(devices.get(s.uid)));
    }

    private synchronized void changeCustomer(Req q) throws IOException {
        Session s = session(q);
        if (s == null) {
            unauthorized(q);
            return;
        }
        Device d = devices.get(s.uid);
        String id = q.p("id");
        if (d.customers.stream().noneMatch(c -> c.id.equals(id))) {
            q.xml(400, "<error>unknown customer id '" + Data.esc(id) + "'</error>\n");
            return;
        }
        d.currentId = id;
        q.xml(200, customersXml(d));
    }

    private synchronized void quickBalance(Req q) throws IOException {
        Session s = session(q);
        if (s == null) {
            unauthorized(q);
            return;
        }
        Device d = devices.get(s.uid);
        Customer c = d.customers.stream().filter(k -> k.id.equals(d.currentId)).findFirst().orElse(null);
        if (c == null) {
            q.xml(404, "<error>no current customer</error>\n");
            return;
        }
        q.xml(200, "<quickBalance><balance>" + c.balance.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
                + "</balance><currency>" + Data.esc(c.currency) + "</currency></quickBalance>\n");
    }

    private synchronized void checkSession(Req q) throws IOException {
        Session s = session(q);
        if (s == null) {
            unauthorized(q);
            return;
        }
        q.xml(200, "<session><status>Active</status><secondsLeft>" + sessionMillis / 1000 + "</secondsLeft></session>\n");
    }

    private synchronized void terminate(Req q) throws IOException {
        Session s = session(q);
        String uid = s != null ? s.uid : q.p("deviceUid");
        int before = sessions.size();
        endSessions(uid);
        q.header("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        q.xml(200, "<terminateSession><status>" + (sessions.size() < before ? "Terminated" : "NoSession")
                + "</status></terminateSession>\n");
    }

    private synchronized void amlStatus(Req q) throws IOException {
        Session s = session(q);
        if (s == null) {
            unauthorized(q);
            return;
        }
        q.xml(200, "<amlFormStatus><status>" + (devices.get(s.uid).amlFilled ? "Filled" : "NotFilled")
                + "</status></amlFormStatus>\n");
    }

    private void unauthorized(Req q) throws IOException {
        q.xml(401, "<error>no live session</error>\n");
    }

    /** The page behind Endpoints.EASY_LOGIN_ACTIVATE_URL: activates the device with the new-device PIN. */
    private synchronized void activate(Req q) throws IOException {
        String uid = q.p("deviceUid");
        if (uid.isEmpty()) {
            q.html(400, "Activation failed", "<p>The link carries no deviceUid.</p>");
            return;
        }
        Device d = devices.computeIfAbsent(uid, u -> {
            Device n = new Device();
            n.uid = u;
            return n;
        });
        d.status = "Activated";
        d.pin = Data.a(newDevice, "pin", "1234");
        d.wrongPins = 0;
        if (d.customers.isEmpty()) addCustomers(d, newDevice);
        if (!q.p("deviceName").isEmpty()) d.name = q.p("deviceName");
        if (!q.p("deviceRegistrationId").isEmpty()) d.registrationId = q.p("deviceRegistrationId");
        if (!q.p("deviceOS").isEmpty()) d.os = q.p("deviceOS");
        endSessions(uid);
        q.html(200, "Easy login activated", "<p id=\"status\">Activated</p>\n<p>Device <b>"
                + Data.esc(d.name.isEmpty() ? uid : d.name) + "</b> can now log in with PIN <b id=\"pin\">"
                + Data.esc(d.pin) + "</b>.</p>");
    }

    /**
     * The page behind Endpoints.EASY_LOGIN_SETTINGS_URL, as after its user's sign-in there: the
     * Blocked devices, each with a form that posts its deviceUid back here, which unblocks it.
     */
    private synchronized void settings(Req q) throws IOException {
        StringBuilder b = new StringBuilder();
        if (q.method.equals("POST")) {
            Device d = devices.get(q.p("deviceUid"));
            if (d == null || !d.status.equals("Blocked")) {
                q.html(400, "Unblock failed", "<p>No blocked device '" + Data.esc(q.p("deviceUid")) + "'.</p>");
                return;
            }
            d.status = "Activated";
            d.wrongPins = 0;
            b.append("<p id=\"status\">Unblocked</p>\n<p>Device <b>").append(Data.esc(d.name.isEmpty() ? d.uid : d.name))
                    .append("</b> can log in with its PIN again.</p>\n");
        }
        b.append("<h2>Blocked devices</h2>\n");
        for (Device d : devices.values()) {
            if (!d.status.equals("Blocked")) continue;
            b.append("<form method=\"post\" action=\"").append(SETTINGS)
                    .append("\"><input type=\"hidden\" name=\"deviceUid\" value=\"").append(Data.esc(d.uid)).append("\">")
                    .append(Data.esc(d.name.isEmpty() ? d.uid : d.name)).append(" <button type=\"submit\">Unblock</button></form>\n");
        }
        if (b.indexOf("<form") < 0) b.append("<p>No blocked devices.</p>\n");
        q.html(200, "Easy login settings", b.toString());
    }
}
