package com.melnovo.server.lua.ui;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Describes a window: title, size, optional submit and cancel views, a flat view list and a paged
 * layout.
 */
public class UIWindow {

    private String title;
    private int time;
    private double width;
    private double height;
    private UIView submit;
    private UIView cancle;
    private UIStyle style;
    private String bgImage;
    private List<UIView> views;
    private List<String> paget;
    /**
     * LinkedHashMap keeps insertion order, so iterating it yields pages in the order they were
     * put.
     */
    private LinkedHashMap<String,List<UIView>> page;

    public String getBgImage() {
        return bgImage;
    }

    public UIView getCancle() {
        return cancle;
    }

    public double getHeight() {
        return height;
    }

    public LinkedHashMap<String, List<UIView>> getPage() {
        return page;
    }

    public List<String> getPaget() {
        return paget;
    }

    public UIStyle getStyle() {
        return style;
    }

    public UIView getSubmit() {
        return submit;
    }

    public int getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public List<UIView> getViews() {
        return views;
    }

    public double getWidth() {
        return width;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public void setCancle(UIView cancle) {
        this.cancle = cancle;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setPage(LinkedHashMap<String, List<UIView>> page) {
        this.page = page;
    }

    public void setPaget(List<String> paget) {
        this.paget = paget;
    }

    public void setStyle(UIStyle style) {
        this.style = style;
    }

    public void setSubmit(UIView submit) {
        this.submit = submit;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViews(List<UIView> views) {
        this.views = views;
    }

    public void setWidth(double width) {
        this.width = width;
    }
}
