/*
 * Holds one static flag shared by all callers; isFiltered combines that flag with a blank check
 * made after trim().
 */
package app.log.util;

/**
 * While filtering is on (set around a block print), blank lines are dropped.
 */
public class LogFilter {
    private static boolean filtering;

    public static void setFiltering(String tag, boolean on) {
        filtering = on;
    }

    public static boolean isFiltered(String line) {
        return filtering && line.trim().isEmpty();
    }
}
