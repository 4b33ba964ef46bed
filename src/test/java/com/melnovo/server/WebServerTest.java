/*
 * Calls the app's local web server at SpaceF.port with OkHttp and checks its file API over the
 * scripts folder and its dump of the shown screen. call builds the URL from alternating query name
 * and value pairs and posts only when a body is given. get returns the body text, and msg reduces
 * a JSON answer to its code and message. Every file test first calls
 * ScriptFiles.organizeScriptFolders so that scriptsDir is in place.
 */
package com.melnovo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.AppTestSupport;
import com.melnovo.aplug.ErrorMsgActivity;
import com.melnovo.aplug.SpaceF;

import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebServerTest extends AppTestBase {
    private final OkHttpClient http = new OkHttpClient();

    private Response call(String api, RequestBody body, String... query) throws Exception {
        HttpUrl.Builder url = HttpUrl.get("http://127.0.0.1:" + SpaceF.port + api).newBuilder();
        // query holds name and value pairs, so an odd count would index past its end.
        for (int i = 0; i < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(url.build());
        return http.newCall(body == null ? request.build() : request.post(body).build()).execute();
    }

    private String get(String api, String... query) throws Exception {
        return call(api, null, query).body().string();
    }

    /**
     * Answers carry a numeric code (1 on success and 0 on refusal in these tests) and a msg;
     * joining them gives one string per assert.
     */
    private static String msg(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        return o.get("code").getAsInt() + " " + o.get("msg").getAsString();
    }

    // A developer's computer lists, reads, creates, saves, renames, uploads, exports and deletes scripts.
    @Test
    public void scriptFilesOverHttp() throws Exception {
        ScriptFiles.organizeScriptFolders();
        File a = new File(ScriptFiles.scriptsDir, "dev/a.lua");
        File b = new File(a.getParentFile(), "b.lua");
        // Paths are sent as absolute paths under scriptsDir. The dev folder does not exist
        // beforehand, yet the create succeeds and the later tree lists a.lua inside it.
        assertEquals("1 文件创建成功", msg(get("/api/create", "path", a.getPath(), "isFile", "true")));
        assertEquals("1 文件夹创建成功", msg(get("/api/create", "path", new File(ScriptFiles.scriptsDir, "up").getPath(), "isFile", "false")));
        FormBody code = new FormBody.Builder().add("path", a.getPath()).add("code", "print('你好')").build();
        // The save is posted as a form, and reading the file back through /api/file returns the
        // raw text.
        assertEquals("1 文件保存成功", msg(call("/api/file/save", code).body().string()));
        assertEquals("print('你好')", get("/api/file", "path", a.getPath()));
        // With name, /api/files lists that folder's tree; without name, the listing includes
        // top-level folders such as up.
        JsonObject tree = JsonParser.parseString(get("/api/files", "name", "dev")).getAsJsonObject();
        assertEquals("a.lua", tree.getAsJsonArray("children").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(get("/api/files").contains("\"name\":\"up\""));
        // rname takes only the new name, so the file stays in its folder.
        assertEquals("1 重命名成功", msg(get("/api/file/rname", "path", a.getPath(), "name", "b.lua")));
        assertTrue(b.isFile() && !a.exists());
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("c.lua", "c.lua", RequestBody.create(MediaType.get("text/plain"), "x = 1")).build();
        // The part's file name becomes the name of the saved file inside the folder given by the
        // path query.
        assertEquals("1 上传文件成功", msg(call("/api/file/upload", upload, "path", new File(ScriptFiles.scriptsDir, "up").getPath()).body().string()));
        assertEquals("x = 1", new String(Files.readAllBytes(new File(ScriptFiles.scriptsDir, "up/c.lua").toPath()), "UTF-8"));
        Response export = call("/api/file/export", null, "path", b.getPath());
        // Export sends the file as an attachment named with a _1.nsplug suffix. Content-Md5 must
        // be the lowercase hex MD5 of exactly the bytes sent, zero-padded to 32 characters by the
        // format.
        assertEquals("attachment; filename=b_1.nsplug", export.header("Content-Disposition"));
        byte[] bytes = export.body().bytes();
        assertEquals("print('你好')", new String(bytes, "UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))), export.header("Content-Md5"));
        // Deleting the folder removes it together with the b.lua inside.
        assertEquals("1 删除文件成功", msg(get("/api/file/del", "path", b.getParentFile().getPath())));
        assertFalse(b.getParentFile().exists());
    }

    // Missing paths, unknown files and a path outside the scripts folder are answered, not crashed on.
    @Test
    public void mistakesAreAnswered() throws Exception {
        ScriptFiles.organizeScriptFolders();
        String unknown = new File(ScriptFiles.scriptsDir, "none.lua").getPath();
        // A missing or unknown path to /api/file gets an empty body rather than an error.
        assertEquals("", get("/api/file"));
        assertEquals("", get("/api/file", "path", unknown));
        assertEquals("0 请写入文件路径", msg(get("/api/create", "isFile", "true")));
        // A save to a path outside scriptsDir is refused, even when sent as a GET with query
        // parameters.
        assertEquals("0 非法文件", msg(get("/api/file/save", "path", "/tmp/outside.lua", "code", "x")));
        assertEquals("0 请写入文件路径path 或name 属性", msg(get("/api/file/rname", "path", unknown)));
        assertEquals("0 重命名失败", msg(get("/api/file/rname", "path", unknown, "name", "b.lua")));
        assertEquals("0 删除文件失败", msg(get("/api/file/del", "path", unknown)));
        assertEquals("0 请写入文件路径path", msg(get("/api/file/del")));
        assertEquals("0 请写入文件路径path", msg(get("/api/file/upload")));
        // Export answers plain text, not JSON, when the path is unknown or missing, and unknown
        // routes get the same text.
        assertEquals("无效的url地址", get("/api/file/export", "path", unknown));
        assertEquals("无效的url地址", get("/api/file/export"));
        // Without isFile, create makes a folder, so the unknown name none.lua becomes a directory.
        assertEquals("1 文件夹创建成功", msg(get("/api/create", "path", unknown)));
        assertEquals("无效的url地址", get("/api/nothing"));
    }

    // Files beside the scripts folder are neither exported, renamed, deleted nor written by an upload.
    @Test
    public void onlyTheScriptsFolderIsServed() throws Exception {
        ScriptFiles.organizeScriptFolders();
        // notes.txt sits in the parent of scriptsDir, just outside it, and must come through every
        // call below unchanged.
        File notes = new File(ScriptFiles.scriptsDir.getParentFile(), "notes.txt");
        Files.write(notes.toPath(), "mine".getBytes("UTF-8"));
        assertEquals("无效的url地址", get("/api/file/export", "path", notes.getPath()));
        assertEquals("0 重命名失败", msg(get("/api/file/rname", "path", notes.getPath(), "name", "n.txt")));
        assertEquals("0 删除文件失败", msg(get("/api/file/del", "path", notes.getPath())));
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("notes.txt", "notes.txt", RequestBody.create(MediaType.get("text/plain"), "x = 1")).build();
        assertEquals("0 上传文件失败", msg(call("/api/file/upload", upload, "path", notes.getParent()).body().string()));
        assertEquals("mine", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
    }

    // An upload that cannot be written (its name is a folder's) is answered as failed.
    @Test
    public void aFailedUploadIsReported() throws Exception {
        ScriptFiles.organizeScriptFolders();
        // A folder named up already exists there, so an uploaded file with that name cannot be
        // written and the upload reports failure.
        new File(ScriptFiles.scriptsDir, "up").mkdirs();
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("up", "up", RequestBody.create(MediaType.get("text/plain"), "x = 1")).build();
        assertEquals("0 上传文件失败", msg(call("/api/file/upload", upload, "path", ScriptFiles.scriptsDir.getPath()).body().string()));
    }

    // The node tree of the shown screen; without the service the dump is empty.
    @Test
    public void dumpGivesTheShownScreensNodeTree() throws Exception {
        // With accessibility off, the dump still answers, with an empty views array and no config.
        AppTestSupport.disableAccessibility();
        JsonObject off = JsonParser.parseString(get("/api/dump")).getAsJsonObject().getAsJsonObject("data");
        assertTrue(off.getAsJsonArray("views").size() == 0 && !off.has("config"));
        Activity shown = CmdAccessibilityServiceTest.screen("boom");
        CmdAccessibilityServiceTest.connect(shown);
        String json = get("/api/dump");
        JsonObject data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
        JsonObject config = data.getAsJsonObject("config");
        assertEquals(ErrorMsgActivity.class.getName(), config.get("currentPage").getAsString());
        assertEquals(shown.getPackageName(), config.get("appName").getAsString());
        // viewCount must equal one per view in the decor tree, as counted by count.
        assertEquals(count(shown.getWindow().getDecorView()), config.get("viewCount").getAsInt());
        assertTrue(json.contains("\"id\":\"com.melnovo.aplug:id/error_close\"") && json.contains("\"text\":\"boom\""));
    }

    /**
     * Counts a view plus all of its descendants; a view that is not a ViewGroup counts as 1
     * because the loop condition fails at once.
     */
    private static int count(View view) {
        int n = 1;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }
}
