package com.melnovo.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.melnovo.server.cmd.AView;
import com.melnovo.server.cmd.Rule;

import java.util.ArrayList;
import java.util.List;

/** The app's accessibility service: node search for scripts, window dumps and screen metrics. */
public class CmdAccessibilityService extends AccessibilityService {
    public static CmdAccessibilityService instance;
    private String currentPage;

    public static CmdAccessibilityService getInstance() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getClassName() != null) {
            currentPage = event.getClassName().toString();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /** The views of the active window that match the rule (all views for a null rule). */
    public List<AView> findViews(Rule rule) {
        List<AView> views = new ArrayList<AView>();
        collect(getRootInActiveWindow(), rule, views);
        return views;
    }

    private void collect(AccessibilityNodeInfo node, Rule rule, List<AView> views) {
        if (node == null) {
            return;
        }
        if (rule == null || rule.matches(node)) {
            AView view = new AView();
            view.setId(node.getViewIdResourceName());
            view.setType(node.getClassName() == null ? null : node.getClassName().toString());
            view.setText(node.getText() == null ? null : node.getText().toString());
            view.setDesc(node.getContentDescription() == null ? null : node.getContentDescription().toString());
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            view.setRect(rect);
            view.setClick(node.isClickable());
            view.setEdit(node.isEditable());
            view.setChecked(node.isChecked());
            view.setChildCount(node.getChildCount());
            views.add(view);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), rule, views);
        }
    }

    public void setTouchExplorationMode(int mode) {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        if (mode != 0) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        }
        setServiceInfo(info);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int getDensityDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }
}
