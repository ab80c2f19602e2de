/*
 * Reads declaration headers from tcvat_nsrxx. It can fetch one header by org, type, exact period
 * and optional extra equality fields, or the ids of all headers of one period type lying within a
 * date range.
 */
package kd.taxc.tcvvt.common.util.table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.constant.TcvvtEntityConstant;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 申报表表头 tcvat_nsrxx 查询
 */
public class YbnsrService {

    /**
     * 组织、申报类型、所属期的申报表表头，extendParams 各项追加为等值条件；无则 null
     */
    public static DynamicObject queryYbnsr(String orgId, String templateType, String skssqq, String skssqz, Map<String, Object> extendParams) {
        List<QFilter> filters = new ArrayList<>(8);
        // orgId must be a decimal string, or Long.valueOf throws NumberFormatException.
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("type", "=", templateType));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        if (extendParams != null) {
            // Each entry adds an equality condition on the field named by its key. A null map adds
            // nothing.
            extendParams.forEach((key, value) -> filters.add(new QFilter(key, "=", value)));
        }
        return QueryServiceHelper.queryOne(TcvvtEntityConstant.TCVAT_NSRXX, "id,billno,billstatus,datatype,templateid,type,declarestatus",
                filters.toArray(new QFilter[0]));
    }

    /**
     * 组织在 from 至 to 内、期限为 taxLimit 的申报表 id；type 为 null 时不限类型
     */
    public static DynamicObjectCollection queryDateRangeSbbId(String orgId, String type, String taxLimit, Date from, Date to) {
        // A header counts only if its whole period lies inside the range. From Jan 1 to Mar 31, a
        // February period is included but a period from Mar 1 to Apr 30 is not.
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("taxlimit", "=", taxLimit))
                .and(new QFilter("skssqq", ">=", from)).and(new QFilter("skssqz", "<=", to));
        if (type != null) {
            filter.and(new QFilter("type", "=", type));
        }
        return QueryServiceHelper.query(TcvvtEntityConstant.TCVAT_NSRXX, "id", new QFilter[]{filter});
    }
}
