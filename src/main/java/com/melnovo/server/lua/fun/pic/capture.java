/*
 * Saves a screenshot to the file path in slot 2 and returns whether ScreenCapture2 reported
 * success. The number of arguments after the function chooses the form: path alone, path and
 * quality, path and a four-number region, or region plus quality.
 */
package com.melnovo.server.lua.fun.pic;

import app.log.AppLogger;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.melnovo.server.screencapture.ScreenCapture2;

import java.io.File;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class capture extends MelnovoLuaFunction {

    public capture(LuaState luaState) {
        super(luaState);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:"+L.getTop());
        // Counts are 1, 2, 5 or 6, which matches reading slots 2 to 7 in the six-argument form.
        // Any other count skips saving and returns false.
        int count = getParamsCount();
        boolean saved = false;
        String path = L.getLuaObject(2).getString();
        if(count ==1){
            // Whole screen at fixed quality 100 when only the path is given.
            saved = ScreenCapture2.saveScreenshot(new File(path),100);
        }else if(count == 2){
            int quality = (int) L.getLuaObject(3).getNumber();
            saved = ScreenCapture2.saveScreenshot(new File(path),quality);
        }else if(count == 5){
            // Region corners x1, y1, x2, y2 come from slots 3 to 6, with quality fixed at 100.
            int x1 = (int)L.getLuaObject(3).getNumber();
            int y1 = (int)L.getLuaObject(4).getNumber();
            int x2 = (int)L.getLuaObject(5).getNumber();
            int y2 = (int)L.getLuaObject(6).getNumber();
            saved = ScreenCapture2.saveScreenshotRegion(new File(path),x1,y1,x2,y2,100);
        }else if(count == 6){
            int x1 = (int)L.getLuaObject(3).getNumber();
            int y1 = (int)L.getLuaObject(4).getNumber();
            int x2 = (int)L.getLuaObject(5).getNumber();
            int y2 = (int)L.getLuaObject(6).getNumber();
            // The seventh slot supplies the quality for the region form.
            int quality = (int) L.getLuaObject(7).getNumber();
            saved = ScreenCapture2.saveScreenshotRegion(new File(path),x1,y1,x2,y2,quality);
        }
        L.pushBoolean(saved);
        return 1;
    }

}
