/*
 * Converts between date strings, Date objects and Unix times in whole seconds, using
 * SimpleDateFormat in the default time zone. The parsing helpers return null or 0 on unreadable
 * input rather than throwing. The normalize methods build on toUnixTimeString to widen a bare day
 * to its first or last second. Other methods give today's bounds, render durations and move a
 * timestamp onto a fixed day.
 */
package com.obsalin.watch2.Iflytek.prefs;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateUtils
{
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT      = new SimpleDateFormat("yyyy-MM-dd");

    public static Date parseDate(String str)
    {
        SimpleDateFormat sdf = null;
        Date date = null;
        try
        {
            // A null string throws inside the try and yields null, just like an empty string, an
            // unmatched length or a failed parse. The pattern is picked by length alone: 4 is a
            // year, 7 is year-month and 10 is a date. Lengths 13, 16 and 19 add hour, minutes and
            // seconds, while 8 and 5 are times of day.
            if (str.isEmpty()){
                return date;
            }
            // yyyy-MM-dd HH:mm:ss
            if (str.length() == 4)
                sdf = new SimpleDateFormat("yyyy",Locale.getDefault());
            else if (str.length() == 7)
                sdf = new SimpleDateFormat("yyyy-MM",Locale.getDefault());
            else if (str.length() == 10)
                sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
            else if (str.length() == 13)
                sdf = new SimpleDateFormat("yyyy-MM-dd HH",Locale.getDefault());
            else if (str.length() == 16)
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
            else if (str.length() == 19)
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
            else if (str.length() == 8)
                sdf = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
            else if (str.length() == 5)
                sdf = new SimpleDateFormat("HH:mm",Locale.getDefault());

            if (sdf != null)
                date = sdf.parse(str);
        }
        catch (Exception pe)
        {
            pe.printStackTrace();
        }
        return date;
    }

    public static String toUnixTimeString(String datetime, SimpleDateFormat format)
    {
        String timeString = null;
        try
        {
            long mills = format.parse(datetime).getTime();
            // Integer division truncates the milliseconds, so 1500 ms becomes "1", and a
            // ParseException leaves the result null.
            long seconds = mills / 1000L;
            timeString = String.valueOf(seconds);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return timeString;
    }

    public static long toUnixTime(String datetime, SimpleDateFormat format)
    {
        long seconds = 0;
        try
        {
            long mills = format.parse(datetime).getTime();
            // On a ParseException the method returns 0, which callers cannot tell apart from the
            // epoch itself.
            seconds = mills / 1000L;
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return seconds;
    }

    public static String formatSecondsString(String seconds, SimpleDateFormat format)
    {
        long value = 0L;
        try
        {
            // A non-numeric string leaves value at 0, so the epoch instant gets formatted instead.
            value = Long.parseLong(seconds);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String result = formatSeconds(value, format);
        return result;
    }

    public static String formatSeconds(long seconds, SimpleDateFormat format)
    {
        Date date = new Date(seconds * 1000L);

        return format.format(date);
    }

    public static long startOfToday()
    {
        // Digits are not pattern letters, so "00:00:00" is copied literally. Formatting now and
        // parsing that string back gives today's local midnight, returned in seconds, or 0 if
        // parsing fails.
        String format = "yyyy-MM-dd 00:00:00";
        SimpleDateFormat df = new SimpleDateFormat(format);

        long volume = 0;
        String datetime = df.format(Calendar.getInstance().getTime());
        try
        {
            volume = df.parse(datetime).getTime();
            volume /= 1000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return volume;
    }

    public static long endOfToday()
    {
        String format = "yyyy-MM-dd 23:59:59";
        SimpleDateFormat df = new SimpleDateFormat(format);

        long volume = 0;
        String datetime = df.format(Calendar.getInstance().getTime());
        try
        {
            // The literal 23:59:59 written by df is read back with DATE_TIME_FORMAT, which gives
            // the last second of today in local time.
            volume = DATE_TIME_FORMAT.parse(datetime).getTime();
            volume /= 1000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return volume;
    }

    public static String normalizeStartDate(String date) throws Exception
    {
        if (date == null || date.equals(""))
            return null;
        // Strings longer than 10 characters must already match yyyy-MM-dd HH:mm:ss. A bare
        // yyyy-MM-dd gets " 00:00:00" appended so it maps to the day's first second, and
        // unparsable input returns null.
        if (date.length() > 10)
            return DateUtils.toUnixTimeString(date, DateUtils.DATE_TIME_FORMAT);
        else
            return DateUtils.toUnixTimeString(date + " 00:00:00", DateUtils.DATE_TIME_FORMAT);
    }

    public static String normalizeEndDate(String date) throws Exception
    {
        if (date == null || date.equals(""))
            return null;
        // Same rule as normalizeStartDate, but a bare day is extended to 23:59:59 so that the
        // whole day is covered.
        if (date.length() > 10)
            return DateUtils.toUnixTimeString(date, DateUtils.DATE_TIME_FORMAT);
        else
            return DateUtils.toUnixTimeString(date + " 23:59:59", DateUtils.DATE_TIME_FORMAT);
    }

    public static String formatDuration(long duration)
    {
        String prefix = "";
        // For example, 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds, shown as
        // 1时2分5秒. Zero hours or minutes are left out, so 0 gives 0秒.
        int hours = (int)duration / 3600;
        duration -= hours * 3600;
        int minutes = (int)(duration / 60L);
        int seconds = (int)(duration % 60L);
        if (hours > 0)
            prefix = prefix + hours + "时";
        if (minutes > 0)
            prefix = prefix + minutes + "分";
        return prefix + seconds + "秒";
    }

    public static long alignToEpochDay(long millis)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Only year, month and day are replaced, so the clock time from millis is kept and moved
        // onto 2 January 1970 in the default time zone.
        cal.set(1970, Calendar.JANUARY, 2);
        return cal.getTimeInMillis();
    }

}
