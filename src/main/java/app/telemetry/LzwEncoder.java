/*
 * Makes a single pass over the bytes. A phrase keeps growing while it is known. When the next byte
 * breaks the match, the code of the longest known phrase is emitted. Empty text gives an empty
 * string.
 */
package app.telemetry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * LZW compression of an event's JSON for the "enc" wire format. The text's UTF-8 bytes are the
 * codes 0-255, each new phrase takes the next code from 256, and every output code is one char.
 * The dictionary stops growing below the surrogate range (0xD800), so that each code stays one
 * char that survives the UTF-8 request body.
 */
public final class LzwEncoder {

    private LzwEncoder() {
    }

    public static String compress(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Map<String, Integer> dictionary = new HashMap<>();
        StringBuilder out = new StringBuilder();
        int next = 256;
        String phrase = "";
        for (byte b : bytes) {
            // Masking maps a negative byte to 128-255, so each byte becomes a char below 256.
            char c = (char) (b & 0xff);
            String extended = phrase + c;
            // A single byte counts as known without a dictionary entry. Example: "aaa" emits 'a'
            // and stores "aa" as 256, then ends by emitting 256.
            if (phrase.isEmpty() || dictionary.containsKey(extended)) {
                phrase = extended;
            } else {
                out.append(codeOf(dictionary, phrase));
                if (next < 0xD800) {
                    dictionary.put(extended, next++);
                }
                phrase = String.valueOf(c);
            }
        }
        if (!phrase.isEmpty()) {
            out.append(codeOf(dictionary, phrase));
        }
        return out.toString();
    }

    private static char codeOf(Map<String, Integer> dictionary, String phrase) {
        // One-char phrases are their own byte code. Longer ones always have an entry, because a
        // phrase only grows through known entries.
        return phrase.length() == 1 ? phrase.charAt(0) : (char) dictionary.get(phrase).intValue();
    }
}
