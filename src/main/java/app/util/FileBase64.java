/*
 * Reads a whole file into memory and returns it either as raw bytes or as one line of Base64 text.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 text of a file's bytes, and the bytes themselves.
 */
public class FileBase64 {

    public static String encodeFile(File file) throws IOException {
        // NO_WRAP keeps the Base64 output free of line breaks.
        return Base64.encodeToString(readBytes(file), Base64.NO_WRAP);
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The loop runs until read reports the end of the stream, so an empty file gives an
            // empty array and empty text.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
