package tech.zenvonia.wiencardvoucher.slh;

import com.p13.slh.P13Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper methods for parsing and formatting dates
 */
public class P13DateTimeHelper {

    private static final String TAG = "Updater";


    /**
     * Parses a date string with the given format.
     *
     * @param dateStr    String with the date
     * @param dateFormat Format of the date
     * @return the parsed date or null if parsing failed
     */
    public static Date getDateFromString(String dateStr, String dateFormat) {
        SimpleDateFormat readFormat = new SimpleDateFormat(dateFormat);
        // A quoted 'Z' marks a UTC date, which the pattern alone would read as local time.
        if (dateFormat.endsWith("'Z'")) readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return readFormat.parse(dateStr);
        } catch (ParseException e) {
            P13Log.errorLog(TAG, e.getMessage());
        }
        return null;
    }

    public static String dateToFormatedString(Date date, String outputdateFormat) {
        SimpleDateFormat writeFormat = new SimpleDateFormat(outputdateFormat);
        return writeFormat.format(date);
    }

    /**
     * returns Timestamp from Date String
     *
     * @param dateStr    String with date like '2015-09-11T09:00:11.000Z'
     * @param dateFormat Format of date '"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"'
     * @return the timestamp in milliseconds or 0 if the date could not be parsed
     */
    public static long getTimestampFromDateString(String dateStr, String dateFormat) {
        Date date = getDateFromString(dateStr, dateFormat);
        if (date != null) return date.getTime();
        return 0;
    }

    /**
     * get an date object with ZERO seconds to get a full minute
     *
     * @param date the date to truncate
     * @return Date
     */
    public static Date getZeroSecondsTimeDate(Date date) {
        Calendar cal = Calendar.getInstance(); // locale-specific
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @param date      the date object
     * @param dateFormat Format of date '"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"'
     * @param timeZone  timezone used for formatting
     * @return String
     */
    public static String dateToFormatedString(Date date, String dateFormat, TimeZone timeZone) {

        SimpleDateFormat writeFormat = new SimpleDateFormat(dateFormat);
        writeFormat.setTimeZone(timeZone);

        return writeFormat.format(date);
    }

}
