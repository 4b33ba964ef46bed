/*
 * Holds the settings Gson reads from a script's JSON for the floating log window.
 */
package com.melnovo.server.lua.dao;

/**
 * Log window settings given by a script. Zero sizes, positions and text size keep the current
 * value; mode is 1 touchable, 2 pass-through, 3 hidden, and 0 or less keeps the current mode.
 */
public class LogWindowDao {
    /**
     * A key missing from the JSON leaves these false, so debug and shadow are off unless given.
     */
    private boolean debug;
    private int width;
    private int height;
    private int x;
    private int y;
    /**
     * Colours stay as text here, and a missing key leaves them null.
     */
    private String color;
    private int size;
    private boolean shadow;
    private String bgcolor;
    private int mode;

    public boolean isDebug() {
        return debug;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public boolean isShadow() {
        return shadow;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public int getMode() {
        return mode;
    }
}
