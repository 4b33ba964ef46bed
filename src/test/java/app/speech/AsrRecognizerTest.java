package app.speech;

import static org.junit.Assert.*;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.FreeSpace;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.prefs.PrefsHelper;

public class AsrRecognizerTest extends AppTestBase {
    final List<String> queries = new ArrayList<>();
    int tokenStatus = 200;
    int loudReads;
    HttpServer server;

    static void answer(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            answer(ex, tokenStatus, tokenStatus != 200 ? "{\"Message\":\"bad key\"}"
                    : "{\"Token\":{\"Id\":\"tok" + queries.size() + "\",\"ExpireTime\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}");
        });
        server.createContext("/asr", ex -> {
            byte[] pcm = ex.getRequestBody().readAllBytes();
            int loud = 0;
            for (int i = 1; i < pcm.length; i += 3200) {
                loud += pcm[i] != 0 ? 1 : 0;
            }
            boolean ok = ex.getRequestHeaders().getFirst("X-NLS-Token").startsWith("tok");
            answer(ex, ok ? 200 : 403, "{\"payload\":{\"result\":\"heard " + loud + "\"}}");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("asr.token.url", base + "/token");
        System.setProperty("nls.recognizer.url", base + "/asr");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i + 1] = (byte) (loudReads > 0 ? 0x10 : 0);
                }
                loudReads--;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return -1;
                }
                return size;
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("asr.token.url");
        System.clearProperty("nls.recognizer.url");
    }

    // F.asr signs a CreateToken request, caches the token, records until silence and returns the service's text.
    @Test
    public void recognizesWithCachedToken() {
        FreeSpace f = new FreeSpace();
        loudReads = 3;
        assertEquals("heard 3", f.asr(3000));
        loudReads = 5;
        assertEquals("heard 5", f.asr(3000));
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).matches(".*Action=CreateToken.*") && queries.get(0).contains("&Signature="));
        assertEquals("tok1", PrefsHelper.getValue(SpaceF.instance, "asr_token", ""));
        loudReads = 0;
        assertEquals("", f.asr(200));
        PrefsHelper.putValue(SpaceF.instance, "asr_token_time", 0L);
        tokenStatus = 400;
        loudReads = 3;
        assertEquals("", f.asr(3000));
        assertEquals(2, queries.size());
    }
}
