/*
 * File helpers for size formatting, existence checks, deleting single files or whole trees,
 * reading text and recursive listing.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    /**
     * Example: 1536 gives "1.5KB" and 512 gives "512B"; the pattern keeps one decimal, so 1024
     * gives "1.0KB". Zero returns "0" with no unit, and negative sizes reach the last branch and
     * give "0B".
     */
    public static String formatSize(long size) {
        if (size == 0) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        DecimalFormat df = new DecimalFormat("###.0");
        if (size >= 1024 * 1024 * 1024) {
            double d = (double) size / (1024 * 1024 * 1024);
            sb.append(df.format(d)).append("GB");
        } else if (size >= 1024 * 1024) {
            double d = (double) size / (1024 * 1024);
            sb.append(df.format(d)).append("MB");
        } else if (size >= 1024) {
            double d = (double) size / 1024;
            sb.append(df.format(d)).append("KB");
        } else if (size < 1024) {
            if (size <= 0) {
                sb.append("0B");
            } else {
                sb.append((int) size).append("B");
            }
        }

        return sb.toString();
    }

    public static boolean deleteFile(File file) {
        if (file == null) return false;
        // A file that doesn't exist counts as deleted; an existing directory returns false without
        // being deleted.
        if (fileExists(file) == false) return true;
        return file.isFile() && file.delete();
    }

    public static StringBuilder readFile(File file) {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                // Every line, the last included, ends with CRLF; an IOException returns null.
                sb.append(str+"\r\n");
            }
            return sb;
        } catch (IOException e) {
        }
        return null;
    }

    public static boolean isDir(File file) {
        return fileExists(file) && file.isDirectory();
    }

    public static boolean fileExists(File f) {
        return f != null && f.exists();
    }

    public static List<File> listFilesRecursive(File file) {
        if (file == null || !isDir(file)) {
            return null;
        }

        List<File> fileList = new ArrayList<>();
        // Pre-order: each directory is added before its contents, and directories stay in the
        // result alongside files.
        for (File f : file.listFiles()) {
            fileList.add(f);
            if (f.isDirectory()) {
                fileList.addAll(listFilesRecursive(f));
            }
        }

        return fileList;
    }

    public static List<File> listFilesAt(String path) {
        // Returns null when toFile gives null or the path is not an existing directory.
        return listFilesRecursive(toFile(path));
    }

    public static File toFile(String fileName) {
        return StringUtil.isEmpty(fileName) ? null : new File(fileName);
    }

    /**
     * A missing path counts as done (true), and an existing non-directory returns false. It stops
     * at the first child that fails, leaving the rest in place, and removes the directory itself
     * only once it has been emptied.
     */
    public static boolean deleteRecursive(File f) {
        if (f == null) {
            return false;
        }
        if (fileExists(f) == false) {
            return true;
        }
        if (f.isDirectory() == false) {
            return false;
        }

        File[] files = f.listFiles();
        for (File p : files) {
            if (p.isFile()) {
                if (deleteFile(p) == false) {
                    return false;
                }
            } else if (p.isDirectory()) {
                if (deleteRecursive(p) == false) {
                    return false;
                }
            }
        }

        return f.delete();
    }
}
