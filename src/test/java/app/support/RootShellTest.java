package app.support;

import static com.melnovo.aplug.AppTestSupport.log;
import static org.junit.Assert.*;

import com.melnovo.server.lua.FreeSpace;

import org.junit.Test;

import java.io.File;
import java.util.*;

import com.melnovo.aplug.AppTestBase;

public class RootShellTest extends AppTestBase {

    // F.root logs the command's output and errors; without su it logs that root is unavailable.
    @Test
    public void runsAsRoot() {
        List<String> log = log();
        new FreeSpace().root("echo hi-$((6*7)); id -u; ls /no-such-dir");
        boolean su = Arrays.stream(System.getenv("PATH").split(":")).anyMatch(d -> new File(d, "su").canExecute());
        assertEquals(su ? "[hi-42, 0, ls: cannot access '/no-such-dir': No such file or directory]" : "[Root 权限获取失败]", log.toString());
    }
}
