/*
 * Builds each script-visible Java function for one LuaState and registers it under its class's
 * simple name. A failed registration is logged and the rest still go ahead.
 */
package com.melnovo.server.lua.fun;

import com.melnovo.server.lua.fun.io.get;
import com.melnovo.server.lua.fun.io.getDir;
import com.melnovo.server.lua.fun.io.putClipboard;
import com.melnovo.server.lua.fun.io.save;
import com.melnovo.server.lua.fun.method.base64;
import com.melnovo.server.lua.fun.method.md5;
import com.melnovo.server.lua.fun.node.find;
import com.melnovo.server.lua.fun.pic.capture;
import com.melnovo.server.lua.fun.pic.capture2Gallery;
import com.melnovo.server.lua.fun.pic.compareColor;
import com.melnovo.server.lua.fun.pic.findColor;
import com.melnovo.server.lua.fun.pic.findColors;
import com.melnovo.server.lua.fun.pic.getColor;
import com.melnovo.server.lua.fun.pic.ocr;
import com.melnovo.server.lua.fun.ui.showu;

import app.log.AppLogger;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

/**
 * Registers every Java function of fun/* as a Lua global named like its class.
 */
public class LuaFunctionManager {

    public static void init(LuaState L) {
        // Each function is bound to the LuaState it will run in; a new function needs its own
        // entry in this array.
        MelnovoLuaFunction[] functions = {
                new get(L), new save(L), new getDir(L), new putClipboard(L),
                new base64(L), new md5(L), new find(L), new showu(L),
                new capture(L), new capture2Gallery(L), new compareColor(L), new findColor(L),
                new findColors(L), new getColor(L), new ocr(L)
        };
        for (MelnovoLuaFunction function : functions) {
            try {
                // The Lua global takes its name from the class: the class get becomes the global
                // get, so renaming a class renames the script function.
                function.register(function.getClass().getSimpleName());
            } catch (LuaException e) {
                // The error is only logged, so one failed registration does not stop the others.
                AppLogger.info(e.getMessage());
            }
        }
    }
}
