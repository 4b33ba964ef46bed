/*
 * Fans log lines out from one singleton. add passes each line to the single registered listener
 * and sends it to every WebSocket client of the app's HTTP server. addDebug does the same only
 * when both debug flags are on. clear empties the msgs list and tells the listener to clear.
 * Listener callbacks run on whatever thread calls add or clear.
 */
package com.melnovo.server.lua;

import org.java_websocket.WebSocket;

import com.melnovo.aplug.SpaceF;

import java.util.LinkedList;
import java.util.List;

public class LogManager {
    public boolean isDebug() {
        return debug;
    }

    public boolean isDebugui() {
        return debugui;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugui(boolean debugui) {
        this.debugui = debugui;
    }

    /**
     * addDebug needs both flags; debugui defaults to true and debug to false.
     */
    private boolean debug=false;
    private boolean debugui=true;
    private List<String> msgs=new LinkedList<>();
    private LogChangeListener logChangeListener;
    private static LogManager logManager;
    /**
     * Created on the first call and shared afterwards.
     */
    public static LogManager getInstance(){
            if(logManager==null){
                logManager=new LogManager();
            }
            return logManager;
    }

    public void add(String msg){
        // msg must not be null, since startsWith is called on it; lines beginning with "Null
        // reference" reach neither the listener nor any client.
        if(msg.startsWith("Null reference")){
            return;
        }
       if(logChangeListener!=null) {

            logChangeListener.onAdd( msg);

       }
        // WebSocket clients are reached only while the HTTP server exists; the listener is told
        // regardless.
        if(SpaceF.instance.getHttpServer()!=null){
            // A client whose send fails is skipped; the clients after it still get this line.
            for (WebSocket t : SpaceF.instance.getHttpServer().getClients()) {
                try {
                    t.send(msg);
                }catch (Exception e){}
            }
           }




    }

    public  void addDebug(String msg){
        // Needs both flags; debugui starts true and debug false, and LuaWorker.start turns
        // debug off for each run.
        if(debug&&debugui) {
            if(logChangeListener!=null) {
                logChangeListener.onAdd(msg);
            }
            if (SpaceF.instance.getHttpServer() != null) {
                for (WebSocket t : SpaceF.instance.getHttpServer().getClients()) {
                    try {
                        t.send(msg);
                    } catch (Exception ex) {

                    }
                }
            }

        }
    }

    /**
     * In LogAdapter the onClear callback posts a clear message, so the visible list empties on the
     * handler's thread.
     */
    public  void clear(){
            msgs.clear();
            if(logChangeListener!=null) {
                logChangeListener.onClear();
            }
    }

    /**
     * Returns the live list held here, not a copy.
     */
    public List<String > getMsg(){
        return msgs;
    }

    public void setLogChangeListener(LogChangeListener logChangeListener){
        this.logChangeListener=logChangeListener;
    }

    /**
     * Both methods are called on the caller's thread, so an implementation that touches views must
     * switch threads, as LogAdapter does with its Handler.
     */
    public interface LogChangeListener{
        void onAdd(String msg);
        void onClear();
    }
}
