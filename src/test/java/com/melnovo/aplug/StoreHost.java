/*
 * Shared helpers for store tests: looking up a script from the backend's data file, restarting the
 * card check with the script host, and matching lines in the app log.
 */
package com.melnovo.aplug;

import com.google.gson.Gson;
import com.melnovo.http.dao.Script;

import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.List;

/** Store tests' host part: the backend stand-in's scripts, a fresh card check with the script host, the app log. */
public final class StoreHost {
    /**
     * Null until enableRun has run.
     */
    public static List<String> log;

    /**
     * Reads stubs/backend/data/scripts.json relative to the working directory and returns the
     * first script with the id, or null when none matches.
     */
    public static Script script(String id) throws Exception {
        AppTestSupport.backend();
        for (Script s : new Gson().fromJson(new FileReader("stubs/backend/data/scripts.json"), Script[].class)) {
            if (s.getId().equals(id)) return s;
        }
        return null;
    }

    public static void enableRun() throws Exception {
        // Clearing the static instance makes the next card check build a new CardActivator instead
        // of reusing an earlier test's.
        ReflectionHelpers.setStaticField(CardActivator.class, "instance", null);
        AppTestSupport.host();
        log = AppTestSupport.log();
    }

    /**
     * Polls up to ms milliseconds for a log line equal to the given line.
     */
    public static boolean logged(String line, long ms) {
        return AppTestSupport.waitFor(() -> log.contains(line), ms);
    }
}
