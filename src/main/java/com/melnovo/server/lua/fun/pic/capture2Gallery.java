/*
 * Captures the whole screen and hands the bitmap to GalleryWriter to store in the gallery. Nothing
 * is returned to Lua, so success or failure is not reported.
 */
package com.melnovo.server.lua.fun.pic;

import app.log.AppLogger;
import app.util.GalleryWriter;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.melnovo.server.screencapture.ScreenCapture2;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class capture2Gallery extends MelnovoLuaFunction {

    public capture2Gallery(LuaState luaState) {
        super(luaState);
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:" + L.getTop());
        Bitmap bitmap = ScreenCapture2.captureScreen();
        GalleryWriter.saveToGallery(bitmap);
        // Recycling after the save frees the pixel memory. A null capture is still passed to
        // saveToGallery before this check.
        if (bitmap != null) {
            bitmap.recycle();
        }
        return 0;
    }
}
