/*
 * Colours an activity's status bar from a colour resource.
 */
package app.support.core.util;

import android.app.Activity;
import android.os.Build;

import com.melnovo.aplug.R;

public class ScreenHelper {
    /**
     * Colours the status bar with the app's status bar colour.
     */
    public static void setup(Activity activity) {
        // setStatusBarColor exists only from API 21, so older devices keep their default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorStatusBar));
        }
    }
}
