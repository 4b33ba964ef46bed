/*
 * Keeps one shared record of the scripts that have run. The record is loaded lazily from a private
 * app file by Java serialization and rewritten in full after each add. Both instance methods
 * synchronize on the single instance, so a load and a save never interleave.
 */
package app.support;

import android.content.Context;

import com.melnovo.aplug.SpaceF;
import com.melnovo.http.dao.HistoryScripts;
import com.melnovo.http.dao.Script;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Store scripts that have been run, keyed by id, kept in the private file "h.o".
 */
public class HistoryScriptsProvider {
    private static final String FILE = "h.o";
    private static HistoryScriptsProvider instance;
    /**
     * Null until the first getHistoryScripts call; after that the same object is returned each
     * time and written back by add.
     */
    private HistoryScripts history;

    public static synchronized HistoryScriptsProvider getInstance() {
        if (instance == null) {
            instance = new HistoryScriptsProvider();
        }
        return instance;
    }

    public synchronized HistoryScripts getHistoryScripts() {
        if (history == null) {
            try (ObjectInputStream in = new ObjectInputStream(SpaceF.instance.openFileInput(FILE))) {
                history = (HistoryScripts) in.readObject();
            } catch (Exception e) {
                // Any read failure starts an empty history. That includes a missing file on first
                // use or a stored class that no longer matches.
                history = new HistoryScripts();
            }
        }
        return history;
    }

    public synchronized void add(Script script) {
        script.setLastRunTime(System.currentTimeMillis());
        // This call also loads history when needed, and the write below relies on that. A script
        // whose id is already stored replaces the older entry.
        getHistoryScripts().getScripts().put(script.getId(), script);
        try (ObjectOutputStream out = new ObjectOutputStream(SpaceF.instance.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            out.writeObject(history);
        } catch (Exception e) {
            // When the write fails, the new entry remains in memory only.
            e.printStackTrace();
        }
    }
}
