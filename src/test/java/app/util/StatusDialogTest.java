/*
 * Builds a screen with CmdAccessibilityServiceTest.screen and reads the message of the dialog that
 * StatusDialog.showStatusDialog opens. Accessibility is switched on and off through AppTestSupport
 * between reads. The overlay check follows ShadowSettings, ServiceChecker must agree with the
 * dialog, and a null context counts as disabled.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.CmdAccessibilityServiceTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class StatusDialogTest extends AppTestBase {

    /**
     * Shows a new dialog on each call and reads the latest one, so the text reflects the state at
     * the moment of the call.
     */
    private static String status(Activity activity) {
        StatusDialog.showStatusDialog(activity);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // The dev address, and the service and overlay as they are turned on and off.
    @Test
    public void statusFollowsServiceAndOverlay() throws Exception {
        Activity activity = CmdAccessibilityServiceTest.screen("x");
        assertFalse(StatusDialog.hasOverlayPermission());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(StatusDialog.hasOverlayPermission());
        AppTestSupport.enableAccessibility();
        String on = status(activity);
        // The first message line must carry the local IP and SpaceF.port joined by a colon.
        assertTrue(on, on.split("\n")[0].contains(NetUtil.getLocalIp(activity) + ":" + SpaceF.port));
        assertTrue(on, on.contains("【√】节点操作->无障碍服务已开启"));
        assertTrue(ServiceChecker.isServiceEnabled(activity));
        assertFalse(ServiceChecker.isServiceEnabled(null));
        AppTestSupport.disableAccessibility();
        assertTrue(status(activity).contains("【✖】节点操作"));
        assertFalse(ServiceChecker.isServiceEnabled(activity));
    }
}
