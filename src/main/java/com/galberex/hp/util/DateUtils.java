/*
 * Formats and shifts dates with SimpleDateFormat in the default locale. Each method builds its own
 * formatter, so no formatter is shared between calls.
 */
package com.galberex.hp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

    public static String formatTimestamp(long timestamp, String pattern) {
        // The output uses the device's default time zone.
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }
    //根据时区格式化时间
    public static String  formatTimestampInZone(long timestamp, TimeZone zone,String pattern){
        // Only the formatter's time zone affects the output. The Calendar simply turns the millis
        // back into a Date.
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        Date date = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(zone);
        String str = df.format(date);
        return str;
    }
    public static String formatNow(String pattern) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     * Takes and returns yyyy-MM-dd text. Calendar.add rolls the month or year over, so the last
     * day of a month gives the first day of the next. Returns null when parsing fails.
     */
    public static String nextDay(String date) {
        String next = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(date);

            Calendar call = new GregorianCalendar();
            call.setTime(d);
            call.add(Calendar.DATE, 1);
            next = sdf.format(call.getTime());
        } catch (Exception e) {
            Logger.logThrowable("DateUtils", e);
        }
        return next;
    }

    public static String toDisplayDate(String date) {
        // Converts yyyyMMdd to yyyy-MM-dd, and returns the input unchanged if it cannot be parsed.
        String next = date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date d = sdf.parse(date);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            next = df.format(d);
        } catch (ParseException e) {
            Logger.logThrowable("DateUtils", e);
        }
        return next;
    }

    public static String formatToday(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}
