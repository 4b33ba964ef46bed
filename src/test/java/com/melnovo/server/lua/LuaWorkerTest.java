/*
 * Runs Lua scripts through the LuaWorker singleton and checks what reaches the log, the host
 * callbacks, preferences, the clipboard and started activities. Before each test, host() installs
 * a dynamic proxy as the run-status listener that records every callback as text in heard and
 * plays the host's part: it remembers the script thread on onStart and answers onShowUi at once.
 * Tests then call run(), which starts a script and blocks until it has started and stopped, and
 * compare the log and heard lists afterwards.
 */
package com.melnovo.server.lua;

import static com.melnovo.aplug.AppTestSupport.texts;
import static com.melnovo.aplug.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.prefs.PrefsHelper;

import backend.NsEncoder;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.ErrorMsgActivity;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.CmdAccessibilityService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.java_websocket.client.WebSocketClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class LuaWorkerTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * List from AppTestSupport.log() holding the lines scripts printed; run() clears it before
     * each script.
     */
    private List<String> log;
    /**
     * Copy-on-write because the proxy adds from the script thread while the test thread reads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Thread that delivered the latest onStart, joined after a stop; volatile since it is written
     * on that thread and read by the test.
     */
    private volatile Thread core;

    @Before
    public void host() throws Exception {
        AppTestSupport.host();
        log = AppTestSupport.log();
        LuaWorker.runStatusChangeListener = (LuaWorker.RunStatusChangeListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LuaWorker.RunStatusChangeListener.class}, (p, m, a) -> {
                    // No arguments give an empty string, an int array prints as e.g. [1, 2], and a
                    // run shows as its name; the trim then turns a no-argument call into the bare
                    // method name, such as onStop.
                    Object arg = a == null ? "" : a[0] instanceof int[] ? Arrays.toString((int[]) a[0])
                            : a[0] instanceof LuaRunWork ? ((LuaRunWork) a[0]).getName() : a[0];
                    heard.add((m.getName() + " " + arg).trim());
                    if (m.getName().equals("onStart")) {
                        core = Thread.currentThread();
                    } else if (m.getName().equals("onShowUi")) {
                        // Filling the free space with k=v and marking it entered and ready lets
                        // the script's showUi return without a real dialog, so it yields true and
                        // getParams('k') yields v.
                        FreeSpace f = LuaWorker.getInstance().freeSpace;
                        f.setParams("k", "v");
                        f.setEnter(true);
                        f.setReady(true);
                    }
                    return null;
                });
    }

    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void run(String name, File file) {
        heard.clear();
        log.clear();
        LuaWorker.getInstance().start(name, file);
        String started = "onStart " + name;
        // Finished means onStart for this name was heard, an onStop came after it and the worker
        // is idle; an onStop from a script this start replaced lands before onStart and does not
        // count.
        assertTrue(waitFor(() -> heard.contains(started) && heard.lastIndexOf("onStop") > heard.indexOf(started)
                && !LuaWorker.getInstance().isRunning(), 30000));
    }

    @Test
    public void folderScriptCallsTheJavaFunctions() throws Exception {
        File dir = write("game/main.lua", "save('name', 'Ann') save('n', 12.5) save('ok', true)\n"
                + "print(get('name', 'x'), get('n', 0), get('ok', false), get('none', 7))\n"
                + "print(getDir()) putClipboard('clip ' .. md5('abc')) print(getClipboard())\n"
                + "print(base64(getDir() .. '/data.txt'), base64(getDir() .. '/missing'))\n"
                + "print(get('name', 0)) error('oops')").getParentFile();
        write("game/data.txt", "hello");
        List<String> remote = new CopyOnWriteArrayList<>();
        WebSocketClient client = AppTestSupport.debugClient(remote);
        // The debug client receives one message on connect, so later counts are offset by one.
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS) && waitFor(() -> remote.size() == 1, 5000));
        run("game", dir);
        assertTrue(waitFor(() -> remote.size() == log.size() + 1, 5000));
        // Every printed line reaches the debug client too, in the same order.
        assertEquals(log, remote.subList(1, remote.size()));
        client.closeBlocking();
        assertEquals("onStart game", heard.get(0));
        assertEquals(Arrays.asList("onMiniViewChange true", "onStop"), heard.subList(heard.size() - 2, heard.size()));
        // get returns stored values and the default 7 only for the missing key; getDir is the
        // script folder; base64 of the missing file gives nil.
        assertEquals(Arrays.asList("Ann\t12.5\ttrue\t7", dir.getAbsolutePath(), "clip 900150983cd24fb0d6963f7d28e17f72",
                "aGVsbG8=\tnil"), log.subList(0, 4));
        // get('name', 0) asks for a number where a string was stored, which logs this error line;
        // the print then shows nil.
        assertTrue(log.get(4), log.get(4).startsWith("数据存储异常:"));
        assertEquals("nil", log.get(5));
        assertEquals("script:5 oops", log.get(6));
        assertEquals(12.5f, PrefsHelper.getValue(SpaceF.instance, "n", 0f));
        ClipboardManager clip = (ClipboardManager) SpaceF.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("clip 900150983cd24fb0d6963f7d28e17f72", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void packagesAndEncodedFilesRun() throws Exception {
        File nsp = tmp.newFile("pack.nsp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(nsp))) {
            zip.putNextEntry(new ZipEntry("lib/calc.lua"));
            zip.write("calc = {x = 21}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("main.lua"));
            // getDir() inside a package points at its unpacked root, so the relative lib path
            // resolves and 21 * 2 prints 42.
            zip.write("dofile(getDir() .. '/lib/calc.lua') print('nsp', calc.x * 2)".getBytes(StandardCharsets.UTF_8));
        }
        run("pack", nsp);
        assertEquals(Arrays.asList("nsp\t42"), log);
        // a damaged package does not run what an earlier unzip left
        Files.write(nsp.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        run("pack", nsp);
        assertTrue(log.toString(), log.isEmpty());
        run("one", write("one.ns", NsEncoder.encode("print('ns', md5('abc'), getDir())")));
        // A single .ns file runs from the folder that holds it, so getDir is the temporary root.
        assertEquals(Arrays.asList("ns\t900150983cd24fb0d6963f7d28e17f72\t" + tmp.getRoot().getAbsolutePath()), log);
        run("bad", write("bad.ns", "abc"));
        // A .ns file that does not decode logs failed instead of running.
        assertEquals(Arrays.asList("failed"), log);
        run("locked", write("locked/main.nls", "U2FsdGVkX1+q0vQ7cGx9aW5lbmNyeXB0ZWQ=").getParentFile());
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).endsWith(":1: syntax error"));
    }

    @Test
    public void showuLoadsPluginsFromTheBackend() throws Exception {
        AppTestSupport.backend();
        run("plug", write("plug.lua", "print(showu('strutil'), strutil.trim('  a b  '), #strutil.split('a,b,c', ','))\n"
                + "strutil = nil print(showu('strutil:1.0'), strutil.split)\nprint(showu('nope'))"));
        // showu returns 1 whether or not the plugin loads and logs a success or not-found line
        // first; after strutil is cleared, the versioned name loads again yet strutil.split is
        // expected to be nil.
        assertEquals(Arrays.asList("加载成功:strutil", "1\ta b\t3", "加载成功:strutil", "1\tnil", "找不到插件:nope", "1"), log);
    }

    @Test
    public void freeSpaceReachesTheHostAndTheAppHandler() throws Exception {
        run("fs", write("fs.lua", "toast('hi', 3000) print(showUi('{\"gid\":\"g1\"}'), getParams('k'))\n"
                + "F:tip('1, 2') F:touchShow('g2') F:refreshLayout() F:openLog()\n"
                + "F:openUrl('http%3A%2F%2Fexample.org%2Fa%3Fb%3D1')"));
        assertEquals(Arrays.asList("true\tv"), log);
        // F:tip('1, 2') arrives as an int array shown as [1, 2]; onMiniViewChange true and onStop
        // close the run.
        assertEquals(Arrays.asList("onStart fs", "onShowUi {\"gid\":\"g1\"}", "onTip [1, 2]", "onTouchShow g2",
                "onRefreshLayout", "onNeedOpenLog", "onMiniViewChange true", "onStop"), heard);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(SpaceF.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/a?b=1", view.getDataString());
    }

    @Test
    public void stopEndsTheScriptAndReleases() throws Exception {
        File loop = write("loop.lua", "print('started') while true do end");
        LuaWorker.getInstance().start("nap", write("nap.lua", "print('started') while true do sleep(500) end"));
        assertTrue(waitFor(() -> log.contains("started"), 20000));
        Thread first = core;
        // Starting another script while nap loops must end nap's thread; run() then waits for next
        // to finish.
        run("next", write("next.lua", "sleep(300) print('next')"));
        first.join(5000);
        assertFalse(first.isAlive());
        assertTrue(log.toString(), log.size() == 2 && log.contains("next"));
        // stop closes the run's own state, not whichever state holds the first slot
        LuaState other = LuaStateFactory.newLuaState();
        LuaWorker.getInstance().start("loop", loop);
        assertTrue(waitFor(() -> log.contains("started"), 20000));
        heard.clear();
        LuaWorker.getInstance().stop();
        core.join(5000);
        assertFalse(core.isAlive() || LuaWorker.getInstance().isRunning());
        LuaStateFactory.removeLuaState(other.getStateId());
        assertEquals(Arrays.asList("onMiniViewChange true", "onStop"), heard);
        // Read by reflection with access forced; the lock must no longer be held once the run has
        // stopped.
        Field lock = LuaWorker.class.getDeclaredField("wakeLock");
        lock.setAccessible(true);
        assertFalse(((PowerManager.WakeLock) lock.get(LuaWorker.getInstance())).isHeld());
    }

    @Test
    public void fatalErrorsAndMissingPermissionsShowTheErrorScreen() throws Exception {
        run("deep", write("deep.lua", "local function f(n) return f(n + 1) + 1 end f(1)"));
        // Unbounded recursion ends the run with a StackOverflowError shown on the error screen
        // rather than killing the test.
        assertTrue(errorScreen().contains("StackOverflowError"));
        ShadowSettings.setCanDrawOverlays(false);
        LuaWorker.getInstance().start("deep", tmp.getRoot());
        assertTrue(errorScreen().contains("悬浮窗权限不足"));
        CmdAccessibilityService.instance = null;
        // Overlays are still refused here, yet the accessibility message is expected, so the
        // worker must check the accessibility service before the overlay permission.
        LuaWorker.getInstance().start("deep", tmp.getRoot());
        assertTrue(errorScreen().contains("请开启无障碍服务"));
        assertFalse(LuaWorker.getInstance().isRunning());
    }

    private String errorScreen() {
        // Polls up to 5 s for a started activity, checks it is ErrorMsgActivity, then builds it
        // and returns the text its views show.
        assertTrue(waitFor(() -> shadowOf(SpaceF.instance).peekNextStartedActivity() != null, 5000));
        Intent intent = shadowOf(SpaceF.instance).getNextStartedActivity();
        assertEquals(ErrorMsgActivity.class.getName(), intent.getComponent().getClassName());
        return texts(Robolectric.buildActivity(ErrorMsgActivity.class, intent).setup().get());
    }
}
