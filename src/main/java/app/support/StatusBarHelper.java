/*
 * Sets the status bar colour and asks for dark status bar icons. It tries two vendor-specific
 * window flags reached by reflection first, and otherwise falls back to the standard light status
 * bar flag. Each reflective helper returns true only when its vendor fields and methods exist and
 * were applied, and that result decides the branch taken in setStatusBarColor().
 */
package app.support;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarHelper {

    public static void setStatusBarColor(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //小米MIUI
            boolean result = StatusBarHelper.setMiuiDarkMode(activity, true);
            //魅族FlymeUI
            if (!result) {
                result = StatusBarHelper.setMeizuDarkMode(activity, true);
            }
            // If neither vendor hook works, dark icons need API 23, so on API 19 to 22 nothing is
            // changed.
            if (result) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(statusColor);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This replaces every system UI visibility flag with only the light status bar
                // flag.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                activity.getWindow().setStatusBarColor(statusColor);
                ViewGroup contentView = activity.getWindow().findViewById(android.R.id.content);
                View rootView = contentView.getChildAt(0);
                if (rootView != null) {
                    // The first child of the content view is told not to fit system windows, and
                    // insets are dispatched again so that the change takes effect.
                    ViewCompat.setFitsSystemWindows(rootView, false);
                    ViewCompat.requestApplyInsets(rootView);
                }

            }
        }
    }

    static boolean setMiuiDarkMode(Activity activity, boolean dark) {
        Class clazz = activity.getWindow().getClass();
        try {
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask; passing the flag as the mask changes only
            // that bit, setting it for dark and clearing it otherwise.
            setExtraFlags.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean setMeizuDarkMode(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkIconFlagField = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlagsField = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkIconFlagField.setAccessible(true);
            meizuFlagsField.setAccessible(true);
            int value = darkIconFlagField.getInt(null);
            int flag = meizuFlagsField.getInt(lp);
            // Example: flags 0b0100 with icon flag 0b0010 become 0b0110 for dark, and 0b0110 goes
            // back to 0b0100 when the flag is cleared.
            if (dark) {
                flag |= value;//黑色字体
            } else {
                flag &= ~value;//清除黑色字体
            }
            meizuFlagsField.setInt(lp, flag);
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
