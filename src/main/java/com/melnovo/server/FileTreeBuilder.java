package com.melnovo.server;

import com.google.gson.Gson;
import com.melnovo.server.lua.dao.ApiFile;

import java.io.File;
import java.util.Arrays;

/** Builds the JSON tree of a script folder for /api/files. */
public class FileTreeBuilder {
    public static File scriptsDir = ScriptFiles.scriptsDir;

    public static String buildFileTree(File file, ApiFile root) {
        fill(file, root);
        return new Gson().toJson(root);
    }

    private static void fill(File file, ApiFile node) {
        node.setName(file.getName());
        node.setPath(file.getAbsolutePath());
        node.setFile(file.isFile());
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            ApiFile child = new ApiFile();
            fill(f, child);
            node.getChildren().add(child);
        }
    }
}
