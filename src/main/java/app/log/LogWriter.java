/*
 * Appends one line, made of head plus message, to a log file, creating any missing folders first.
 * Success is reported as a boolean, and failures are logged under the caller's tag.
 */
package app.log;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends one entry (head, then message) to dir/fileName, creating the folder when missing.
 */
public class LogWriter {

    public static boolean write(String tag, File dir, String fileName, String head, String msg) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(tag, "cannot create log folder " + dir);
            return false;
        }
        // The true flag opens the file for append, so earlier entries are kept; try-with-resources
        // closes the writer even when the write throws.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true), "UTF-8")) {
            out.write(head + msg + "\n");
            return true;
        } catch (IOException e) {
            Log.e(tag, "cannot write log file " + fileName, e);
            return false;
        }
    }
}
