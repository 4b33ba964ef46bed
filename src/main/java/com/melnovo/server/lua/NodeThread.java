/*
 * Passes the requested stack size straight to Thread, which the platform may treat only as a hint.
 */
package com.melnovo.server.lua;

/**
 * The thread a script runs on, with the stack size the Lua engine asks for.
 */
public class NodeThread extends Thread {

    public NodeThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }
}
