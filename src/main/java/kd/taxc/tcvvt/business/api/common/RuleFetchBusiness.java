/*
 * Declares the rule-fetch contract, and its methods connect through their types.
 * getAccessconfigDatasourceOrgIdsMap returns a map of the same nested shape that
 * getRuleFetchDetailAmount takes. setQueryDateByAdvanceConf yields a start and an end date, the
 * two date arguments that setFetchDateFilter takes.
 */
package kd.taxc.tcvvt.business.api.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 规则取数服务
 */
public interface RuleFetchBusiness {

    List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto, String templateNum);

    List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo,
            String templateNum, Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap);

    BigDecimal calculareRuleFetchAmount(Long orgId, Date skssqq, Date skssqz, List<Long> orgList, DynamicObject ruleRow, String fetchType);

    List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject);

    /**
     * Returns the adjusted range as a pair: the left value is the start and the right value is the
     * end.
     */
    ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date startdate, Date enddate, String advancedconf);

    List<QFilter> setFetchDateFilter(Date startdate, Date enddate, Long tableId, List<QFilter> filterList);

    /**
     * Takes the same arguments as getRuleFetchDetailAmount except the organization map.
     */
    List<RuleFetchDetailDto> getRuleFetchDetailAmountSn(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templateNum);

    Map<Long, Map<Long, List<Long>>> getAccessconfigDatasourceOrgIdsMap(List<DynamicObject> accessConfigList,
            Map<String, List<Long>> isSumOrgRelationMap);
}
