/* Replacement of the base tax library (kd.taxc.bdtaxr): exchange rate of a rule row's currency pair for a period (bd_exrate_tree). */
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExrateConvertHelper {
    /** exrateJson {"orgcur": id, "cur": id}: the latest rate effective by the period end; ZERO (no conversion) when none. */
    public static BigDecimal calcExrate(String exrateJson, Date skssqq, Date skssqz) {
        if (exrateJson == null || exrateJson.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        JSONObject pair = JSON.parseObject(exrateJson);
        QFilter[] filters = {new QFilter("orgcur", "=", pair.get("orgcur")), new QFilter("cur", "=", pair.get("cur")),
                new QFilter("effectdate", "<=", skssqz)};
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval", filters, "effectdate desc", 1);
        return rates.isEmpty() || rates.get(0).getBigDecimal("excval") == null ? BigDecimal.ZERO : rates.get(0).getBigDecimal("excval");
    }
}
