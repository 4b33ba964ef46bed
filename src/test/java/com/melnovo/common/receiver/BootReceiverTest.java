/*
 * Broadcasts the boot-completed intent and drains the main looper so the receiver runs. It then
 * checks that the next started activity is SplshActivity and that it was launched with
 * FLAG_ACTIVITY_NEW_TASK, which a start from outside an activity needs.
 */
package com.melnovo.common.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.os.*;
import com.melnovo.aplug.*;
import org.junit.*;

public class BootReceiverTest extends AppTestBase {

    @Test
    public void bootStartsTheSplash() {
        SpaceF.instance.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(SpaceF.instance).getNextStartedActivity();
        assertEquals(SplshActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
