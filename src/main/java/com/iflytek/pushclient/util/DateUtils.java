/*
 * Formats and parses times with two shared SimpleDateFormat instances and does day arithmetic on
 * Calendar values and epoch milliseconds.
 */
package com.iflytek.pushclient.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    static SimpleDateFormat fullFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINESE);
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
            Locale.CHINESE);

    public static String formatMillis(long millis) {
        return fullFormat.format(millis);
    }

    /**
     * 返回HH:mm:ss时间字符串是否符合规则
     */
    public static boolean isValidTime(String hhmmss) {
        if (hhmmss == null) {
            return false;
        }
        // Accepts hours 0 to 23 with an optional leading zero, and minutes and seconds of one or
        // two digits up to 59; 7:5:9 passes and 24:00:00 fails.
        return hhmmss
                .matches("^(0{0,1}\\d{1}|1\\d{1}|2[0-3]):([0-5]\\d{1}|\\d{1}):([0-5]\\d{1}|\\d{1})$");
    }

    /**
     * @param calendar
     *            日历
     * @return 日历对应一周的哪一天（0-6的整数），0代表星期天，6代表星期六
     */
    public static int dayOfWeek(Calendar calendar) {
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so subtracting one gives 0 to 6.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * @param calendar
     *            日历
     * @return 日历对应时间点在UTC当天内经过的毫秒数
     */
    public static long millisOfDay(Calendar calendar) {
        // Example: 90,000,000 ms gives 3,600,000.
        return calendar.getTimeInMillis() % 86400000L;
    }

    /**
     * 返回输入时间所在的那一天0点的时间（毫秒位不清零）
     * 
     * @param calendar
     *            日历
     * @return 输入时间所在的那一天0点的时间戳
     */
    public static long truncateToDay(Calendar calendar) {
        // Modifies the passed calendar in place.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long timeStringToMillis(String hhmmss) {
        try {
            // The parsed Date lies on the epoch day in the default time zone, so with UTC+8 the
            // string 08:00:00 parses to 0 ms and gives 0; -1 signals a parse failure.
            return timeFormat.parse(hhmmss).getTime()
                    % 86400000L;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static Date parseTime(String hhmmss) {
        try {
            return timeFormat.parse(hhmmss);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
