/*
 * Groups the glyph hits that fall in one horizontal band.
 */
package com.melnovo.server.lua.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * One text line of glyph OCR: its top and bottom band and the glyphs in it.
 */
public class OcrLine {
    private int tLine;
    private int bLine;
    /**
     * Starts empty, and hits are added through getFontxResults.
     */
    private List<FontxResult> fontxResults = new ArrayList<>();

    public int gettLine() {
        return tLine;
    }

    public void settLine(int tLine) {
        this.tLine = tLine;
    }

    public int getbLine() {
        return bLine;
    }

    public void setbLine(int bLine) {
        this.bLine = bLine;
    }

    public List<FontxResult> getFontxResults() {
        return fontxResults;
    }
}
