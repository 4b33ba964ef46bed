/*
 * Records one script run: its name, the time fixed when the object is built, and a run file
 * attached later.
 */
package com.melnovo.server.lua;

import java.io.File;
import java.util.Date;

/**
 * One script run: its name, the file it runs and when it started.
 */
public class LuaRunWork {
    private final String name;
    private final Date startTime = new Date();
    /**
     * Null until setRunFile is called.
     */
    private File runFile;

    public LuaRunWork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public File getRunFile() {
        return runFile;
    }

    public void setRunFile(File runFile) {
        this.runFile = runFile;
    }
}
