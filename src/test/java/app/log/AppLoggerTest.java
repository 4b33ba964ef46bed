package app.log;

import static org.junit.Assert.*;

import android.os.Environment;
import android.text.format.DateFormat;

import com.melnovo.aplug.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class AppLoggerTest extends AppTestBase {

    static List<String> lines(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    // Warn and above append to the daily file with the caller's header; info only goes to logcat.
    @Test
    public void writesDailyFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "lilyenglish/log/"
                + DateFormat.format("yyyy-MM-dd", new Date()) + ".txt");
        file.delete();
        AppLogger.info("just info");
        assertFalse(file.exists());
        AppLogger.error("first");
        AppLogger.errorWithTag("http", "a", null);
        List<String> text = Files.readAllLines(file.toPath());
        assertTrue(text.get(0), text.get(0).matches("\\[ \\(AppLoggerTest\\.java:\\d+\\)#WritesDailyFile \\] "
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d-first"));
        assertTrue(text.get(1).endsWith("-"));
        assertEquals("Param[0] = a", text.get(2));
        assertEquals("Param[1] = null", text.get(3));
        assertTrue(lines("AppLoggerTest.java").get(0).endsWith("#WritesDailyFile ] just info"));
        assertEquals(1, lines("http").size());
    }

    // JSON and XML print pretty, one line each; text that is not JSON prints as it is.
    @Test
    public void printsJsonAndXml() {
        JsonLogger.printJson("j", "{\"a\":1,\"b\":[true]}", "H");
        assertEquals("[║ H, ║ {, ║     \"a\": 1,, ║     \"b\": [, ║         true, ║     ], ║ }]", lines("j").toString());
        JsonLogger.printJson("k", "{broken", "H");
        assertEquals("[║ H, ║ {broken]", lines("k").toString());
        XmlLogger.printXml("x", "<a><b>1</b></a>", "H");
        assertEquals("[║ H, ║ <?xml version=\"1.0\" encoding=\"UTF-8\"?>, ║ <a>, ║   <b>1</b>, ║ </a>]", lines("x").toString());
        XmlLogger.printXml("y", null, "H");
        assertEquals("[║ HLog with null object]", lines("y").toString());
    }
}
