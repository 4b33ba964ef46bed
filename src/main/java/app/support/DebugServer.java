/*
 * Runs a WebSocket debug endpoint that greets each client and logs every text message it receives.
 * On a server error other than a failed bind, it asks the server held by SpaceF.instance to
 * restart. restart() swaps in a fresh DebugServer on the same port and registers it with
 * SpaceF.instance, so callers should reach the live server through that holder rather than keep an
 * old reference.
 */
package app.support;

import com.melnovo.aplug.SpaceF;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Collection;

import app.log.AppLogger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DebugServer extends WebSocketServer {

    public DebugServer(int port) {
        super(new InetSocketAddress(port));
        // Reuse-address lets a replacement server bind the port that the stopped one has just
        // released.
        this.setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        AppLogger.info("connect" + conn.getRemoteSocketAddress());
        conn.send("调试服务连接成功");

    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        AppLogger.info(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        AppLogger.info( ex.getMessage() );
        if (ex instanceof BindException) {
            // The port is taken: a restart would fail the same way, again and again.
            return;
        }
        try{
            if( SpaceF.instance.getHttpServer() != null ){
                SpaceF.instance.getHttpServer().restart();
            }
        } catch (IOException io){
            io.printStackTrace();
        } catch (InterruptedException iq){
            iq.printStackTrace();
        } catch (Error e){
            AppLogger.info("error");
        }

    }

    @Override
    public void onStart() {
        
    }

    public Collection<WebSocket> getClients() {
        return getConnections();
    }

    public void restart() throws IOException, InterruptedException {
        // A WebSocketServer can only be started once, so the old one is stopped and a new instance
        // on the same port takes its place; stop() waits for the server thread, hence the
        // InterruptedException.
        stop();
        DebugServer server = new DebugServer(getPort());
        server.start();
        SpaceF.instance.setHttpServer(server);
    }


}
