/*
 * Runs one shell command through a new su process, first setting the app's code path to mode 644,
 * then streams the process output into the log line by line. Each call starts its own process and
 * overwrites the shared stream fields, so calls must not overlap.
 */
package app.support;

import com.melnovo.aplug.SpaceF;
import com.melnovo.server.lua.LogManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootShell {

    private static RootShell instance;
    private Process process;
    private DataOutputStream stdin;
    private BufferedReader stdout, stderr;

    private RootShell() {

    }

    public static RootShell getInstance() {
        if (instance == null) {
            instance = new RootShell();
        }
        return instance;
    }

    public void runAsRoot(final String cmd) {
        try {
            // Error output is merged into stdout, so the stderr reader below normally has nothing
            // to read.
            this.process = new ProcessBuilder("su").redirectErrorStream(true).start();
            this.stdin = new DataOutputStream(this.process.getOutputStream());
            this.stdout = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            this.stderr = new BufferedReader(new InputStreamReader(this.process.getErrorStream()));
        } catch (IOException e) {
            e.printStackTrace();
            LogManager.getInstance().add("Root 权限获取失败");
            return;
        }
        String command = cmd + " \n";
        String line;
        try {
            line = "chmod 644 " + SpaceF.instance.getPackageCodePath() + " \n";
            this.stdin.write(line.getBytes());
            this.stdin.write(command.getBytes());
            // The trailing exit ends the shell, which closes stdout and lets the read loop reach
            // end of stream instead of blocking.
            this.stdin.write("exit \n".getBytes());
            this.stdin.flush();
            while ((line = this.stdout.readLine()) != null) {
                LogManager.getInstance().add(line);
            }
            this.stdout.close();
            while ((line = this.stderr.readLine()) != null) {
                LogManager.getInstance().add(line);
            }
            this.stderr.close();
            this.process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
