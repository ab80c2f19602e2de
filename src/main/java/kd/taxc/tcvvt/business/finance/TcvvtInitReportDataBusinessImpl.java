/*
 * Reads initialization records and replaces the stored bureau-side declaration data for one
 * organization and tax period. Every lookup and the delete use the four equality filters from
 * periodFilters. So the period start and end must match the stored values exactly. Within one
 * period, the stored type or template number tells the rows apart.
 */
package kd.taxc.tcvvt.business.finance;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 财务报表初始化记录与税局端申报数据
 */
public class TcvvtInitReportDataBusinessImpl {

    private static final String INIT_RECORD = "tcvvt_finance_init_record";
    private static final String BUREAU_DATA = "tcvvt_finance_bureau_data";

    /**
     * True when at least one initialization record matches the organization, the exact period and
     * the type.
     */
    public static Boolean queryInitReport(Long orgId, Date skssqq, Date skssqz, String type) {
        return QueryServiceHelper.exists(INIT_RECORD, periodFilters(orgId, skssqq, skssqz, "type", type));
    }

    /**
     * 初始化记录所指的税局端数据 id，无则 null
     */
    public static String queryMiddlesbbid(Long orgId, Date skssqq, Date skssqz, String templatetype) {
        DynamicObject record = QueryServiceHelper.queryOne(INIT_RECORD, "sbbid", periodFilters(orgId, skssqq, skssqz, "type", templatetype));
        // When no record matches, the result is null rather than an empty string.
        return record == null ? null : record.getString("sbbid");
    }

    /**
     * 以税局端申报数据替换该组织、所属期、模板的中间数据，返回其 id
     */
    public static String saveTcvvtFinanceBureauData(Long orgId, String skssqq, String skssqz, String templateNum, String data) {
        // Dates are parsed as yyyy-MM-dd. Blank text gives null, and unparsable text throws
        // IllegalArgumentException.
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        // Matching rows are deleted first, so this save replaces the period's data rather than
        // adding to it.
        DeleteServiceHelper.delete(BUREAU_DATA, periodFilters(orgId, start, end, "templatenum", templateNum));
        DynamicObject bureauData = BusinessDataServiceHelper.newDynamicObject(BUREAU_DATA);
        // The id is generated up front and set on the object, so the same value can be returned as
        // a string after saving.
        Long id = DeclareServiceHelper.generateSBBId(BUREAU_DATA);
        bureauData.set("id", id);
        bureauData.set("org", orgId);
        bureauData.set("skssqq", start);
        bureauData.set("skssqz", end);
        bureauData.set("templatenum", templateNum);
        bureauData.set("declaredata", data);
        SaveServiceHelper.save(new DynamicObject[]{bureauData});
        return String.valueOf(id);
    }

    /**
     * typeField names the column the last filter tests: type for initialization records,
     * templatenum for bureau data.
     */
    private static QFilter[] periodFilters(Long orgId, Date skssqq, Date skssqz, String typeField, String type) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", "=", skssqq),
                new QFilter("skssqz", "=", skssqz), new QFilter(typeField, "=", type)};
    }
}
