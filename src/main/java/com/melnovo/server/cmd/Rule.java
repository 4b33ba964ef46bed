package com.melnovo.server.cmd;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A node query read from a script's JSON; its keys are AView's. A node matches when every key
 * given equals the node's value; an id matches the full resource name or the part after ":id/".
 */
public class Rule {
    private String id;
    private String type;
    private String text;
    private String desc;
    private Boolean isClick;
    private Boolean isEdit;
    private Boolean isChecked;
    private Integer childCount;

    public boolean matches(AccessibilityNodeInfo node) {
        String viewId = node.getViewIdResourceName();
        if (id != null && !(id.equals(viewId) || (viewId != null && viewId.endsWith(":id/" + id)))) {
            return false;
        }
        return same(type, node.getClassName()) && same(text, node.getText())
                && same(desc, node.getContentDescription())
                && (isClick == null || isClick == node.isClickable())
                && (isEdit == null || isEdit == node.isEditable())
                && (isChecked == null || isChecked == node.isChecked())
                && (childCount == null || childCount == node.getChildCount());
    }

    private static boolean same(String want, CharSequence value) {
        return want == null || (value != null && want.equals(value.toString()));
    }
}
