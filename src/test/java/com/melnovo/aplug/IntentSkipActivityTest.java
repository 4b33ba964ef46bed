/*
 * Checks how the script API's launch calls reach other apps: each goes through IntentSkipActivity,
 * which starts the real intent and finishes at once. A launcher activity for package a is
 * registered in the shadow package manager, and the test reads the intents SpaceF started.
 */
package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;

import com.melnovo.server.lua.FreeSpace;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.*;


public class IntentSkipActivityTest extends AppTestBase {

    /**
     * Takes the next started intent, which must be for IntentSkipActivity, builds that activity
     * and expects it to be finishing after setup. It then returns the intent that activity started
     * in turn, or null when it started none.
     */
    static Intent skip() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(SpaceF.instance).getNextStartedActivity();
        assertEquals(IntentSkipActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(IntentSkipActivity.class, next).setup().get().isFinishing());
        return shadowOf(SpaceF.instance).getNextStartedActivity();
    }

    // F.launchPackage starts an app's launcher, F.launchIntent a JSON intent; a uri without action is logged.
    @Test
    public void launches() {
        ComponentName main = new ComponentName("a", "a.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(SpaceF.instance.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(SpaceF.instance.getPackageManager()).addIntentFilterForActivity(main, filter);
        FreeSpace f = new FreeSpace();
        f.launchPackage("a");
        assertEquals(main, skip().getComponent());
        List<String> log = log();
        // The JSON extras keep their types: 3 comes back as an Integer, 2.5 as a Double and true
        // as a Boolean, and class a.W in package a flattens to a/.W.
        f.launchIntent("{action:'V',data:'x:y',packageName:'a',classname:'a.W',extra:{s:'x',n:3,d:2.5,b:true}}");
        Intent i = skip();
        Bundle e = i.getExtras();
        assertEquals(Arrays.asList("V", "x:y", "a/.W", "x", 3, 2.5, true), Arrays.asList(i.getAction(),
                i.getDataString(), i.getComponent().flattenToShortString(), e.get("s"), e.get("n"), e.get("d"), e.get("b")));
        f.launchIntent("{uri:'tel:10086'}");
        assertNull(skip());
        f.launchIntent("{action:'C',classname:'a.W'}");
        assertNull(skip().getComponent());
        assertTrue(log.toString(), log.contains("缺少Action") && log.get(log.size() - 1).startsWith("请输入packagename"));
    }
}
