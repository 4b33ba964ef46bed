// Part of the backend stand-in (the app's server is not served): encodes a plain script into the single-file
// .ns format as EaPlugHelper.decodeScript reads it, for the stand-in's single-file scripts and tests.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class NsEncoder {
    private NsEncoder() {
    }

    /** Two Base64 layers, each with chars 1-6 reversed; the script padded by 5 and 8 characters. */
    public static String encode(String script) {
        String s = swap(Base64.getEncoder().encodeToString(("12345" + script + "12345678").getBytes(StandardCharsets.UTF_8)));
        return swap(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String swap(String s) {
        return s.charAt(0) + new StringBuilder(s.substring(1, 7)).reverse().toString() + s.substring(7);
    }
}
