package app.prefs;

import static org.junit.Assert.*;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.fun.LuaFunctionManager;

import org.junit.Test;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

import java.util.ArrayList;
import java.util.List;

public class PrefsHelperTest extends AppTestBase {

    // Lua save/get keep strings, numbers and booleans; a missing key gives the default.
    @Test
    public void luaSaveAndGet() {
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        LuaFunctionManager.init(L);
        List<String> out = new ArrayList<>();
        L.pushJavaObject(out);
        L.setGlobal("out");
        assertEquals(0, L.LdoString("save('s','abc') save('n',42.5) save('i',-7) save('b',true) save('b2',false)\n"
                + "out:add(get('s','') .. '|' .. get('n',0) .. '|' .. get('i',0) .. '|' .. tostring(get('b',false))"
                + " .. '|' .. tostring(get('b2',true)) .. '|' .. get('none','dflt') .. '|' .. get('none',3))"));
        assertEquals("[abc|42.5|-7|true|false|dflt|3]", out.toString());
    }

    // Java callers' ints, longs and doubles come back typed; a value of another type is logged and gives null.
    @Test
    public void typedValues() {
        List<String> log = new ArrayList<>();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
        SpaceF c = SpaceF.instance;
        PrefsHelper.putValue(c, "x", 320);
        PrefsHelper.putValue(c, "t", 1700000000123L);
        PrefsHelper.putValue(c, "d", 0.1);
        PrefsHelper.putValue(c, "s", "text");
        assertEquals(320, PrefsHelper.getValue(c, "x", 0));
        assertEquals(1700000000123L, PrefsHelper.getValue(c, "t", 0L));
        assertEquals(0.1, PrefsHelper.getValue(c, "d", 0.0));
        assertEquals(2.5, PrefsHelper.getValue(c, "none", 2.5));
        assertNull(PrefsHelper.getValue(c, "s", 0));
        assertNull(PrefsHelper.getValue(c, "s", new Object()));
        assertNull(PrefsHelper.getValue(null, "s", ""));
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("数据存储异常:"));
    }
}
