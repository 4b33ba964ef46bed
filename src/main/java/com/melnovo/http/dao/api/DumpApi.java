/*
 * Snapshot of a screen's view tree: a Config with display metrics, app name, current page and a
 * view count, plus a list of top-level DumpView nodes, each holding its child nodes recursively.
 * Each node records its identity, text, bounds, tree level and interaction flags. Counts are
 * stored separately from the lists, so nothing keeps viewCount or childCount equal to the real
 * list sizes.
 */
package com.melnovo.http.dao.api;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class DumpApi {

    /**
     * Null until setConfig is called, whereas views starts as an empty list.
     */
    private Config config;

    /**
     * Static nested class, so nodes can be created without a DumpApi instance, unlike Config.
     */
    public static class DumpView {
        /**
         * A separate int that setChilds does not update; it can differ from childs.size().
         */
        private int childCount;
        /**
         * Starts empty, so a leaf node returns an empty list rather than null unless setChilds is
         * given null.
         */
        private List<DumpView> childs=new ArrayList<DumpView>();
        private String describe;
        private String id;
        /**
         * Plain int with no relation enforced to the node's depth in the childs nesting.
         */
        private int lev;
        private String packge;
        private String path;
        /**
         * android.graphics.Rect is mutable and stored by reference, so changing the Rect passed to
         * setRect also changes this node's bounds.
         */
        private Rect rect;
        private String text;
        private String type;
        private boolean canScroll;
        private boolean choose;
        private boolean click;
        private boolean editor;
        private boolean isVisable;

        public int getChildCount() {
            return this.childCount;
        }

        public List<DumpView> getChilds() {
            return this.childs;
        }

        public String getDescribe() {
            return this.describe;
        }

        public String getId() {
            return this.id;
        }

        public int getLev() {
            return this.lev;
        }

        public String getPackge() {
            return this.packge;
        }

        public String getPath() {
            return this.path;
        }

        public Rect getRect() {
            return this.rect;
        }

        public String getText() {
            return this.text;
        }

        public String getType() {
            return this.type;
        }

        public boolean isCanScroll() {
            return this.canScroll;
        }

        public boolean isChoose() {
            return this.choose;
        }

        public boolean isClick() {
            return this.click;
        }

        public boolean isEditor() {
            return this.editor;
        }

        public boolean isVisable() {
            return this.isVisable;
        }

        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        public void setChildCount(int childCount) {
            this.childCount = childCount;
        }

        public void setChilds(List<DumpView> childs) {
            this.childs = childs;
        }

        public void setChoose(boolean choose) {
            this.choose = choose;
        }

        public void setClick(boolean click) {
            this.click = click;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public void setEditor(boolean editor) {
            this.editor = editor;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLev(int lev) {
            this.lev = lev;
        }

        public void setPackge(String packge) {
            this.packge = packge;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Bean setter for the isVisable field; the getter is isVisable().
         */
        public void setVisable(boolean visable) {
            this.isVisable = visable;
        }
    }

    /**
     * Non-static inner class, so a Config instance needs an enclosing DumpApi to be created.
     */
    public class Config {
        private DisplayMetrics display;
        private String appName;
        private String currentPage;
        /**
         * Set independently of the views list, so it can differ from views.size() or from the
         * total node count.
         */
        private int viewCount;

        public String getAppName() {
            return this.appName;
        }

        public String getCurrentPage() {
            return this.currentPage;
        }

        public DisplayMetrics getDisplay() {
            return this.display;
        }

        public int getViewCount() {
            return this.viewCount;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setCurrentPage(String currentPage) {
            this.currentPage = currentPage;
        }

        public void setDisplay(DisplayMetrics display) {
            this.display = display;
        }

        public void setViewCount(int viewCount) {
            this.viewCount = viewCount;
        }
    }

    /**
     * Holds only the top-level nodes; deeper nodes sit in each node's childs list.
     */
    private List<DumpView> views=new ArrayList<DumpView>();

    public Config getConfig() {
        return this.config;
    }

    public List<DumpView> getViews() {
        return this.views;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setViews(List<DumpView> views) {
        this.views = views;
    }
}
