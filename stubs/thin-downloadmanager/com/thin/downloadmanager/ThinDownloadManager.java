// Stand-in for ThinDownloadManager (com.mani:ThinDownloadManager is not served): downloads over
// HTTP(S) on a background thread and reports to the listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int ERROR_DOWNLOAD_CANCELLED = 1008;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_FILE_ERROR = 1001;

    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Three fixed threads take requests in arrival order, unlike the library, which orders its
     * queue by priority.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<DownloadRequest> running = new CopyOnWriteArrayList<>();

    public int add(final DownloadRequest request) {
        final int id = ids.incrementAndGet();
        running.add(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(id, request);
                } finally {
                    running.remove(request);
                }
            }
        });
        return id;
    }

    public void cancelAll() {
        for (DownloadRequest request : running) {
            request.cancelled = true;
        }
    }

    private void download(int id, DownloadRequest request) {
        HttpURLConnection conn = null;
        File dest = new File(request.destinationUri.getPath());
        try {
            conn = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                failed(request, id, ERROR_UNHANDLED_HTTP_CODE, "HTTP " + code);
                return;
            }
            long total = conn.getContentLength();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (request.cancelled) {
                        // The partly written destination file stays on disk, whereas the library
                        // deletes it on failure by default.
                        failed(request, id, ERROR_DOWNLOAD_CANCELLED, "cancelled");
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        progress(request, id, total > 0 ? total : done, progress);
                    }
                }
            }
            final DownloadStatusListener l = request.listener;
            if (l != null) main.post(() -> l.onDownloadComplete(id));
        } catch (Exception e) {
            // Any exception, timeouts and bad URLs included, reports ERROR_FILE_ERROR with no
            // retry, unlike the library's own error codes and retry policy.
            failed(request, id, ERROR_FILE_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void progress(DownloadRequest request, int id, long total, int progress) {
        final DownloadStatusListener l = request.listener;
        if (l != null) main.post(() -> l.onProgress(id, total, progress));
    }

    private void failed(DownloadRequest request, int id, int code, String msg) {
        final DownloadStatusListener l = request.listener;
        if (l != null) main.post(() -> l.onDownloadFailed(id, code, msg));
    }
}
