/*
 * Connects a WebSocket client from AppTestSupport to the app's debug server on SpaceF.debugPort
 * once the port accepts plain TCP connections. It then checks the greeting and the forwarded
 * output of a script run through the host. A second DebugServer started on the same port must
 * report BindException through onError, and SpaceF must keep its first server.
 */
package app.support;

import static com.melnovo.aplug.AppTestSupport.*;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.SpaceF;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.junit.Test;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class DebugServerTest extends AppTestBase {

    // A client is greeted and gets a running script's log lines; a second server on the taken port gives up.
    @Test
    public void clientGetsGreetingAndScriptLog() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        WebSocketClient client = debugClient(got);
        // Polls with a throwaway socket because the server starts in the background, so connecting
        // the client sooner could fail.
        assertTrue(waitFor(() -> {
            try (Socket bound = new Socket("127.0.0.1", SpaceF.debugPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10000));
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        assertTrue(waitFor(() -> got.contains("调试服务连接成功"), 5000));
        host();
        runScript("print('hello', 1 + 2) F:log('done')", 20000);
        // print separates its arguments with a tab, so 'hello' and 3 arrive as the single line
        // hello\t3.
        assertTrue(got.toString(), waitFor(() -> got.contains("hello\t3") && got.contains("done"), 5000));

        DebugServer running = SpaceF.instance.getHttpServer();
        AtomicReference<Exception> failed = new AtomicReference<>();
        new DebugServer(SpaceF.debugPort) {
            @Override
            public void onError(WebSocket conn, Exception ex) {
                failed.set(ex);
                super.onError(conn, ex);
            }
        }.start();
        assertTrue(waitFor(() -> failed.get() instanceof BindException, 5000));
        // assertSame shows the failed start did not replace the running instance.
        assertSame(running, SpaceF.instance.getHttpServer());
        client.closeBlocking();
    }
}
