/*
 * Gives every app test the Robolectric runner and an after-hook that tears down what the app
 * started.
 */
package com.melnovo.aplug;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's Robolectric tests: the manifest's SpaceF starts per test; its script and servers stop after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The running script is stopped first, then the servers, so their ports are free for the next
     * test's app.
     */
    @After
    public void stopAppServers() throws Exception {
        if (com.melnovo.server.lua.LuaWorker.getInstance().isRunning()) {
            com.melnovo.server.lua.LuaWorker.getInstance().stop();
        }
        AppTestSupport.stopServers();
    }
}
