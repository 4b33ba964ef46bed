/*
 * Reads the screen pixel at the x, y in slots 2 and 3. It fills a MyColor with the red, green and
 * blue channels and a "#rrggbb" hex string, then returns it as a Lua table through the base
 * class's asTable. The pixel read is only attempted on Lollipop and later.
 */
package com.melnovo.server.lua.fun.pic;

import app.log.AppLogger;

import android.graphics.Color;
import android.os.Build;

import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.MyColor;
import com.melnovo.server.lua.fun.MelnovoLuaFunction;
import com.melnovo.server.screencapture.ScreenCapture2;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class getColor extends MelnovoLuaFunction {

    public getColor(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        AppLogger.info("stacktop:" + L.getTop());
        int x =  (int) L.getLuaObject(2).getNumber();
        int y =  (int) L.getLuaObject(3).getNumber();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppLogger.info("GET-Color");
                // Numeric channels and the hex form travel together, so Lua gets both in one
                // table.
                MyColor myColor = new MyColor();
                int color = ScreenCapture2.getPixel(x, y);
                myColor.setR(Color.red(color));
                myColor.setG(Color.green(color));
                myColor.setB(Color.blue(color));
                StringBuffer sb =  new StringBuffer();
                String R, G, B;
                // Integer.toHexString gives lowercase digits without padding, so 10 becomes "a",
                // and the step below turns it into "0a". For example, red 255, green 10 and blue 0
                // give "#ff0a00".
                R = Integer.toHexString(Color.red(color));
                G = Integer.toHexString(Color.green(color));
                B = Integer.toHexString(Color.blue(color));
                //不足两位补0
                R = R.length() == 1 ? "0" + R : R;
                G = G.length() == 1 ? "0" + G : G;
                B = B.length() == 1 ? "0" + B : B;
                sb.append("#");
                sb.append(R);
                sb.append(G);
                sb.append(B);
                myColor.setHex(sb.toString());
                asTable(myColor);
            }

        } catch (Exception e) {
            // Any exception is logged by message only and yields nil.
            LogManager.getInstance().add(e.getMessage());
            L.pushNil();
        }

        return 1;
    }

}
