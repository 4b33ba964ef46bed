package com.melnovo.server;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.melnovo.http.dao.api.DumpApi;

/** Dumps the node tree of the active window for /api/dump. */
public class ViewDumper {
    private static ViewDumper instance;
    private int viewCount;

    public static synchronized ViewDumper getInstance() {
        if (instance == null) {
            instance = new ViewDumper();
        }
        return instance;
    }

    /** An empty dump (no config) while the accessibility service is off or no window is active. */
    public synchronized DumpApi dumpWindow() {
        DumpApi api = new DumpApi();
        CmdAccessibilityService service = CmdAccessibilityService.getInstance();
        if (service == null) {
            return api;
        }
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            return api;
        }
        viewCount = 0;
        api.getViews().add(dump(root, 0, "0"));
        DumpApi.Config config = api.new Config();
        config.setDisplay(service.getResources().getDisplayMetrics());
        config.setAppName(root.getPackageName() == null ? null : root.getPackageName().toString());
        config.setCurrentPage(service.getCurrentPage());
        config.setViewCount(viewCount);
        api.setConfig(config);
        return api;
    }

    private DumpApi.DumpView dump(AccessibilityNodeInfo node, int lev, String path) {
        viewCount++;
        DumpApi.DumpView view = new DumpApi.DumpView();
        view.setChildCount(node.getChildCount());
        view.setDescribe(node.getContentDescription() == null ? null : node.getContentDescription().toString());
        view.setId(node.getViewIdResourceName());
        view.setLev(lev);
        view.setPackge(node.getPackageName() == null ? null : node.getPackageName().toString());
        view.setPath(path);
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        view.setRect(rect);
        view.setText(node.getText() == null ? null : node.getText().toString());
        view.setType(node.getClassName() == null ? null : node.getClassName().toString());
        view.setCanScroll(node.isScrollable());
        view.setChoose(node.isSelected());
        view.setClick(node.isClickable());
        view.setEditor(node.isEditable());
        view.setVisable(node.isVisibleToUser());
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                view.getChilds().add(dump(child, lev + 1, path + "/" + i));
            }
        }
        return view;
    }
}
