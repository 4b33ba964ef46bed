/*
 * Describes a UI element's background as Gson reads it from script JSON.
 */
package com.melnovo.server.lua.dao;

import android.graphics.Color;

/**
 * Background shape of a script UI element: fill colours (two or more make a gradient), corner
 * radius, border width and colour, and the gradient angle in multiples of 45.
 */
public class Shape {
    private String[] colors;
    /**
     * The field name stands as written and must match the JSON key.
     */
    private int conner;
    private String borderColor;
    private int border;
    private int angle;

    public String[] getColors() {
        return colors;
    }

    public int[] getColorsInteger() {
        // Color.parseColor throws IllegalArgumentException on text it cannot read, and a null
        // colors array throws NullPointerException; the order of the colours is kept.
        int[] values = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            values[i] = Color.parseColor(colors[i]);
        }
        return values;
    }

    public int getConner() {
        return conner;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorder() {
        return border;
    }

    public int getAngle() {
        return angle;
    }
}
