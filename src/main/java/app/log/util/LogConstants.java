/*
 * Holds a fixed newline separator that is the same on every platform.
 */
package app.log.util;

public class LogConstants {
    public static final String LINE_SEPARATOR = "\n";
}
