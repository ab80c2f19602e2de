/* Replacement of the base tax library (kd.taxc.bdtaxr): accounting orgs taken by each tax org for a period (tctb_org_take_relation). */
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {
    /** Tax org id (as text) -> its related accounting orgs, from the rows valid in the period (empty start or end = open). */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date skssqq, Date skssqz) {
        QFilter[] filters = {new QFilter("taxorg", "in", taxOrgIds),
                QFilter.isNull("startdate").or(new QFilter("startdate", "<=", skssqz)),
                QFilter.isNull("enddate").or(new QFilter("enddate", ">=", skssqq))};
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_take_relation", "taxorg,org", filters)) {
            map.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        return map;
    }
}
