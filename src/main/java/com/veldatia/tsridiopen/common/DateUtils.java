/*
 * Tells whether a saved "yyyy-MM-dd HH:mm:ss" time lies less than a given number of days before
 * now.
 */
package com.veldatia.tsridiopen.common;

import java.text.SimpleDateFormat;

public class DateUtils {

    /**
     * 保存的时间 (yyyy-MM-dd HH:mm:ss) 距今不足 days 天时返回 true；无法解析返回 false
     */
    public static boolean isDateBiggerDays(String saved, int days) {
        try {
            long savedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(saved).getTime();
            // 24L makes the product a long, so large day counts cannot overflow int; for example,
            // days = 2 gives 172,800,000 ms.
            return System.currentTimeMillis() - savedTime < days * 24L * 60 * 60 * 1000;
        } catch (Exception e) {
            return false;
        }
    }
}
