/*
 * Lua-callable function that forwards the string in slot 2 to the message handler held by SpaceF,
 * so the clipboard write runs on that handler's thread instead of inside the Lua call.
 */
package com.melnovo.server.lua.fun.io;

import android.os.Handler;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class putClipboard extends MelnovoLuaFunction {

    public putClipboard(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        String text = L.getLuaObject(2).getString();
        Handler handler = SpaceF.instance.messageHandler;
        // message 6: put text on the clipboard
        handler.sendMessage(handler.obtainMessage(6,text));
        // No values are returned, and sendMessage only queues the message, so the clipboard may
        // not hold the text yet when Lua resumes.
        return 0;
    }

}
