/*
 * Copies a Lua table's top-level pairs into an insertion-ordered map by walking it with next,
 * holding the LuaState lock for the whole walk.
 */
package com.melnovo.server.lua.javaapi;

import java.util.LinkedHashMap;

import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

/**
 * A copy of a Lua table as a Map: strings, numbers (Double), booleans and pushed Java objects
 * become Java values, nested tables stay LuaObjects. The stack is left as it was found.
 */
public class LuaTable<K, V> extends LinkedHashMap<K, V> {

    @SuppressWarnings("unchecked")
    public LuaTable(LuaState L, int idx) {
        synchronized (L) {
            // The nil starts next() at the table's first pair.
            L.pushNil();
            // The nil just pushed moves a negative index down by one, so -1 becomes -2; positive
            // indexes do not change.
            int t = idx < 0 ? idx - 1 : idx;
            while (L.next(t) != 0) {
                // A numeric key arrives as a number object, so array index 1 becomes the key 1.0
                // rather than an Integer.
                Object key = L.getLuaObject(-2).getObject();
                Object value = L.getLuaObject(-1).getObject();
                put((K) key, (V) value);
                // Only the value is popped so the key stays for the next call; next returns 0 once
                // the table is done and has then removed the key, leaving the stack as it was.
                L.pop(1);
            }
        }
    }
}
