/*
 * Checks the script dialogs that showUi opens as floating windows: values typed or picked flow
 * back to the Lua script as printed fields and are stored in preferences, and a dialog's timer
 * does not outlive the script that opened it. Both tests start the service in mode 2, run a script
 * through the worker, then act on the windows that appear and read the printed results from the
 * log windows.
 */
package com.melnovo.server.floatwin;

import static com.melnovo.aplug.AppTestSupport.texts;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import app.prefs.PrefsHelper;

import com.melnovo.aplug.*;
import com.melnovo.server.lua.LuaWorker;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class UiViewHelperTest extends FloatTestBase {

    /**
     * Depth-first search returning the first view of the given type whose text equals text, or the
     * first such view when text is null; a non-null text needs a TextView type because of the
     * cast.
     */
    static View find(View root, Class<?> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type, text);
                if (v != null) return v;
            }
        return null;
    }

    @Test
    public void scriptDialogsReturnValuesToTheScriptAndKeepThem() throws Exception {
        byte[] lua = getClass().getResourceAsStream("/floatwin/ui.lua").readAllBytes();
        File f = script("ui.lua", new String(lua, StandardCharsets.UTF_8), 1000);
        start(new Intent().putExtra("mode", 2));
        LuaWorker.getInstance().start("ui.lua", f);
        View flat = window("Setup");
        assertTrue(texts(flat).contains("Pick one"));
        ((EditText) flat.findViewById(R.id.edit)).setText("Ann");
        find(flat, CheckBox.class, "B").performClick();
        find(flat, RadioButton.class, "R2").performClick();
        flat.findViewById(R.id.ui_ok).performClick();
        // The printed line holds the dialog tag, true for OK, the typed name, the two checkbox
        // states and the chosen radio button.
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("flat\ttrue\tAnn\tfalse\ttrue\tR2")));
        // The stored key joins script name, view class and view name, so the value is kept per
        // script and per view.
        assertEquals("Ann", PrefsHelper.getValue(SpaceF.instance, "ui.lua_class android.widget.EditText_name", ""));

        View tabs = window("One");
        assertTrue(texts(tabs), texts(tabs).contains("Two"));
        // The next dialog opens with the name typed in the first one.
        assertEquals("Ann", ((EditText) find(tabs, EditText.class, null)).getText().toString());
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("tabs\ttrue\tAnn")));

        window("bye").findViewById(R.id.ui_cancel).performClick();
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("cancel\tfalse")));
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("bad\tfalse")));
    }

    @Test
    public void timedDialogStoppedEarlyDoesNotSubmitTheNextOne() throws Exception {
        start(new Intent().putExtra("mode", 2));
        LuaWorker.getInstance().start("t1.lua", script("t1.lua",
                "showUi('{\"time\":3600,\"title\":\"first\",\"paget\":[\"One\"],\"page\":{\"One\":[]}}')", 1000));
        window("first");
        LuaWorker.getInstance().stop();
        LuaWorker.getInstance().start("t2.lua", script("t2.lua",
                "print('second', showUi('{\"views\":[{\"type\":\"text\",\"value\":\"second\"}]}'))", 1000));
        View second = window("second");
        // Moves the clock past the first dialog's 3600 s timer; the second dialog must stay open
        // rather than be submitted by that earlier timer.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3601));
        assertTrue(screen().contains("second"));
        second.findViewById(R.id.ui_cancel).performClick();
        assertTrue(logLines().toString(), waitFor(() -> logLines().contains("second\tfalse")));
    }
}
