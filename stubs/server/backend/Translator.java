// Stand-in for the backend's machine translator (test code): places/getPoiTranslation.php. No
// translation service here: the name, section titles and descriptions the app sends are put into the
// target language word by word through that language's word list in data.json ("wordLists"); known
// words are replaced, others kept.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Api.o;
import static backend.Api.ok;

final class Translator {

    private Translator() {}

    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    /** data = the translated name and sections (title -> description, url_section), in the order sent. */
    static JsonObject getPoiTranslation(Req r) {
        Map<String, String> words = r.store.wordLists.getOrDefault(r.s("languageTo", ""), Map.of());
        JsonArray titles = r.arr("title"), descriptions = r.arr("description"), urls = r.arr("urlWiki");
        JsonObject sections = new JsonObject();
        for (int i = 0; i < titles.size(); i++) {
            String description = i < descriptions.size() ? decode(descriptions.get(i).getAsString()) : "";
            String url = i < urls.size() ? decode(urls.get(i).getAsString()) : "";
            sections.add(translate(words, decode(titles.get(i).getAsString())),
                    o("description", translate(words, description), "url_section", url));
        }
        return ok(o("name_translated", translate(words, r.text("name")), "sections", sections));
    }

    /** Each known word replaced by its translation (capitalised as the word was), the rest kept. */
    static String translate(Map<String, String> words, String text) {
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = m.group(), t = words.get(word.toLowerCase(Locale.ROOT));
            if (t != null && !t.isEmpty() && Character.isUpperCase(word.charAt(0))) t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            m.appendReplacement(out, Matcher.quoteReplacement(t == null ? word : t));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }
}
