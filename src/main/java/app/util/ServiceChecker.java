/*
 * Gives false for a null context and otherwise delegates to StatusDialog.isAccessibilityEnabled.
 */
package app.util;

import android.content.Context;

public class ServiceChecker {
    public static boolean isServiceEnabled(Context context) throws RuntimeException {
        if (context == null) {
            return false;
        }
        return StatusDialog.isAccessibilityEnabled();
    }
}
