/*
 * Replaces the media projection stack with shadows so capture code reads a chosen PNG as the
 * screen. show() sets the image and the display size; the projection manager shadow hands out a
 * projection only for an accepted result, the projection shadow records the surface its virtual
 * display targets, and an ImageReader yields a frame of the image only while its own surface is
 * that recorded one. Stopping the projection clears the surface, so readers return null until a
 * new virtual display is made.
 */
package com.melnovo.server.screencapture;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.ScreenRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** Base of the capture tests. The screen as a device: a projection whose virtual display mirrors a PNG of
 * src/test/resources/capture into an ImageReader. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenStandIn.ShadowProjectionManager.class, ScreenStandIn.ShadowProjection.class,
        ScreenStandIn.ShadowReader.class})
public abstract class ScreenStandIn extends AppTestBase {
    // Volatile because capture threads read it through the shadows while tests set it.
    static volatile Bitmap screen;
    // Surface of the current virtual display, or null when no projection runs.
    static volatile Surface mirrored;

    /** Shows the image; the screen takes its size. */
    public static Bitmap show(String name) throws Exception {
        Bitmap b = decode(new File("src/test/resources/capture", name));
        ShadowDisplay d = shadowOf(ShadowDisplay.getDefaultDisplay());
        d.setRealWidth(b.getWidth());
        d.setRealHeight(b.getHeight());
        ScreenCapture.pause();
        ScreenCapture2.stopped = false;
        screen = b;
        return b;
    }

    public static Bitmap decode(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** The user's consent, handed to ScreenRecorder. */
    public static void grant() {
        // Starts ScreenRecorder with a consent intent in the data extra, giving the non-null data
        // the projection manager shadow requires.
        Robolectric.buildService(ScreenRecorder.class, new Intent().putExtra("data", new Intent("consent")))
                .create().startCommand(0, 1);
    }

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // A result other than RESULT_OK or null data gives null, which is how refusal reaches
            // capture code; the null IMediaProjection is not used since the constructor shadow
            // below does nothing.
            return resultCode != Activity.RESULT_OK || data == null ? null : ReflectionHelpers.callConstructor(
                    MediaProjection.class, from(Context.class, RuntimeEnvironment.getApplication()),
                    from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager manager) { }

        /**
         * Does nothing, so no projection callback is ever delivered to capture code.
         */
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) { }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler) {
            // Remembers the target surface; only the reader owning it will return frames.
            mirrored = surface;
            return ReflectionHelpers.callConstructor(VirtualDisplay.class, from(DisplayManagerGlobal.class, null),
                    from(Display.class, null), from(IVirtualDisplayCallback.class, null), from(Surface.class, surface));
        }

        @Implementation
        protected void stop() {
            mirrored = null;
        }
    }

    /** The reader's next image is the screen while a virtual display mirrors into it. */
    @Implements(ImageReader.class)
    public static class ShadowReader {
        /**
         * Each reader has its own surface, which acquireLatestImage compares with the mirrored
         * one.
         */
        private final Surface surface = new Surface();

        /**
         * Native setup is skipped; nativeGetSurface returns the surface field instead.
         */
        @Implementation
        protected void nativeInit(Object self, int w, int h, int maxImages, long usage, int format, int dataSpace) { }

        @Implementation
        protected Surface nativeGetSurface() {
            return surface;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // A new frame per call, copied from the current screen.
            return surface == mirrored ? new Frame(screen) : null;
        }
    }

    /** A frame in the platform's pixel order (RGBA on devices), rows padded like device buffers. */
    static class Frame extends Image {
        final int w, h, stride;
        final ByteBuffer buffer;

        Frame(Bitmap screen) {
            w = screen.getWidth();
            h = screen.getHeight();
            // Rows carry 8 extra pixels, so a 60-pixel-wide screen gives rows of 272 bytes for 240
            // bytes of image; code reading the buffer must step by getRowStride.
            stride = (w + 8) * 4;
            Bitmap frame = Bitmap.createBitmap(w + 8, h, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[w * h];
            screen.getPixels(pixels, 0, w, 0, 0, w, h);
            // Only the left w columns get pixels; the padding columns keep the new bitmap's zero
            // value.
            frame.setPixels(pixels, 0, w, 0, 0, w, h);
            buffer = ByteBuffer.allocateDirect(stride * h);
            frame.copyPixelsToBuffer(buffer);
            // Rewound because copyPixelsToBuffer advanced the position, so readers start at the
            // first byte.
            buffer.rewind();
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return stride; }
                // One plane with 4 bytes per pixel, as RGBA_8888 uses.
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
