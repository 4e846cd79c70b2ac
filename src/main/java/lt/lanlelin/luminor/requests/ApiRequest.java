package lt.lanlelin.luminor.requests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.constants.Endpoints;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.utils.CookieUtils;

/**
 * Base of the server requests. Subclasses set the path, parameters and method in their
 * constructors; RequestManager runs the exchange on a background thread.
 */
public class ApiRequest {

    private static final String TAG = "ApiRequest";

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String method = "GET";
    private boolean jsonBody = false;
    // Retrying is opt-in (CheckStatusRequest turns it on), so a POST such as a PIN check is never
    // sent twice.
    private boolean noRetry = true;
    private boolean refresh = false;
    private int sessionCheck = 0;
    private Integer[] statuses = null;
    private String responseBody = null;

    /**
     * A path on the internet bank host, e.g. "/api/easylogin/checkstatus".
     */
    public ApiRequest(String path) {
        this(path, false);
    }

    /**
     * With absolute true the url is used as it is; otherwise it is a path on the internet bank
     * host.
     */
    public ApiRequest(String url, boolean absolute) {
        this.url = absolute ? url : Endpoints.BASE_URL + url;
    }

    /**
     * Full URL without the query. GET parameters are appended to it when the request is sent.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Adding a name again replaces its value.
     */
    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * "GET" or "POST".
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Sends the parameters as a JSON object body instead of form fields. The JSON is built when
     * the request is sent, so parameters added afterwards are included.
     */
    public void finish() {
        jsonBody = true;
    }

    /**
     * When false, a request that fails with an IOException is sent once more.
     */
    public void setNoRetry(boolean noRetry) {
        this.noRetry = noRetry;
    }

    /**
     * Asks for a fresh answer: no cached response is used.
     */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Request type kept for the caller; RequestManager returns it as getRequestType.
     */
    public void setSessionCheck(int sessionCheck) {
        this.sessionCheck = sessionCheck;
    }

    /**
     * Request arguments kept for the caller; RequestManager returns them as getRequestArgs.
     */
    public void setStatuses(Integer[] statuses) {
        this.statuses = statuses;
    }

    int getSessionCheck() {
        return sessionCheck;
    }

    Integer[] getStatuses() {
        return statuses;
    }

    String getResponseBody() {
        return responseBody;
    }

    /**
     * Runs the exchange and returns the HTTP code, or -1 when it failed.
     */
    int execute() {
        try {
            return exchange();
        } catch (IOException e) {
            if (noRetry) {
                return -1;
            }
        }
        try {
            return exchange();
        } catch (IOException e) {
            return -1;
        }
    }

    private int exchange() throws IOException {
        boolean isGet = method.equalsIgnoreCase("GET");
        String address = getUrl();
        String query = jsonBody ? "" : encodeParams();
        if (isGet && !query.isEmpty()) {
            address += (address.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Callers handle 301/302 themselves.
            connection.setInstanceFollowRedirects(false);
            if (refresh) {
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
            }

            String userAgent = AppUserSettings.getInstance().getDefaultUserAgent();
            if (!userAgent.contentEquals("")) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            // Session cookies belong to the internet bank host only.
            boolean bankHost = connection.getURL().getHost().equals(Endpoints.getIbHost());
            if (bankHost) {
                String cookies = buildCookieHeader();
                if (!cookies.contentEquals("")) {
                    connection.setRequestProperty("Cookie", cookies);
                }
            }

            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (!isGet) {
                String body = jsonBody ? new JSONObject(params).toString() : query;
                byte[] bytes = body.getBytes("UTF-8");
                if (!headers.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", jsonBody
                            ? "application/json; charset=UTF-8"
                            : "application/x-www-form-urlencoded; charset=UTF-8");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            if (bankHost) {
                storeCookies(connection);
            }
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            responseBody = in == null ? "" : readText(in);
            return code;
        } finally {
            connection.disconnect();
        }
    }

    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * The default cookies (language, requestSender, B8AuthType) followed by the stored ones.
     */
    private static String buildCookieHeader() {
        List<HttpCookie> cookies = CookieUtils.getDefaultCookies();
        cookies.addAll(AppUserSettings.getInstance().getCookies());
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            // A value of -1 marks a removed cookie
            if (cookie.getValue().contentEquals("-1")) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    /**
     * Passes the name=value part of each Set-Cookie header to CookieUtils, which stores them in
     * AppUserSettings like the WebView cookies.
     */
    private static void storeCookies(HttpURLConnection connection) {
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String value : header.getValue()) {
                if (cookies.length() > 0) {
                    cookies.append("; ");
                }
                cookies.append(value.split(";")[0]);
            }
        }
        if (cookies.length() > 0) {
            CookieUtils.storeCookies(connection.getURL().toString(), cookies.toString(), TAG, false, false);
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
