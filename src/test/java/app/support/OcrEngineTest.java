/*
 * Runs OcrEngine with real Tesseract language data, linked from the system tessdata folder or from
 * target/tessdata, over images shown through ScreenStandIn. The first test links eng and chi_sim
 * into OcrEngine.tessDataDir and switches language. It reads a captured region into text and word
 * boxes, then loads custom data from the script's folder. The second test serves chi_sim from a
 * local HTTP server whose URL is set as a system property. Lua ocr() must download the file,
 * refuse a body that fails the MD5 check, and read the Chinese once the pinned file is served.
 */
package app.support;

import static org.junit.Assert.*;

import android.os.*;

import com.melnovo.aplug.*;
import com.melnovo.eaplug.EaPlugHelper;
import com.melnovo.server.lua.FreeSpace;
import com.melnovo.server.lua.LuaWorker;
import com.melnovo.server.lua.dao.*;
import com.melnovo.server.screencapture.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;

import org.junit.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class OcrEngineTest extends ScreenStandIn {
    /**
     * The system tessdata folder that the linked language files and the first download body come
     * from.
     */
    private static final File DEBIAN = new File("/usr/share/tesseract-ocr/5/tessdata");
    private static final File CAPTURE = new File("src/test/resources/capture");
    /**
     * Created in the static block because its port must be known when the download URL property is
     * set.
     */
    private static final HttpServer FILES;

    static {
        try {
            FILES = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set once when the class loads, before either test runs.
        System.setProperty("aplug.traineddataUrl", "http://127.0.0.1:" + FILES.getAddress().getPort() + "/chi_sim.traineddata");
    }

    @Test
    public void readsTheTextOfAScreenRegionWithEngData() throws Exception {
        show("text.png");
        AppTestSupport.host();
        grant();
        OcrEngine.tessDataDir.mkdirs();
        File eng = new File(OcrEngine.tessDataDir, "eng.traineddata");
        // The delete before each link lets reruns succeed, since createSymbolicLink fails when the
        // name already exists.
        eng.delete();
        Files.createSymbolicLink(eng.toPath(), new File(DEBIAN, "eng.traineddata").toPath());
        // English asked for after Chinese reads with the eng data again
        File chi = new File(OcrEngine.tessDataDir, "chi_sim.traineddata");
        chi.delete();
        Files.createSymbolicLink(chi.toPath(), new File("target/tessdata/chi_sim.traineddata").getAbsoluteFile().toPath());
        assertTrue(OcrEngine.getInstance().recognizeWithLanguage(decode(new File(CAPTURE, "chinese.png")), true).getText().contains("中"));
        // Removing the Chinese link first shows the next read cannot be using chi_sim.
        chi.delete();
        String text = OcrEngine.getInstance().recognizeWithLanguage(decode(new File(CAPTURE, "chinese.png")), false).getText();
        assertTrue(text, text == null || !text.contains("中"));
        OcrDao dao = OcrEngine.getInstance().recognizeWithLanguage(ScreenCapture2.captureRegion(0, 0, 200, 50, 100), false);
        assertEquals("OPEN 42", dao.getText());
        // Six words for "OPEN 42" means each character comes back as its own word; index 4 is the
        // first digit, and its box lies to the right of word 0's.
        assertEquals(6, dao.getWords().size());
        assertEquals("4", dao.getWords().get(4).getText());
        assertTrue(dao.getWords().get(0).getRect().left < dao.getWords().get(4).getRect().left);
        // A region starting at x 150 misses the text, and the result is null text rather than an
        // empty string.
        assertNull(OcrEngine.getInstance().recognizeWithLanguage(ScreenCapture2.captureRegion(150, 0, 200, 50, 100), false).getText());
        // custom data from the script's folder replaces an earlier copy of the same name
        File dir = new File(OcrEngine.tessDataDir.getParentFile(), "script");
        dir.mkdirs();
        new File(dir, "mine.traineddata").delete();
        Files.createSymbolicLink(new File(dir, "mine.traineddata").toPath(), new File(DEBIAN, "eng.traineddata").toPath());
        Files.write(new File(OcrEngine.tessDataDir, "mine.traineddata").toPath(), "old".getBytes());
        // Reflection sets the static currentDir so the engine finds mine.traineddata in dir.
        ReflectionHelpers.setStaticField(EaPlugHelper.class, "currentDir", dir);
        LuaWorker.getInstance().freeSpace = new FreeSpace();
        assertEquals("OPEN 42", OcrEngine.getInstance().recognizeWithTrainedData(decode(new File(CAPTURE, "text.png")), "mine.traineddata").getText());
    }

    // Lua ocr() downloads chi_sim from the setting's URL: a file that fails the MD5 check is refused, the pinned one
    // (fetched by .ci/run from npm's @tesseract.js-data/chi_sim) reads the drawn Chinese
    @Test
    public void scriptOcrReadsChineseWithThePinnedChiSim() throws Exception {
        // The first body is the system chi_sim, which the test expects to fail the check; the
        // one-element array lets the handler see the later swap.
        byte[][] body = {Files.readAllBytes(new File(DEBIAN, "chi_sim.traineddata").toPath())};
        FILES.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body[0].length);
            ex.getResponseBody().write(body[0]);
            ex.close();
        });
        FILES.start();
        // Reports free space on external storage before the download service is bound.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        AppTestSupport.bindDownloadService();
        try {
            show("chinese.png");
            grant();
            AppTestSupport.host();
            String script = "local t, w = ocr(0, 0, 240, 60)\nF:log('ocr ' .. tostring(t) .. ' ' .. tostring(w ~= nil))\n";
            String log = String.join("\n", AppTestSupport.runScript(script, 60000)) + "\n";
            // After the refused file, the script either logs a nil result or is stopped; both
            // endings are accepted.
            assertTrue(log, log.matches("(?s).*下载完毕\n下载字库失败: 文件校验不一致\n(ocr nil false|script stopped)\n"));
            grant();
            body[0] = Files.readAllBytes(new File("target/tessdata/chi_sim.traineddata").toPath());
            log = String.join("\n", AppTestSupport.runScript(script, 120000)) + "\n";
            assertTrue(log, log.matches("(?s).*下载完毕\n字库完整\n.*ocr 中 文 识 别\\s* true\n"));
        } finally {
            FILES.stop(0);
        }
    }
}
