/*
 * Checks PrefsHelper's typed storage from two sides: the Lua save and get functions registered by
 * LuaFunctionManager, and direct Java calls on the SpaceF application. The Lua chunk joins every
 * read into one string and adds it to the captured list. That lets one comparison cover every type
 * and both kinds of default, while the log's second entry holds the type-clash message.
 */
package app.prefs;

import static com.melnovo.aplug.AppTestSupport.log;
import static org.junit.Assert.*;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.fun.LuaFunctionManager;

import org.junit.Test;
import org.keplerproject.luajava.*;

import java.util.*;

import com.melnovo.aplug.AppTestBase;

public class PrefsHelperTest extends AppTestBase {

    // Lua save/get and Java callers keep typed values (missing: the default); a wrong type logs and gives null.
    @Test
    public void typedValues() {
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        LuaFunctionManager.init(L);
        List<String> out = log();
        L.pushJavaObject(out);
        L.setGlobal("out");
        // LdoString returns 0 when the chunk runs without error.
        assertEquals(0, L.LdoString("save('s','abc') save('n',42.5) save('i',-7) save('b',false) out:add(get('s','')"
                + " .. get('n',0) .. get('i',0) .. tostring(get('b',true)) .. get('no','x') .. get('no',3))"));
        SpaceF c = SpaceF.instance;
        PrefsHelper.putValue(c, "x", 320);
        PrefsHelper.putValue(c, "t", 1700000000123L);
        // The last read asks for the string key s with an integer default; that clash yields null
        // and adds the second log entry.
        assertEquals(Arrays.asList(320, 1700000000123L, 2.5, null), Arrays.asList(PrefsHelper.getValue(c, "x", 0),
                PrefsHelper.getValue(c, "t", 0L), PrefsHelper.getValue(c, "no", 2.5),
                PrefsHelper.getValue(c, "s", 0)));
        assertEquals("abc42.5-7falsex3", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("数据存储异常:"));
    }
}
