package com.melnovo.server.lua.fun.ui;

import app.support.PluginLoader;

import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class showu   extends MelnovoLuaFunction {

    public showu(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        // Every Lua argument is read as a string path. The number pushed back to Lua is the count
        // of arguments, not of plugins that loaded.
        int count = getParamsCount();
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            paths[i] = L.getLuaObject(i + 2).getString();
        }
        PluginLoader.loadPlugins(paths);
        L.pushNumber(paths.length);
        return 1;
    }
}
