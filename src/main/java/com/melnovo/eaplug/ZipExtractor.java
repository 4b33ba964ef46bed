/*
 * Extracts a zip archive into a folder, reading entry names as GBK. It creates folders as needed
 * and copies each file through a buffer held by the instance. Entries whose path resolves outside
 * the target folder are skipped. The open ZipFile, buffer and readCount are instance fields, so
 * one instance handles one extraction at a time.
 */
package com.melnovo.eaplug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Zip解压
 */

public class ZipExtractor {

    /**
     * Static, so each constructor call overwrites it for all instances, while each instance's
     * buffer keeps the size it was created with.
     */
    private static int bufferSize; //缓冲区大小
    private ZipFile zipFile;
    private byte[] buffer;
    private int readCount;

    public ZipExtractor() {
        this(1024);
    }
    public ZipExtractor(int bufferSize) {
        this.bufferSize = bufferSize;
        buffer = new byte[this.bufferSize];
    }


    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved first; e.g. base /a
     * with entry ../b gives /b and fails. Requiring the separator after the base stops /ab
     * counting as inside /a.
     */
    private static boolean isInside(String baseDir, File target) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * 创建文件夹
     *
     * @param baseFile 父路径
     * @param dirName  相对路径
     */
    private void createDirs(String baseFile, String dirName) {
        // With the empty name passed from unzip only the base folder is made. Otherwise each part
        // of the relative path is made in turn, e.g. "x/y" makes base/x and then base/x/y. mkdir
        // results are not checked.
        File baseDir = new File(baseFile);
        try {
            //判断文件名是否是none 也就是第一层,如果是新建父目录并返回
            if (dirName == "" && !baseDir.exists()) {
                //创建文件父目录
                baseDir.mkdir();
            } else if (dirName != "") {
                //把文件名分割开
                dirName=dirName.replace('\\','/');
                String[] fileParts = dirName.split("/");

                //循环创建文件夹
                for (int i = 0; i < fileParts.length; i++) {
                    File subDir = new File(baseFile + File.separator + fileParts[i]);
                    if (!subDir.exists()) {
                        subDir.mkdir();
                    }
                    baseFile = baseFile + File.separator + fileParts[i];

                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @param zipFileName 解压缩的zip包名
     * @param baseDir     解压缩的父路径
     */
    public void unzip(String zipFileName, String baseDir) {
        try {

            createDirs(baseDir, "");
            // Entry names are decoded as GBK.
            zipFile = new ZipFile(zipFileName,"GBK");

            //首先做一层解析（把压缩包中的文件循环一下）
            Enumeration<ZipEntry> e = zipFile.getEntries();
            ZipEntry zipEntry = null;
            while (e.hasMoreElements()) {
                zipEntry = e.nextElement();
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Drops the trailing slash of the directory entry's name.
                    name = name.substring(0, name.length() - 1);
                    File f = new File(baseDir + File.separator + name);
                    if (!isInside(baseDir, f)) {
                        continue;
                    }
                    f.mkdir();
                } else {
                    //获得路径
                    String fileName = zipEntry.getName();
                    //创建文件
                    File file = new File(baseDir + File.separator + zipEntry.getName());
                    if (!isInside(baseDir, file)) {
                        continue;
                    }
                    // Backslashes become slashes so that either separator splits the folder path
                    // passed to createDirs.
                    fileName = fileName.replace('\\', '/');
                    if (fileName.indexOf("/") != -1) {
                        createDirs(baseDir, fileName.substring(0, fileName.lastIndexOf("/")));
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                    }
                    //生成文件
                    file.createNewFile();
                    //获得输入流
                    try (InputStream in = zipFile.getInputStream(zipEntry);
                         //输出
                         FileOutputStream out = new FileOutputStream(file)) {
                        //写入
                        while ((readCount = in.read(buffer)) > 0) {
                            // readCount is a field reused across entries; copying stops at the
                            // first read that returns 0 or -1.
                            out.write(buffer, 0, readCount);
                        }
                    }

                }
            }
            zipFile.close();
            //解压成功

        } catch (Exception e) {
            // Any failure ends extraction of the remaining entries and is thrown on to the caller;
            // files already written stay.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
