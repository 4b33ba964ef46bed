package com.melnovo.server;

import android.os.Environment;

import java.io.File;

/**
 * Where scripts live: local scripts in scriptsDir, scripts fetched from the store in lineScriptDir.
 */
public class ScriptFiles {
    public static File scriptsDir = new File(Environment.getExternalStorageDirectory(), "melnovo/scripts");
    public static File lineScriptDir = new File(Environment.getExternalStorageDirectory(), "melnovo/line");

    public static void organizeScriptFolders() {
        scriptsDir.mkdirs();
        lineScriptDir.mkdirs();
    }
}
