/*
 * Collects one OCR pass so that Gson can serialize it.
 */
package com.melnovo.server.lua.dao;

import android.graphics.Rect;

import java.util.List;

/**
 * Result of one OcrEngine pass: the text, the first text line's box, the words and the line count.
 */
public class OcrDao {
    private String text;
    /**
     * rect and lines have setters only and are read through serialization.
     */
    private Rect rect;
    private List<OcrWords> words;
    private int lines;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public List<OcrWords> getWords() {
        return words;
    }

    public void setWords(List<OcrWords> words) {
        this.words = words;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }
}
