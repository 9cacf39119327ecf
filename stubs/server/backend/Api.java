// Stand-in for the app's backend (test code): shared helpers to build the {"rc", "data"} answers
// and their JSON values.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

final class Api {

    static final int OK = 100, FAIL = 101, TOKEN = 103, EMAIL_TAKEN = 104, NOT_VALIDATED = 106, NAME_TAKEN = 107,
            WRONG_PASSWORD = 110, NO_SPACE = 112, WRONG_CODE = 116, BANNED = 117, REWARD = 118;

    private Api() {}

    static JsonObject rc(int code) { return o("rc", code); }

    static JsonObject ok(Object data) { return o("rc", OK, "data", data); }

    static JsonObject ok() { return rc(OK); }

    static JsonObject rc(int code, Object data) { return o("rc", code, "data", data); }

    /** An object from key/value pairs. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static <T> JsonArray arr(Collection<T> items, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(view.apply(t));
        return a;
    }

    /** A page of a list: items from offset on, at most limit. */
    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return list.subList(from, Math.min(list.size(), from + limit));
    }

    /** A list answer: rc 101 when the page is empty, as the callers expect. */
    static <T> JsonObject list(List<T> page, Function<T, JsonElement> view) {
        return page.isEmpty() ? rc(FAIL) : ok(arr(page, view));
    }

    /** URL-encodes a text the app URL-decodes (spaces as %20, which the decoder also reads). */
    static String enc(String s) { return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static String flag(boolean b) { return b ? "1" : "0"; }

    static boolean matches(String text, String... fields) {
        if (text == null || text.trim().isEmpty()) return true;
        String t = text.trim().toLowerCase();
        for (String f : fields) if (f != null && f.toLowerCase().contains(t)) return true;
        return false;
    }
}
