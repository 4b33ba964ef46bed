package app.support;

import com.melnovo.aplug.SpaceF;

import java.io.IOException;
import java.net.InetSocketAddress;

import app.log.AppLogger;
import b.a.c_2;
import b.a.m.a_2;
import b.a.o.b_2;

public class DebugServer extends b_2 {

    public DebugServer(int port) {
        super(new InetSocketAddress(port));
        this.a(true);
    }

    @Override
    public void a(c_2 conn, a_2 handshake) {
        AppLogger.info("connect" + conn.a());
        conn.a("调试服务连接成功");

    }

    @Override
    public void c(c_2 conn, int code, String reason, boolean remote) {
        
    }

    @Override
    public void b(c_2 conn, String message) {
        AppLogger.info(message);
    }

    @Override
    public void b(c_2 conn, Exception ex) {
        AppLogger.info( ex.getMessage() );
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
    public void g() {
        
    }


}
