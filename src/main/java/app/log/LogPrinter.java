/*
 * Sends a message to logcat at a numeric level, split into 4000-character pieces so long text is
 * not cut off by logcat's per-entry size limit.
 */
package app.log;

import android.util.Log;

public class LogPrinter {

    public static void logChunked(int level, String tag, String msg) {
        int length = msg.length();
        int chunkSize = 4000;
        // Example: 9500 characters give numChunks 2, so two 4000-character pieces and then a
        // 1500-character remainder.
        int numChunks = length / chunkSize;
        if (numChunks > 0) {
            int start = 0;
            for (int i = 0; i < numChunks; i++) {
                int end = start + chunkSize;
                String chunk = msg.substring(start, end);
                logByLevel(level, tag, chunk);
                start = end;
            }
            String lastChunk = msg.substring(start, length);
            logByLevel(level, tag, lastChunk);
        } else {
            logByLevel(level, tag, msg);
        }
    }

    private static void logByLevel(int level, String tag, String msg) {
        // 1 to 6 map to verbose, debug, info, warn, error and wtf; any other value prints nothing.
        switch (level) {
            case 1:
                Log.v(tag,msg);
                break;
            case 2:
                Log.d(tag,msg);
                break;
            case 3:
                Log.i(tag,msg);
                break;
            case 4:
                Log.w(tag,msg);
                break;
            case 5:
                 Log.e(tag,msg);
                break;
            case 6:
                Log.wtf(tag,msg);
                break;
        }
    }
}
