/*
 * Lua-callable function that persists the value in slot 3 under the key in slot 2 through
 * PrefsHelper on the SpaceF instance. It returns nothing; the get function reads these entries
 * back.
 */
package com.melnovo.server.lua.fun.io;

import app.prefs.PrefsHelper;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class save extends MelnovoLuaFunction {

    public save(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        String key = L.getLuaObject(2).getString();
        LuaObject obj = L.getLuaObject(3);
        // String, number (as Float) and boolean values are written; any other type leaves the
        // stored entry unchanged.
        if (obj.isString()) {
            PrefsHelper.putValue(SpaceF.instance,key, obj.getString());
        } else if (obj.isNumber()) {
            // Lua numbers are doubles, so narrowing to float loses precision: 16777217 is stored
            // as 16777216.
            PrefsHelper.putValue(SpaceF.instance,key, (float) obj.getNumber());
        } else if (obj.isBoolean()) {
            PrefsHelper.putValue(SpaceF.instance,key, obj.getBoolean());
        }
        return 0;
    }


}
