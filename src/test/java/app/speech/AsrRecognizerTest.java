/*
 * Runs FreeSpace.asr against a local HttpServer that plays both the token endpoint and the
 * recognition endpoint. ShadowAudioRecord feeds a set number of loud reads and then silence. The
 * server reports how many 3200-byte steps of the posted PCM start with a nonzero byte, so the
 * returned text shows how much sound was sent. Token requests are counted to show caching, and
 * clearing the stored token time forces a new fetch.
 */
package app.speech;

import static com.melnovo.aplug.AppTestSupport.serve;
import static com.melnovo.aplug.AppTestSupport.answer;
import static org.junit.Assert.*;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.FreeSpace;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.*;
import java.util.concurrent.locks.LockSupport;

import com.melnovo.aplug.AppTestBase;
import app.prefs.PrefsHelper;

public class AsrRecognizerTest extends AppTestBase {
    /**
     * Query strings of token requests, one entry per fetch.
     */
    final List<String> tokens = new ArrayList<>();
    /**
     * Status code for token replies; set to 400 later so that the forced new fetch fails.
     */
    int tokenStatus = 200;
    int loudReads;

    // F.asr fetches a signed token once, records until silence, returns the text; silence or no token give "".
    @Test
    public void recognizes() throws Exception {
        HttpServer server = serve(ex -> {
            if (ex.getRequestURI().getPath().equals("/token")) {
                tokens.add(ex.getRequestURI().getQuery());
                answer(ex, tokenStatus, "{Token:{Id:'tok',ExpireTime:2000000000}}");
                return;
            }
            byte[] pcm = ex.getRequestBody().readAllBytes();
            int loud = 0;
            for (int i = 0; i < pcm.length; i += 3200) {
                loud += pcm[i] != 0 ? 1 : 0;
            }
            // Only the token the token endpoint handed out is accepted; any other token gets 403.
            answer(ex, ex.getRequestHeaders().getFirst("X-NLS-Token").equals("tok") ? 200 : 403, "{payload:{result:'heard " + loud + "'}}");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("asr.token.url", base + "/token");
        System.setProperty("nls.recognizer.url", base + "/asr");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each call tests loudReads and then decrements it, so a value of 3 gives three
                // loud buffers before silence. The 20 ms park spaces the reads out in time.
                Arrays.fill(data, offset, offset + size, (byte) (loudReads-- > 0 ? 3 : 0));
                LockSupport.parkNanos(20_000_000);
                return size;
            }
        });
        FreeSpace f = new FreeSpace();
        loudReads = 3;
        assertEquals("heard 3", f.asr(3000));
        loudReads = 5;
        assertEquals("heard 5", f.asr(3000));
        assertTrue(tokens.toString(), tokens.size() == 1 && tokens.get(0).matches(".*Action=CreateToken.*&Signature=.+"));
        // With only 200 ms allowed and loudReads already used up, nothing is heard and the result
        // is empty.
        assertEquals("", f.asr(200));
        PrefsHelper.putValue(SpaceF.instance, "asr_token_time", 0L);
        tokenStatus = 400;
        assertEquals("", f.asr(3000));
        assertEquals(2, tokens.size());
        server.stop(0);
    }
}
