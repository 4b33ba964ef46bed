// Stand-in for luajava's LuaException, because org.keplerproject:luajava is not served.
package org.keplerproject.luajava;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
