package com.melnovo.server.lua.ui;

import android.view.ViewGroup;

import com.melnovo.server.lua.dao.Shape;

/**
 * Plain holder of style values for a UI element. Every field is set and read through accessors
 * with no checks.
 */
public class UIStyle {

    private String bgColor;
    private String textColor;
    private String bgImage;
    private String grivity;
    private String align;
    private int margin[];
    private int padding[];
    private int textSize;
    private Shape bgShape;
    /**
     * Width and height default to WRAP_CONTENT, so a style that never sets them sizes to its
     * content. The other numbers default to zero, and margin and padding default to null.
     */
    private int width= ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private String tbgColor;
    private String tabfColor;
    private int ore;

    public String getAlign() {
        return align;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBgImage() {
        return bgImage;
    }

    public Shape getBgShape() {
        return bgShape;
    }

    public String getGrivity() {
        return grivity;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The stored array is returned as is, so changes a caller makes to it show up in this style.
     */
    public int[] getMargin() {
        return margin;
    }

    public int getOre() {
        return ore;
    }

    public int[] getPadding() {
        return padding;
    }

    public String getTabfColor() {
        return tabfColor;
    }

    public String getTbgColor() {
        return tbgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getWidth() {
        return width;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public void setBgShape(Shape bgShape) {
        this.bgShape = bgShape;
    }

    public void setGrivity(String grivity) {
        this.grivity = grivity;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMargin(int[] margin) {
        this.margin = margin;
    }

    public void setOre(int ore) {
        this.ore = ore;
    }

    public void setPadding(int[] padding) {
        this.padding = padding;
    }

    public void setTabfColor(String tabfColor) {
        this.tabfColor = tabfColor;
    }

    public void setTbgColor(String tbgColor) {
        this.tbgColor = tbgColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
