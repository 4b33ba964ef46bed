/*
 * Routes requests from an embedded NanoHTTPD server to file operations on a scripts area, a window
 * dump and a color-pattern OCR. handleRequest switches on the URI, reads query or form parameters
 * from the session, and for most file operations asks the ScriptStore singleton whether a path
 * lies inside its permitted area before touching disk. Replies are serialized with one shared Gson
 * into ApiBase or Result objects whose code is 1 for success and 0 for failure. The HTTP status is
 * always OK, so clients must read the code field. Uploads arrive as temporary files that copyFile
 * copies into place before the temporaries are deleted.
 */
package com.melnovo.server;

import app.prefs.PrefsHelper;
import app.util.FileUtil;
import app.util.Md5Util;

import android.util.Log;

import com.melnovo.aplug.SpaceF;
import com.melnovo.http.dao.Result;
import com.melnovo.http.dao.api.DumpApi;
import com.melnovo.server.lua.dao.ApiBase;
import com.melnovo.server.lua.dao.ApiFile;
import com.melnovo.server.screencapture.FontOcr;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class FileApiServer {
    /**
     * Shared by every request and used only to serialize replies.
     */
    private static Gson gson = new Gson();
    /**
     * Code written into the dump endpoint's Result; ApiBase replies use the literals 1 and 0
     * instead.
     */
    private static int successCode = 1;

    private static String successMessage = "获取成功";

    /**
     * files maps each uploaded form field name to the temporary path where NanoHTTPD stored it,
     * and only the upload branch reads it. Unknown URIs, and an export whose file fails its
     * checks, break out of the switch to the plain-text reply at the end.
     */
    public static NanoHTTPD.Response handleRequest(String uri, NanoHTTPD.IHTTPSession session, Map<String, String> files) {
        Map<String, String> params = session.getParms();
        switch (uri) {
            case "/api/files":
                String name = params.get("name");
                // A missing name, or one that resolves outside the store, returns the whole
                // scripts tree rather than an error.
                if (name == null || !ScriptStore.getInstance().isInside(new File(FileTreeBuilder.scriptsDir, name))) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", FileTreeBuilder.buildFileTree(FileTreeBuilder.scriptsDir, new ApiFile()));
                } else {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", FileTreeBuilder.buildFileTree(new File(FileTreeBuilder.scriptsDir, name), new ApiFile()));
                }
            case "/api/file":
                String path = params.get("path");
                if (path == null) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", "");
                } else {
                    // The path is used as given rather than resolved against scriptsDir, and the
                    // file text is sent back raw as text/html, not wrapped in JSON.
                    String content = ScriptStore.getInstance().readFile(new File(path));
                    ApiBase base = new ApiBase<String>(1);
                    base.setData(content);
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", content);

                }
            case "/api/file/export":
                String exportPath = params.get("path");

                // A missing path becomes an empty File, which fails exists() and so falls through
                // to the fallback reply.
                File exportFile = new File(exportPath == null ? "" : exportPath);
                if (exportFile.exists() && ScriptStore.getInstance().isInside(exportFile)) {
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(exportFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    String filename = exportFile.getName();
                    // Drops the last four characters of the name, so "demo.lua" becomes "demo".
                    filename = filename.substring(0, filename.length() - 4);
                    String headerUA = session.getHeaders().get("user-agent");
                    if (headerUA != null) {
                        // Internet Explorer user agents get the name URL-encoded for the
                        // Content-Disposition header; other clients receive it unchanged.
                        if (headerUA.contains("MSIE") || headerUA.contains("Trident")) {
                            try {
                                filename = URLEncoder.encode(filename, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Per-file export counter kept in preferences under "export-" plus the full
                    // file name; it starts at 0, so the first export is numbered 1.
                    int count = (int) PrefsHelper.getValue(SpaceF.instance, "export-" + exportFile.getName(), 0);
                    count++;
                    PrefsHelper.putValue(SpaceF.instance, "export-" + exportFile.getName(), count);
                    // Passing the file length lets the body be sent with a fixed Content-Length.
                    NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream;charset=utf-8", is, exportFile.length());
                    Log.i("AdShareServer", "name=" + exportFile.getName());
                    // The download name is the shortened name, an underscore, the counter and
                    // ".nsplug", so the third export of "demo.lua" is offered as "demo_3.nsplug".
                    r.addHeader("Content-Disposition", "attachment; filename=" + filename + "_" + count + ".nsplug");
                    // Lets the client check the download against an MD5 of the file.
                    r.addHeader("Content-Md5", Md5Util.md5File(exportFile));
                    return r;
                }
                break;
            case "/api/create":
                String createPath = params.get("path");
                String isFile = params.get("isFile");
                // A missing path and a path outside the store get the same reply.
                if (createPath == null || !ScriptStore.getInstance().isInside(new File(createPath))) {
                    ApiBase base = new ApiBase<String>(0, "请写入文件路径");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                } else {
                    File file = new File(createPath);
                    // Only the exact string "true" creates a file; any other value, or none,
                    // creates a directory.
                    if ("true".equals(isFile)) {
                        // Parents are created first so createNewFile does not throw for a missing
                        // folder; if the file already exists, createNewFile returns false but
                        // success is still reported.
                        file.getParentFile().mkdirs();

                        try {
                            file.createNewFile();
                            ApiBase base = new ApiBase<String>(1, "文件创建成功");
                            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                        } catch (IOException e) {
                            e.printStackTrace();
                            ApiBase base = new ApiBase<String>(0, "文件创建失败");
                            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                        }
                    }
                    // The mkdirs result is not checked, so success is reported even when the
                    // directory already existed.
                    file.mkdirs();
                    ApiBase base = new ApiBase<String>(1, "文件夹创建成功");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                }

            case "/api/file/save":
                String savePath = params.get("path");
                String code = params.get("code");
                // Success is judged only by whether the File returned from writeScript now exists
                // as a regular file.
                File f = ScriptStore.getInstance().writeScript(code, savePath);
                if (f.exists() && f.isFile()) {
                    ApiBase base = new ApiBase<String>(1, "文件保存成功");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                } else {
                    ApiBase base = new ApiBase<String>(0, "非法文件");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                }
            case "/api/file/rname":
                String renamePath = params.get("path");
                String newName = params.get("name");
                if (renamePath == null || newName == null) {
                    ApiBase base = new ApiBase<String>(0, "请写入文件路径path 或name 属性");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                } else {
                    File file = new File(renamePath);
                    // The new name is resolved beside the original, and the short-circuit means
                    // renameTo runs only after both the old and new paths pass the store check.
                    File renamed = new File(file.getParentFile(), newName);
                    ApiBase base = ScriptStore.getInstance().isInside(file) && ScriptStore.getInstance().isInside(renamed) && file.renameTo(renamed)
                            ? new ApiBase<String>(1, "重命名成功") : new ApiBase<String>(0, "重命名失败");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));


                }
            case "/api/file/del":
                String deletePath = params.get("path");
                if (deletePath == null) {
                    ApiBase base = new ApiBase<String>(0, "请写入文件路径path");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));

                } else {
                    File file = new File(deletePath);
                    // Requiring the path to lie in the store makes outside paths count as a
                    // failure without anything on disk being touched.
                    boolean existed = file.exists() && ScriptStore.getInstance().isInside(file);
                    if (existed && file.isFile()) {
                        file.delete();
                    } else if (existed) {
                        // Directories are removed together with their contents.
                        FileUtil.deleteRecursive(file);
                    }
                    // Success needs the target to have existed and to be gone afterwards.
                    ApiBase base = existed && !file.exists()
                            ? new ApiBase<String>(1, "删除文件成功") : new ApiBase<String>(0, "删除文件失败");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                }
            case "/api/file/upload":
                String uploadDir = params.get("path");
                // Starts as success; any file that fails the store check or the copy sets the code
                // to 0, but the remaining files are still processed.
                ApiBase base = new ApiBase<String>(1);
                if (uploadDir == null) {
                    base.setCode(0);
                    base.setMsg("请写入文件路径path");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                }
                // Only an existing regular file is rejected; a directory that does not exist yet
                // is created by copyFile.
                if (new File(uploadDir).isFile()) {
                    base.setCode(0);
                    base.setMsg("path路径必须为文件路径");
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
                }
                for (Map.Entry<String, String> data : files.entrySet()) {
                    File newFile = null;
                    // Name used if decoding the field name fails.
                    String key = "unnkow";
                    try {
                        key = URLDecoder.decode(data.getKey(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Each URL-decoded field name becomes a path under uploadDir, so a field
                    // "a%2Fb.lua" decodes to "a/b.lua" and lands in subfolder a.
                    newFile = new File(new File(uploadDir), key);

                    File oldFile = new File(data.getValue());
                    try {
                        if (ScriptStore.getInstance().isInside(newFile)) {
                            copyFile(oldFile, newFile);
                        } else {
                            base.setCode(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        base.setCode(0);
                    }
                    // The temporary file is deleted whether or not the copy succeeded.
                    oldFile.delete();
                }
                // The message is chosen once after the loop, so an empty files map leaves code 1
                // and reports success.
                base.setMsg(base.getCode() == 1 ? "上传文件成功" : "上传文件失败");
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/json", gson.toJson(base));
            case "/api/dump":
                // The dump always carries the success code and message.
                DumpApi dumpApi = ViewDumper.getInstance().dumpWindow();
                Result<DumpApi> dumpResult = new Result<>();
                dumpResult.setCode(successCode);
                dumpResult.setData(dumpApi);
                dumpResult.setMsg(successMessage);
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json",
                        gson.toJson(dumpResult));
            case "/api/font":

                // value has the form key|x1,y1,x2,y2|color; "k|10,20,30,40|c1" gives key "k", the
                // box from (10,20) to (30,40) and color "c1".
                String values = params.get("value");
                String[] parts = values.split("\\|");
                String key = parts[0];
                String area = parts[1];
                String[] corners = area.split(",");
                String color = parts[2];
                int x1 = Integer.parseInt(corners[0]);
                int y1 = Integer.parseInt(corners[1]);
                int x2 = Integer.parseInt(corners[2]);
                int y2 = Integer.parseInt(corners[3]);
                // The reply echoes the key before the OCR result so the caller can match it to its
                // request.
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html",
                        key + "|" + FontOcr.recognizeColorPattern(x1, y1, x2, y2, color, true));
            default:
                break;
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html",
                "无效的url地址");
    }

    /**
     * Copies src into dest in 1 KB chunks; FileOutputStream truncates dest, so existing content is
     * replaced.
     */
    private static void copyFile(File src, File dest) throws IOException {

        // if file does not exists, then create it
        if (!dest.exists()) {
            // Parent directories are made so uploads into new subfolders work.
            dest.getParentFile().mkdirs();
            dest.createNewFile();
        }

        InputStream in = null;
        OutputStream out = null;

        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }


        } finally {
            // Both streams are closed even when the copy throws, and the IOException still reaches
            // the caller, which marks the upload as failed.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
