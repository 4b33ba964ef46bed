/*
 * Lua-callable function that Base64-encodes the file whose path is in slot 2 using FileBase64, and
 * returns the encoded text as one string.
 */
package com.melnovo.server.lua.fun.method;

import app.util.FileBase64;

import com.melnovo.server.lua.fun.MelnovoLuaFunction;

import java.io.File;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class base64 extends MelnovoLuaFunction {

    public base64(LuaState luaState) {
        super(luaState);
    }

    @Override
    public int execute() throws LuaException {
        String path = L.getLuaObject(2).getString();
        try {
            String content = FileBase64.encodeFile(new File(path));
            L.pushString(content);
        } catch (Exception e) {
            // Any exception from reading or encoding prints its trace and yields nil instead of a
            // Lua error.
            e.printStackTrace();
            L.pushNil();
        }
        return 1;
    }
 }
