/*
 * Builds one QFilter from condition rows, reading each row's field, op and value. The entityNumber
 * argument is not read.
 */
package kd.taxc.tcvvt.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * 取数规则过滤条件（conditionjson）转 QFilter。
 * 代码未限定 JSON 格式，此处取最简格式（推定）：条件行数组，按顺序自左向右组合，
 * [{"field":"billstatus","op":"=","value":"C"},{"logic":"or","field":"org.number","op":"in","value":["01","02"]}]，
 * logic 为 and（缺省）或 or，op 为 QFilter 的比较符。
 */
public class FilterBuilderUtils {

    /** 条件为空时返回 null；字段名相对于实体 entityNumber */
    public static QFilter buildFilter(String conditionJson, String entityNumber) {
        // Blank text gives null. An empty array also gives null, because no row ever sets the
        // filter.
        if (StringUtil.isBlank(conditionJson)) {
            return null;
        }
        JSONArray rows = JSON.parseArray(conditionJson);
        QFilter filter = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            QFilter one = new QFilter(row.getString("field"), row.getString("op"), row.get("value"));
            if (filter == null) {
                filter = one;
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                filter.or(one);
            } else {
                filter.and(one);
            }
        }
        return filter;
    }
}
