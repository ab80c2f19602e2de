/*
 * Formats, parses and shifts dates, and recognizes complete tax periods: month, season, half year
 * and year. Period bounds come from firstOfPeriod and lastOfPeriod, which build on midnight with
 * Calendar's zero-based months. validDateRange, getTaxLimit, getTaxLimitTips and getPreDate all
 * rest on these bounds. Formatters and calendars are created per call in the default time zone, so
 * calls share no state.
 */
package kd.taxc.tcvvt.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日期工具类：字符串统一为 yyyy-MM-dd，期间首末日均为零点（getDayLast 除外）
 */
public class DateUtils {

    /**
     * The default pattern for format and stringToDate, giving text such as 2024-03-05.
     */
    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * The Chinese characters are not pattern letters to SimpleDateFormat, so they print as written
     * around the year and month digits.
     */
    public static final String YYYYMM_SJWC_CHINESE = "yyyy年M月实际完成";

    public static final String YYYY_QNYC_CHINESE = "yyyy年全年预测";

    public static final String YYYY_QNSJ_CHINESE = "yyyy年全年实际";

    public static String yyyyChinese() {
        return "yyyy年";
    }

    public static String yyyymmChinese() {
        return "yyyy年MM月";
    }

    /**
     * M is not padded, so March prints as 3; the MM in yyyymmChinese prints 03.
     */
    public static String yYMmAddUpChinese() {
        return "yyyy年1-M月累计";
    }

    public static String mmEndTermChinese() {
        return "yyyy年M月末";
    }

    public static String yyyymmYcChinese() {
        return "yyyy年M月预测";
    }

    public static String yyyymmSjwcChinese() {
        return YYYYMM_SJWC_CHINESE;
    }

    public static String yyyyQnycChinese() {
        return YYYY_QNYC_CHINESE;
    }

    public static String yyyyQnsjChinese() {
        return YYYY_QNSJ_CHINESE;
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        // A fresh SimpleDateFormat per call keeps calls from different threads apart. A null date
        // gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String str) {
        return stringToDate(str, YYYY_MM_DD);
    }

    public static Date stringToDate(String str, String pattern) {
        // Null or blank text gives null instead of an exception.
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // Parsing is lenient and may stop before the end of the text. So month 13 rolls into
            // January of the next year, and trailing text such as a time is ignored.
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            // Unparsable text is rethrown unchecked, with the text as the message.
            throw new IllegalArgumentException(str, e);
        }
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /**
     * clear() zeroes the time fields, so the result is midnight. The month is zero-based, as in
     * Calendar.
     */
    private static Date midnight(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /**
     * Years are added first, then months, then days. Calendar clamps the day of month, so January
     * 31 plus one month lands on the last day of February.
     */
    public static Date addTime(Date date, int years, int months, int days) {
        Calendar c = calendar(date);
        c.add(Calendar.YEAR, years);
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return addTime(date, 0, 0, days);
    }

    public static Date addMonth(Date date, int months) {
        return addTime(date, 0, months, 0);
    }

    public static Date addYear(Date date, int years) {
        return addTime(date, years, 0, 0);
    }

    public static Date trunc(Date date) {
        Calendar c = calendar(date);
        return midnight(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    /** 当天 23:59:59.999 */
    public static Date getDayLast(Date date) {
        // The next day's midnight minus one millisecond.
        return new Date(addDay(trunc(date), 1).getTime() - 1);
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 1-12 */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** 起止所跨月数（含首尾），如 1月1日至3月31日为 3 */
    public static int getMonthSpan(Date start, Date end) {
        // For example, November 1 of one year to February of the next gives 1*12 + 2 - 11 + 1 = 4.
        // Days are ignored, so any range within one month gives 1.
        return (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start) + 1;
    }

    public static boolean isSameDay(Date d1, Date d2) {
        return trunc(d1).equals(trunc(d2));
    }

    /** date 所在的 months 个月期间（月/季/半年/年）的首日 */
    private static Date firstOfPeriod(Date date, int months) {
        int month = calendar(date).get(Calendar.MONTH);
        // Rounds the zero-based month down to a multiple of months. For example, August (7) with 3
        // gives 7 - 1 = 6, so July 1. With 6 it is also July 1, and with 12 it is January 1.
        return midnight(getYearOfDate(date), month - month % months, 1);
    }

    private static Date lastOfPeriod(Date date, int months) {
        // The next period's first day minus one day, at midnight. For August with 3 months,
        // October 1 minus one day gives September 30.
        return addDay(addMonth(firstOfPeriod(date, months), months), -1);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstOfPeriod(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastOfPeriod(date, 1);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return lastOfPeriod(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstOfPeriod(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastOfPeriod(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstOfPeriod(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastOfPeriod(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfPeriod(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastOfPeriod(date, 12);
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    /** 取 date 的年份拼接 suffix（如 "-11-01 00:00:00"），按 yyyy-MM-dd HH:mm:ss 解析 */
    public static Date getFreeDateByYear(Date date, String suffix) {
        // For a date in year Y with suffix "-11-01 00:00:00", the result is November 1 of Y at
        // midnight. A suffix that does not fit the pattern raises IllegalArgumentException.
        return stringToDate(getYearOfDate(date) + suffix, "yyyy-MM-dd HH:mm:ss");
    }

    private static int months(String taxLimit) {
        // Null is mapped to "" because a switch on a null String throws NullPointerException. An
        // unknown limit gives 0.
        switch (taxLimit == null ? "" : taxLimit) {
            case "month":
                return 1;
            case "season":
                return 3;
            case "halfyear":
                return 6;
            case "year":
                return 12;
            default:
                return 0;
        }
    }

    /** 起止日期是否恰为一个完整的月/季/半年/年 */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        int months = months(taxLimit);
        if (months == 0 || start == null || end == null) {
            return false;
        }
        // Both bounds come from start's period and are compared by day only. For a season, April 1
        // to June 30 is true, while April 1 to July 31 is false.
        return isSameDay(start, firstOfPeriod(start, months)) && isSameDay(end, lastOfPeriod(start, months));
    }

    /** month/season/halfyear/year，不是完整期间时为 null */
    public static String getTaxLimit(Date start, Date end) {
        // For one start, each limit needs a different end day (1, 3, 6 or 12 months on). So at
        // most one limit matches, and the loop order does not change the result.
        for (String taxLimit : new String[]{"month", "season", "halfyear", "year"}) {
            if (validDateRange(taxLimit, start, end)) {
                return taxLimit;
            }
        }
        return null;
    }

    /** month/season/year，不是完整期间时为 null */
    public static String getTaxLimit2(Date start, Date end) {
        String taxLimit = getTaxLimit(start, end);
        // A half-year range gives null here, like a range that is not a complete period.
        return "halfyear".equals(taxLimit) ? null : taxLimit;
    }

    /** 期间的文字说明，如“2024年1月”，不是完整期间时为空串 */
    public static String getTaxLimitTips(Date start, Date end) {
        String taxLimit = getTaxLimit(start, end);
        if (taxLimit == null) {
            return "";
        }
        int year = getYearOfDate(start);
        int month = getMonthOfDate(start);
        switch (taxLimit) {
            case "month":
                return String.format(ResManager.loadKDString("%1$s年%2$s月", "DateUtils_0", "taxc-tcvvt"), year, month);
            case "season":
                // The quarter comes from the month, for example (7 + 2) / 3 = 3.
                return String.format(ResManager.loadKDString("%1$s年第%2$s季度", "DateUtils_1", "taxc-tcvvt"), year, (month + 2) / 3);
            case "halfyear":
                // A valid half year starts in January or July, so month 1 means the first half.
                return String.format(month == 1 ? ResManager.loadKDString("%s年上半年", "DateUtils_2", "taxc-tcvvt")
                        : ResManager.loadKDString("%s年下半年", "DateUtils_3", "taxc-tcvvt"), year);
            default:
                return String.format(ResManager.loadKDString("%s年", "DateUtils_4", "taxc-tcvvt"), year);
        }
    }

    public static Boolean isYearReport(Date start, Date end) {
        return validDateRange("year", start, end);
    }

    /** 上一个同样月数的期间 [起, 止] */
    public static List<Date> getPreDate(Date start, Date end) {
        int span = getMonthSpan(start, end);
        List<Date> dates = new ArrayList<>(2);
        // Returns the previous range with the same month count. For April 1 to June 30 the span is
        // 3, giving January 1 and March 31. The new start is moved back to the first day of its
        // month. The new end is the last day of the month before the given start.
        dates.add(getFirstDateOfMonth(addMonth(start, -span)));
        dates.add(getLastDateOfMonth(addMonth(start, -1)));
        return dates;
    }
}
