/*
 * Checks that a script's screen capture asks for projection consent through PermissionActivity,
 * returns the screen once granted, stops the recorder on pause, and returns null with a toast when
 * refused. captureAnswering plays the user and the system for one capture, answering the consent
 * request with the given result code.
 */
package com.melnovo.server.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.PermissionActivity;
import com.melnovo.aplug.ScreenRecorder;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class ScreenCaptureTest extends ScreenStandIn {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** A script's capture waits for PermissionActivity's answer; null when refused. */
    private Bitmap captureAnswering(int resultCode) throws Exception {
        Bitmap[] got = new Bitmap[1];
        // Runs on its own thread because captureScreen blocks until the permission flow ends.
        Thread script = new Thread(() -> got[0] = ScreenCapture2.captureScreen());
        script.start();
        Intent[] ask = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (ask[0] = app.getNextStartedActivity()) != null, 5000));
        assertEquals(PermissionActivity.class.getName(), ask[0].getComponent().getClassName());
        assertEquals(1, ask[0].getIntExtra("type", 0));
        Activity activity = Robolectric.buildActivity(PermissionActivity.class, ask[0]).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Drops the queued activities so they do not show up in the next captureAnswering call.
        app.clearNextStartedActivities();
        // Only a granted answer carries a data intent; the projection manager shadow gives no
        // projection without one.
        shadowOf(activity).receiveResult(consent, resultCode, resultCode == Activity.RESULT_OK ? new Intent("ok") : null);
        Intent recorder = app.getNextStartedService();
        if (recorder != null) {
            assertEquals(ScreenRecorder.class.getName(), recorder.getComponent().getClassName());
            ScreenRecorder service = Robolectric.buildService(ScreenRecorder.class, recorder).create().startCommand(0, 1).get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            // Lets the recorder's posted work run so the waiting capture can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // If the thread is still blocked after 5 s, got[0] stays null.
        script.join(5000);
        return got[0];
    }

    @Test
    public void captureAsksPermissionThenGrabsTheScreenUntilPaused() throws Exception {
        Bitmap screen = show("screen1.png");
        AppTestSupport.enableAccessibility();
        assertTrue(captureAnswering(Activity.RESULT_OK).sameAs(screen));
        // captureRect takes x, y, width and height here, matching Bitmap.createBitmap.
        assertTrue(ScreenCapture2.captureRect(10, 5, 10, 10).sameAs(Bitmap.createBitmap(screen, 10, 5, 10, 10)));
        ScreenCapture.pause();
        assertEquals(ScreenRecorder.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // After pause the next capture asks for permission again; refusing yields null.
        assertNull(captureAnswering(Activity.RESULT_CANCELED));
        assertEquals("未获得权限", ShadowToast.getTextOfLatestToast());
    }
}
