/*
 * Wraps the callback-based ScreenCapture so that each call blocks until a frame arrives or the
 * script stops. Each call takes its own frame, so separate calls see separate frames. The region,
 * save, pixel and colour-search methods all start from captureScreen. The stopped flag lets
 * release end any wait that is in progress.
 */
package com.melnovo.server.screencapture;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import com.melnovo.server.CmdAccessibilityService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocking face of ScreenCapture for scripts: each call takes a fresh frame and waits for it.
 * Regions are Rect-like (x2, y2 exclusive) and clipped to the screen.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture2 {

    /** Set by release (script stopped): a pending wait gives up. */
    public static volatile boolean stopped = false;

    public static void release() {
        stopped = true;
        // The flag is raised before pausing capture, so a caller waiting on a frame sees it at its
        // next 500 ms check.
        ScreenCapture.pause();
    }

    /** The whole screen, or null when there is no permission, no service or the script stopped. */
    public static Bitmap captureScreen() {
        CmdAccessibilityService service = CmdAccessibilityService.getInstance();
        // Without the service no capture can be requested.
        if (service == null) {
            return null;
        }
        // A frame that is late ("请重试") is asked for again; a refused permission is not.
        final boolean[] retry = {true};
        // At most three attempts are made; a failure that is not the retry message clears retry
        // and ends the loop, and stopped ends it too.
        for (int attempt = 0; attempt < 3 && retry[0] && !stopped; attempt++) {
            // A new holder and latch are made for each attempt, so a late callback from an earlier
            // attempt cannot complete the current one.
            final Bitmap[] frame = new Bitmap[1];
            final CountDownLatch latch = new CountDownLatch(1);
            ScreenCapture.capture(service, new CaptureCallback() {
                @Override
                public void onCaptured(Bitmap bitmap) {
                    frame[0] = bitmap;
                    latch.countDown();
                }

                @Override
                public void onFailed(String message) {
                    retry[0] = "请重试".equals(message);
                    latch.countDown();
                }
            });
            try {
                // The wait runs in 500 ms slices, so the flag set by release ends it within about
                // half a second.
                while (!latch.await(500, TimeUnit.MILLISECONDS)) {
                    if (stopped) {
                        return null;
                    }
                }
            } catch (InterruptedException e) {
                return null;
            }
            // A capture that reported success with a null bitmap falls through to the next
            // attempt.
            if (frame[0] != null) {
                return frame[0];
            }
        }
        return null;
    }

    /** quality is the size in percent of the region (100 = as on screen). */
    public static Bitmap captureRegion(int x1, int y1, int x2, int y2, int quality) {
        Bitmap screen = captureScreen();
        if (screen == null) {
            return null;
        }
        Rect r = new Rect(x1, y1, x2, y2);
        // The region is clipped to the screen: on a 1080-wide screen, (-10, 0, 50, 40) becomes (0,
        // 0, 50, 40), and a region entirely off screen returns null.
        if (!r.intersect(0, 0, screen.getWidth(), screen.getHeight())) {
            return null;
        }
        Bitmap region = Bitmap.createBitmap(screen, r.left, r.top, r.width(), r.height());
        // 50 on a 50x40 region gives 25x20, and Math.max keeps at least one pixel; 0, below 0 or
        // 100 and above keep the size as captured.
        if (quality > 0 && quality < 100) {
            region = Bitmap.createScaledBitmap(region, Math.max(1, r.width() * quality / 100),
                    Math.max(1, r.height() * quality / 100), true);
        }
        return region;
    }

    public static Bitmap captureRect(int x, int y, int w, int h) {
        // Width and height are turned into exclusive corners: (10, 20, 5, 5) becomes (10, 20, 15,
        // 25).
        return captureRegion(x, y, x + w, y + h, 100);
    }

    public static boolean saveScreenshot(File file, int quality) {
        return save(captureScreen(), file, quality);
    }

    public static boolean saveScreenshotRegion(File file, int x1, int y1, int x2, int y2, int quality) {
        // The region is captured at full size; quality here only sets the compression.
        return save(captureRegion(x1, y1, x2, y2, 100), file, quality);
    }

    /** JPEG for .jpg/.jpeg names, PNG otherwise (PNG ignores quality). */
    private static boolean save(Bitmap bitmap, File file, int quality) {
        if (bitmap == null) {
            return false;
        }
        // The extension test ignores case, so ".JPG" saves as JPEG.
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        // Missing parent folders are created so the stream can open; a file with no parent path
        // skips this.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Returns compress's own result; an exception while opening or writing is printed and
            // gives false.
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The ARGB colour at (x, y); throws when there is no frame or the point is off screen. */
    public static int getPixel(int x, int y) {
        Bitmap screen = captureScreen();
        if (screen == null) {
            throw new IllegalStateException("no screen frame");
        }
        // Bitmap.getPixel throws IllegalArgumentException for a point outside the frame.
        return screen.getPixel(x, y);
    }

    /** True when each of r, g, b differs by at most tol. */
    public static boolean isColorSimilar(int color, int des, int tol) {
        // Alpha is not compared: with tol 10, (100, 50, 200) and (105, 45, 210) differ by 5, 5 and
        // 10 and match.
        return Math.abs(Color.red(color) - Color.red(des)) <= tol
                && Math.abs(Color.green(color) - Color.green(des)) <= tol
                && Math.abs(Color.blue(color) - Color.blue(des)) <= tol;
    }

    /**
     * Points in rect whose colour is within tol of colorStr ("#RRGGBB"), in row order, testing
     * every step-th pixel of every step-th row; the rows are shared among threads.
     */
    public static List<Point> findColorPoints(Rect rect, String colorStr, final int tol, int step, int threads) {
        final List<Point> points = new ArrayList<>();
        Bitmap screen = captureScreen();
        // Works on a copy, because intersect changes the Rect it is called on and the caller's
        // rect must stay as given.
        final Rect r = new Rect(rect);
        if (screen == null || !r.intersect(0, 0, screen.getWidth(), screen.getHeight())) {
            return points;
        }
        final int color = Color.parseColor(colorStr);
        final int w = r.width();
        final int[] pixels = new int[w * r.height()];
        // The region is copied once into an array that the workers only read.
        screen.getPixels(pixels, 0, w, r.left, r.top, w, r.height());
        final int s = Math.max(1, step);
        // Sampled rows are rounded up: a height of 100 with step 3 gives 34 rows, at y 0, 3, and
        // so on up to 99.
        final int rows = (r.height() + s - 1) / s;
        // Thread count is kept between 1 and the row count, so 0 threads still runs one worker.
        int n = Math.max(1, Math.min(threads, rows));
        final List<List<Point>> parts = new ArrayList<>();
        Thread[] workers = new Thread[n];
        for (int t = 0; t < n; t++) {
            final List<Point> part = new ArrayList<>();
            parts.add(part);
            // Rows are split evenly: 34 rows over 4 threads give 0-8, 8-17, 17-25 and 25-34, with
            // no gaps and no overlaps.
            final int from = rows * t / n, to = rows * (t + 1) / n;
            workers[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int row = from; row < to; row++) {
                        int y = row * s;
                        for (int x = 0; x < w; x += s) {
                            if (isColorSimilar(pixels[y * w + x], color, tol)) {
                                // Each worker adds only to its own list, so the lists need no
                                // locking, and points are turned back into screen coordinates.
                                part.add(new Point(r.left + x, r.top + y));
                            }
                        }
                    }
                }
            });
            workers[t].start();
        }
        try {
            for (Thread worker : workers) {
                worker.join();
            }
        } catch (InterruptedException e) {
            // If the join is interrupted, the empty result list is returned, even though workers
            // may still be running.
            return points;
        }
        // Merging the parts in thread order keeps the points in row order.
        for (List<Point> part : parts) {
            points.addAll(part);
        }
        return points;
    }
}
