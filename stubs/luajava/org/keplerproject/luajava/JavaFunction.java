// Stand-in for luajava's JavaFunction, because org.keplerproject:luajava is not served.
// During execute() stack index 1 holds the called function and the Lua arguments start at 2;
// the top `execute()` values are returned to Lua.
package org.keplerproject.luajava;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;

    public void register(String name) throws LuaException {
        L.register(name, this);
    }
}
