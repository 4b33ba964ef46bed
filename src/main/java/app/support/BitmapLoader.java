/*
 * Decodes a named file from the scripts folder into a bitmap; decodeFile returns null when the
 * file is missing or cannot be decoded.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melnovo.server.ScriptFiles;

import java.io.File;

/**
 * Loads an image the IDE uploaded into the scripts folder (FontOcr reads "font" there).
 */
public class BitmapLoader {

    public static Bitmap load(String name) {
        return BitmapFactory.decodeFile(new File(ScriptFiles.scriptsDir, name).getPath());
    }
}
