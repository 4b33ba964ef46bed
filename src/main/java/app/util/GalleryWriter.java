/*
 * Saves a bitmap as a PNG image in the shared gallery. Before Android 10 it uses the older
 * MediaStore insertImage call; from Android 10 on it inserts a MediaStore row and writes to that
 * row's output stream. Every failure path returns false instead of throwing.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.melnovo.aplug.SpaceF;

import java.io.OutputStream;

/**
 * Writes a bitmap to the system gallery as a PNG; the bitmap stays with the caller.
 */
public class GalleryWriter {

    public static boolean saveToGallery(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        ContentResolver resolver = SpaceF.instance.getContentResolver();
        // The millisecond time keeps file names distinct between saves.
        String name = "capture_" + System.currentTimeMillis() + ".png";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return MediaStore.Images.Media.insertImage(resolver, bitmap, name, null) != null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH exists from Android 10 and places the file under Pictures.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // PNG ignores the quality value of 100. Both a null stream and a failed compress
            // return false.
            return out != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
