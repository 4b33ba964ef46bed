/*
 * Shared setup and helpers for tests that run the floating-window service under Robolectric. The
 * @Before method clears the shadow window manager, nulls the static singletons of the window
 * helpers, log manager, notifier and worker, drops cached preferences and empties the scripts
 * folder, so each test begins with no windows and no leftover state. Tests write scripts with
 * script(), drive FloatService through start(), and read the screen through windows(), window(),
 * logLines() and screen(). Every wait goes through waitFor(), which advances the main looper
 * before each check so posted UI work runs while the test polls.
 */
package com.melnovo.server.floatwin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.ForegroundNotifier;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.ScriptFiles;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Floating-window tests: overlay and accessibility granted, singletons fresh. */
public abstract class FloatTestBase extends AppTestBase {
    /**
     * Created by the first start() of a test and kept, so later calls only send another start
     * command to the same service instance.
     */
    ServiceController<FloatService> service;

    @Before
    public void grant() throws Exception {
        ShadowWindowManagerImpl.reset();
        // Every field name is tried on every class, and a missing field just throws and is
        // skipped, so the lists need not match; nulling them makes each singleton get rebuilt on
        // first use.
        for (Class<?> c : new Class<?>[]{MiniViewHelper2.class, FloatLogWindow.class, HistoryWindowHelper.class,
                HideViewHelp.class, app.support.HistoryScriptsProvider.class, LogManager.class, ForegroundNotifier.class, LuaWorker.class}) {
            for (String f : new String[]{"instance", "floatWindow", "service", "logManager"}) {
                try { ReflectionHelpers.setStaticField(c, f, null); } catch (Exception ignored) { }
            }
        }
        LuaWorker.runStatusChangeListener = null;
        // Cleared so preferences are loaded anew rather than reused from an earlier test.
        app.prefs.PrefsHelper.preferences = null;
        File[] old = ScriptFiles.scriptsDir.listFiles();
        // listFiles gives null when the folder does not exist yet, which the loop condition
        // covers.
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        AppTestSupport.host();
    }

    static File script(String name, String lua, long modified) throws Exception {
        ScriptFiles.scriptsDir.mkdirs();
        File f = new File(ScriptFiles.scriptsDir, name);
        Files.write(f.toPath(), lua.getBytes(StandardCharsets.UTF_8));
        // The modification time is set to the caller's value, for example 1000 ms, so tests
        // control it.
        f.setLastModified(modified);
        return f;
    }

    FloatService start(Intent extras) {
        Intent i = new Intent(SpaceF.instance, FloatService.class).putExtras(extras);
        if (service == null) service = Robolectric.buildService(FloatService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        // Runs what the start command posted to the main looper before the caller looks at
        // windows.
        idle();
        return service.get();
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) SpaceF.instance.getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    static View window(String text) {
        View[] found = new View[1];
        waitFor(() -> {
            // When several windows match, the last one in window-manager order wins.
            for (View v : windows()) if (AppTestSupport.texts(v).contains(text)) found[0] = v;
            return found[0] != null;
        });
        // On timeout the error lists all text on screen, showing what did appear instead.
        if (found[0] == null) throw new AssertionError("no window with " + text + " in " + screen());
        return found[0];
    }

    static List<String> logLines() {
        List<String> lines = new ArrayList<>();
        for (View v : windows()) {
            android.widget.ListView lv = v.findViewById(com.melnovo.aplug.R.id.log_list_view);
            // Two list ids are tried; a window with neither holds no log and is skipped.
            if (lv == null) lv = v.findViewById(com.melnovo.aplug.R.id.lv);
            if (lv == null) continue;
            com.melnovo.server.logview.LogAdapter a = (com.melnovo.server.logview.LogAdapter) lv.getAdapter();
            for (int i = 0; i < a.getCount(); i++) lines.add(a.getMessage(i));
        }
        return lines;
    }

    static String screen() {
        StringBuilder sb = new StringBuilder();
        for (View v : windows()) sb.append(AppTestSupport.texts(v));
        return sb.toString();
    }

    static void idle() {
        // Each call moves the main looper clock forward by 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    static boolean waitFor(java.util.function.BooleanSupplier c) {
        return AppTestSupport.waitFor(() -> {
            // Idling inside the condition keeps the main looper moving while
            // AppTestSupport.waitFor polls, for at most 30 s.
            idle();
            return c.getAsBoolean();
        }, 30000);
    }
}
