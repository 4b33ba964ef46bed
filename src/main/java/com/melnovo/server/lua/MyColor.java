/*
 * Carries one colour's channels and hex text; it has only setters because Gson reads the fields
 * directly when the value is turned into a Lua table.
 */
package com.melnovo.server.lua;

/**
 * One screen colour as getColor hands it to a script: r, g, b and "#rrggbb".
 */
public class MyColor {
    private int r;
    private int g;
    private int b;
    private String hex;

    public void setR(int r) {
        this.r = r;
    }

    public void setG(int g) {
        this.g = g;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }
}
