/*
 * Checks and completes the rows of a batch import before they are saved. beforeSave gathers all
 * jt_mc and nsrmc numbers once and loads the matching tcvvt_qhjt records and tax orgs. It also
 * fills two maps with division paths for those orgs. A row with no matching tcvvt_qhjt record is
 * logged as failed and dropped. Every other row goes to setFilter, which writes taxorgentry and,
 * where a division path is found, country, province and city into the row.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tcvvt.business.admindivision.TcvvtAdmindivisionBusiness;

public class QhjtBookImportPlugin extends BatchImportPlugin {
    /**
     * App name passed to ResManager.loadKDString to look up the localized failure message.
     */
    private static final String SYSTEMNAME = "taxc-tcvvt";

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();

        // Numbers are gathered for the whole batch so that each lookup runs once, not once per
        // row. A row with an empty group has no number and fails below.
        List<String> numberList = billdatas.stream().map(v -> v.getData().getJSONObject("jt_mc")).filter(Objects::nonNull).map(v -> v.getString("number")).collect(Collectors.toList());
        DynamicObject[] allJtmcList = BusinessDataServiceHelper.load("tcvvt_qhjt", "id,number,groupname,org,taxorgentry", new QFilter[]{new QFilter("number", "in", numberList)});

        List<String> nsrmcnumberList = billdatas.stream().map(v -> v.getData().getJSONObject("nsrmc")).filter(Objects::nonNull).map(v -> v.getString("number")).collect(Collectors.toList());
        TaxResult<List<DynamicObject>> nsrmresult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(nsrmcnumberList);
        List<DynamicObject> nsrmlist = nsrmresult.getData();

        Map<Long, Map<String, Object>> countryMap = new HashMap<>();
        Map<String, DynamicObject> cityMap = new HashMap<>();
        // getPathNameByIds fills countryMap and cityMap in place; setFilter only reads them, so
        // both must be filled before the loop starts.
        List<Long> orgIds = nsrmlist.stream().map(v -> v.getLong("org.id")).collect(Collectors.toList());
        TcvvtAdmindivisionBusiness.getPathNameByIds(orgIds, countryMap, cityMap);

        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject obj = data.getData();
            String number = Optional.ofNullable(obj.getJSONObject("jt_mc")).map(v -> v.getString("number")).orElse(null);
            // Each row scans the whole loaded array and keeps the first record with an equal
            // number. A null number never matches, so that row fails.
            Optional<DynamicObject> jtmc = Arrays.stream(allJtmcList).filter(v -> v.getString("number").equals(number)).findFirst();
            if (!jtmc.isPresent()) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("税务组织不存在中国大陆税制的纳税人名称或税号，请修改。", "QhjtBookImportPlugin_0", SYSTEMNAME)).fail();
                // Removing through the iterator drops the row from billdatas, so it is not saved,
                // and does not break the loop.
                it.remove();
                continue;
            }
            // 企业组织主体信息
            setFilter(obj, nsrmlist, jtmc.get().getLong("taxorgentry.id"), countryMap, cityMap);

        }

    }

    /**
     * Each reference is written as a map with importprop "id" and the id value, the same shape
     * used for country, province and city. For example, a taxorgentry of 5 gives
     * {"importprop":"id","id":5}. Fields the lookups do not resolve stay unset in obj.
     */
    public static void setFilter(JSONObject obj, List<DynamicObject> orglist, Long taxorgentry, Map<Long, Map<String, Object>> countryMap, Map<String, DynamicObject> cityMap) {
        Map<String, Object> taxtypeMap = new HashMap<>();
        taxtypeMap.put("importprop", "id");
        taxtypeMap.put("id", taxorgentry);
        obj.put("taxorgentry", taxtypeMap);

        // The taxpayer org is matched on org.number against the row's nsrmc number. With no match,
        // or no nsrmc, country, province and city are left unset.
        Optional<DynamicObject> taxpayerOrg = orglist.stream().filter(v -> obj.getJSONObject("nsrmc") != null && v.getString("org.number").equals(obj.getJSONObject("nsrmc").get("number"))).findFirst();
        if(taxpayerOrg.isPresent()){
            // countryMap is keyed by the tax org record's id and holds the country id and a list
            // of path numbers under "numbers".
            Map<String, Object> divisionInfo = countryMap.get(taxpayerOrg.get().getLong("id"));
            if(divisionInfo != null){
                Map<String, Object> countrymapdetail = new HashMap<>();
                countrymapdetail.put("importprop", "id");
                countrymapdetail.put("id", divisionInfo.get("country"));
                obj.put("country", countrymapdetail);

                // Each path number is tried with the suffix "_1" for the province and "_2" for the
                // city, and a later match overwrites an earlier one. For example, numbers [X, Y]
                // with cityMap keys "X_1" and "Y_2" take the province from X and the city from Y.
                List<String> numbers = (List<String>)divisionInfo.get("numbers");
                for(String number : numbers){
                    if(cityMap.containsKey(number + "_1")){
                        Map<String, Object> provincemapdetail = new HashMap<>();
                        provincemapdetail.put("importprop", "id");
                        provincemapdetail.put("id", cityMap.get(number + "_1").get("id"));
                        obj.put("province", provincemapdetail);
                    }
                    if(cityMap.containsKey(number + "_2")){
                        Map<String, Object> citymapdetail = new HashMap<>();
                        citymapdetail.put("importprop", "id");
                        citymapdetail.put("id", cityMap.get(number + "_2").get("id"));
                        obj.put("city", citymapdetail);
                    }
                }
            }
        }
    }
}
