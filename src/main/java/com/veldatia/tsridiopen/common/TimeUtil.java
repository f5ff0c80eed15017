/*
 * Formats the current local time, optionally shifted by a number of minutes, through one shared
 * instance.
 */
package com.veldatia.tsridiopen.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtil {
    private static final TimeUtil instance = new TimeUtil();

    public static TimeUtil getInstance() {
        return instance;
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public String getCurrentTime() {
        // A new SimpleDateFormat is built for each call, so callers of the shared instance never
        // share one; SimpleDateFormat is not thread-safe.
        return getCurrentTime(0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 当前时间加上 minutes 分钟，按 format 输出
     */
    public String getCurrentTime(int minutes, SimpleDateFormat format) {
        Calendar calendar = Calendar.getInstance();
        // Negative minutes move the time back: -90 at 10:00 gives 08:30, and Calendar carries
        // changes into the hour and day.
        calendar.add(Calendar.MINUTE, minutes);
        return format.format(calendar.getTime());
    }
}
