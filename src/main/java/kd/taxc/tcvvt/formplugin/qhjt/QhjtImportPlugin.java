/*
 * Before a batch import saves, resolves each row's org number to a taxorgentry id. beforeSave
 * gathers the numbers of all rows and calls getTaxOrgTaxpayer once. getTaxOrgTaxpayer maps each
 * org number to the id of that org's first entry whose taxation system id is 1. A row whose number
 * has no mapping is logged as failed and removed. Each remaining row gets taxorgentry written by
 * setFilter.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class QhjtImportPlugin extends BatchImportPlugin {
    /**
     * App name passed to ResManager.loadKDString to look up the localized failure message.
     */
    private static final String SYSTEMNAME = "taxc-tcvvt";

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        // Numbers are collected up front so the tax org query runs once per batch. A row with an
        // empty org has no number and fails below.
        List<String> numberList = billdatas.stream().map(v -> v.getData().getJSONObject("org")).filter(Objects::nonNull).map(v -> v.getString("number")).collect(Collectors.toList());
        Map<String, Map<String, String>> taxOrgTaxpayer = getTaxOrgTaxpayer(numberList);
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject obj = data.getData();
            String number = Optional.ofNullable(obj.getJSONObject("org")).map(v -> v.getString("number")).orElse(null);
            // Rows whose org is missing, and orgs with no entry for taxation system 1, have no key
            // here and fail.
            if (!taxOrgTaxpayer.containsKey(number)) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("税务组织不存在中国大陆税制的纳税人名称或税号，请修改。", "QhjtImportPlugin_0", SYSTEMNAME)).fail();
                // Removing through the iterator drops the row from billdatas, so it is not saved.
                it.remove();
                continue;
            }
            // 企业组织主体信息
            setFilter(obj, taxOrgTaxpayer.get(number).get("taxorgentry"));

        }

    }


    /**
     * Writes the reference in the form the import reads. For example, a taxorgentry of "7" becomes
     * {"importprop":"id","id":"7"}.
     */
    public static void setFilter(JSONObject obj, String taxorgentry) {
        Map<String, Object> taxtypeMap = new HashMap<>();
        taxtypeMap.put("importprop", "id");
        taxtypeMap.put("id", taxorgentry);
        obj.put("taxorgentry", taxtypeMap);
    }

    public static Map<String, Map<String, String>> getTaxOrgTaxpayer(List<String> numberList) {
        TaxResult<List<DynamicObject>> list = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(numberList);
        Map<String, Map<String, String>> retyrnMap = new HashMap<>();
        // A failed or empty query returns an empty map, so every row in the batch fails.
        if (list.isSuccess() && CollectionUtils.isNotEmpty(list.getData())) {
            for (DynamicObject datum : list.getData()) {
                DynamicObjectCollection entryentity = datum.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryentity) {
                    // The break keeps only the first entry with taxation system id 1. If two
                    // results share an org number, the later one overwrites the earlier one.
                    if (dynamicObject.getDynamicObject("entry_taxationsys").getLong("id") == 1L) {
                        Map<String, String> detailMap = new HashMap<>();
                        detailMap.put("taxorgentry", dynamicObject.getString("id"));
                        retyrnMap.put(datum.getString("org.number"), detailMap);
                        break;
                    }
                }
            }
        }
        return retyrnMap;
    }
}
