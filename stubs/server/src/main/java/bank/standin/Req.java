/*
 * Wraps one HttpExchange from the JDK's HTTP server. The constructor reads the whole body as UTF-8
 * and takes the port off the Host header. It fills params from the query string, then from a form
 * body, or from the values of a JSON object body. p, cookie and the send helpers then read that
 * request and write the reply.
 */
package bank.standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request: method, path, host, the parameters (query, then a form or JSON object body), the
 * cookies, and the reply helpers.
 */
final class Req {
    final HttpExchange ex;
    final String method;
    final String path;
    final String host;
    final String body;
    final boolean jsonBody;
    /** Query parameters plus body parameters (a body value wins). Empty when the body is not a form/JSON object. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** The parsed JSON body, or null when the body is not JSON. */
    Object json;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        path = ex.getRequestURI().getPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        jsonBody = type != null && type.toLowerCase(Locale.ROOT).contains("json");
        form(ex.getRequestURI().getRawQuery());
        if (jsonBody && !body.isBlank()) {
            try {
                json = Data.parseJson(body);
            } catch (RuntimeException e) {
                json = null;
            }
            if (json instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                    params.put(String.valueOf(e.getKey()), Data.scalar(e.getValue()));
                }
            }
        } else if (!jsonBody) {
            form(body);
        }
    }

    private void form(String raw) {
        if (raw == null || raw.isBlank()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    String p(String name) {
        return params.getOrDefault(name, "").trim();
    }

    String cookie(String name) {
        List<String> all = ex.getRequestHeaders().get("Cookie");
        if (all == null) return "";
        for (String line : all) {
            for (String c : line.split(";")) {
                int i = c.indexOf('=');
                if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
            }
        }
        return "";
    }

    void header(String name, String value) {
        ex.getResponseHeaders().add(name, value);
    }

    void send(int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    void send(int code, String type, String text) throws IOException {
        send(code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void xml(int code, String xml) throws IOException {
        send(code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    void json(int code, Object value) throws IOException {
        send(code, "application/json", Data.json(value));
    }

    void html(int code, String title, String bodyHtml) throws IOException {
        send(code, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Data.esc(title)
                + "</title></head><body><h1>" + Data.esc(title) + "</h1>\n" + bodyHtml + "\n</body></html>\n");
    }

    void text(int code, String text) throws IOException {
        send(code, "text/plain", text + "\n");
    }
}
