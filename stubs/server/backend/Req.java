// Stand-in for the app's backend (test code): one request as the handlers see it — the multipart
// text parts, the uploaded files, the current user and the server's own base URL.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Req {

    final Store store;
    final Store.User me;
    final Map<String, String> p;
    final Map<String, byte[]> files;
    final String base, uuid, path;

    Req(Store store, Store.User me, Map<String, String> p, Map<String, byte[]> files, String base, String uuid, String path) {
        this.store = store; this.me = me; this.p = p; this.files = files; this.base = base; this.uuid = uuid; this.path = path;
    }

    int meId() { return me == null ? 0 : me.id; }

    boolean has(String k) { return p.containsKey(k); }

    String s(String k) { return p.get(k); }

    String s(String k, String def) { String v = p.get(k); return v == null ? def : v; }

    /** A text the app URL-encodes before sending. */
    String text(String k) {
        String v = s(k, "");
        try { return URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return v; }
    }

    int i(String k, int def) {
        String v = p.get(k);
        if (v == null || v.isEmpty() || v.equals("null")) return def;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) {
            try { return (int) Double.parseDouble(v.trim()); } catch (NumberFormatException e2) { return def; }
        }
    }

    double d(String k, double def) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) return def;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    boolean b(String k) { String v = s(k, ""); return v.equalsIgnoreCase("true") || v.equals("1"); }

    JsonArray arr(String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) return new JsonArray();
        JsonElement e = JsonParser.parseString(v);
        return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    JsonObject obj(String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(v);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Absolute URL for an image path stored relative to the server ("admin/img/..."). */
    String img(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("http") ? path : base + path;
    }

    /** Stores an uploaded file part under admin/img/<folder>/ and returns its relative path, or null. */
    String upload(String part, String folder) {
        byte[] bytes = files.get(part);
        if (bytes == null) return null;
        String path = "admin/img/" + folder + "/" + store.newId() + "_" + System.currentTimeMillis() + ".png";
        store.uploads.put(path, bytes);
        return path;
    }
}
