/*
 * Gives the bound Java functions argument counting and a way to return Java data to Lua. asTable
 * turns a value into a Gson tree and then walks it recursively onto the Lua stack.
 */
package com.melnovo.server.lua.fun;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

/**
 * Base of the Java functions bound as Lua globals: index 1 of the stack is the function itself,
 * the script's arguments start at 2.
 */
public abstract class MelnovoLuaFunction extends JavaFunction {
    private static final Gson gson = new Gson();

    public MelnovoLuaFunction(LuaState luaState) {
        super(luaState);
    }

    @Override
    public abstract int execute() throws LuaException;

    public int getParamsCount() {
        // A script call f(a, b) leaves the function plus two arguments on the stack, so the top is
        // 3 and the count is 2.
        return L.getTop() - 1;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Pushes one Lua table built from a bean's fields or a list (a List<Point> becomes
     * {{x=..,y=..},...}).
     */
    protected void asTable(Object obj) {
        // Pushes exactly one value, so execute can return 1 after calling it; every JSON number
        // becomes a Lua double.
        push(gson.toJsonTree(obj));
    }

    private void push(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            L.pushNil();
        } else if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                L.pushBoolean(p.getAsBoolean());
            } else if (p.isNumber()) {
                L.pushNumber(p.getAsDouble());
            } else {
                L.pushString(p.getAsString());
            }
        } else if (e.isJsonArray()) {
            // Arrays get integer keys from 1, as Lua expects; setTable(-3) pops each key and value
            // and leaves the table on top for the next pair.
            L.newTable();
            int i = 1;
            for (JsonElement item : e.getAsJsonArray()) {
                L.pushInteger(i++);
                push(item);
                L.setTable(-3);
            }
        } else {
            // Objects become tables keyed by field name, and nested values are built by the same
            // recursion.
            L.newTable();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                L.pushString(entry.getKey());
                push(entry.getValue());
                L.setTable(-3);
            }
        }
    }
}
