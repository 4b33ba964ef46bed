package com.melnovo.server.screencapture;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melnovo.aplug.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenStandIn.ShadowProjectionManager.class, ScreenStandIn.ShadowProjection.class, ScreenStandIn.ShadowReader.class})
public class ScreenCaptureTest extends AppTestBase {
    @Test
    public void scratch() throws Exception {
        Bitmap img = ScreenStandIn.show("screen1.png");
        ScreenStandIn.service();
        ScreenStandIn.grant();
        Bitmap got = ScreenCapture2.captureScreen();
        assertNotNull(got);
        assertEquals(img.getWidth() + "x" + img.getHeight() + Integer.toHexString(img.getPixel(15, 10)) + Integer.toHexString(img.getPixel(35, 25)) + Integer.toHexString(img.getPixel(0, 0)),
                got.getWidth() + "x" + got.getHeight() + Integer.toHexString(got.getPixel(15, 10)) + Integer.toHexString(got.getPixel(35, 25)) + Integer.toHexString(got.getPixel(0, 0)));
        assertTrue(got.sameAs(img));
    }
}
