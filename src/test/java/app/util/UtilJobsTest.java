/*
 * Tests the small helpers in app.util and StatusBarHelper by calling them directly: Md5Util,
 * DateUtil, FileUtil, ThreadTask and the status bar colour. File cases work inside a JUnit
 * TemporaryFolder that is removed after each test. Thread cases compare thread names to tell the
 * caller's thread from the worker named tasknode.
 */
package app.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.melnovo.aplug.AppTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import app.support.StatusBarHelper;

public class UtilJobsTest extends AppTestBase {
    /**
     * New for each test; newFile and newFolder create their entries inside its root.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, writes UTF-8 bytes and returns the same file so it
     * can be used inline.
     */
    private File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    // md5 of strings and files matches the known digests; a leading zero byte keeps 32 chars; null, dir and missing give "".
    @Test
    public void md5() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        // The two Md5Util classes in different packages must give the same digest.
        assertEquals(Md5Util.md5("abc"), com.melnovo.eaplug.Md5Util.md5("abc"));
        assertEquals("", Md5Util.md5(null));
        assertEquals("0055469cab30606fa4b3d3ea76657de1", Md5Util.md5File(write(tmp.newFile(), "a269")));
        assertEquals(Md5Util.md5("abc"), Md5Util.md5File(write(tmp.newFile(), "abc")));
        // A directory cannot be read as a file, so its digest is empty, like a missing file's.
        assertEquals("", Md5Util.md5File(tmp.getRoot()));
        assertEquals("", Md5Util.md5File(new File(tmp.getRoot(), "none")));
    }

    // Dates parse (a trailing suffix ignored) and format back; empty or bad text gives null; days count inclusively either way.
    @Test
    public void dates() {
        Date d = DateUtil.parseDate("2024-03-05 07:08", "yyyy-MM-dd HH:mm");
        assertEquals("20240305 0708", DateUtil.formatDate(d, "yyyyMMdd HHmm"));
        // Parsing stops at the end of the pattern, so the .txt after 20240305 is ignored.
        assertEquals("2024-03-05", DateUtil.formatDate(DateUtil.parseDate("20240305.txt", "yyyyMMdd"), "yyyy-MM-dd"));
        assertNull(DateUtil.parseDate("", "yyyy"));
        assertNull(DateUtil.parseDate(null, "yyyy"));
        assertNull(DateUtil.parseDate("March", "yyyy-MM-dd"));
        long day = 86400000L;
        // The first pair lies within one day, from 5 ms after day 3 starts to 5 ms before day 4,
        // and counts 1. Exact day 3 to exact day 4 counts 2, and day 20 back to day 10 gives 11,
        // so argument order does not matter.
        assertEquals(1, DateUtil.daysBetween(new Date(day * 3 + 5), new Date(day * 4 - 5)));
        assertEquals(2, DateUtil.daysBetween(new Date(day * 3), new Date(day * 4)));
        assertEquals(11, DateUtil.daysBetween(new Date(day * 20), new Date(day * 10 + 7)));
    }

    // Sizes, reads, listings and deletes on a small tree; missing files and wrong kinds take the checked branches.
    @Test
    public void files() throws Exception {
        // Zero prints with no unit, 1536 bytes is 1.5KB, 3L << 30 is 3.0GB, and a negative size
        // prints as 0B.
        assertEquals("0|512B|1.5KB|1.0MB|3.0GB|0B", String.join("|", FileUtil.formatSize(0), FileUtil.formatSize(512),
                FileUtil.formatSize(1536), FileUtil.formatSize(1048576), FileUtil.formatSize(3L << 30), FileUtil.formatSize(-5)));
        File root = tmp.newFolder("r"), b = write(new File(root, "a/b.txt"), "one\ntwo"), e = write(new File(root, "a/d/e.txt"), "");
        File a = b.getParentFile(), d = e.getParentFile(), none = new File(root, "none");
        // readFile ends every line, the last one included, with CRLF.
        assertEquals("one\r\ntwo\r\n", FileUtil.readFile(b).toString());
        assertNull(FileUtil.readFile(none));
        List<File> all = FileUtil.listFilesAt(root.getPath());
        assertEquals(new HashSet<>(Arrays.asList(a, b, d, e)), new HashSet<>(all));
        // The listing puts a parent before its children: a before d before e.
        assertTrue(all.indexOf(a) < all.indexOf(d) && all.indexOf(d) < all.indexOf(e));
        // An empty path, or a path to a plain file, gives null rather than an empty list.
        assertNull(FileUtil.listFilesAt(""));
        assertNull(FileUtil.listFilesAt(b.getPath()));
        assertTrue(FileUtil.isDir(a) && !FileUtil.isDir(b) && !FileUtil.isDir(none));
        // deleteFile refuses null and a non-empty folder, and deleteRecursive refuses a plain
        // file; for both, a missing path counts as already deleted.
        assertFalse(FileUtil.deleteFile(null) || FileUtil.deleteFile(a) || FileUtil.deleteRecursive(b));
        assertTrue(FileUtil.deleteFile(none) && FileUtil.deleteRecursive(none));
        assertTrue(FileUtil.deleteFile(b) && !b.exists() && FileUtil.fileExists(a));
        assertTrue(FileUtil.deleteRecursive(root) && !root.exists());
    }

    /**
     * Records each item together with its thread's name and, when ends is set, calls end() from
     * inside doing.
     */
    static class Task extends ThreadTask<String> {
        final List<String> seen = new ArrayList<>();
        final boolean ends;
        Task(boolean ends) { this.ends = ends; }
        public void doing(String s) {
            seen.add(s + "@" + Thread.currentThread().getName());
            if (ends) end();
        }
    }

    // run(T) works on the caller's thread, runAsync on "tasknode" (which then quits), run() reuses runAsync's data (null before), runWithTimeout gives up after its timer.
    @Test
    public void threadTask() throws Exception {
        String me = Thread.currentThread().getName();
        Task t = new Task(true);
        t.run("x");
        // No runAsync has stored any data yet, so this run() hands doing a null.
        t.run();
        assertEquals(Arrays.asList("x@" + me, "null@" + me), t.seen);
        t = new Task(true);
        t.runAsync("y");
        // run() now receives the y that runAsync stored.
        t.run();
        assertEquals(Arrays.asList("y@tasknode", "y@" + me), t.seen);
        // runAsync's thread quits once the task has ended
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            // Each thread named tasknode must finish within five seconds once its task has ended.
            if (th.getName().equals("tasknode")) {
                th.join(5000);
                assertFalse(th.isAlive());
            }
        }
        t = new Task(false);
        long start = System.currentTimeMillis();
        // The task never ends, so only the timeout stops it; a value of 1 lasting at least 900 ms
        // shows it is about one second, and doing still ran once on the caller's thread.
        t.runWithTimeout("z", 1);
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals(Arrays.asList("z@" + me), t.seen);
    }

    // The status bar takes the colour with light icons and the content root stops fitting system windows; no content view is fine.
    @Test
    public void statusBar() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        StatusBarHelper.setStatusBarColor(act, Color.RED);
        assertEquals(Color.RED, act.getWindow().getStatusBarColor());
        FrameLayout root = new FrameLayout(act);
        // Setting fitsSystemWindows on the content root first lets the test see the helper clear
        // it.
        root.setFitsSystemWindows(true);
        act.setContentView(root);
        StatusBarHelper.setStatusBarColor(act, Color.WHITE);
        assertEquals(Color.WHITE, act.getWindow().getStatusBarColor());
        assertFalse(root.getFitsSystemWindows());
        // With the white colour, the light-status-bar flag must be set on the decor view.
        assertTrue((act.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }
}
