/*
 * Pairs a word with its box; both are set only in the constructor.
 */
package com.melnovo.server.lua.dao;

import android.graphics.Rect;

/**
 * One recognised word and its box on the image.
 */
public class OcrWords {
    private String text;
    private Rect rect;

    public OcrWords(String text, Rect rect) {
        this.text = text;
        this.rect = rect;
    }

    public String getText() {
        return text;
    }

    public Rect getRect() {
        return rect;
    }
}
