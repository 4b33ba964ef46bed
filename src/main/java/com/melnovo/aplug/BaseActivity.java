/*
 * Shared activity base that offers a prompt for the accessibility service and bottom padding that
 * follows the window insets.
 */
package com.melnovo.aplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import app.util.ServiceChecker;

/**
 * Common base of the app's activities: the accessibility check and the navigation bar padding.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Asks for the accessibility service when it is off; stays on the current screen.
     */
    public void checkAccessibilityPermission() {
        // No dialog is shown when ServiceChecker reports the service as enabled.
        if (ServiceChecker.isServiceEnabled(this)) {
            return;
        }
        // The positive button opens the system accessibility settings; cancel only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("无障碍 权限申请")
                .setMessage("节点精灵引擎-需要'无障碍服务'支持。\n\n请点击前往开启该服务\n")
                .setPositiveButton("前往开启", (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Pads the content view's bottom by the navigation bar inset the window reports.
     */
    public static void applyNavigationBarPadding(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // The listener runs on every inset pass, so the padding follows later changes. Left, top
        // and right padding stay as they are, and the insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Requests an inset pass now, so the padding applies without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(content);
    }
}
