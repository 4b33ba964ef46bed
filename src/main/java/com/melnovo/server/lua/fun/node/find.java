/*
 * Parses a JSON rule from slot 2 into a Rule with the base class's Gson, asks the
 * CmdAccessibilityService instance for views matching it, and returns the matches serialised back
 * to one JSON string.
 */
package com.melnovo.server.lua.fun.node;

import app.log.AppLogger;

import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.cmd.AView;
import com.melnovo.server.cmd.Rule;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.google.gson.Gson;

import java.util.List;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class find extends MelnovoLuaFunction {

    public find(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        String text = L.getLuaObject(2).getString();
        long start = System.currentTimeMillis();
        // The stack-top, parse-time and JSON logging around the parse are diagnostics only and do
        // not affect the result.
        AppLogger.info("stacktop:"+L.getTop());
        Rule rule = getGson().fromJson(text, Rule.class);
        AppLogger.info("stacktopafter:"+L.getTop());
        AppLogger.info(Long.valueOf(System.currentTimeMillis()-start));
        AppLogger.info(new Gson().toJson(rule));
        List<AView> aViews =  CmdAccessibilityService.getInstance().findViews(rule);
        AppLogger.info(new Gson().toJson(aViews));
        L.pushString(getGson().toJson(aViews));
        // The list is cleared only after its JSON has been pushed, so the returned string is
        // unaffected.
        aViews.clear();
        return 1;
    }

}
