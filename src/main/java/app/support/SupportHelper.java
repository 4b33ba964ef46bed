/*
 * Process-wide holder for one speech recognizer. getAsrRecognizer creates it on first use, and
 * stop() stops and drops it so the next request builds a fresh one.
 */
package app.support;

import app.speech.AsrRecognizer;

/**
 * Work a script starts that must end with the run (speech recognition); stop() ends it.
 */
public class SupportHelper {
    private static SupportHelper instance;
    private AsrRecognizer asrRecognizer;

    public static synchronized SupportHelper getInstance() {
        if (instance == null) {
            instance = new SupportHelper();
        }
        return instance;
    }

    public synchronized AsrRecognizer getAsrRecognizer() {
        if (asrRecognizer == null) {
            asrRecognizer = new AsrRecognizer();
        }
        return asrRecognizer;
    }

    public synchronized void stop() {
        // When no recognizer has been created, stop() does nothing.
        if (asrRecognizer != null) {
            asrRecognizer.stop();
            asrRecognizer = null;
        }
    }
}
