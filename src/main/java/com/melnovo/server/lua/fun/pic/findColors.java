/*
 * Runs the same table-driven colour search as findColor, with the table in slot 2 holding x1, y1,
 * x2, y2, the colour, an optional similarity (default 90) and an optional thread count (default
 * 2). The list of points ScreenCapture2 returns is converted to a Lua table by the base class's
 * asTable, or nil when the list is empty.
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

public class findColors extends MelnovoLuaFunction {

    public findColors(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:" + L.getTop());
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
                return 1;
            }
            // For example, sim 80 gives 20 * 0.01 * 255 = 51 as the tolerance.
            Double dim = (100-sim)*0.01*255;
            List<Point>  res =   ScreenCapture2.findColorPoints(new Rect(x1,y1,x2,y2), colorStr,
                    dim.intValue(), 1, thread);
            if(res.size()<1){
                L.pushNil();
                return 1;
            }
            // asTable pushes the result, so the list is cleared only afterwards.
            asTable(res);
            res.clear();
        } catch (Exception e) {
            // Any exception during the search or the conversion returns nil.
            L.pushNil();
        }

        return 1;
    }

}
