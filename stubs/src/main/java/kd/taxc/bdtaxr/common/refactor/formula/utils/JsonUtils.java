/* Replacement of the base tax library (kd.taxc.bdtaxr): JSON object text to a string map. */
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtils {
    /** The entries of a JSON object as strings; null or blank text gives an empty map. */
    public static Map<String, String> strToMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        JSONObject obj = JSON.parseObject(json);
        obj.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        return map;
    }
}
