/*
 * Computes tax-template amounts from rule configurations. For each access configuration it turns
 * every rule row into a detail DTO, then sums the detail rows into one summary DTO. Each detail
 * amount comes from querying the row's data source over a date window, which is derived from the
 * period and the row's advanced setting. The organizations to query are resolved once per call
 * into a map keyed by configuration id and then data-source id. Raw sums go through sign,
 * absolute-value, tax-rate and ratio conversion, and then through the subclass hooks
 * handleDetailAmount and handleSummaryAmount. Configurations of entity "tcvvt_tax_accessconfig"
 * also get a second "sn" pass that reads the suffixed entry fields.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSourceFactory;
import kd.taxc.bdtaxr.common.constant.OrgFuncEnum;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.bdtaxr.common.service.RuleFilterConditionService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.tcvvt.common.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.QFilterUtils;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;
import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.enums.RuleConfigEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.rulefetch.RuleFetchUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 *
 * 规则取数处理基类
 */
public abstract  class AbstractRuleFetchBusiness  extends AbstractDeclareRuleFetchBusiness implements RuleFetchBusiness {
    private static Log logger = LogFactory.getLog(AbstractRuleFetchBusiness.class);


    /**
     * Field key read from each access configuration. Only the value "Y" (any case) makes it a
     * summary subject; any other value, including a missing one, makes it a detail subject in
     * getAccessconfigDatasourceOrgIdsMap.
     */
    private final static String ACCESS_ISSUMMURY = "issummury";

    /**
     * 根据方案Id，计算取数汇总金额
     *
     * @param ruleEngineDto
     * @param templateNum
     * @return
     */
    @Override
    public List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto, String templateNum) {
        List<RuleFetchDto> fetchResultList = new ArrayList<>(8);
        List<DynamicObject> accessConfigList = ruleEngineDto.getAccessConfigList();
        // With no configurations the method returns an empty list and never runs the
        // organization-relation queries below.
        if (ObjectUtils.isEmpty(accessConfigList)) {
            return fetchResultList;
        }
        // The four organization lists depend only on the organization and period, not on any one
        // configuration. They are computed once here and then shared by every configuration in the
        // loop.
        Map<String, List<Long>> isSumOrgRelationMap = getIsSumOrgRelationMap(ruleEngineDto);
        // getRuleFetchDetailAmount looks up rows by configuration id and then table id, so this
        // map has to cover every configuration before the loop starts.
        Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap =  getAccessconfigDatasourceOrgIdsMap(accessConfigList, isSumOrgRelationMap);
        for (DynamicObject accessConfig : accessConfigList) {
            // Each summary DTO gets its own random serial number, and the same value is passed to
            // its detail rows so they can be linked back to it.
            String serialNo = UUID.randomUUID().toString();
            String dataSource = "system";
            String projectcaliberid = "";
            // The project caliber is read only for "tcvvt_tax_accessconfig" entities, and a blank
            // value becomes null. Other configuration types keep the empty string set above.
            if (accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")) {
                projectcaliberid = !ObjectUtils.isEmpty(accessConfig.getString(projectcaliber)) ? accessConfig.getString(projectcaliber) : null;
            }
            // The final null argument marks the regular pass; the second pass below passes "sn" in
            // this position.
            RuleFetchDto ruleFetchDto = new RuleFetchDto(ruleEngineDto.getOrgId(), dataSource, serialNo, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(),
                    accessConfig.getString(accessProject), ruleEngineDto.getTemplateType(), projectcaliberid, null);
            List<RuleFetchDetailDto> fetchDetailList = getRuleFetchDetailAmount(ruleEngineDto, accessConfig, serialNo, templateNum, accessconfigDatasourceOrgIdsMap);

            // Details are attached even when the list is empty, but the DTO reaches the result
            // only inside the non-empty branch below.
            ruleFetchDto.getRuleFetchDetailDtoList().addAll(fetchDetailList);
            // A configuration whose rule rows produce no detail rows contributes no regular
            // summary entry at all.
            if (!ObjectUtils.isEmpty(fetchDetailList)) {
                BigDecimal fetchAmount = BigDecimal.ZERO;
                BigDecimal reportingAmount = BigDecimal.ZERO;
                for (RuleFetchDetailDto ruleFetchDetailDto : fetchDetailList) {
                    // Detail amounts have already been through handleDetailAmount, and the total
                    // then goes through handleSummaryAmount. For example, detail amounts 100.00
                    // and -30.00 give 70.00 before the summary hook.
                    fetchAmount = fetchAmount.add(ruleFetchDetailDto.getFetchamount());
                    //报表币
                    reportingAmount = reportingAmount.add(ruleFetchDetailDto.getReportingamount());
                }

                ruleFetchDto.setFetchamount(handleSummaryAmount(accessConfig, fetchAmount));

                ruleFetchDto.setReportingAmount(handleSummaryAmount(accessConfig, reportingAmount));
                fetchResultList.add(ruleFetchDto);
            }
            // The second pass uses the entryentity1 rows and the "sn" fetch type, and it gets a
            // serial number separate from the regular pass.
            if (accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")) {
                //如果是会计处理，计算含税取不含税
                String serialNoSn = UUID.randomUUID().toString();
                RuleFetchDto ruleFetchDtoSn = new RuleFetchDto(ruleEngineDto.getOrgId(), dataSource, serialNoSn, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(),
                    accessConfig.getString(accessProject), ruleEngineDto.getTemplateType(), projectcaliberid, "sn");
                // Unlike the regular pass, this call resolves organizations per rule row through
                // getOrgListByRelation instead of using the precomputed map.
                List<RuleFetchDetailDto> fetchDetailListSn = getRuleFetchDetailAmountSn(ruleEngineDto, accessConfig, serialNoSn, templateNum);
                if (!ObjectUtils.isEmpty(fetchDetailListSn)) {
                    BigDecimal fetchAmountSn = BigDecimal.ZERO;
                    BigDecimal reportingAmountSn = BigDecimal.ZERO;
                    ruleFetchDtoSn.getRuleFetchDetailDtoList().addAll(fetchDetailListSn);
                    for (RuleFetchDetailDto ruleFetchDetailDto : fetchDetailListSn) {
                        fetchAmountSn = fetchAmountSn.add(ruleFetchDetailDto.getFetchamount());
                        //报表币
                        reportingAmountSn = reportingAmountSn.add(ruleFetchDetailDto.getReportingamount());
                    }

                    ruleFetchDtoSn.setFetchamount(handleSummaryAmount(accessConfig, fetchAmountSn));
                    ruleFetchDtoSn.setReportingAmount(handleSummaryAmount(accessConfig, reportingAmountSn));
                    fetchResultList.add(ruleFetchDtoSn);
                }
            }
        }
        return fetchResultList;
    }

    /**
     * 根据方案Id，计算取数明细金额
     *
     * @param ruleEngineDto
     * @return
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templateNum, Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap) {
        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        // A null configuration yields an empty list before any field is read.
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }
        // Any exception raised while processing rows is logged with the configuration id and
        // rethrown as a RuntimeException. One failing rule row therefore aborts the whole summary
        // computation.
        try {
            DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
            if (ObjectUtils.isEmpty(ruleCollection)) {
                return fetchResultDetailList;
            }

            for (DynamicObject ruleRow : ruleCollection) {
                // The data-source and amount-field references are dereferenced without a check. If
                // either is missing, the resulting exception goes through the catch block below.
                DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
                Long tableId = dataSourceObject.getLong("id");
                Long amountfieldId = ruleRow.getDynamicObject(amountfield).getLong("id");
                String filterconditionS = ruleRow.getString(filtercondition);
                String datatypeS = ruleRow.getString(datatype);
                String datadirectionS = ruleRow.getString(datadirection);
                String biznameS = ruleRow.getString(bizname);
                String absoluteS = ruleRow.getString(absolute);
                //汇率
                BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz());
                if (exrateS.compareTo(BigDecimal.ZERO) == 0) {
                    exrateS = null;
                }

                RuleFetchDetailDto ruleFetchDetailDto = new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId, amountfieldId, datatypeS,
                        datadirectionS, biznameS, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS, ruleEngineDto.getTemplateType(), exrateS);
                // Organizations come from the map built in getRuleFetchSummaryAmount, keyed first
                // by configuration id and then by data-source table id.
                Map<Long, List<Long>>  datasourceOrgIdsMap = accessconfigDatasourceOrgIdsMap.get(accessConfig.getLong("id"));
                List<Long> orgList = datasourceOrgIdsMap.get(tableId);
                // The fetch type "bn" makes calculareRuleFetchAmount read the unsuffixed column
                // set of the rule row.
                BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), orgList, ruleRow, "bn");
                //多币别原币金额对应报表币，报表币对应本位币
                BigDecimal reportingamount = exrateS == null ?
                        handleDetailAmount(accessConfig, sumAmount, templateNum) : handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templateNum);
                ruleFetchDetailDto.setReportingamount(reportingamount);
                ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templateNum));
                //本年
                ruleFetchDetailDto.setFetchtype("bn");
                fetchResultDetailList.add(ruleFetchDetailDto);
            }
            return fetchResultDetailList;
        } catch (Exception e) {
            logger.error("规则取数报错，ruleid:" + accessConfig.get("id"), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 规则取数计算金额，根据会计数据,根据模型配置，取数
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param orgList
     * @param ruleRow
     * @return
     */
    @Override
    public BigDecimal calculareRuleFetchAmount(Long orgId, Date skssqq, Date skssqz, List<Long> orgList, DynamicObject ruleRow, String fetchType) {
        // For these two entities, the condition filter may be built against the amount field's own
        // entity instead of the main entity (see where the condition filter is built below).
        List<String> includeSubFilter = Arrays.asList("tdm_finance_main", "tcvat_nsrxx");
        BigDecimal taxRate=null;
        Long tableId = 0L;
        String entityName = "";
        String amountFieldName = "";
        String amountFieldEntity = "";
        String conditionJson = "";
        String advancedconf = "";
        Boolean absoluteBoolean = false;
        String datadirectionS = "";
        String datatypeS = "";
        BigDecimal jsblS = null;
        // The "sn" branch and the other branch read the same settings, but from the columns
        // suffixed with 1 and the unsuffixed columns respectively.
        if ("sn".equalsIgnoreCase(fetchType)) {
            DynamicObject tableObject = ruleRow.getDynamicObject(ftable1);
            tableId = tableObject.getLong("id");
            entityName = tableObject.getString("name");
            tableObject.getString("subname");
            DynamicObject amountFieldObject = ruleRow.getDynamicObject(amountfield1);
            amountFieldName = amountFieldObject.getString("fieldname");
            amountFieldEntity = amountFieldObject.getString("fieldsubname");
            conditionJson = ruleRow.getString(conditionjson1);
            advancedconf = ruleRow.getString(advancedconfjson1);
            absoluteBoolean = ruleRow.getBoolean(absolute1);
            datadirectionS = ruleRow.getString(datadirection1);

            datatypeS = ruleRow.getString(datatype1);
            jsblS = ruleRow.getBigDecimal(jsbl1);
            // A tax rate is read only for the three data types that convertFetchAmount converts.
            // For every other type it stays null, so no tax conversion happens.
            if (DataType.JSFLQS.getCode().equals(datatypeS) || DataType.CYSLDSQS.getCode().equals(datatypeS) || DataType.SEHSHSJ.getCode().equals(datatypeS)) {
                taxRate = ruleRow.getBigDecimal("vatrate1");
            }
        } else {
            DynamicObject tableObject = ruleRow.getDynamicObject(ftable);
            tableId = tableObject.getLong("id");
            entityName = tableObject.getString("name");
            tableObject.getString("subname");
            DynamicObject amountFieldObject = ruleRow.getDynamicObject(amountfield);
            amountFieldName = amountFieldObject.getString("fieldname");
            amountFieldEntity = amountFieldObject.getString("fieldsubname");
            conditionJson = ruleRow.getString(conditionjson);
            advancedconf = ruleRow.getString(advancedconfjson);
            absoluteBoolean = ruleRow.getBoolean(absolute);
            datadirectionS = ruleRow.getString(datadirection);

            datatypeS = ruleRow.getString(datatype);
            jsblS = ruleRow.getBigDecimal(jsbl);
            taxRate = null;
            if (DataType.JSFLQS.getCode().equals(datatypeS) || DataType.CYSLDSQS.getCode().equals(datatypeS) || DataType.SEHSHSJ.getCode().equals(datatypeS)) {
                taxRate = ruleRow.getBigDecimal("vatrate");
            }
        }
        List<QFilter> filterList = new ArrayList<>();
        QFilter whereQFilter = null;
        //处理 个性化的字段过滤条件，主要是字段从属对象问题
        boolean amountEntityIsSubEntry = true;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        IDataEntityProperty property = mainEntityType.findProperty(amountFieldEntity);
        if (!StringUtils.equalsIgnoreCase(entityName, amountFieldEntity) && ObjectUtils.isEmpty(property)) {
            amountEntityIsSubEntry = false;
        }
        // A blank condition adds no condition filter and leaves whereQFilter null.
        if (StringUtils.isNotBlank(conditionJson)) {
            if (entityName.equals("gl_voucher") || entityName.equals("gl_balance")) {
                // Voucher and balance conditions that mention "assgrp" are rewritten by
                // queryAssgrp before the filter is built.
                if (conditionJson.contains("assgrp")) {
                    conditionJson = RuleFilterConditionService.queryAssgrp(conditionJson);
                }
            }
            // Finance-main and nsrxx sources whose amount entity is not a property of the main
            // entity build their condition against the amount entity. Every other source builds it
            // against the main entity.
            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionJson, includeSubFilter.contains(entityName) && ObjectUtils.isEmpty(property) ? amountFieldEntity : entityName);
            // parseQFilter reworks the condition using the organization's account map. If it
            // returns null, no condition filter is added and whereQFilter becomes null.
            Map<String, BdAccountVO> fiBdAccounts = GetGLBalanceCommonUtil.create(orgId);
            conditionFilter = GetGLBalanceCommonUtil.parseQFilter(orgId, entityName, conditionFilter, fiBdAccounts);
            whereQFilter = conditionFilter;
            if (conditionFilter != null) {
                filterList.add(conditionFilter);
            }
        }
        // The table field map supplies the organization, date, year, month and entity field names
        // configured for this data source.
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String orgStateField = fieldMap.get(RuleFetchUtil.KEY_ORG);
        // A data source without an organization field is never queried, and the method returns
        // zero at the end.
        if (ObjectUtils.isNotEmpty(orgStateField)) {
            filterList.add(new QFilter(orgStateField, "in", orgList));
            // The window is first shifted by the advanced setting, and then turned into date or
            // year/month filters that are appended to filterList.
            ImmutablePair<Date, Date> datePair = setQueryDateByAdvanceConf(skssqq, skssqz, advancedconf);
            Date newStartdate = datePair.left;
            Date newEnddate = datePair.right;
            filterList = setFetchDateFilter(newStartdate, newEnddate, tableId, filterList);
            String tableName = entityName;
            String selectAmountField = amountFieldName;
            // When the amount lives on an entry of the main entity, the field is selected as
            // "entry.field" from the main table. Otherwise the amount entity itself is queried
            // with the bare field name.
            if (amountEntityIsSubEntry && !StringUtil.equalsIgnoreCase(entityName, amountFieldEntity)) {
                selectAmountField = amountFieldEntity + "." + amountFieldName;
            } else {
                tableName = amountFieldEntity;
            }
           DynamicObjectCollection accountingList =  new DynamicObjectCollection();
            switch (entityName) {
                case "gl_balance":
                    // Year-to-date balance fields skip filterList. Instead they use organization,
                    // date and condition filters rewritten by getYearFilter, ordered by period
                    // start date descending.
                    if (selectAmountField.startsWith("year")) {
                        QFilter orgQFilter = new QFilter(orgStateField, "in", orgList);
                        String dateField = fieldMap.get(RuleFetchUtil.KEY_DATE);
                        QFilter startFilter = new QFilter(dateField, ">=", newStartdate);
                        QFilter endFilter = new QFilter(dateField, "<=", DateUtils.getDayLast(newEnddate));
                        QFilter dateQFilter = startFilter.and(endFilter);
                        List<QFilter> finalFilter = getYearFilter(selectAmountField, newEnddate, orgQFilter, dateQFilter, whereQFilter);
                        // The period start date is selected so it can serve as the sort key; only
                        // the amount column is summed afterwards.
                        String selectFieldwithid = selectAmountField + ",period.begindate";
                        logger.info("tableName={},selectFieldwithid={},finalFilter={}", tableName, selectFieldwithid, finalFilter);
                        accountingList = QueryServiceHelper.query(tableName, selectFieldwithid, finalFilter.toArray(new QFilter[0]), "period.begindate desc");
                    } else {
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    }
                    break;
                case "tdm_balance_new":
                    // The filters for this source are rebuilt by the remote
                    // TdmBalanceFilterService from the window and the filters collected so far,
                    // and the result is cast to a filter list.
                    List<QFilter> balanceFilters = (List<QFilter>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TdmBalanceFilterService", "buildBalanceNewFilter", new Object[]{newStartdate, newEnddate, filterList, selectAmountField, null});
                    accountingList = QueryServiceHelper.query(entityName, selectAmountField, balanceFilters.toArray(new QFilter[0]));
                    break;
                case "tdm_recording_voucher_new":
                    filterList.add(new QFilter(fieldMap.get(RuleFetchUtil.KEY_ORG), "in", orgList));
                    // The year comes only from the end date, and the periods are the two-digit
                    // months from the start month to the end month. For a March-to-May window this
                    // gives "03", "04" and "05".
                    filterList.add(new QFilter("accountyear", "=", DateUtils.format(newEnddate, "yyyy")));
                    int monthStart = DateUtils.getMonthOfDate(newStartdate);
                    int monthEnd = DateUtils.getMonthOfDate(newEnddate);
                    List<String> accountperiodList = new ArrayList<>(2);
                    for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
                        String monthOfFormat = String.format("%02d", monthInt);
                        accountperiodList.add(monthOfFormat);
                    }
                    filterList.add(new QFilter("accountperiod", "in", accountperiodList));
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                case "gl_voucher":
                    filterList.add(new QFilter(fieldMap.get(RuleFetchUtil.KEY_ORG), "in", orgList));
                    // The voucher booked date is compared with the window bounds as they are,
                    // without extending the end to the last instant of its day.
                    filterList.add(new QFilter("bookeddate", ">=", newStartdate));
                    filterList.add(new QFilter("bookeddate", "<=", newEnddate));
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                case "tdm_finance_main":
                case "tcvat_nsrxx":

                    // Payment records are filtered by the single orgId rather than orgList, by the
                    // optional condition, and by pay date within the window with the end extended
                    // to the end of its day.
                    if (StringUtil.equalsIgnoreCase(amountFieldEntity, "bdtaxr_pay_record")) {
                        QFilter orgFilter=new QFilter("org", "=", orgId);
                        QFilter startPaydateQ = new QFilter("paydate", ">=", newStartdate);
                        QFilter endPaydateQ = new QFilter("paydate", "<=", DateUtils.getDayLast(newEnddate));
                        if(StringUtils.isNotBlank(conditionJson)&&StringUtils.isNotBlank(amountFieldEntity)){
                            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if(conditionFilter!=null){
                                orgFilter= orgFilter.and(conditionFilter);
                            }
                        }
                        orgFilter.and(startPaydateQ).and(endPaydateQ);
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{orgFilter});
                    } else if (StringUtil.equalsIgnoreCase(amountFieldEntity, "tcret_ccxws_zb_hb")) {
                        // An end date inside the window, or equal to the first or last instant of
                        // the end day, qualifies a record. Its sbbid is kept only if that id
                        // matches a tcvat_nsrxx record of orgId, and amount rows are then selected
                        // by those ids.
                        QFilter rangeQFilter = new QFilter("enddate", ">=", newStartdate).and("enddate", "<=", DateUtils.getDayLast(newEnddate));
                        QFilter skssqzFilter = new QFilter("enddate", "=", DateUtils.getDayFirst(newEnddate)).or("enddate", "=", DateUtils.getDayLast(newEnddate));
                        skssqzFilter.or(rangeQFilter);
                        QFilter sbbIdsQ = QFilter.isNotNull("sbbid");
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if (conditionFilter != null) {
                                skssqzFilter.and(conditionFilter);
                                sbbIdsQ.and(conditionFilter);
                            }
                        }
                        DynamicObjectCollection ccxwsCollection = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid", new QFilter[]{skssqzFilter});
                        Set<Long> ccxwsIdSet = ccxwsCollection.stream().map(o -> o.getLong("sbbid")).collect(Collectors.toSet());
                        QFilter orgQ = new QFilter("org", "=", orgId);
                        QFilter nsrxxIdsQ = new QFilter("id", "in", ccxwsIdSet);

                        DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgQ, nsrxxIdsQ});
                        List<String> nsrxxIdsList = collection.stream().map(o -> o.getString("id")).collect(Collectors.toList());
                        sbbIdsQ.and(new QFilter("sbbid", "in", nsrxxIdsList));
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{sbbIdsQ, skssqzFilter});
                    } else {
                        // When the amount is read straight from tcvat_nsrxx, the general filter
                        // list with organization and date filters is used.
                        if (StringUtil.equalsIgnoreCase(tableName, "tcvat_nsrxx")) {
                            accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                        } else {
                            // Otherwise the amount rows are tied to the main entity through the
                            // ids returned by getSbbIds, and the condition is built against the
                            // amount entity.
                            List<String> sbbids = getSbbIds(orgId, orgList, newStartdate, newEnddate, fieldMap, entityName);
                            QFilter filter = new QFilter("sbbid", "in", sbbids);
                            if(StringUtils.isNotBlank(conditionJson)&&StringUtils.isNotBlank(amountFieldEntity)){
                                QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                                if(conditionFilter!=null){
                                   filter= filter.and(conditionFilter);
                                }

                            }
                            accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{filter});
                        }
                    }
                    break;
                case "tdm_finance_hblrbfilter":
                case "tdm_finance_hbzcfzbfilter":
                case "tdm_finance_lrbfilter":
                case "tdm_finance_syzqybdfilter":
                case "tdm_finance_xjllbfilter":
                case "tdm_finance_zcfzbfilter":
                    // Custom finance sources are summed by CustomSourceFactory using the unshifted
                    // period dates plus the advanced setting, with a null category. The result is
                    // converted and returned directly, skipping the row-summing loop below.
                    Long categoty=null ;
                    BigDecimal sumAmount =  CustomSourceFactory.getInstance().queryBizDataRetSum(orgId,skssqq,skssqz,tableId,amountFieldName,entityName,conditionJson,advancedconf,categoty);
                    return convertFetchAmount(sumAmount, absoluteBoolean, datadirectionS, datatypeS, taxRate, jsblS);
                default:
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
            }
            BigDecimal sumAmount = BigDecimal.ZERO;
            // Every returned row adds its amount column; an empty result sums to zero before
            // conversion.
            for (DynamicObject dyo : accountingList) {
                sumAmount = sumAmount.add(dyo.getBigDecimal(selectAmountField));
            }
            sumAmount = convertFetchAmount(sumAmount, absoluteBoolean, datadirectionS, datatypeS, taxRate, jsblS);

            return sumAmount;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Collects the organization, date and condition filters, and flattens them into single
     * conditions while keeping the top-level filters. A period start lower bound is then reset to
     * the first day of the end date's year, with a period end upper bound added. A period start
     * upper bound becomes "end period start after the value, or no end period". The top-level list
     * is what the caller queries with.
     */
    private List<QFilter> getYearFilter(String selectAmountField, Date endDate, QFilter orgQFilter, QFilter dateQFilter, QFilter whereQFilter) {
        List<QFilter> resultFilter = new ArrayList<>(10);
        List<QFilter> finalFilter = new ArrayList<>(10);
        getFilterIndex(resultFilter, finalFilter, whereQFilter, orgQFilter, dateQFilter);
        // The only caller in this class passes a field that starts with "year", so every top-level
        // filter gets the cross-year check.
        if (selectAmountField.contains("year")) {
            for (QFilter q : finalFilter) {
                modifyDateRamgeIfCrossYear(q);
            }
        }
        for (QFilter filter : resultFilter) {
            // For a window from March to May, the start bound moves to January 1 of that year and
            // period.enddate must not be after the window end, which gives the amount accumulated
            // so far in the year.
            if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {//获取今年发生额,可能帅选的有问题,之前计算过一次,这里属性值还是修改过的一次
                Date firstDayOfYear = DateUtils.getFirstDateOfYear(endDate);
                filter.__setValue(firstDayOfYear);
                filter.and("period.enddate", "<=", endDate);
            }

            // Cumulative rows count only while their last period has not started by the bound, or
            // when they have no last period at all.
            if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {//累计发生额,开始时间为当年,最后一期一定要在结束时间之前
                filter.__setProperty("endperiod.begindate");
                filter.__setCP(">");
                filter.or("endperiod.begindate", "is null", null);
            }
        }

        return finalFilter;
    }

    /**
     * 将非空过滤条件展开后放入 plainFilterIndex，原条件放入 finalFilterIndex
     *
     * @param plainFilterIndex
     * @param finalFilterIndex
     * @param filters
     */
    private static void getFilterIndex(List<QFilter> plainFilterIndex, List<QFilter> finalFilterIndex, QFilter... filters) {
        // Null filters and a null varargs array are skipped, so a missing condition filter from
        // the caller adds nothing.
        if (filters != null) {
            for (QFilter item : filters) {
                if (item != null) {
                    plainFilterIndex.addAll(QFilterUtils.plainQfilter(item));
                    finalFilterIndex.add(item);
                }
            }
        }
    }

    /**
     * 过滤条件中的日期范围跨年时，将开始日期改写为结束日期所在年的第一天
     *
     * @param filter
     */
    public void modifyDateRamgeIfCrossYear(QFilter filter) {

        // Nothing changes unless the filter has both a lower and an upper bound on the period
        // start date and their years differ.
        boolean crossYear = checkDateFilterCrossYear(filter);

        if (crossYear) {
            logger.info("查找时间范围跨年,开始改写时间。改写前qfilter-{}", filter);
            List<QFilter> filterPlainIndex = QFilterUtils.plainQfilter(filter);
            Date[] dateRange = getDateRangeFromQFilter(filter);
            Date end = dateRange[1];
            if (end != null) {
                Date firstYearDateOfEnd = DateUtils.getFirstDateOfYear(end);
                List<QFilter> beginFilterFromPlainList = QFilterUtils.getQfilterByProperty(filterPlainIndex, "period.begindate");
                for (QFilter q : beginFilterFromPlainList) {
                    // Only lower bounds (">=" or ">") on period.begindate are moved, to January 1
                    // of the upper bound's year; upper bounds are left unchanged.
                    if (">=".equals(q.getCP()) || ">".equals(q.getCP())) {
                        q.__setValue(firstYearDateOfEnd);
                    }
                }
                logger.info("改写时间完成。改写后qfilter-{}", filter);
            } else {
                logger.error("改写时间失败，未找到有效的结束时间。qfilter-{}", filter);
            }
        }
    }

    /**
     * 检查是否为跨年的日期filter
     *
     * @param filter
     * @return
     */
    public boolean checkDateFilterCrossYear(QFilter filter) {

        // Compares the years of the first lower and first upper bound on the period start date. If
        // either bound is missing, the range is not treated as cross-year.
        Date[] dateRange = getDateRangeFromQFilter(filter);
        Date begin = dateRange[0];
        Date end = dateRange[1];
        if (begin == null || end == null) {
            return false;
        } else { //包含开始+结束日期
            // Date.getYear returns the year minus 1900 for both values, so comparing the two still
            // compares calendar years.
            return begin.getYear() != end.getYear();
        }
    }

    /**
     * 检测 范围是否包含开始和结束日期
     * 只支持最简单的>=,>=,< ,<= filter,或者 > < 的讨论, != or in + or is null or = 或其他组合没讨论
     *
     * @param filter
     * @return
     */
    public Date[] getDateRangeFromQFilter(QFilter filter) {
        // Only the first lower bound and the first upper bound on period.begindate count; later
        // ones are ignored. Each bound value is cast to Date, so a non-date value would fail the
        // cast.
        List<QFilter> filterList = QFilterUtils.plainQfilter(filter);
        List<QFilter> beginDateFilters = QFilterUtils.getQfilterByProperty(filterList, "period.begindate");

        Date begin = null;
        Date end = null;
        for (QFilter beginQ : beginDateFilters) {
            if (">=".equals(beginQ.getCP()) || ">".equals(beginQ.getCP())) {
                if (begin == null) {
                    begin = (Date) beginQ.getValue();
                }
            }
            if ("<=".equals(beginQ.getCP()) || "<".equals(beginQ.getCP())) {
                if (end == null) {
                    end = (Date) beginQ.getValue();
                }
            }
        }
        return new Date[]{begin, end};
    }

    /**
     * 根据模式配置的集团，确认纳税主体
     *
     * @param orgList
     * @param skssqq
     * @param skssqz
     * @param dataSourceObject
     * @return
     */
    @Override
    public List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        // Loads the relations of the given tax organizations for the period. When the source has
        // an organization field, EngineCalcFilterService chooses the organizations from those
        // relations; without one, the input list is returned unchanged.
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String orgStateField = fieldMap.get(RuleFetchUtil.KEY_ORG);
        if (null != orgStateField) {
            String entityKey = entryName;
            String orgFieldName = orgStateField;
            // A dotted field such as "entry.org" is split into entity key "entry" and field "org";
            // an undotted field belongs to the main entity.
            if (orgStateField.contains(".")) {
                String[] split = orgStateField.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * 格式化日期
     *
     * @param startdate
     * @param enddate
     * @param advancedconf
     * @return
     */
    @Override
    public ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date startdate, Date enddate, String advancedconf) {
        // advancedconf must be non-null, because equals is called on it. A value matching none of
        // the codes leaves both dates unchanged.
        if (advancedconf.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
            // Cumulative: the start moves to January 1 of its year and the end stays where it is.
            startdate = DateUtils.getFirstDateOfYear(startdate);
        }
        if (advancedconf.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
            // The window becomes the whole calendar month of the start date, and the end date is
            // discarded.
            startdate = DateUtils.getFirstDateOfMonth(startdate);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }
        if (advancedconf.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
            // The window becomes the whole calendar month of the end date.
            startdate = DateUtils.getFirstDateOfMonth(enddate);
            enddate = DateUtils.getLastDateOfMonth(enddate);
        }
        if (advancedconf.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
            // The start moves back one month but keeps its day of month, and the end becomes the
            // last day of that earlier month.
            startdate = DateUtils.addMonth(startdate, -1);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }
        if (advancedconf.equals(RuleConfigEnum.SNLJS.getRuleConfigCode())) {
            //上年累计：取上一年整年
            Date tempStartDate = startdate;
            // The window becomes the whole year before the start date's year; tempStartDate keeps
            // the original start for computing the end.
            startdate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startdate, -1));
            enddate = DateUtils.getLastDateOfYear(DateUtils.addYear(tempStartDate, -1));
        }
        if (advancedconf.equals(RuleConfigEnum.SNXQS.getRuleConfigCode())) {
            // The window becomes the whole month 11 months before the start. A start in April
            // gives May of the previous year.
            Date target = DateUtils.addMonth(startdate, -11);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }
        if (advancedconf.equals(RuleConfigEnum.SNTQS.getRuleConfigCode())) {
            // The window becomes the whole month 12 months before the start, that is, the same
            // month one year earlier.
            Date target = DateUtils.addMonth(startdate, -12);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);

        }
        if(advancedconf.equals(RuleConfigEnum.SNXXQS.getRuleConfigCode())){
            // The target month is the start shifted by twice the month span minus 12 months, and
            // the window becomes that whole month.
            int monthOffSet = DateUtils.getMonthSpan(startdate, enddate);
            Date target = DateUtils.addMonth(startdate, -12+monthOffSet*2);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);

        }

        if (advancedconf.equals(RuleConfigEnum.SNZHQS.getRuleConfigCode())) {
            // A single-day window becomes the first through last instant of the last day of the
            // year containing addTime(start, -1, 0, 0).
            if (DateUtils.isSameDay(startdate, enddate)) {
                Date lastYear = DateUtils.addTime(startdate, -1, 0, 0);
                Date lastYearLastDay = DateUtils.getLastDateOfYear(lastYear);
                startdate = DateUtils.getDayFirst(lastYearLastDay);
                enddate = DateUtils.getDayLast(lastYearLastDay);
            } else {
                // The end moves back 12 months to the end of that year's last month, and the start
                // goes back span minus one months to a month start. If getMonthSpan returns 3, the
                // window is October 1 through the last day of December of the previous year.
                int monthOffSet = DateUtils.getMonthSpan(startdate, enddate);
                enddate = DateUtils.addMonth(enddate, -12);
                enddate =DateUtils.getLastDateOfYear(enddate);
                enddate = DateUtils.getLastDateOfMonth(enddate);
                startdate = DateUtils.addMonth(enddate, -monthOffSet +1);
                startdate = DateUtils.getFirstDateOfMonth(startdate);
            }
        }
        return ImmutablePair.of(startdate, enddate);
    }

    /**
     * 计算取数日期限制
     *
     * @param startdate
     * @param enddate
     * @param tableId
     * @param filterList
     * @return
     */
    @Override
    public List<QFilter> setFetchDateFilter(Date startdate, Date enddate, Long tableId, List<QFilter> filterList) {
        // Appends to and returns the caller's list. With a date field it adds an inclusive range
        // whose end is the last instant of the end day; otherwise it falls back to year/month
        // filters.
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String dateField = fieldMap.get(RuleFetchUtil.KEY_DATE);
        logger.info("开始时间：{}，结束时间：{}#", DateUtils.format(startdate), DateUtils.format(enddate));
        if (StringUtil.isNotEmpty(dateField)) {
            QFilter startFilter = new QFilter(dateField, ">=", startdate);
            QFilter endFilter = new QFilter(dateField, "<=", DateUtils.getDayLast(enddate));
            filterList.add(startFilter);
            filterList.add(endFilter);
            return filterList;

        } else {
            return setYearMonthFilter(startdate, enddate, fieldMap, filterList);
        }
    }

    /**
     * 根据规则配置的取数方式，确认取数类型
     *
     * @param sumAmount
     * @param absolute
     * @param datadirection
     * @param datatype
     * @return
     */
    protected BigDecimal convertFetchAmount(BigDecimal sumAmount, Boolean absolute, String datadirection, String datatype, BigDecimal taxrate, BigDecimal jsblS) {
        // Steps run in a fixed order: absolute value, then direction, then tax conversion, then
        // ratio. Any direction other than "positive", including null, negates the amount.
        BigDecimal resultAmount = BigDecimal.ZERO;
        BigDecimal numAfterPositive = absolute ? sumAmount.abs() : sumAmount;
        BigDecimal reverse = new BigDecimal(-1);
        resultAmount = "positive".equalsIgnoreCase(datadirection) ? numAfterPositive : numAfterPositive.multiply(reverse);
        if (taxrate != null) {
            if (DataType.JSFLQS.getCode().equals(datatype)) {
                // Price-inclusive to price-exclusive: 113 with rate 0.13 becomes 113 / 1.13 =
                // 100.00, at scale 2 rounded half up.
                resultAmount = resultAmount.divide(BigDecimal.ONE.add(taxrate), 2, RoundingMode.HALF_UP);
            } else if (DataType.CYSLDSQS.getCode().equals(datatype)) {
                // Tax to base: 13 with rate 0.13 becomes 100.00. A zero rate leaves the amount
                // unchanged instead of dividing.
                if (taxrate.compareTo(BigDecimal.ZERO) != 0) {
                    resultAmount = resultAmount.divide(taxrate, 2, RoundingMode.HALF_UP);
                }
            } else if (DataType.SEHSHSJ.getCode().equals(datatype)) {
                if (taxrate.compareTo(BigDecimal.ZERO) != 0) {
                    // Tax to inclusive price: 13 with rate 0.13 gives 100.00, and times 1.13 gives
                    // 113.0000, since multiplying adds the scales. A zero rate leaves the amount
                    // unchanged.
                    resultAmount = resultAmount.divide(taxrate, 2, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(taxrate));
                }
            }
        }
        //按计算比例 jsbl 折算
        if (jsblS != null) {
            // A null ratio skips scaling; otherwise the amount is multiplied by the ratio, so 0.5
            // halves it.
            resultAmount = resultAmount.multiply(BigDecimal.ZERO.add(jsblS));
        }
        return resultAmount;

    }

    /**
     * 增值税af处理新增明细金额
     *
     * @param accessConfig
     * @param detailAmount
     * @return
     */
    public abstract BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal detailAmount, String templateNum);

    /**
     * @param accessConfig
     * @param sumAmount
     * @return
     */
    public abstract BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal sumAmount);

    private List<QFilter> setYearMonthFilter(Date startDate, Date endDate, Map<String, String> fieldMap, List<QFilter> filterList) {
        // The year field's property is looked up on the entity named in the field map. A date-time
        // year field is matched by year ranges, and any other type by the year as a string.
        String entityName = fieldMap.get(RuleFetchUtil.KEY_ENTITY);
        String yearField = fieldMap.get(RuleFetchUtil.KEY_YEAR);
        String monthField = fieldMap.get(RuleFetchUtil.KEY_MONTH);
        int startYear = DateUtils.getYearOfDate(startDate);
        int endYear = DateUtils.getYearOfDate(endDate);
        int startMonth = DateUtils.getMonthOfDate(startDate);
        int endMonth = DateUtils.getMonthOfDate(endDate);
        boolean hasYear = StringUtil.isNotEmpty(yearField);
        boolean hasMonth = StringUtil.isNotEmpty(monthField);
        boolean yearFieldIsDateType = false;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = mainEntityType.getProperty(yearField);
        if (dynamicProperty instanceof DateTimeProp) {
            yearFieldIsDateType = true;
        }
        // Year and month fields present: the filter is an OR over the years in the window, each
        // ANDed with its months. A November-to-February window gives the first year with months 11
        // to 12, ORed with the next year with months 1 to 2.
        if (hasYear && hasMonth) {
            QFilter finalFilter = null;
            for (int year = startYear; year <= endYear; year++) {
                QFilter qFilter = null;
                if (yearFieldIsDateType) {
                    // The year's date is found by adding whole years to the start date, and then
                    // spans from the first day of that year to the last instant of its last day.
                    Date yearDate = DateUtils.addYear(startDate, year - startYear);
                    QFilter yearStartFilter = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(yearDate));
                    QFilter yearEndFilter = new QFilter(yearField, "<=", DateUtils.getDayLast(DateUtils.getLastDateOfYear(yearDate)));
                    qFilter = yearStartFilter.and(yearEndFilter);
                } else {
                    qFilter = new QFilter(yearField, "=", String.valueOf(year));
                }
                // The first year starts at the start month, the last year ends at the end month,
                // and any year in between covers months 1 to 12.
                List<String> diffMonth = getDiffMonth(year == startYear ? startMonth : 1, year == endYear ? endMonth : 12);
                qFilter.and(new QFilter(monthField, "in", diffMonth));

                if (finalFilter == null) {
                    finalFilter = qFilter;
                } else {
                    finalFilter.or(qFilter);
                }
            }
            filterList.add(finalFilter);
        } else if (hasYear && !hasMonth) {
            QFilter qFilter = null;
            if (yearFieldIsDateType) {
                QFilter yearStartFilter = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(startDate));
                QFilter yearEndFilter = new QFilter(yearField, "<=", DateUtils.getDayLast(DateUtils.getLastDateOfYear(startDate)));
                qFilter = yearStartFilter.and(yearEndFilter);
            } else {
                qFilter = new QFilter(yearField, "=", String.valueOf(startYear));
            }
            for (int year = startYear + 1; year <= endYear; year++) {
                if (yearFieldIsDateType) {
                    Date yearDate = DateUtils.addYear(startDate, year - startYear);
                    qFilter.or(new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(yearDate)).and(new QFilter(yearField, "<=", DateUtils.getDayLast(DateUtils.getLastDateOfYear(yearDate)))));
                } else {
                    qFilter.or(new QFilter(yearField, "=", String.valueOf(year)));
                }
            }
            filterList.add(qFilter);
        } else if (!hasYear && hasMonth) {
            // Month field only: months from the start month to the end month regardless of year.
            // When the start month is later than the end month, the list is empty.
            List<String> diffMonth = getDiffMonth(startMonth, endMonth);
            QFilter qFilter = new QFilter(monthField, "in", diffMonth);
            filterList.add(qFilter);
        }

        return filterList;
    }

    /**
     * Lists each month in the inclusive range as strings. Months below 10 are added as the
     * unpadded form, the zero-padded form, and the unpadded form again, so 3 to 4 gives "3", "03",
     * "3", "4", "04", "4".
     */
    private List<String> getDiffMonth(int lessMonth, int largeMonth) {
        ArrayList<String> strings = new ArrayList<>();

        for (int i = lessMonth; i <= largeMonth; i++) {
            if (i < 10) {
                strings.add("" + i);
                strings.add("0" + i);
            }
            strings.add(String.valueOf(i));
        }

        return strings;
    }

    /**
     * Returns, as strings, the ids of the named entity's records whose period end falls inside the
     * window or equals the first or last instant of the end day. Records are filtered by orgId
     * alone, except for tdm_finance_main, which uses the whole orgList.
     */
    private List<String> getSbbIds(Long orgId, List<Long> orgList, Date startDate, Date endDate, Map<String, String> fieldMap, String entryName) {
        List<String> sbbIds = new ArrayList<>(16);
        QFilter orgFilter = new QFilter("org", "=", orgId);

        QFilter rangeQFilter = new QFilter("skssqz", ">=", startDate).and("skssqz", "<=", DateUtils.getDayLast(endDate));
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.getDayFirst(endDate)).or("skssqz", "=", DateUtils.getDayLast(endDate));
        skssqzFilter.or(rangeQFilter);

        if (StringUtil.equalsIgnoreCase(entryName, "tdm_finance_main")) {
            orgFilter = new QFilter("org", "in", orgList);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query(entryName,  "id", new QFilter[]{orgFilter, skssqzFilter});
        sbbIds = collection.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        return sbbIds;
    }

    /**
     * （ZZ)根据方案Id，计算取数含税取不含税明细金额
     *
     * @param ruleEngineDto
     * @param accessConfig
     * @return
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmountSn(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templateNum) {
        // Mirrors getRuleFetchDetailAmount on the entryentity1 rows and the suffixed fields. It
        // starts from the single declaring organization and widens it per row through
        // getOrgListByRelation. There is no try/catch here, so exceptions reach the caller
        // unwrapped.
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();
        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }
        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity1);
        if (ObjectUtils.isEmpty(ruleCollection)) {
            return fetchResultDetailList;
        }

        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable1);
            Long tableId = dataSourceObject.getLong("id");
            //金额字段
            Long amountfieldId = ruleRow.getDynamicObject(amountfield1).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition1);
            String datatypeS = ruleRow.getString(datatype1);
            String datadirectionS = ruleRow.getString(datadirection1);
            String biznameS = ruleRow.getString(bizname1);
            String absoluteS = ruleRow.getString(absolute1);
            //汇率
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson1), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz());
            if (exrateS.compareTo(BigDecimal.ZERO) == 0) {
                exrateS = null;
            }

            RuleFetchDetailDto ruleFetchDetailDto = new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId, amountfieldId, datatypeS,
                    datadirectionS, biznameS, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS, ruleEngineDto.getTemplateType(), exrateS);
            List<Long> orgList = getOrgListByRelation(Collections.singletonList(orgId), skssqq, skssqz, dataSourceObject);
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), orgList, ruleRow, "sn");
            //多币别原币金额对应报表币，报表币对应本位币
            BigDecimal reportingamount = exrateS == null ? handleDetailAmount(accessConfig, sumAmount, templateNum) : handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templateNum);
            ruleFetchDetailDto.setReportingamount(reportingamount);
            ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templateNum));
            ruleFetchDetailDto.setFetchtype("sn");
            fetchResultDetailList.add(ruleFetchDetailDto);
        }
        return fetchResultDetailList;
    }


    /**
     * 集团策略集团纳税主体
     *
     * @param orgId
     * @return
     */
    private Set<Long> queryGroupTaxOrgList(Long orgId) {
        // Uses two tcvvt_group queries. The first finds the groups listing orgId as a member, and
        // the second collects every member of those groups. Both keep only enabled rows valid on
        // today's date, not on the declaration period.
        Set<Long> result = new HashSet<>(8);
        Date start = DateUtils.getDayFirst(new Date());
        QFilter statueQ = new QFilter("enable", "=", Boolean.TRUE);
        QFilter nsrmcQ = new QFilter("nsrmc", "=", orgId);
        // A row is valid if it has no end date and started by today, or if it has an end date and
        // today lies between its start and end.
        QFilter dateQ = QFilter.isNull("enddate").and(new QFilter("startdate", "<=", start))
                .or(QFilter.isNotNull("enddate")
                        .and(new QFilter("startdate", "<=", start).and(new QFilter("enddate", ">=", start))));
        DynamicObjectCollection collection = QueryServiceHelper.query("tcvvt_group", "jt_mc", new QFilter[]{statueQ, nsrmcQ, dateQ});
        // When orgId belongs to no group, the member query filters on an empty id set.
        Set<Long> groupIds = collection.stream().map(o -> o.getLong("jt_mc")).collect(Collectors.toSet());
        QFilter jtmcFilter = new QFilter("jt_mc", "in", groupIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvvt_group", "nsrmc,sjnsrmc", new QFilter[]{statueQ, jtmcFilter, dateQ});
        Set<Long> memberOrgIds = dynamicObjectCollection.stream().map(o -> o.getLong("nsrmc")).collect(Collectors.toSet());
        result.addAll(memberOrgIds);
        return result;
    }


    /**
     * 获取需要汇总的组织，需要合并的组织，明细和明细合并，
     *
     * @param ruleEngineDto
     * @return
     */
    private Map<String, List<Long>> getIsSumOrgRelationMap(RuleEngineDto ruleEngineDto) {
        // Builds the four organization lists that getRelationOrgList chooses between. A summary
        // subject with relations uses the relations of all group members, a summary subject
        // without relations uses the group members, a detail subject with relations uses the
        // relations of orgId, and a detail subject without relations uses orgId alone.
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();
        List<Long> orgIdList = new ArrayList<>(queryGroupTaxOrgList(orgId));
        Map<String, List<Long>> sumAndRelationMap = new HashMap<>(16);
        //是合并报表&是组织关系
        logger.info("AbstractRuleFetchBusiness orgIdList获取集团名册数量" + orgIdList.size() + "条");
        Long startTime = System.currentTimeMillis();
        List<Long> isSumAndIsRelationList = kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper.getOrgTakeRelationFix(orgIdList, skssqq, skssqz);
        logger.info("AbstractRuleFetchBusiness isSumAndIsRelationList获取组织关系数量{}条，耗时：{}", isSumAndIsRelationList.size(), System.currentTimeMillis() - startTime);
        // Duplicates are removed by clearing and refilling the same list from a set. This needs
        // the helper to return a modifiable list, and the original order is lost.
        Set<Long> isSumAndIsRelationSet = new HashSet<>(isSumAndIsRelationList);
        isSumAndIsRelationList.clear();
        isSumAndIsRelationList.addAll(isSumAndIsRelationSet);
        //合并报表&非组织关系
        List<Long> isSumAndNoRelationList = orgIdList;
        //非合并报表&是组织关系
        startTime = System.currentTimeMillis();
        List<Long> noSumAndIsRelationList = kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper.getOrgTakeRelationFix(Collections.singletonList(orgId), skssqq, skssqz);
        logger.info("AbstractRuleFetchBusiness noSumAndIsRelationList获取组织关系数量{}条，耗时：{}", noSumAndIsRelationList.size(), System.currentTimeMillis() - startTime);
        Set<Long> noSumAndIsRelationSet = new HashSet<>(noSumAndIsRelationList);
        noSumAndIsRelationList.clear();
        noSumAndIsRelationList.addAll(noSumAndIsRelationSet);
        //非合并报表&非组织关系
        List<Long> noSumAndNoRelationList = Collections.singletonList(orgId);
        sumAndRelationMap.put("isSumAndIsRelation", isSumAndIsRelationList);
        sumAndRelationMap.put("isSumAndNoRelation", isSumAndNoRelationList);
        sumAndRelationMap.put("noSumAndIsRelation", noSumAndIsRelationList);
        sumAndRelationMap.put("noSumAndNoRelation", noSumAndNoRelationList);
        return sumAndRelationMap;
    }


    /**
     * 纳税主体
     *
     * @param dataSourceObject
     * @return
     */
    public List<Long> getRelationOrgList(DynamicObject dataSourceObject, Boolean isSummury, Map<String, List<Long>> isSumOrgRelationMap) {
        // A source counts as relation-based when its organization field's function is the
        // accounting function. The result is the matching list from the map as stored there. An
        // absent organization field counts as not relation-based.
        List<Long> resultOrgList = new ArrayList<>(16);
        boolean isRelationOrg = false;
        Long tableId = dataSourceObject.getLong("id");
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String entryName = dataSourceObject.getString("name");
        String orgStateField = fieldMap.get(RuleFetchUtil.KEY_ORG);
        if (null != orgStateField) {
            String entityKey = entryName;
            String orgFieldName = orgStateField;
            if (orgStateField.contains(".")) {
                String[] split = orgStateField.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            String orgFun = MetadataUtil.getOrgFun(entryName, entityKey, orgFieldName);
            if (OrgFuncEnum.ACCOUNT.getNumber().equalsIgnoreCase(orgFun)) {
                isRelationOrg = true;
            }
        }
        if (isSummury && isRelationOrg) {
            resultOrgList = isSumOrgRelationMap.get("isSumAndIsRelation");
        }
        if (!isSummury && isRelationOrg) {
            resultOrgList = isSumOrgRelationMap.get("noSumAndIsRelation");
        }
        if (isSummury && !isRelationOrg) {
            resultOrgList = isSumOrgRelationMap.get("isSumAndNoRelation");
        }
        if (!isSummury && !isRelationOrg) {
            resultOrgList = isSumOrgRelationMap.get("noSumAndNoRelation");
        }
        return resultOrgList;
    }

    /**
     * 获取，方案对应的taskid，取数的组织id，主要区分合并组织与明细组织
     *
     * @param accessConfigList
     * @param isSumOrgRelationMap
     * @return
     */
    @Override
    public Map<Long, Map<Long, List<Long>>> getAccessconfigDatasourceOrgIdsMap(List<DynamicObject> accessConfigList, Map<String, List<Long>> isSumOrgRelationMap) {
        // Only the entryentity rows are mapped; the "sn" pass resolves its organizations
        // separately. A data source used twice in one configuration maps to the same list both
        // times, because the inputs are identical.
        Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap = new HashMap<>(512);
        for (DynamicObject accessConfig : accessConfigList) {
            //是否汇总主体：N：明细主体，Y：汇总主体
            boolean isSummury = "Y".equalsIgnoreCase(accessConfig.getString(ACCESS_ISSUMMURY));
            Long accessConfigId = accessConfig.getLong("id");
            DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
            Map<Long, List<Long>> map = new HashMap<>();
            accessconfigDatasourceOrgIdsMap.put(accessConfigId, map);
            for (DynamicObject ruleRow : ruleCollection) {
                DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
                List<Long> relationOrgList = getRelationOrgList(dataSourceObject, isSummury, isSumOrgRelationMap);
                Map<Long, List<Long>> datasourceMap = accessconfigDatasourceOrgIdsMap.get(accessConfigId);
                datasourceMap.put(dataSourceObject.getLong("id"), relationOrgList);
                accessconfigDatasourceOrgIdsMap.put(accessConfigId, datasourceMap);
            }
        }
        return accessconfigDatasourceOrgIdsMap;

    }

}
