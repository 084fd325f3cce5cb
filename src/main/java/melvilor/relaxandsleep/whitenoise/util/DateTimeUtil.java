/*
 * Static helpers convert between "yyyy-MM-dd HH:mm:ss" strings, epoch milliseconds and short
 * display strings, using the default time zone and locale. toTimeMillis builds today's date string
 * with getTodayDate and parses it back, so its result is today at the given hour and minute. Each
 * call creates its own SimpleDateFormat, so no formatter instance is shared.
 */
package melvilor.relaxandsleep.whitenoise.util;

import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

    /**
     * 返回星期几，星期天是0, 周一是1，周二是2......
     */
    public static int getCurrentDayOfWeek() {
        // Calendar.DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives the range 0 to 6.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static long toTimeMillis(int hourOfDay, int minute) {
        // 其中，HH 表示 24小时制, hh表示12小时制
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//将字符串转为时间日期格式
        Date date = null;
        try {
            // Unpadded parts such as " 7:5:0" still parse, because when parsing, SimpleDateFormat
            // does not require numeric fields to have as many digits as the pattern letters.
            date = simpleDateFormat.parse(getTodayDate() + " " + hourOfDay + ":" + minute + ":0");
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error("ParseException = " + e.toString());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis();
    }

    public static String getDateAfterDays(int days) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Calendar.add carries over month and year boundaries, and a negative days value moves
        // backwards.
        calendar.add(Calendar.DATE, days);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static long parseDateTimeMillis(String dateTime) {
        // HH 表示 24小时制, hh表示12小时制
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//将字符串转为时间日期格式
        Date date = null;
        try {
            // Expects exactly the layout that formatDateTime produces, so the two round-trip at
            // second precision.
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error("ParseException = " + e.toString());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis();
    }

    /**
     * 返回年月日
     */
    public static String getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * YYYY-MM-DD HH:mm:ss
     */
    public static String formatDateTime(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * 2020年3月3日 13:35:35返回13:35
     */
    public static String formatTime(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(date);
    }

    /**
     * 秒数格式化为 mm:ss，满一小时时为 HH:mm:ss
     * 59 返回 00:59
     */
    public static String formatDuration(int duration) {
        // For 3725 seconds, s = 5, m = 2 and h = 1, giving "01:02:05". Hours are not capped, so
        // 36000 gives "10:00:00".
        int s = duration % 60;
        int m = duration / 60 % 60;
        int h = duration / 60 / 60;
        if (h > 0) {
            return ((h >= 10) ? String.valueOf(h) : ("0" + String.valueOf(h))) + ":" +
                    ((m >= 10) ? String.valueOf(m) : ("0" + String.valueOf(m))) + ":" +
                    ((s >= 10) ? String.valueOf(s) : ("0" + String.valueOf(s)));
        } else {
            return ((m >= 10) ? String.valueOf(m) : ("0" + String.valueOf(m))) + ":" +
                    ((s >= 10) ? String.valueOf(s) : ("0" + String.valueOf(s)));
        }
    }

    // 小时和分钟补零，如 12, 3 返回 12:03
    public static String formatHourMinute(int hour, int minute) {
        return ((hour >= 10) ? String.valueOf(hour) : ("0" + String.valueOf(hour))) + ":" +
                ((minute >= 10) ? String.valueOf(minute) : ("0" + String.valueOf(minute)));
    }
}
