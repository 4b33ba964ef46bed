package com.melnovo.aplug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.melnovo.server.lua.FreeSpace;
import com.melnovo.server.lua.LogManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

public class IntentSkipActivityTest extends AppTestBase {
    final List<String> log = new ArrayList<>();

    /** Runs the IntentSkipActivity the app just started and returns what it started in turn (null if none). */
    Intent skip() {
        ShadowApplication app = shadowOf(SpaceF.instance);
        shadowOf(Looper.getMainLooper()).idle();
        Intent toSkip = app.getNextStartedActivity();
        assertEquals(IntentSkipActivity.class.getName(), toSkip.getComponent().getClassName());
        IntentSkipActivity activity = Robolectric.buildActivity(IntentSkipActivity.class, toSkip).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return app.getNextStartedActivity();
    }

    // F.launchPackage starts the app's launcher intent; an unknown package starts nothing.
    @Test
    public void launchesPackage() {
        ComponentName main = new ComponentName("org.demo.calc", "org.demo.calc.Main");
        shadowOf(SpaceF.instance.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(SpaceF.instance.getPackageManager()).addIntentFilterForActivity(main, filter);
        FreeSpace f = new FreeSpace();
        f.launchPackage("org.demo.calc");
        assertEquals(main, skip().getComponent());
        f.launchPackage("org.demo.none");
        assertNull(skip());
    }

    // F.launchIntent builds the intent from JSON: action, data, package, class and typed extras; slips are logged.
    @Test
    public void startsJsonIntent() {
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
        FreeSpace f = new FreeSpace();
        f.launchIntent("{action:'android.intent.action.VIEW',data:'https://example.org/a',packageName:'org.demo',"
                + "classname:'org.demo.Web',extra:{s:'x',n:3,d:2.5,b:true}}");
        Intent i = skip();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/a", i.getDataString());
        assertEquals(new ComponentName("org.demo", "org.demo.Web"), i.getComponent());
        assertEquals("x", i.getStringExtra("s"));
        assertEquals(3, i.getIntExtra("n", 0));
        assertEquals(2.5, i.getDoubleExtra("d", 0), 0);
        assertTrue(i.getBooleanExtra("b", false));
        f.launchIntent("{uri:'tel:10086',action:'android.intent.action.DIAL'}");
        i = skip();
        assertEquals("tel:10086", i.getDataString());
        f.launchIntent("{uri:'tel:10086'}");
        assertNull(skip());
        f.launchIntent("{action:'a.b.C',classname:'org.demo.Web'}");
        i = skip();
        assertEquals("a.b.C", i.getAction());
        assertNull(i.getComponent());
        assertTrue(log.toString(), log.contains("缺少Action") && log.stream().anyMatch(m -> m.startsWith("请输入packagename")));
    }
}
