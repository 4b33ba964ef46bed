package com.melnovo.aplug;

import static com.melnovo.aplug.AppTestSupport.*;
import static com.melnovo.aplug.SplshActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.widget.*;
import androidx.recyclerview.widget.*;
import app.util.*;
import com.flyco.tablayout.*;
import com.melnovo.server.*;
import com.melnovo.server.lua.*;
import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class HomeActivityTest extends AppTestBase {

    private static File script(String name, String text, long modified) throws Exception {
        File file = new File(ScriptFiles.scriptsDir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The fixed times give the files a known order for the list's sorting.
        file.setLastModified(modified);
        return file;
    }

    private static RecyclerView list(HomeActivity home, int id, int count) {
        RecyclerView list = home.findViewById(id);
        // Both counts must match: the adapter can hold the rows before the RecyclerView has laid
        // out its children.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count, 10000));
        return list;
    }

    @Test
    public void homeShowsAddressToolsAndBothTabsFilled() throws Exception {
        backend();
        ScriptFiles.organizeScriptFolders();
        File out = new File(ScriptFiles.scriptsDir.getParentFile(), "ran.txt");
        // With modification times of 1000000, 2000000 and 3000000 ms, pack.zip is the newest, yet
        // the list below holds two rows starting with new.lua, so the zip file is left out and the
        // newest script comes first.
        script("old.lua", "", 1000000L);
        // This script writes ran.txt beside the script folder; a non-empty file at the check below
        // proves the run button ran it.
        script("new.lua", "local f = io.open('" + out.getPath() + "', 'w') f:write('ran') f:close()", 2000000L);
        script("pack.zip", "", 3000000L);
        // The host's permissions are granted before the activity starts.
        host();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView address = home.findViewById(R.id.address_text);
        assertEquals(NetUtil.getLocalIp(home) + ":" + SpaceF.port, address.getText() + "");
        address.performClick();
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address.getText() + "", clip.getPrimaryClip().getItemAt(0).getText() + "");
        assertEquals("已将ip复制到剪切板", toast());
        CommonTabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("找辅助", tabs.getTitleView(0).getText() + "");
        assertEquals("写辅助", tabs.getTitleView(1).getText() + "");
        RecyclerView games = list(home, R.id.game_list, 2);
        assertTrue(texts(games).contains("钓鱼达人"));
        games.getChildAt(0).performClick();
        assertEquals(ScriptListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("方块消除", ScriptListActivity.game.getName());
        RecyclerView scripts = list(home, R.id.recyclerView, 2);
        assertTrue(texts(scripts).startsWith("new.lua\n"));
        scripts.getChildAt(0).findViewById(R.id.runButton).performClick();
        assertTrue(waitFor(() -> out.length() > 0, 10000));
        LuaWorker.getInstance().stop();
        // The second row is old.lua; a long click asks before deleting it.
        scripts.getChildAt(1).performLongClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要删除?\nold.lua", shadowOf(delete).getMessage() + "");
        click(delete, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(ScriptFiles.scriptsDir, "old.lua").exists());
        assertEquals(1, scripts.getAdapter().getItemCount());
        home.findViewById(R.id.tool_button).performClick();
        assertTrue((shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "").contains("【√】开发地址->" + address.getText()));
        // Back shows a toast and keeps the activity alive instead of finishing it.
        home.onBackPressed();
        assertEquals("后台正常运行", toast());
        assertFalse(home.isFinishing());
    }
}
