/*
 * Fetches an org's tax-type change records from the remote tctb service as a list of maps. Each
 * map is rebuilt as a tctb_tax_change_record dynamic object, so callers receive a collection of
 * entity records.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 查询组织税种变更记录
 */
public class OrgChangeRecordServiceHelper {

    public static DynamicObjectCollection getChangeRecord(Long orgid, String taxType, String startDate, String endDate) {
        // Start and end dates are passed as strings in whatever format the remote service accepts.
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgChangeRecordService", "getChangeRecord",
            new Object[] {orgid, taxType, startDate, endDate});
        DynamicObjectCollection resultCollection = new DynamicObjectCollection();
        // A null reply produces an empty collection rather than null.
        if (null != list) {
            list.stream().forEach(map -> {
                DynamicObject changeRecord = BusinessDataServiceHelper.newDynamicObject("tctb_tax_change_record");
                // Each entry is copied by key name, so the map keys must match property names of
                // tctb_tax_change_record.
                map.keySet().stream().forEach(key -> changeRecord.set(key, map.get(key)));
                resultCollection.add(changeRecord);
            });
        }
        return resultCollection;
    }
}
