/*
 * Carries a script's floating-button placement as read by Gson.
 */
package com.melnovo.server.lua.dao;

/**
 * Placement of the floating button given by a script: position, opacity and whether the button
 * may shrink and snap again.
 */
public class MenuConfig {
    /**
     * A key missing from the JSON reads as 0 or false.
     */
    private int x;
    private int y;
    private double alpha;
    private boolean scale;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public double getAlpha() {
        return alpha;
    }

    public boolean isScale() {
        return scale;
    }
}
