/*
 * Lua-callable function that passes the string in slot 2 to Md5Util.md5 and returns its result as
 * one string.
 */
package com.melnovo.server.lua.fun.method;

import app.util.Md5Util;

import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class md5 extends MelnovoLuaFunction {

    public md5(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        String path = L.getLuaObject(2).getString();
        try {
            String content = Md5Util.md5(path);
            L.pushString(content);
        } catch (Exception e) {
            // Failures are recorded in LogManager by message only and return nil, so Lua callers
            // must check for nil.
            LogManager.getInstance().add(e.getMessage());
            L.pushNil();
        }
        return 1;
    }
}
