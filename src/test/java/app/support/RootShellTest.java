/*
 * Calls FreeSpace.root on the test machine and compares the captured log with what the command
 * prints as root. When no su is on PATH, it compares it with the failure line instead.
 */
package app.support;

import static com.melnovo.aplug.AppTestSupport.log;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE;
import static org.junit.Assert.*;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.FreeSpace;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import com.melnovo.aplug.AppTestBase;

public class RootShellTest extends AppTestBase {

    // F.root logs the command's output and errors; without su it logs that root is unavailable.
    @Test
    public void runsAsRoot() throws Exception {
        List<String> log = log();
        new FreeSpace().root("echo hi-$((6*7)); id -u; ls /no-such-dir");
        // su is found the way a shell finds it, by scanning each PATH folder for an executable
        // file named su.
        boolean su = Arrays.stream(System.getenv("PATH").split(":")).anyMatch(d -> new File(d, "su").canExecute());
        assertEquals(su ? "[hi-42, 0, ls: cannot access '/no-such-dir': No such file or directory]" : "[Root 权限获取失败]", log.toString());
        // the app's code file stays readable but is not made writable for other users
        File code = new File(SpaceF.instance.getPackageCodePath());
        // Without su the check is skipped, since the permission assertion only means something
        // after a root run.
        assertTrue(code.getPath(), !su || code.canRead() && !Files.getPosixFilePermissions(code.toPath()).contains(OTHERS_WRITE));
    }
}
