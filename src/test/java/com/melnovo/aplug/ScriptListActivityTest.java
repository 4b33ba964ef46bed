/*
 * Runs the script list screen against the test backend and checks what it shows and where taps
 * lead. With no game selected every script is listed; row views are built straight from the
 * adapter to check text and the visibility of the pay and icon views. Tapping a row, or its pay
 * view, starts ScriptActivity and hands over the chosen script and an action through
 * ScriptActivity's static fields. A second activity, opened with a game set, lists only that
 * game's scripts under the game's name.
 */
package com.melnovo.aplug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melnovo.http.dao.Game;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScriptListActivityTest extends AppTestBase {

    @Test
    public void listsScriptsWithPricesAndHotRankAndRowsOpenTheScriptPage() throws Exception {
        AppTestSupport.backend();
        // A null game means no filter, so all three backend scripts are expected in the count
        // line.
        ScriptListActivity.game = null;
        ScriptListActivity list = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_scripts);
        // Scripts load off the main thread, so the test polls up to 10 s for the adapter instead
        // of reading the list right after setup.
        assertTrue(AppTestSupport.waitFor(() -> lv.getAdapter() != null, 10000));
        assertTrue(AppTestSupport.texts(list).contains("脚本数量: 3"));
        // Both rows are built with a null convertView: row 0 is the free script and row 1 the paid
        // one, whose price line lists the day, month and year prices.
        View free = lv.getAdapter().getView(0, null, lv), paid = lv.getAdapter().getView(1, null, lv);
        assertEquals("自动消除\n12\ndev1\n101\n每隔一秒点击屏幕中央\n\n\n免费脚本，无限畅玩\n运行\n", AppTestSupport.texts(free));
        assertEquals(View.INVISIBLE, free.findViewById(R.id.payTaobao).getVisibility());
        assertTrue(AppTestSupport.texts(paid).contains("日:1.00   月:10.00   年:60.00   \n"));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.item_icon).getVisibility());
        // The row click is what sets ScriptActivity.script; action stays null until the pay view
        // is clicked.
        paid.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ScriptActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", ScriptActivity.script.getId());
        assertNull(ScriptActivity.action);
        paid.findViewById(R.id.payTaobao).performClick();
        assertEquals("激活购卡", ScriptActivity.action);
        com.melnovo.http.dao.Script noDesc = new Gson().fromJson("{\"id\":\"9\",\"is_free\":1}", com.melnovo.http.dao.Script.class);
        // Passing the free row as convertView reuses it for a script with no description, so the
        // old description text must not carry over.
        View recycled = new com.melnovo.aplug.adapter.ScriptAdapter(java.util.Arrays.asList(noDesc), list).getView(0, free, lv);
        assertFalse(AppTestSupport.texts(recycled).contains("每隔一秒"));

        // Setting the static game before building the second activity limits the list to that
        // game's scripts and gives the action bar the game's name.
        ScriptListActivity.game = new Gson().fromJson("{\"id\":\"2\",\"name\":\"钓鱼达人\"}", Game.class);
        ScriptListActivity one = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.texts(one).contains("脚本数量: 1"), 10000));
        assertEquals("钓鱼达人", one.getSupportActionBar().getTitle());
    }
}
