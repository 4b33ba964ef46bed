package com.melnovo.aplug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.melnovo.server.lua.LogManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ToolAppsActivityTest extends AppTestBase {

    static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(SpaceF.instance.getPackageManager()).installPackage(info);
    }

    // Lists installed apps, searches by name/package, restores on empty query, tap copies and logs the package.
    @Test
    public void listsSearchesAndCopies() {
        install("org.demo.calc", "Calculator", 0);
        install("org.demo.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        install("net.other.notes", "Notes", 0);
        List<String> log = new ArrayList<>();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
        ToolAppsActivity activity = Robolectric.buildActivity(ToolAppsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null, 5000));
        int all = list.getAdapter().getCount();
        assertTrue(all >= 4);
        EditText query = (EditText) ((android.view.ViewGroup) activity.findViewById(R.id.floating_search_view)).getChildAt(0);
        String[][] cases = {{"org.demo", "Calculator\norg.demo.calc\nClock\norg.demo.clock\n"},
                {"Notes", "Notes\nnet.other.notes\n"}, {"notes", "Notes\nnet.other.notes\n"}, {"calculator", ""}};
        for (String[] c : cases) {
            query.setText(c[0]);
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView shown = list;
            assertTrue(c[0], AppTestSupport.waitFor(() -> rows(shown).equals(c[1]), 5000));
        }
        query.setText("");
        assertEquals(all, list.getAdapter().getCount());
        query.setText("calc");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(ClipboardManager.class);
        assertEquals("org.demo.calc", cm.getText().toString());
        assertEquals("org.demo.calc", log.get(log.size() - 1));
        assertEquals("已将应用包名拷贝至剪切板！", ShadowToast.getTextOfLatestToast());
    }

    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(AppTestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }
}
