/*
 * Has setters only; its fields reach the caller through Gson.
 */
package com.melnovo.server.lua.dao;

import java.util.List;

/**
 * Glyph OCR answer sent as JSON: the glyphs found and the text they spell.
 */
public class OcrResult {
    private List<FontxResult> fonts;
    private String text;

    public void setFonts(List<FontxResult> fonts) {
        this.fonts = fonts;
    }

    public void setText(String text) {
        this.text = text;
    }
}
