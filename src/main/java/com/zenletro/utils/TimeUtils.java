/*
 * Date-text helpers: format millis with a pattern, turn a start-time string into report form, and
 * compute the wall time of a point inside a record. Each call builds a fresh SimpleDateFormat with
 * the default locale and time zone.
 */
package com.zenletro.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具
 */
public class TimeUtils {

    private static final String START_PATTERN = "yyyy-MM-dd-HH-mm-ss";  // 记录开始时间（文件名）格式
    private static final String REPORT_PATTERN = "yyyy-MM-dd HH:mm:ss"; // 报告中的时间格式

    public static String getString(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(millis));
    }

    /**
     * "yyyy-MM-dd-HH-mm-ss" 转为 "yyyy-MM-dd HH:mm:ss"
     */
    public static String getXMLModuleDate(String date) {
        try {
            Date d = new SimpleDateFormat(START_PATTERN, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(REPORT_PATTERN, Locale.getDefault()).format(d);
        } catch (ParseException e) {
            // Text that does not match the start pattern is returned unchanged instead of failing.
            return date;
        }
    }

    /**
     * 记录中某一点的实际时间：date 的日期（yyyy-MM-dd 部分）加 secondsNow（开始时刻在当天的秒数）
     * 再加 seconds（距开始的秒数），返回 "yyyy-MM-dd HH:mm:ss"，跨过午夜则日期顺延
     */
    public static String getRealTime(int seconds, int secondsNow, String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            // parse(String) reads only the leading yyyy-MM-dd and ignores the rest, so a full
            // start-time string also works; the calendar is left at midnight of that day.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date));
            // Calendar 默认宽松，超过 59 的秒数进位到分、时、日
            calendar.set(Calendar.SECOND, secondsNow + seconds);
            // For secondsNow 86000 and seconds 500, the total of 86500 passes midnight by 100 s,
            // giving the next day at 00:01:40.
            return new SimpleDateFormat(REPORT_PATTERN, Locale.getDefault()).format(calendar.getTime());
        } catch (ParseException e) {
            // An unparsable date gives an empty string, not an exception.
            return "";
        }
    }
}
