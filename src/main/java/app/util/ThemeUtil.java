/*
 * Switches an activity to the app's theme variant that has no action bar.
 */
package app.util;

import android.app.Activity;

import com.melnovo.aplug.R;

/**
 * Applies the app's theme without action bar; call before setContentView.
 */
public class ThemeUtil {

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme_NoActionBar);
    }
}
