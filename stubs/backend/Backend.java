/*
 * STAND-IN for the app's backend server, which can't be had here. A small in-memory HTTP server
 * (JDK com.sun.net.httpserver, org.json) seeded from stubs/seed.json. It answers the app's
 * Utility.URL_* requests with the shapes the app's code sends and parses, and does the real work
 * on its data (filters, search, paging, status changes, balances, orders, messages, forms).
 * Each area's requests are answered by the *Api classes beside this one.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Backend {

    /** Rows of one page of an admin report. */
    public static final int PAGE_SIZE = 3;

    public static final String SEED = "stubs/seed.json";

    /** One request: method, path, query and form parameters, headers. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String param(String key) {
            return params.get(key);
        }

        public int intParam(String key, int otherwise) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        public String header(String key) {
            return exchange.getRequestHeaders().getFirst(key);
        }
    }

    /** One answer: HTTP status, content type and body. */
    public static class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Res json(int status, JSONObject body) {
            return new Res(status, "application/json", body.toString());
        }

        public static Res json(JSONObject body) {
            return json(200, body);
        }

        public static Res html(String body) {
            return new Res(200, "text/html; charset=utf-8", body);
        }
    }

    public interface Route {
        Res handle(Req req) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> prefixes = new ArrayList<>();
    /** The whole data set, as the seed file gives it and as requests change it. */
    public JSONObject db;
    /** Every request's path, in order. */
    public final List<String> log = new ArrayList<>();

    public Backend(int port) throws IOException, JSONException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        AppApi.register(this);
        DriverApi.register(this);
        PartnerApi.register(this);
        TransactionApi.register(this);
        OrderApi.register(this);
        ContentApi.register(this);
        MessageApi.register(this);
    }

    /** Loads the seed data again, dropping every change. */
    public synchronized void reset() throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        log.clear();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers requests whose path is exactly this one. */
    public void on(String path, Route route) {
        routes.put(path, route);
    }

    /** Answers requests whose path begins with this one (the rest is an id). */
    public void onPrefix(String prefix, Route route) {
        routes.put(prefix, route);
        prefixes.add(prefix);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = new Req(exchange);
            Route route = routes.get(req.path);
            if (route == null) {
                for (String prefix : prefixes) {
                    if (req.path.startsWith(prefix)) route = routes.get(prefix);
                }
            }
            synchronized (this) {
                log.add(req.path);
                res = route == null ? new Res(404, "text/plain", "not found") : route.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        exchange.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- data helpers shared by the *Api classes

    public JSONObject session() throws JSONException {
        return db.getJSONObject("session");
    }

    /** A "success" style answer for requests that carry the admin's bearer token, or null. */
    private Res checkBearer(Req req) throws JSONException {
        String expected = "Bearer " + session().getString("bearer_token");
        if (expected.equals(req.header("Authorization"))) return null;
        return Res.json(401, new JSONObject().put("success", false).put("message", "Unauthenticated."));
    }

    /** An "error" style answer for requests that carry the user token, or null. */
    private Res checkToken(Req req) throws JSONException {
        if (session().getString("user_token").equals(req.param("token"))) return null;
        return Res.json(new JSONObject().put("error", true).put("error_message", "Invalid token."));
    }

    /** The route behind the bearer check. */
    public Route bearer(Route route) {
        return req -> {
            Res denied = checkBearer(req);
            return denied != null ? denied : route.handle(req);
        };
    }

    /** The route behind the user token check. */
    public Route token(Route route) {
        return req -> {
            Res denied = checkToken(req);
            return denied != null ? denied : route.handle(req);
        };
    }

    public JSONArray table(String name) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONArray());
        return db.getJSONArray(name);
    }

    /** The row of a table whose key holds this value, or null. */
    public JSONObject find(String table, String key, String value) throws JSONException {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (value != null && value.equals(row.optString(key, null))) return row;
        }
        return null;
    }

    /**
     * One page of rows, in the shape the admin reports parse:
     * {total, current_page, last_page, data: [...]}.
     */
    public static JSONObject page(List<JSONObject> rows, int page) throws JSONException {
        JSONArray all = new JSONArray(rows);
        return new JSONObject().put("total", rows.size()).put("current_page", page)
                .put("last_page", lastPage(all, PAGE_SIZE)).put("data", slice(all, page, PAGE_SIZE));
    }

    /** How many pages of this size the rows fill (at least one). */
    public static int lastPage(JSONArray rows, int size) {
        return Math.max(1, (rows.length() + size - 1) / size);
    }

    /** The rows of one page (counted from 1) of this size. */
    public static JSONArray slice(JSONArray rows, int page, int size) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < rows.length() && i < page * size; i++) {
            data.put(rows.get(i));
        }
        return data;
    }

    public interface Filter {
        boolean keep(JSONObject account) throws JSONException;
    }

    /** An admin report: one page of the accounts the filter keeps and the query matches. */
    public Res accountReport(Req req, Filter filter) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray accounts = table("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (filter.keep(account) && matches(account, req.param("query"))) rows.add(account);
        }
        return Res.json(success(page(rows, req.intParam("page", 1))));
    }

    /** The driver and partner status moves: 1->2 (accept), 1->0 (cancel), 2->1 (back to registered). */
    public static boolean allowedMove(int from, int to) {
        return from == 1 && (to == 2 || to == 0) || from == 2 && to == 1;
    }

    /** The time now in UTC, as the data's dates are written. */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** True when the query is empty or found in name, username or e-mail. */
    public static boolean matches(JSONObject account, String query) {
        if (query == null || query.isEmpty()) return true;
        String q = query.toLowerCase();
        for (String key : new String[]{"name", "username", "email"}) {
            if (account.optString(key, "").toLowerCase().contains(q)) return true;
        }
        return false;
    }

    public static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data == null ? JSONObject.NULL : data);
    }

    public static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message).put("error_message", message);
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_message", message);
    }
}
