/*
 * Runs FreeSpace.http against a local HttpServer that echoes the method, the URI, the X-Key and
 * Content-Type headers, and the body, answering 200 only for the root path. The http helper parses
 * the JSON result into HttpLuaResult and shortens it to the code and body, or returns null when
 * the call produced nothing.
 */
package com.melnovo.http;

import static com.melnovo.aplug.AppTestSupport.log;
import static com.melnovo.aplug.AppTestSupport.serve;
import static com.melnovo.aplug.AppTestSupport.answer;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.melnovo.server.lua.FreeSpace;
import com.melnovo.server.lua.dao.HttpLuaResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.melnovo.aplug.AppTestBase;

public class OkHttpRequesterTest extends AppTestBase {

    static String http(String method, String json) {
        HttpLuaResult r = new Gson().fromJson(new FreeSpace().http(method, json), HttpLuaResult.class);
        // A null here means there was nothing to parse, which the missing-file case at the end
        // relies on.
        return r == null ? null : r.getCode() + " " + r.getBody();
    }

    // F.http GETs, posts form and JSON, uploads (echoed); a 404 is returned, a missing file logged.
    @Test
    public void requests() throws Exception {
        // Any path other than / gets a 404 with the same echo, so the missing-path case still
        // shows which method was used.
        HttpServer server = serve(ex -> answer(ex, ex.getRequestURI().getPath().equals("/") ? 200 : 404, ex.getRequestMethod() + " "
                + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Key") + " "
                + ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
        String url = "{url:'http://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertEquals("200 GET /?q=a%20b k null\n", http("get", url + "',header:{'X-Key':'k'},param:{q:'a b'}}"));
        // A form post percent-encodes the UTF-8 bytes of the value, so the two-character name
        // becomes six escaped bytes.
        assertEquals("200 POST / null application/x-www-form-urlencoded\nn=%E5%BC%A0%E4%B8%89", http("form", url + "',param:{n:'张三'}}"));
        assertEquals("200 POST / null application/json; charset=utf-8\n{\"n\":\"张三\"}", http("json", url + "',param:{n:'张三'}}"));
        // query values are encoded, JSON values keep their escapes
        assertEquals("200 GET /?a=1&q=x%26y%3Dz%20%E4%B8%AD null null\n", http("get", url + "?a=1',param:{q:'x&y=z 中'}}"));
        assertEquals("200 POST / null application/json; charset=utf-8\n{\"n\":\"x=1 \\\"q\\\"\\\\\\n\"}",
                http("json", url + "',param:{n:'x=1 \"q\"\\\\\\n'}}"));
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        String body = http("upload", url + "',param:{tag:'t1'},file:'" + file.getPath() + "'}");
        // The multipart boundary varies from run to run, so the upload is checked by its prefix
        // and by the file name, the file content and the extra tag field appearing in the body.
        assertTrue(body, body.startsWith("200 POST / null multipart/form-data; boundary=") && body.contains("filename=\""
                + file.getName() + "\"") && body.contains("file body") && body.contains("name=\"tag\""));
        // A json call with no param goes out as a GET, and the 404 code is passed back as a result
        // instead of being treated as a failure.
        assertTrue(http("json", url + "missing'}").startsWith("404 GET /missing"));
        // After the failing upload, the log list must hold exactly one entry: the missing-file
        // line with its path.
        List<String> log = log();
        assertNull(http("upload", url + "',file:'/no/such.txt'}"));
        assertEquals("[文件不存在/no/such.txt]", log.toString());
        server.stop(0);
    }
}
