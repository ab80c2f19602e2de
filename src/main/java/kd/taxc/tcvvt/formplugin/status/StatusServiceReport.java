/*
 * Keeps the declare step status in tcvvt_message rows matched by org id and exact start and end
 * dates. buildQFilters supplies this match to both the update and the query, so they always
 * address the same rows.
 */
package kd.taxc.tcvvt.formplugin.status;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.step.IStatusService;

/**
 * 财务报表申报状态，存于 tcvvt_message
 */
public class StatusServiceReport implements IStatusService {

    private static final String TCVVT_MESSAGE = "tcvvt_message";

    @Override
    public void updateStatus(String orgId, String skssqq, String skssqz, String status) {
        // Only the status field is loaded, and every matching row gets the new status. When no row
        // matches, nothing is created.
        DynamicObject[] rows = BusinessDataServiceHelper.load(TCVVT_MESSAGE, "status",
                buildQFilters(orgId, skssqq, skssqz).toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        SaveServiceHelper.save(rows);
    }

    @Override
    public DynamicObject queryOne(String orgId, String skssqq, String skssqz) {
        return QueryServiceHelper.queryOne(TCVVT_MESSAGE, "id,status", buildQFilters(orgId, skssqq, skssqz).toArray(new QFilter[0]));
    }

    @Override
    public List<QFilter> buildQFilters(String orgId, String skssqq, String skssqz) {
        // Returns a new mutable list, so callers may append more conditions. orgId must be
        // numeric, or Long.valueOf throws.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("orgid", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)));
        return filters;
    }
}
