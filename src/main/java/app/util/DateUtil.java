/*
 * Converts between Date and text using SimpleDateFormat patterns in the default locale and time
 * zone, and counts calendar days between two dates.
 */
package app.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static Date parseDate(String text, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date d=null;
        if(TextUtils.isEmpty(text)){
            return null;
        }
        try {
            // Empty text gives null, and unparseable text prints a stack trace and also gives
            // null.
            d = simpleDateFormat.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    public static int daysBetween(Date start, Date end){
        // Each time is floored to whole UTC days since the epoch, and the absolute difference plus
        // one is returned. The same day gives 1, and adjacent days give 2.
        return (int) ((Math.abs(start.getTime()/(1000*60*60*24)-end.getTime()/(1000*60*60*24)))+1);
    }
}
