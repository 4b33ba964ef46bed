package com.melnovo.server.lua.ui;

import java.util.List;

/**
 * Node of a UI tree. A view may hold child views in its views list, which stays null until set.
 */
public class UIView {

    private String type;
    private String title;
    private String ico;
    private String value;
    private String hint;
    private String id;
    private int maxLines;
    private UIStyle style;
    private List<UIView> views;
    private int ore;

    public String getHint() {
        return hint;
    }

    public String getIco() {
        return ico;
    }

    public String getId() {
        return id;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getOre() {
        return ore;
    }

    public UIStyle getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the stored list itself, or null when no children were set.
     */
    public List<UIView> getViews() {
        return views;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setOre(int ore) {
        this.ore = ore;
    }

    public void setStyle(UIStyle style) {
        this.style = style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setViews(List<UIView> views) {
        this.views = views;
    }
}
