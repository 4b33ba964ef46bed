// Stand-in for luajava's LuaObject, because org.keplerproject:luajava is not served.
// Holds one Lua value (over luaj) together with the state it came from.
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {
    private final LuaState L;
    final LuaValue value;

    LuaObject(LuaState L, LuaValue value) {
        this.L = L;
        this.value = value;
    }

    public LuaState getLuaState() {
        return L;
    }

    public void push() {
        L.push(value);
    }

    public LuaObject getField(String name) {
        LuaValue v = value.istable() || value.isuserdata() ? value.get(name) : LuaValue.NIL;
        return new LuaObject(L, v);
    }

    public boolean isNil() {
        return value.isnil();
    }

    public boolean isTable() {
        return value.istable();
    }

    /**
     * True only for Lua strings here; luajava's version uses lua_isstring, which is also true for
     * numbers.
     */
    public boolean isString() {
        return value.type() == LuaValue.TSTRING;
    }

    /**
     * True only for Lua numbers here; luajava's version uses lua_isnumber, which is also true for
     * numeric strings.
     */
    public boolean isNumber() {
        return value.type() == LuaValue.TNUMBER;
    }

    public boolean isBoolean() {
        return value.isboolean();
    }

    /** The text of a string or number, else null. */
    public String getString() {
        return value.isstring() ? value.tojstring() : null;
    }

    public double getNumber() {
        return value.todouble();
    }

    public boolean getBoolean() {
        return value.toboolean();
    }

    /** The Java value: String, Double, Boolean, a pushed Java object, or null for nil; tables and functions stay LuaObjects. */
    public Object getObject() {
        switch (value.type()) {
            case LuaValue.TNIL: return null;
            case LuaValue.TBOOLEAN: return value.toboolean();
            case LuaValue.TNUMBER: return value.todouble();
            case LuaValue.TSTRING: return value.tojstring();
            case LuaValue.TUSERDATA: return value.touserdata();
            default: return this;
        }
    }

    @Override
    public String toString() {
        return value.tojstring();
    }
}
