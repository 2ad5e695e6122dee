// The backend's stand-in: one request and its answer (JSON bodies, errors as 4xx with a message,
// cookies without a Domain attribute).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Call {
    final HttpExchange exchange;
    final String method, host, path;
    final Map<String, String> query = new LinkedHashMap<>();
    private byte[] body;
    private boolean answered;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = exchange.getRequestURI().getRawPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    boolean is(String method, String host, String path) {
        return this.method.equals(method) && this.host.equals(host) && this.path.equals(path);
    }

    boolean api(String method, String path) { return is(method, "app.example", path); }

    /** The path's segment after {@code prefix}, or null when the path does not start with it. */
    String after(String prefix) {
        return host.equals("app.example") && path.startsWith(prefix) && path.length() > prefix.length() ? path.substring(prefix.length()) : null;
    }

    String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    byte[] body() throws IOException {
        if (body == null) try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toByteArray();
        }
        return body;
    }

    JSONObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
        catch (JSONException bad) { return new JSONObject(); }
    }

    String cookie(String name) {
        String header = header("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    /** The signed-in user, from the session cookie. */
    Store.User user() { return Store.session(cookie(Store.SESSION_COOKIE)); }

    /**
     * The signed-in user, or an "Unauthorized" answer and null: 401 to a GET, 403 to a request with a
     * body, since the JDK's HttpURLConnection drops the body of a 401 to a streamed (chunked) request.
     */
    Store.User requireUser() throws IOException {
        Store.User user = user();
        if (user == null) error(method.equals("GET") || method.equals("DELETE") ? 401 : 403, "Unauthorized");
        return user;
    }

    /** The signed-in user when {@code task} is theirs, else an "Unauthorized" or 404 "Task not found" answer and null. */
    Store.User requireOwner(JSONObject task) throws IOException {
        Store.User user = requireUser();
        if (user != null && !user.id.equals(task.optString("owner"))) { error(404, "Task not found"); return null; }
        return user;
    }

    void setCookie(String name, String value, long maxAge) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Max-Age=" + maxAge + "; HttpOnly; Secure; SameSite=Lax");
    }

    void json(int status, Object value) throws IOException {
        String text = value == null ? "null" : value instanceof JSONObject || value instanceof JSONArray ? value.toString() : JSONObject.quote(String.valueOf(value));
        bytes(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void ok(Object value) throws IOException { json(200, value); }

    void error(int status, String message) throws IOException {
        try { json(status, new JSONObject().put("message", message)); } catch (JSONException impossible) { throw new IOException(impossible); }
    }

    void bytes(int status, String type, byte[] data) throws IOException {
        answered = true;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) exchange.getResponseBody().write(data);
    }

    boolean answered() { return answered; }
}
