package app.support;

import static org.junit.Assert.*;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.FreeSpace;
import com.melnovo.server.lua.LogManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RootShellTest extends AppTestBase {
    @Test
    public void probe() {
        System.out.println("CODEPATH=" + SpaceF.instance.getPackageCodePath());
    }
}
