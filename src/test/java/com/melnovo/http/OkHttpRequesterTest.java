package com.melnovo.http;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.melnovo.aplug.AppTestBase;
import com.melnovo.server.lua.FreeSpace;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.dao.HttpLuaResult;
import com.melnovo.server.lua.dao.HttpParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OkHttpRequesterTest extends AppTestBase {
    HttpServer server;
    String base;
    final FreeSpace f = new FreeSpace();
    final Gson gson = new Gson();

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("X-Key")
                    + "\n" + (type == null ? "" : type.split(";")[0]) + "\n"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Echo", "yes");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("missing") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    HttpLuaResult call(String method, String json) {
        return gson.fromJson(f.http(method, json), HttpLuaResult.class);
    }

    // F.http sends GET with a query, form and JSON posts and a multipart upload, with headers; answers come back whole.
    @Test
    public void getPostJsonUpload() throws Exception {
        HttpLuaResult r = call("get", "{url:'" + base + "',header:{'X-Key':'k1'},param:{q:'a b'}}");
        assertEquals(200, r.getCode());
        assertEquals("yes", r.getHeader().get("Echo"));
        assertEquals("GET /echo?q=a%20b\nk1\n\n", r.getBody());
        assertEquals("GET /echo?x=1&q=2\nnull\n\n", call("get", "{url:'" + base + "?x=1',param:{q:'2'}}").getBody());
        assertEquals("POST /echo\nk2\napplication/x-www-form-urlencoded\nname=%E5%BC%A0%E4%B8%89",
                call("form", "{url:'" + base + "',header:{'X-Key':'k2'},param:{name:'张三'}}").getBody());
        assertEquals("POST /echo\nnull\napplication/json\n{\"name\":\"张三\"}",
                call("json", "{url:'" + base + "',param:{name:'张三'}}").getBody());
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        String body = call("upload", "{url:'" + base + "',param:{tag:'t1'},file:" + gson.toJson(file.getAbsolutePath()) + "}").getBody();
        assertTrue(body, body.startsWith("POST /echo\nnull\nmultipart/form-data\n"));
        assertTrue(body, body.contains("filename=\"" + file.getName() + "\"") && body.contains("file body")
                && body.contains("name=\"tag\"") && body.contains("t1"));
    }

    // A 404 is returned as such; a missing upload file or an unreachable host gives null and a log line.
    @Test
    public void errors() throws Exception {
        List<String> log = new ArrayList<>();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
        assertEquals(404, call("json", "{url:'" + base + "/missing'}").getCode());
        assertEquals("null", f.http("upload", "{url:'" + base + "',file:'/no/such.txt'}"));
        assertEquals("文件不存在/no/such.txt", log.get(0));
        server.stop(0);
        assertEquals("null", f.http("get", "{url:'" + base + "'}"));
        assertEquals(2, log.size());
        HttpParams p = gson.fromJson("{url:'" + base + "',param:{q:'1'}}", HttpParams.class);
        OkHttpRequester.getInstance().get(p);
        assertEquals(base, p.getUrl());
    }
}
