/*
 * Lua-callable function that pushes the absolute path of the directory EaPlugHelper reports as
 * current, as its one string result.
 */
package com.melnovo.server.lua.fun.io;

import com.melnovo.eaplug.EaPlugHelper;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class getDir extends MelnovoLuaFunction {

    public getDir(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        String path = EaPlugHelper.getCurrentDir().getAbsolutePath();
        L.pushString(path);
        return 1;
    }

}
