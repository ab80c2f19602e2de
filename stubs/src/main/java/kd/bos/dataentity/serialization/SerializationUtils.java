/* Stand-in of the host platform (kd.bos): JSON serialisation (fastjson); a DynamicObject is written as its values, a QFilter read back with its nests. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import java.util.List;

public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(((DynamicObject) object).values()));
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == QFilter.class) {
            return json == null ? null : type.cast(toFilter(JSON.parseObject(json)));
        }
        return JSON.parseObject(json, type);
    }

    private static QFilter toFilter(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cP"), o.get("value"));
        JSONArray nests = o.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONObject n = nests.getJSONObject(i);
            QFilter part = toFilter(n.getJSONObject("filter"));
            if ("or".equals(n.getString("op"))) {
                f.or(part);
            } else {
                f.and(part);
            }
        }
        return f;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
