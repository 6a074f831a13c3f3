/*
 * Converts between date strings, epoch milliseconds and display text with SimpleDateFormat in the
 * device's default time zone. strToLong returns 0 when parsing fails. formatForFragmentEvent uses
 * that 0 as the cue to try a second pattern, then turns the age of the timestamp into a relative
 * Chinese label.
 */
package com.prilalio.cartools.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    public static final long HOUR = 60 * 60 * 1000;// 每小时毫秒值
    public static final long DAY = 24 * HOUR;// 每天毫秒值

    /**
     * 计算今天到给定日期的天数
     *
     * @param bdate
     * @return
     */
    public static String daysBetween(String bdate) {
        long between_days = 0;
        try {

            // Today is formatted and parsed back so both ends fall on midnight, which makes the
            // difference whole days: a bdate three days ahead gives 3 * DAY / DAY = 3, and past
            // dates give negatives.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String smdate = sdf.format(new Date());
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(smdate));
            long time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(bdate));
            long time2 = cal.getTimeInMillis();
            between_days = (time2 - time1) / (DAY);
        } catch (Exception e) {
        }
        // Any parse failure leaves between_days at 0, so "0" is returned.
        return String.valueOf(between_days);
    }

    /**
     * String转换为Long
     *
     * @param time 时间
     * @param form 格式
     * @return 长整形
     */
    public static long strToLong(String time, String form) {
        // 0 is both the failure value and a valid epoch time; callers such as
        // formatForFragmentEvent treat it as failure.
        long millionSeconds = 0;
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat(form);
            Date d = dateformat.parse(time);
            c.setTime(d);
            millionSeconds = c.getTimeInMillis();// 毫秒
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millionSeconds;
    }

    /**
     * Long转String
     *
     * @param time 时间
     * @param form 格式
     * @return String
     */
    public static String longToStr(long time, String form) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat(form);
        Date d = new Date(time);
        return dateformat.format(d);
    }

    /**
     * 根据当前系统时间和传进来的时间的差值得出需要友好显示的格式
     *
     * @param timestr
     */
    public static String formatForFragmentEvent(String timestr) {
        // The hyphen pattern is tried first and the slash pattern only when the first parse
        // returns 0.
        long time = strToLong(timestr, "yyyy-MM-dd HH:mm:ss");
        if (time == 0) {
            time = strToLong(timestr, "yyyy/MM/dd HH:mm:ss");
        }
        long currenttime = System.currentTimeMillis();
        long differ = currenttime - time;
        // Example: 90 minutes ago is 5,400,000 ms, over HOUR but under DAY, so integer division
        // gives "1小时前"; 45 hours ago gives "昨天". A time in the future, or equal to now, falls to
        // the absolute format.
        if (differ > 0) {
            if (differ < HOUR) {
                return String.format("%d分钟前", differ / 1000L / 60L);
            } else if (differ < DAY) {
                return String.format("%d小时前", differ / HOUR);
            } else if (differ < 2 * DAY) {
                return "昨天";
            } else if (differ < 3 * DAY) {
                return "前天";
            } else if (differ < 30 * DAY) {
                return String.format("%d天前", differ / DAY);
            } else {
                return longToStr(time, "yyyy.MM.dd HH:mm");
            }
        } else {
            return longToStr(time, "yyyy.MM.dd HH:mm");
        }
    }

    /**
     * 播放时间
     */
    public static String getDuration(long time) {
        // Only the minutes and seconds of the Date are printed, so 125,000 ms gives "02:05" and
        // whole hours are not shown.
        return longToStr(time,"mm:ss");
    }

    /**
     * 时间格式化
     *
     * @param time    要格式化的时间
     * @param formate 格式
     * @return
     */
    public static String formatTime(long time, String formate) {
        return longToStr(time, formate);
    }

}
