/*
 * Wraps fastjson parsing and writing. Writing uses a shared config whose BigDecimal writer always
 * keeps a decimal point.
 */
package kd.taxc.tcvvt.common.util;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

/**
 * JSON 工具类（fastjson）：小数解析为 BigDecimal
 */
public class JsonUtil {

    /** BigDecimal 至少写一位小数，使整数金额读回时仍为 BigDecimal */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(BigDecimal.class, (serializer, object, fieldName, fieldType, features) -> {
            BigDecimal value = (BigDecimal) object;
            // A value with scale 0 or below gets one decimal place: 5 is written as 5.0 and 5E+2
            // as 500.0, while 5.00 stays 5.00.
            serializer.out.write((value.scale() > 0 ? value : value.setScale(1)).toPlainString());
        });
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj, CONFIG);
    }
}
