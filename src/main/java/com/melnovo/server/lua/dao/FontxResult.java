/*
 * Tracks the best-scoring hit for one glyph; width and height are set separately from the score.
 */
package com.melnovo.server.lua.dao;

/**
 * One glyph hit: position, glyph size, the best similarity seen and the glyph's text.
 */
public class FontxResult {
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Starts at -1, so the first similarity of zero or more replaces it.
     */
    private double sim = -1;
    private String text;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getSim() {
        return sim;
    }

    public String getText() {
        return text;
    }

    /**
     * Keeps the offset only when it scores better than the one held.
     */
    public void setSuccess(double sim, int x, int y, Fontx font) {
        // The comparison is strict, so on a tie the first offset found stays; width and height are
        // not touched here.
        if (sim > this.sim) {
            this.sim = sim;
            this.x = x;
            this.y = y;
            this.text = font.getText();
        }
    }
}
