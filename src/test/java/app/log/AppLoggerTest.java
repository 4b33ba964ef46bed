/*
 * Exercises AppLogger's two outputs under Robolectric: the logcat captured by ShadowLog, and the
 * day's text file under external storage. It also checks the boxed logcat output of the JSON and
 * XML pretty-printers. logcat joins every message logged under one tag, each followed by a bar, so
 * a whole sequence can be matched as one string. The file checks rely on nothing having logged at
 * warn or above earlier in the run.
 */
package app.log;

import static org.junit.Assert.*;

import android.os.Environment;
import android.text.format.DateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import com.melnovo.aplug.AppTestBase;

public class AppLoggerTest extends AppTestBase {

    /**
     * Messages keep the order they were logged in, and a tag with no messages gives the empty
     * string because reduce starts from it.
     */
    static String logcat(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg + "|").reduce("", String::concat);
    }

    // Warn+ go to the daily file under the caller's header, info to logcat (a tag alone too); JSON/XML print pretty.
    @Test
    public void logs() throws Exception {
        // The name is built from today's date, so the assertions assume the day does not change
        // while the test runs.
        File file = new File(Environment.getExternalStorageDirectory(), "lilyenglish/log/" + DateFormat.format("yyyy-MM-dd", new Date()) + ".txt");
        AppLogger.info("info");
        // An info call must not create the file; only the following error call brings it into
        // being.
        assertFalse(file.exists());
        AppLogger.error("first");
        AppLogger.errorWithTag("http", "a", null);
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.matches("\\[ \\(AppLoggerTest.java:\\d+\\)#Logs ] [-\\d]{10} [:\\d]{8}-first\n"
                + "\\[ .+#Logs ] .{19}-\nParam\\[0] = a\nParam\\[1] = null\n\n"));
        assertTrue(logcat("AppLoggerTest.java").contains("#Logs ] info|"));
        AppLogger.debug("tagOnly");
        assertTrue(logcat("tagOnly"), logcat("tagOnly").matches("\\[ \\(AppLoggerTest.java:\\d+\\)#Logs ] \\|"));
        JsonLogger.printJson("j", "{\"a\":1,\"b\":[true]}", "H");
        assertEquals("║ H|║ {|║     \"a\": 1,|║     \"b\": [|║         true|║     ]|║ }|", logcat("j"));
        XmlLogger.printXml("x", "<a><b>1</b></a>", "H");
        assertEquals("║ H|║ <?xml version=\"1.0\" encoding=\"UTF-8\"?>|║ <a>|║   <b>1</b>|║ </a>|", logcat("x"));
    }
}
