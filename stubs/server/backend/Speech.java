// Stand-in for the backend's speech service (test code): places/getPoiAudio.php. No speech engine
// here: for the section the app sends it writes a silent WAV (8 kHz, mono, 8-bit) whose length follows
// the text, WORD_MS per word of the title and text, keeps it in the Store and answers its URL under
// this server (BackendServer serves it from /audio/).
package backend;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static backend.Api.FAIL;
import static backend.Api.ok;
import static backend.Api.rc;

final class Speech {

    private Speech() {}

    static final int RATE = 8000, WORD_MS = 400;

    /** data = the WAV's URL; rc 101 for a section without text (nothing to read). */
    static JsonObject getPoiAudio(Req r) {
        String text = r.text("text").trim();
        if (text.isEmpty()) return rc(FAIL);
        int words = (r.text("section").trim() + " " + text).trim().split("\\s+").length;
        String path = "audio/" + r.store.newId() + ".wav";
        r.store.audio.put(path, wav(words * WORD_MS));
        return ok(r.base + path);
    }

    /** A silent PCM WAV of the given length. */
    static byte[] wav(int ms) {
        int size = RATE * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        byte[] silence = new byte[size];
        Arrays.fill(silence, (byte) 0x80);
        return b.put(silence).array();
    }
}
