/*
 * Stand-in for the service's real web server: a small local HTTP server that serves the settings JSON,
 * the web pages and the check-in / deposit endpoints the app talks to. It listens on 127.0.0.1 only,
 * keeps its state in memory and sends nothing off the machine. JDK classes only.
 */
package jp.valdefen.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Local stand-in for the service's server. */
public final class StubServer {

    private static final String LOCATION_CHECK_KEY = "stub-location-key";
    private static final String[] LOCATION_SETTING_WORDING = {"位置情報", "GPS"};
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Prepared payload -> productId. */
    private final Map<String, String> prepared = new HashMap<>();
    /** Payloads already deposited. */
    private final Set<String> deposited = new HashSet<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:&lt;port&gt;/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** URL of the settings JSON. */
    public String settingsUrl() {
        return baseUrl() + "settings.json";
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server, prints the settings URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println(s.settingsUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll(";[^/]*", "");
            boolean get = "GET".equals(ex.getRequestMethod());
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            if (get && path.equals("/settings.json")) {
                settings(ex, query);
            } else if (get && path.equals("/start")) {
                page(ex, 200, "トップ", "<p>Stub top page of the service.</p><p><a href=\"" + baseUrl() + "guest/checkin\">checkin</a></p>");
            } else if (get && path.equals("/upgrade")) {
                page(ex, 200, "アップデート", "<p>A newer app version is required.</p>");
            } else if (get && path.equals("/guest/checkin")) {
                page(ex, 200, "ゲストチェックイン", "<p>Guest check-in page" + queryNote(query) + ".</p>");
            } else if (get && path.equals("/billing/success")) {
                page(ex, 200, "購入完了", "<p>Purchase completed" + queryNote(query) + ".</p>");
            } else if (post && (path.equals("/checkin/post") || path.equals("/guest/checkin/post"))) {
                checkIn(ex, parseForm(body(ex)), path.startsWith("/guest/"));
            } else if (post && path.equals("/deposit/prepare")) {
                prepare(ex, parseForm(body(ex)));
            } else if (post && path.equals("/deposit/post")) {
                deposit(ex, parseForm(body(ex)));
            } else {
                send(ex, 404, "text/plain", "Not found: " + ex.getRequestMethod() + " " + path);
            }
        } finally {
            ex.close();
        }
    }

    private void settings(HttpExchange ex, Map<String, String> query) throws IOException {
        int required = 1;
        if (query.containsKey("requiredVersionCode")) {
            try {
                required = Integer.parseInt(query.get("requiredVersionCode").trim());
            } catch (NumberFormatException e) {
                send(ex, 400, "text/plain", "bad requiredVersionCode");
                return;
            }
        }
        String b = baseUrl();
        String json = "{\"cookieDomain\":\"127.0.0.1\",\"webBaseAppDomain\":\"127.0.0.1\","
                + "\"requiredVersionCode\":" + required + ","
                + "\"locationCheckKey\":" + str(LOCATION_CHECK_KEY) + ","
                + "\"locationSettingWording\":[" + str(LOCATION_SETTING_WORDING[0]) + "," + str(LOCATION_SETTING_WORDING[1]) + "],"
                + "\"urls\":{\"start\":" + str(b + "start") + ",\"upgrade\":" + str(b + "upgrade") + ",\"base\":" + str(b)
                + ",\"guestCheckInPage\":" + str(b + "guest/checkin") + ",\"guestCheckInPost\":" + str(b + "guest/checkin/post")
                + ",\"checkInPost\":" + str(b + "checkin/post") + ",\"inAppBillingSuccess\":" + str(b + "billing/success")
                + ",\"depositPrepare\":" + str(b + "deposit/prepare") + ",\"depositPost\":" + str(b + "deposit/post") + "}}";
        send(ex, 200, "application/json", json);
    }

    private void checkIn(HttpExchange ex, Map<String, String> form, boolean guest) throws IOException {
        String best = null;
        double bestAcc = Double.POSITIVE_INFINITY;
        double lat = 0, lng = 0;
        String locations = form.get("locations");
        Matcher m = OBJECT.matcher(locations == null ? "" : locations);
        while (m.find()) {
            String o = m.group();
            Double la = number(o, "latitude"), lo = number(o, "longitude"), acc = number(o, "accuracy");
            if (la == null || lo == null) continue;
            double a = acc == null ? Double.POSITIVE_INFINITY : acc;
            if (best == null || a < bestAcc) {
                String p = string(o, "provider");
                best = p == null ? "" : p;
                bestAcc = a;
                lat = la;
                lng = lo;
            }
        }
        if (best == null) {
            send(ex, 400, "text/plain", "no locations");
        } else if (guest) {
            send(ex, 200, "application/json", "{\"aid\":" + str(form.getOrDefault("aid", "")) + ",\"guid\":"
                    + str(form.getOrDefault("guid", "")) + ",\"latitude\":" + lat + ",\"longitude\":" + lng
                    + ",\"accuracy\":" + bestAcc + "}");
        } else {
            page(ex, 200, "チェックイン", "<p>Checked in at <span id=\"latitude\">" + lat + "</span>, <span id=\"longitude\">"
                    + lng + "</span> (accuracy <span id=\"accuracy\">" + bestAcc + "</span> m, provider <span id=\"provider\">"
                    + html(best) + "</span>).</p>");
        }
    }

    private void prepare(HttpExchange ex, Map<String, String> form) throws IOException {
        String productId = form.get("productId");
        if (!hasSession(ex)) {
            send(ex, 200, "application/json", "{\"success\":false,\"errorTitle\":\"ログインエラー\",\"errorMessage\":\"ログインしてください。\"}");
        } else if (productId == null || productId.isEmpty()) {
            send(ex, 200, "application/json", "{\"success\":false,\"errorTitle\":\"エラー\",\"errorMessage\":\"productId is missing.\"}");
        } else {
            String payload = UUID.randomUUID().toString().replace("-", "");
            synchronized (this) {
                prepared.put(payload, productId);
            }
            send(ex, 200, "application/json", "{\"success\":true,\"itemId\":" + str(productId) + ",\"payload\":" + str(payload) + "}");
        }
    }

    private void deposit(HttpExchange ex, Map<String, String> form) throws IOException {
        String purchase = form.getOrDefault("purchase", "");
        String productId = string(purchase, "productId");
        String payload = string(purchase, "developerPayload");
        int status = 0;
        synchronized (this) {
            if (payload != null && productId != null && productId.equals(prepared.get(payload))) {
                status = deposited.add(payload) ? 1 : 2;
            }
        }
        send(ex, 200, "application/json", "{\"status\":" + status + "}");
    }

    private static boolean hasSession(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>());
        for (String header : headers) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals("sid") && !c.substring(eq + 1).trim().isEmpty()) return true;
            }
        }
        return false;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses an application/x-www-form-urlencoded string (UTF-8); null gives an empty map. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A numeric (or numeric-string) field of a flat JSON object, or null. */
    private static Double number(String obj, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?(-?[0-9][0-9.eE+-]*)").matcher(obj);
        try {
            return m.find() ? Double.valueOf(m.group(1)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A string field of a flat JSON object (simple escapes undone), or null. */
    private static String string(String obj, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(obj);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String queryNote(Map<String, String> query) {
        return query.isEmpty() ? "" : " (" + html(new java.util.TreeMap<>(query).toString()) + ")";
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + html(title)
                + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
