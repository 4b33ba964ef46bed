/*
 * Returns whether two colours are alike within a similarity percentage. With four arguments it
 * compares the screen pixel at x, y with a colour string; any other count compares two colour
 * strings. Below Lollipop the result is always false.
 */
package com.melnovo.server.lua.fun.pic;

import app.log.AppLogger;

import android.graphics.Color;
import android.os.Build;

import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.melnovo.server.screencapture.ScreenCapture2;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class compareColor extends MelnovoLuaFunction {

    public compareColor(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:" + L.getTop());
        boolean res = false;
        // Argument count, excluding the function itself in slot 1.
        int size = L.getTop()-1;
        if(size==4){
            int x = (int) L.getLuaObject(2).getNumber();
            int y = (int) L.getLuaObject(3).getNumber();
            String desColor = L.getLuaObject(4).getString();
            int sim = (int) L.getLuaObject(5).getNumber();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                res = false;
            } else {
                int color = ScreenCapture2.getPixel(x, y);
                // Color.parseColor throws IllegalArgumentException on an unknown colour string,
                // and it is not caught here.
                int des = Color.parseColor(desColor);
                // The similarity percent becomes a tolerance on the 0 to 255 scale. For example,
                // sim 90 gives 10 * 0.01 * 255 = 25.5, which truncates to 25, and sim 100 gives 0.
                Double dim = (100-sim)*0.01*255;
                res = ScreenCapture2.isColorSimilar(color, des, dim.intValue());
            }
        }else{
            // Here slots 2 and 3 are both colour strings and slot 4 is the similarity.
            String desColor = L.getLuaObject(2).getString();
            String desColor2 = L.getLuaObject(3).getString();
            int sim = (int) L.getLuaObject(4).getNumber();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                res = false;
            } else {
                int color = Color.parseColor(desColor);
                int des = Color.parseColor(desColor2);
                Double dim = (100-sim)*0.01*255;
                res = ScreenCapture2.isColorSimilar(color, des, dim.intValue());
            }
        }
        L.pushBoolean(res);
        return 1;
    }

}
