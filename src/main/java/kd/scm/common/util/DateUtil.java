package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The last millisecond of the date's day. */
    public static Date getFormatDateEndMaxDate(Date date) {
        // Uses the default time zone, so the end of day is in local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /** The date the given number of months earlier. */
    public static Date getPreviousSomeMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar clamps the day: March 31 minus one month gives the last day of February.
        cal.add(Calendar.MONTH, -months);
        return cal.getTime();
    }

    /** Parses the text with the format, or with yyyy-MM-dd HH:mm:ss when the format is null; null when it does not parse. */
    public static Date string2date(String text, String format) {
        try {
            // A new SimpleDateFormat per call, because the class is not thread-safe. Parsing
            // starts at the beginning and may stop before the end of the text.
            return new SimpleDateFormat(format == null ? DEFAULT_FORMAT : format).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
