/*
 * Captures the screen region x1, y1, x2, y2 from slots 2 to 5 and runs OcrEngine recognition on
 * it. It returns two values: the recognised text string and the words object as a Java object.
 * Below Lollipop both are nil.
 */
package com.melnovo.server.lua.fun.pic;

import app.support.OcrEngine;
import app.log.AppLogger;

import android.graphics.Bitmap;
import android.os.Build;

import com.melnovo.server.lua.dao.OcrDao;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.melnovo.server.screencapture.ScreenCapture2;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class ocr extends MelnovoLuaFunction {

    public ocr(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:" + L.getTop());
        int x1 = (int) L.getLuaObject(2).getNumber();
        int y1 = (int) L.getLuaObject(3).getNumber();
        int x2 = (int) L.getLuaObject(4).getNumber();
        int y2 = (int) L.getLuaObject(5).getNumber();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The region is captured at quality 100 before recognition.
            Bitmap bitmap = ScreenCapture2.captureRegion(x1,y1,x2,y2,100);
            // A region off the screen or without text gives nil, nil.
            OcrDao res = bitmap == null ? new OcrDao() : OcrEngine.getInstance().recognizeWithLanguage(bitmap,
                    true);
            if (res.getText() == null) {
                L.pushNil();
                L.pushNil();
                return 2;
            }
            // Text and words are pushed in that order, so Lua receives the text as the first
            // result.
            L.pushString(res.getText());
            // The words are pushed as a Java object, not converted to a Lua table.
            L.pushJavaObject(res.getWords());
        } else {
            L.pushNil();
            L.pushNil();
        }
        return 2;
    }

}
