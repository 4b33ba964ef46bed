package com.melnovo.server.lua.fun.io;

import app.prefs.PrefsHelper;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

/**
 * Lua binding that reads a stored preference, using the second script argument as the default.
 */
public class get extends MelnovoLuaFunction {

    public get(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        // Script arguments start at stack index 2; index 1 is not treated as one.
        String key = L.getLuaObject(2).getString();
        LuaObject obj = L.getLuaObject(3);
        // The default's Lua type picks the typed read and push; numbers are stored as Float. Any
        // other default, or a stored value of another type, gives nil.
        if(obj.isString()){
           String res = (String) PrefsHelper.getValue(SpaceF.instance,key,obj.getString());
           L.pushString(res);
        }else if(obj.isNumber()){
            Float res = (Float) PrefsHelper.getValue(SpaceF.instance,key,(float) obj.getNumber());
            if (res == null) L.pushNil(); else L.pushNumber(res);
        }else if(obj.isBoolean()){
            Boolean res = (Boolean) PrefsHelper.getValue(SpaceF.instance,key,obj.getBoolean());
            if (res == null) L.pushNil(); else L.pushBoolean(res);
        }else{
            L.pushNil();
        }
        return 1;
    }

}
