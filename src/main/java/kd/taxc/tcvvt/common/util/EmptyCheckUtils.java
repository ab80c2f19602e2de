/*
 * Delegates to commons-lang3 ObjectUtils, so only length zero makes a string empty; a string of
 * spaces is not.
 */
package kd.taxc.tcvvt.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 判空工具类：null、空字符串、空集合/Map、空数组为空
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return ObjectUtils.isNotEmpty(obj);
    }
}
