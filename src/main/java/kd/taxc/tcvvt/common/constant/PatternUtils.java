package kd.taxc.tcvvt.common.constant;

import java.util.regex.Pattern;

/**
 * 手机号码正则（整串匹配）
 */
public class PatternUtils {

    /** 中国大陆 */
    public static final Pattern MOBILE = Pattern.compile("(?:\\+?86)?1[3-9]\\d{9}");

    /** 中国香港 */
    public static final Pattern MOBILE_HK = Pattern.compile("(?:\\+?852)?[4-9]\\d{7}");

    /** 中国台湾 */
    public static final Pattern MOBILE_TW = Pattern.compile("(?:\\+?886)?0?9\\d{8}");

    /** 中国澳门 */
    public static final Pattern MOBILE_MO = Pattern.compile("(?:\\+?853)?6\\d{7}");
}
