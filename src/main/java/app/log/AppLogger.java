/*
 * Logs messages to logcat and, when the level is at or above logLevel, appends them to a text file
 * named for the day under external storage. A daemon timer prunes old log files. Each public entry
 * point passes a numeric level to logAtLevel. logAtLevel gets the tag, message and a caller head
 * from buildLogInfo, sends levels 1–6 to LogPrinter and 7/8 to the JSON and XML printers, then
 * calls writeLogFile. writeLogFile goes through writeToFile, which calls buildLogInfo again and
 * hands the result to LogWriter; the enabled flag is checked at both the print step and the file
 * step.
 */
package app.log;

import app.util.DateUtil;
import app.util.FileUtil;

import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppLogger {
    /**
     * When true, the log tag is the explicit tag or else the caller's simple class name; when
     * false, the static tag field is used for every message.
     */
    private static boolean useClassName = true;
    private static String tag;

    /**
     * Minimum level written to file, and -1 turns file writing off. At 4, error calls (level 5)
     * reach the file while debug (2) and info (3) only go to logcat.
     */
    public static int logLevel = 4;

    private static boolean enabled = true;


    public static void debug(String tag,Object... msg){
        logAtLevel(2,tag,msg);
    }

    public static void info(Object msg) {
        logAtLevel(3,null,msg);
    }

    /**
     * Returns {tag, message, head}. The head names the first frame after AppLogger's own, so the
     * caller of the public entry point is reported whatever the call depth.
     */
    private static String[] buildLogInfo(String tagWithClass,Object... msg){
        StackTraceElement[] stackTrace =  Thread.currentThread().getStackTrace();
        StackTraceElement targetStackTraceElement;
        String className="",methodName="";
        int index = 0;
        while (index < stackTrace.length && !stackTrace[index].getClassName().equals(AppLogger.class.getName())) index++;
        while (index < stackTrace.length && stackTrace[index].getClassName().equals(AppLogger.class.getName())) index++;
        // index now points at the first frame past AppLogger: the first loop skips the
        // stack-walking frames above AppLogger, and the second skips AppLogger's own methods
        // however deeply they nest.
        if(index<stackTrace.length){
            targetStackTraceElement = stackTrace[index];
            className = targetStackTraceElement.getClassName();
            // Example: app.ui.Main$1 becomes Main$1.java after the dot split, then Main.java after
            // the $ split, so inner and anonymous classes report their outer file.
            String[] split = className.split("\\.");
            if(split.length>0){
                className = split[split.length-1]+".java";
            }
            if(className.contains("$")){
                className = className.split("\\$")[0]+".java";
            }
            methodName = targetStackTraceElement.getMethodName();
        }else{
            targetStackTraceElement = null;
        }
        int lineNumber = targetStackTraceElement==null?0:targetStackTraceElement.getLineNumber();
        // Frames without line information report a negative number, which is shown as 0.
        if (lineNumber < 0) {
            lineNumber = 0;
        }
        // Capitalises the first letter for the head, e.g. onCreate becomes OnCreate.
        methodName = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
        String callerTag = tagWithClass==null?className:tagWithClass;

        String logTag = AppLogger.useClassName?(TextUtils.isEmpty(callerTag)? "Log": callerTag):AppLogger.tag;

        // msg is null only when the array itself is null; a single null argument arrives as a
        // one-element array, and formatObjects prints it as null.
        String logMsg = msg == null? "Log with null object": formatObjects(msg);
        String headString = "[ ("+className+":"+lineNumber+")#"+methodName+" ] ";
        return new String[]{logTag,logMsg,headString};
    }

    public static void error(Object msg) {
        logAtLevel(5,null,msg);
    }

    public static void errorWithTag(String tag,Object... msg) {
        logAtLevel(5,tag,msg);
    }

    /**
     * 写日志文件 文件名为日期的txt
     */
    public static void writeLogFile(String tag,String msg){
        // The file name is the current date, so each day's entries share one file, and the cleanup
        // task later parses that name back into a date.
        String format = (String) DateFormat.format("yyyy-MM-dd", new Date());
        String dirPath=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"/lilyenglish/log";
        File filepath = new File(dirPath);
        if (!filepath.exists()) {
            filepath.mkdir();
        }
        // writeToFile rebuilds the head from the stack, and that still skips every AppLogger frame
        // to reach the original caller.
        writeToFile(tag, filepath, format+".txt", msg);
    }

    private static void logAtLevel(int type, String tag,Object... msg){
        if (!enabled) {
            return;
        }
        String[] info = buildLogInfo(tag, msg);
        String logTag = info[0];
        String content = info[1];
        String headString = info[2];
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Levels 1–6 are printed with the head prefixed and split into logcat-sized
                // chunks.
                LogPrinter.logChunked(type, logTag, headString + content);
                break;
            case 7:
                // The JSON and XML printers get the head and body separately so they can
                // pretty-print the body alone.
                JsonLogger.printJson(logTag, content, headString);
                break;
            case 8:
                XmlLogger.printXml(logTag, content, headString);
                break;
        }
        // The file gets the formatted content without the head; writeToFile adds its own head and
        // a timestamp.
        if(logLevel!=-1){
            if(type>=logLevel){
                writeLogFile(logTag,content);
            }
        }
    }


    private static void writeToFile(String tag, File path, String fileName, Object msg) {
        if (!enabled) {
            return;
        }
        String[] info = AppLogger.buildLogInfo(tag, msg);
        String logTag = info[0];
        String content = info[1];
        String headString = info[2];

        // Each file entry is prefixed with a timestamp to the second and a dash.
        String date = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        LogWriter.write(logTag, path, fileName, headString, date+"-"+content);

    }

    /**
     * Several arguments become one numbered line each, e.g. ("a", null) gives "\nParam[0] =
     * a\nParam[1] = null\n". A single argument gives its toString, and no arguments give an empty
     * string.
     */
    private static String formatObjects(Object... objects) {
        if (objects.length > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            for (int i = 0; i < objects.length; i++) {
                Object object = objects[i];
                if (object == null) {
                    sb.append("Param").append("[").append(i).append("]").append(" = ").append("null").append("\n");
                } else {
                    sb.append("Param").append("[").append(i).append("]").append(" = ").append(object.toString()).append("\n");
                }
            }
            return sb.toString();
        } else {
            Object object = objects.length == 0 ? "" : objects[0];
            return object == null ? "null" : object.toString();
        }
    }

    static {
        // a pass an hour after start, then one a day
        new Timer(true).schedule(new TimerTask() {

            @Override
            public void run() {
                error("程序启动60000 * 60S 之后开始判断是否清除日志操作-----------------");

                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path += "/lilyenglish/log";

                // Lists recursively; a missing log directory yields null, and the pass ends.
                List<File> files = FileUtil.listFilesAt(
                        path
                );
                if (files == null || files.isEmpty()) {
                    return;
                }
                //先删除过多的日志
                int count = 0;
                // count ends equal to the list size, subdirectories included.
                for (File file : files) {
                    count++;
                }

                if (count > 50) {
                    // removeExcessLogs reorders this same list, so the age loop below walks it
                    // newest first. The deleted file stays in the list, and deleteFile treats a
                    // vanished file as done.
                    removeExcessLogs(files);
                }

                for (File file : files) {
                    String fileName = file.getName();
                    // A name built by writeLogFile parses from its date prefix, because
                    // SimpleDateFormat stops before the .txt suffix.
                    Date date = DateUtil.parseDate(fileName, "yyyy-MM-dd");
                    if (date == null) return;
                    Date nowDate = new Date();
                    int days = DateUtil.daysBetween(nowDate, date);
                    // daysBetween counts both ends, so 15 means the file's date is at least 14
                    // calendar days before today.
                    if (days >= 15) {
                        FileUtil.deleteFile(file);
                    }
                }


            }
        }, 60000 * 60, 60000 * 60 * 24);
    }

    /**
     * Deletes one file per call, the oldest by modification time, and leaves the caller's list
     * reordered.
     */
    public static void removeExcessLogs(List<File> files) {
        // Sorts in place with the most recently modified file first. The last, the oldest, is then deleted.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() == o2.lastModified()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        FileUtil.deleteFile(files.get(files.size() - 1));
    }

}
