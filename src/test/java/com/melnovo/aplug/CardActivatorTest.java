/*
 * Tests the paid-script path against the store set up by StoreHost. Starting script 102 from the
 * script list is refused at the card check, and a paid script already running is stopped by its
 * heartbeat. The first test presses the list row's run button twice, once with no stored card and
 * once with one. The second runs a long script and advances the looper clock until the licence
 * check ends it.
 */
package com.melnovo.aplug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melnovo.http.dao.Game;
import com.melnovo.http.dao.Script;
import com.melnovo.server.lua.LuaWorker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class CardActivatorTest extends AppTestBase {

    @Test
    public void paidScriptIsRefusedAtTheCardCheckWithOrWithoutACardNumber() throws Exception {
        StoreHost.enableRun();
        // The game is set on the static field before the list activity is built, so the list opens
        // on that game.
        ScriptListActivity.game = new Gson().fromJson("{\"id\":\"2\",\"name\":\"钓鱼达人\"}", Game.class);
        ScriptListActivity list = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_scripts);
        assertTrue(AppTestSupport.waitFor(() -> lv.getAdapter() != null, 10000));
        // The row is made by the adapter itself, not taken from the laid-out list.
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.runScript).performClick();
        assertEquals("收费脚本,请购卡激活~", ShadowToast.getTextOfLatestToast());
        // A card number saved under the script id in preferences c sends the second tap past the
        // missing-card check to the activation request.
        list.getSharedPreferences("c", 0).edit().putString("102", "ABCD-1234").commit();
        row.findViewById(R.id.runScript).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShadowToast.showedToast("获取激活信息错误"), 10000));
        assertFalse(LuaWorker.getInstance().isRunning());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void heartbeatStopsARunningPaidScriptWhenTheLicenceIsRefused() throws Exception {
        StoreHost.enableRun();
        Script paid = StoreHost.script("102");
        LuaWorker.start(paid.getName(), new File("src/test/resources/store/long.lua"), paid);
        assertTrue(StoreHost.logged("started", 10000));
        // Moves the looper clock five seconds so delayed heartbeat posts become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppTestSupport.waitFor(() -> !LuaWorker.getInstance().isRunning(), 10000));
        Intent error;
        // Started intents are drained until the error screen's intent turns up; a queue without
        // one ends the test with an exception.
        do {
            error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!error.getComponent().getClassName().equals(ErrorMsgActivity.class.getName()));
        assertEquals("授权校验未通过", error.getStringExtra("message"));
        // The long script never reached its finished line.
        assertFalse(StoreHost.log.contains("finished"));
    }
}
