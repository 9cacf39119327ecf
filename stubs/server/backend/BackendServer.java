// Stand-in for the app's backend (test code): a plain JDK HTTP server on 127.0.0.1 that answers the
// app's "v19/<area>/<name>.php" calls from an in-memory Store, plus the Mapbox geocoding GETs, the
// payment page, the /admin/img/ images and the speech stand-in's /audio/ files.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** One backend endpoint. */
    interface Endpoint { JsonObject handle(Req r) throws Exception; }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4nGOYtmofHDEQxwEAOqEf4XRQG6EAAAAASUVORK5CYII=");

    private static final String UNPAID_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Premium</title></head>"
            + "<body><h1>Premium</h1><p>No active subscription for this account.</p></body></html>";

    /** What the server holds; tests read it. */
    public final Store store;

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    private BackendServer(Store store) throws IOException {
        this.store = store;
        Users.register(endpoints);
        Places.register(endpoints);
        Routes.register(endpoints);
        Explore.register(endpoints);
        Communities.register(endpoints);
        Misc.register(endpoints);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the server on a free loopback port, seeded from /backend/data.json. */
    public static BackendServer start() {
        try {
            return new BackendServer(Store.load());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:<port>/" (the loopback address the server is bound to). */
    public String url() {
        InetSocketAddress a = server.getAddress();
        String host = a.getAddress() instanceof Inet6Address ? "[" + a.getAddress().getHostAddress() + "]" : a.getAddress().getHostAddress();
        return "http://" + host + ":" + a.getPort() + "/";
    }

    public void stop() { server.stop(0); }

    /** Wraps an endpoint that needs a signed-in user: without one it answers rc 103. */
    static Endpoint auth(Endpoint e) { return r -> r.me == null ? Api.rc(Api.TOKEN) : e.handle(r); }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/admin/img/")) {
                byte[] img = store.uploads.getOrDefault(path.substring(1), PNG);
                send(ex, 200, "image/png", img);
                return;
            }
            if (path.startsWith("/audio/")) {
                byte[] wav = store.audio.get(path.substring(1));
                if (wav == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "audio/wav", wav);
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, files);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.contains("/payments/index.php")) {
                store.record("paymentPage", 0, Map.of("customerId", new String(body, StandardCharsets.UTF_8)));
                send(ex, 200, "text/html; charset=utf-8", UNPAID_PAGE.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String uuid = ex.getRequestHeaders().getFirst("X-Device-Uuid");
            Req req = new Req(store, currentUser(ex.getRequestHeaders().getFirst("Authorization"), uuid), params, files, url(), uuid, path);
            if (path.startsWith("/geocoding/v5/mapbox.places/")) {
                String query = URLDecoder.decode(path.substring("/geocoding/v5/mapbox.places/".length()).replaceAll("\\.json$", ""), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", GSON.toJson(Places.geocode(req, query)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = path.replaceFirst("^/", "").replaceFirst("^v\\d+/", "").replaceFirst("^/", "");
            Endpoint endpoint = endpoints.get(key);
            if (endpoint == null) {
                send(ex, 404, "text/plain", ("No endpoint " + key).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer;
            // Tests read the store under the same lock, so they see each answer's work whole.
            try {
                synchronized (store) {
                    answer = endpoint.handle(req);
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer = Api.rc(500);
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The bearer token's user if valid, else the user last signed in on the device uuid, else none. */
    private Store.User currentUser(String authorization, String uuid) {
        if (authorization != null && authorization.startsWith("Bearer ")) {
            Integer id = store.sessions.get(authorization.substring(7).trim());
            if (id != null && store.user(id) != null) return store.user(id);
        }
        if (uuid != null) {
            Store.Device device = store.devices.get(uuid);
            if (device != null && device.idUser != 0) return store.user(device.idUser);
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static void parseQuery(String query, Map<String, String> out) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?<![a-zA-Z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body: text parts into params, parts with a filename into files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers);
            if (name.find()) {
                if (filename.find()) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
