/*
 * Pretty-prints a JSON object or array with four-space indentation. It writes the head and then
 * each line of the body to logcat at debug level, each prefixed with a box bar.
 */
package app.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.util.LogConstants;
import app.log.util.LogFilter;

public class JsonLogger {
    public static void printJson(String tag, String msg, String headString) {

        String message;

        try {
            // The first character alone picks the parser; text that is neither, or that fails to
            // parse, is printed unchanged.
            if (msg.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(msg);
                message = jsonObject.toString(4);
            } else if (msg.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(msg);
                message = jsonArray.toString(4);
            } else {
                message = msg;
            }
        } catch (JSONException e) {
            message = msg;
        }

        // The filtering flag for this tag is set before the lines and cleared after, bracketing
        // the whole block.
        LogFilter.setFiltering(tag, true);
        message = headString + LogConstants.LINE_SEPARATOR + message;
        String[] lines = message.split(LogConstants.LINE_SEPARATOR);
        for (String line : lines) {
            Log.d(tag, "║ " + line);
        }
        LogFilter.setFiltering(tag, false);
    }

}
