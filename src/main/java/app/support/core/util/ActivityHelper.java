/*
 * Locks an activity to portrait through one static call made during its setup.
 */
package app.support.core.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ActivityHelper {
    /**
     * Keeps the activity in portrait.
     */
    public static void init(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
