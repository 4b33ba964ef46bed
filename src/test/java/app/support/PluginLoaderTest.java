/*
 * Runs the plugins.lua store script through LuaWorker with StoreHost collecting its log. It checks
 * the exact order of lines: strutil loaded twice with different results, then a missing plugin
 * reported, then done.
 */
package app.support;

import static org.junit.Assert.*;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.StoreHost;
import com.melnovo.server.lua.LuaWorker;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class PluginLoaderTest extends AppTestBase {

    @Test
    public void showuFetchesDownloadsAndLoadsTheNamedPluginVersionsIntoTheRunningScript() throws Exception {
        StoreHost.enableRun();
        LuaWorker.start("plugins", new File("src/test/resources/store/plugins.lua"), StoreHost.script("101"));
        assertTrue(StoreHost.logged("done", 30000));
        assertEquals(Arrays.asList("加载成功:strutil", "1", "b", "加载成功:strutil", "nil", "找不到插件:nosuch", "done"), StoreHost.log);
    }
}
