/*
 * Receives the text runScript and runNamedScript report: a Lua error message or a read-failure
 * note.
 */
package com.melnovo.eaplug;

public interface ErrorCallback {
    public void onMessage(String error);

}
