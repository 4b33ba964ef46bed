/*
 * Searches a screen rectangle for a colour and returns the first point ScreenCapture2 reports as a
 * Java Point, or nil. All inputs come in one Lua table in slot 2: x1, y1, x2, y2, a colour string,
 * then an optional similarity (default 90) and thread count (default 2).
 */
package com.melnovo.server.lua.fun.pic;

import app.log.AppLogger;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import com.melnovo.server.lua.LuaHelper;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.melnovo.server.screencapture.ScreenCapture2;

import java.util.List;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class findColor extends MelnovoLuaFunction {

    public findColor(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:" + L.getTop());
        Point p = null;
        // Entries are read by position before the try block, so errors from a short table are not
        // turned into nil.
        LuaObject[] luaRects = LuaHelper.asLuaArray(L.getLuaObject(2));
        int x1 = (int) luaRects[0].getNumber();
        int y1 = (int) luaRects[1].getNumber();
        int x2 = (int) luaRects[2].getNumber();
        int y2 = (int) luaRects[3].getNumber();
        String colorStr = luaRects[4].getString();
        int sim = 90;
        if(luaRects.length>5){
            sim = (int) luaRects[5].getNumber();
        }
        int thread = 2;
        if(luaRects.length>6){
            thread = (int) luaRects[6].getNumber();
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                L.pushNil();
                return 1;
            }
            // The tolerance uses the same scale as compareColor: the default sim of 90 gives 25.
            Double dim = (100-sim)*0.01*255;
            List<Point>  res =   ScreenCapture2.findColorPoints(new Rect(x1,y1,x2,y2), colorStr,
                    dim.intValue(), 1, thread);
            if(res.size()<1){
                L.pushNil();
                return 1;
            }
            p = res.get(0);
            // The Point is pushed as a Java object, not converted to a Lua table.
            L.pushJavaObject(p);
        } catch (Exception e) {
            // Any exception during the search returns nil.
            L.pushNil();
        }
        return 1;
    }

}
