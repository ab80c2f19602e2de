/*
 * Static pass-throughs to Commons Lang StringUtils, so callers in this module share one
 * null-tolerant set of string checks. Each method returns exactly what its StringUtils counterpart
 * returns.
 */
package kd.taxc.tcvvt.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        return StringUtils.equals(cs1, cs2);
    }

    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
        return StringUtils.equalsIgnoreCase(cs1, cs2);
    }

    public static boolean isEmpty(CharSequence cs) {
        return StringUtils.isEmpty(cs);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return StringUtils.isNotEmpty(cs);
    }

    public static boolean isBlank(CharSequence cs) {
        return StringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return StringUtils.isNotBlank(cs);
    }

    /** 非空且全为数字 */
    public static boolean isOnlyNumber(String str) {
        // isNumeric accepts any Unicode digits. Null, "", "-1", "1.5" and "1 2" all give false.
        return StringUtils.isNumeric(str);
    }
}
