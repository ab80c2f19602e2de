/*
 * Runs the declaration fetch for one organization and tax period. It first picks the enabled fetch
 * rules that apply. It hands them, with the caller's formula-key maps, to a DeclareRuleFetchTask
 * run through ThreadPoolsService. It saves the summary rows and the detail rows that the task
 * produced. It then passes the task's results through the subclass's multipleGetFetch and sums
 * them into one amount string per formula key. gettemplatenum and multipleGetFetch come from
 * DeclareBusiness and are left to subclasses.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.business.api.common.DeclareBusiness;
import kd.taxc.tcvvt.business.rulefetch.DeclareRuleFetchTask;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.lang3.StringUtils;

/**
 * 申报取数基类：按取数规则批量取数，保存取数汇总与明细，返回公式key-金额
 */
public abstract class AbstractDeclareBusiness implements DeclareBusiness {

    /**
     * 规则取数，返回 公式key-取数金额
     */
    public Map<String, String> getFetchAmountParamsTask(Long orgId, Date skssqq, Date skssqz, String templateType,
            AbstractRuleFetchBusiness ruleFetchBusiness, Map<String, String> formulakeyMap, Map<String, String> formulakeyMapSn,
            String templatenum) {
        // A template number passed in is used as it is. Only a null or empty one is looked up
        // through the subclass's gettemplatenum.
        if (StringUtils.isEmpty(templatenum)) {
            templatenum = gettemplatenum(orgId, skssqq, skssqz, templateType);
        }
        List<DynamicObject> accessConfigList = queryAccessConfigs(orgId, skssqq, skssqz, templateType);
        DeclareRuleFetchTask task = new DeclareRuleFetchTask(orgId, skssqq, skssqz, templateType, accessConfigList,
                ruleFetchBusiness, formulakeyMap, formulakeyMapSn, templatenum);
        // submitAndWait blocks until the task returns its summary rows in batches.
        // task.ruleFetchResultList is read only after this call has returned.
        List<List<DynamicObject>> summaryBatches = ThreadPoolsService.getInstance().submitAndWait(task);
        List<DynamicObject> summaries = new ArrayList<>(16);
        // The batches are flattened into one list so that all summaries go to a single save call.
        summaryBatches.forEach(summaries::addAll);
        SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        // The saved detail rows are built before multipleGetFetch runs, so they hold the results
        // as the task left them.
        SaveServiceHelper.save(buildDetails(task.ruleFetchResultList).toArray(new DynamicObject[0]));
        // The subclass may return the same list or another one. Only the returned list is summed
        // below.
        List<RuleFetchDto> resultList = multipleGetFetch(task.ruleFetchResultList, orgId, skssqq, skssqz);
        Map<String, BigDecimal> amountMap = new HashMap<>(16);
        for (RuleFetchDto dto : resultList) {
            // Results without a formula key are dropped, and results that share a key are added.
            // For example, 10.005 and 2.1 under one key give 12.105.
            if (dto.getFormulakey() != null) {
                amountMap.merge(dto.getFormulakey(), dto.getReportingAmount(), BigDecimal::add);
            }
        }
        Map<String, String> result = new HashMap<>(16);
        // Each total is rounded half-up to two places and written without an exponent. So 12.105
        // becomes "12.11" and 1E+3 becomes "1000.00".
        amountMap.forEach((key, amount) -> result.put(key, amount.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        return result;
    }

    /**
     * 适用于组织的已启用取数规则：本组织的规则，及共享方案分配给本组织的公共规则（同一取数项目以本组织规则为准）
     */
    protected List<DynamicObject> queryAccessConfigs(Long orgId, Date skssqq, Date skssqz, String templateType) {
        // Only the qhjtydbs type, in any letter case, uses the qh rule and sharing-plan entities.
        // Every other type uses the tax ones.
        boolean qhjt = "qhjtydbs".equalsIgnoreCase(templateType);
        String entity = qhjt ? "tcvvt_qh_accessconfig" : "tcvvt_tax_accessconfig";
        String plan = qhjt ? "tcvvt_qhjt_sharingplan" : "tcvvt_tax_sharingplan";
        // Collects the ids of rules that a sharing plan assigns to this organization. These rules
        // count below only if their ruletype is also public.
        Set<Long> sharedIds = QueryServiceHelper.query(plan, "ruleentity.rule.id",
                new QFilter[]{new QFilter("orgentity.org", "=", orgId)}).stream()
                .map(row -> row.getLong("ruleentity.rule.id")).collect(Collectors.toSet());
        QFilter scope = new QFilter("org", "=", orgId)
                .or(new QFilter("id", "in", sharedIds).and(new QFilter("ruletype", "=", "public")));
        QFilter enable = new QFilter("enable", "=", true);
        QFilter validFrom = new QFilter("accessproject.validfrom", "<=", skssqz);
        // Keeps projects whose validity overlaps the period: they start on or before the period
        // end, and they end on or after the period start or have no end date.
        QFilter validTo = new QFilter("accessproject.validto", ">=", skssqq).or("accessproject.validto", "=", null);
        String projectFields = qhjt ? "accessproject.id" : "accessproject.id,projectcaliber.id";
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,org.id," + projectFields,
                new QFilter[]{scope, enable, validFrom, validTo});
        Map<String, Long> projectRuleMap = new LinkedHashMap<>(16);
        // Runs two passes, own-organization rows first, so putIfAbsent keeps the organization's
        // own rule when a shared public rule covers the same project. Within one pass, the first
        // row in query order wins.
        for (boolean own : new boolean[]{true, false}) {
            for (DynamicObject row : rows) {
                if ((row.getLong("org.id") == orgId) == own) {
                    // The key is the project id plus the caliber id, for example "12-34". For qhjt
                    // there is no caliber, so the key ends in "-" and each project keeps one rule.
                    String project = row.getString("accessproject.id") + "-" + (qhjt ? "" : row.getString("projectcaliber.id"));
                    projectRuleMap.putIfAbsent(project, row.getLong("id"));
                }
            }
        }
        // When no rule applies, an empty list is returned without calling load.
        if (projectRuleMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The chosen rule ids, one per key and in key insertion order, are loaded as full objects
        // of the same entity.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(projectRuleMap.values().toArray(),
                EntityMetadataCache.getDataEntityType(entity))));
    }

    /**
     * Turns every detail of every fetch result into a new, unsaved tcvvt_fetch_detail row, copying
     * the fields one to one. A result with an empty detail list adds nothing.
     */
    private List<DynamicObject> buildDetails(List<RuleFetchDto> fetchList) {
        List<DynamicObject> details = new ArrayList<>(16);
        for (RuleFetchDto fetchDto : fetchList) {
            for (RuleFetchDetailDto dto : fetchDto.getRuleFetchDetailDtoList()) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("tcvvt_fetch_detail");
                detail.set("org", dto.getOrgid());
                detail.set("skssqq", dto.getSkssqq());
                detail.set("skssqz", dto.getSkssqz());
                detail.set("serialno", dto.getSerialno());
                detail.set("templatetype", dto.getTemplateType());
                detail.set("bizname", dto.getBizname());
                detail.set("table", dto.getTable());
                detail.set("amountfield", dto.getAmountfield());
                detail.set("absolute", dto.getAbsolute());
                detail.set("datadirection", dto.getDatadirection());
                detail.set("fetchamount", dto.getFetchamount());
                detail.set("filtercondition", dto.getFiltercondition());
                detail.set("ruleid", dto.getRuleid());
                detail.set("reportingamount", dto.getReportingamount());
                detail.set("exrate", dto.getExrate());
                details.add(detail);
            }
        }
        return details;
    }
}
