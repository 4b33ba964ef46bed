package app;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.server.lua.LogManager;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;

public abstract class ToolsTestBase extends AppTestBase {
    public static List<String> log() {
        List<String> log = new ArrayList<>();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
        return log;
    }

    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
