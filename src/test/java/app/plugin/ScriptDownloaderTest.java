/*
 * Drives ScriptDownloader end to end against the test backend from AppTestSupport. StoreHost
 * supplies the script records and collects the running script's log. A VIP login downloads and
 * runs at once and starts no activity. The free path goes through ScriptActivity's run button,
 * AdActivity and its dialog, and only then downloads, runs, records history and reports the start
 * count to the backend. UserManager's login is shared static state, so every test logs out
 * afterwards.
 */
package app.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.support.HistoryScriptsProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.melnovo.aplug.AdActivity;
import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.R;
import com.melnovo.aplug.ScriptActivity;
import com.melnovo.aplug.ScriptListActivity;
import com.melnovo.aplug.StoreHost;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.http.dao.Script;
import com.melnovo.http.dao.UserDao;
import com.melnovo.server.ScriptFiles;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import backend.BackendServer;

public class ScriptDownloaderTest extends AppTestBase {

    /**
     * Runs even when a test fails, so a VIP login cannot leak into the free-script test.
     */
    @After
    public void stop() {
        UserManager.getUserManager().loginOut();
    }

    @Test
    public void vipUserSkipsTheAd() throws Exception {
        StoreHost.enableRun();
        UserManager.getUserManager().login(new Gson().fromJson("{\"is_vip\":1}", UserDao.class));
        Script free = StoreHost.script("101");
        // Points the download at the test backend's file route for script 101.
        free.setFilePath(AppTestSupport.backend().baseUrl() + "files/scripts/101.nsp");
        ScriptDownloader.getInstance().download(free, Robolectric.setupActivity(Activity.class), null);
        assertTrue(StoreHost.logged("auto click 1", 20000));
        // No started activity shows the ad was skipped for the VIP user.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Used by both free-script cases. It expects the page to show its run part, the run button to
     * start AdActivity and the ad dialog to appear, and the target file to stay absent until the
     * ad's 1.5 second timer finishes the activity.
     */
    private void runAfterAd(File target) {
        ScriptActivity page = Robolectric.buildActivity(ScriptActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> page.findViewById(R.id.part_run).getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppTestSupport.texts(page).contains("免费脚本"));
        page.findViewById(R.id.tv_run).performClick();
        Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        AdActivity adPage = Robolectric.buildActivity(AdActivity.class, ad).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AD\n", AppTestSupport.texts(ShadowDialog.getLatestDialog()));
        // Checked before the timer runs, so the download must wait for the ad to end.
        assertFalse(target.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(adPage.isFinishing());
    }

    @Test
    public void freeScriptsShowTheAdThenDownloadRunReportAndRecordThem() throws Exception {
        StoreHost.enableRun();
        // ScriptActivity reads its script from this static, so it has to be set before the
        // activity is built.
        ScriptActivity.script = StoreHost.script("101");
        runAfterAd(new File(ScriptFiles.lineScriptDir, "101.nsp"));
        assertTrue(StoreHost.logged("auto click 1", 20000));
        // Advancing the main looper lets the script carry on to its third logged click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(StoreHost.logged("auto click 3", 10000));
        assertTrue(new File(ScriptFiles.lineScriptDir, "101.nsp").length() > 0);
        assertEquals("自动消除", HistoryScriptsProvider.getInstance().getHistoryScripts().getScripts().get("101").getName());
        // The backend keeps its script list in a private field; reading it by reflection shows
        // whether the run was reported, as start_num reaching 1.
        Field f = BackendServer.class.getDeclaredField("scripts");
        f.setAccessible(true);
        JsonElement free = ((JsonArray) f.get(AppTestSupport.backend())).get(0);
        assertTrue(AppTestSupport.waitFor(() -> free.getAsJsonObject().get("start_num").getAsInt() == 1, 10000));
        // the single-file script: listed, its row opens its page, its .ns file downloads after the ad and runs
        ScriptListActivity.game = null;
        ScriptListActivity list = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_scripts);
        assertTrue(AppTestSupport.waitFor(() -> lv.getAdapter() != null, 10000));
        // Position 2 is expected to be script 103's row; clicking the built view must start
        // ScriptActivity with that script set.
        lv.getAdapter().getView(2, null, lv).performClick();
        assertEquals(ScriptActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("103", ScriptActivity.script.getId());
        runAfterAd(new File(ScriptFiles.lineScriptDir, "单文件计算.dms"));
        assertTrue(StoreHost.logged("单文件 42", 20000));
    }
}
