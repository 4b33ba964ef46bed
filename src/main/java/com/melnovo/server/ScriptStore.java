package com.melnovo.server;

import app.util.FileBase64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes script files, only inside ScriptFiles.scriptsDir.
 */
public class ScriptStore {
    private static ScriptStore instance;

    public static synchronized ScriptStore getInstance() {
        if (instance == null) {
            instance = new ScriptStore();
        }
        return instance;
    }

    public File resolveScriptFile(String name) {
        return new File(ScriptFiles.scriptsDir, name);
    }

    /** The file's text; "" when it is outside the scripts folder or cannot be read. */
    public String readFile(File file) {
        if (!isInside(file)) {
            return "";
        }
        try {
            return new String(FileBase64.readBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes code to path; an illegal path gets back the scripts folder, which is no file. */
    public File writeScript(String code, String path) {
        File file = path == null ? null : new File(path);
        if (code == null || file == null || !isInside(file) || file.isDirectory()) {
            return ScriptFiles.scriptsDir;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(code.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            return ScriptFiles.scriptsDir;
        }
    }

    boolean isInside(File file) {
        try {
            return file.getCanonicalPath().startsWith(ScriptFiles.scriptsDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
