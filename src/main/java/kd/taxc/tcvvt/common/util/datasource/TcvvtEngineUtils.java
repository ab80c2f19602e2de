/*
 * Fetches financial report amounts by rule for each engine model. For each model, it collects the
 * enabled private and shared fetch rules for the org, and has the rule-fetch business compute
 * summary amounts. It then replaces the stored account and detail rows for that org and period,
 * and returns the account rows. execute runs fetch for every model on one worker thread under a
 * time limit. fetch uses queryAccessConfigs for the rules, queryFormulaKeys to label each account
 * row, and newRow for the columns both tables share.
 */
package kd.taxc.tcvvt.common.util.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;
import kd.taxc.tcvvt.common.constant.TcvvtEntityConstant;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;

/**
 * 财务报表取数引擎：组织会计准则与申报类型的取数规则（自有及共享方案），以规则取数业务计算，写入 tcvvt_main_account/tcvvt_main_detail
 */
public class TcvvtEngineUtils {

    /**
     * The limit covers all models in one call together, not each model.
     */
    private static final long TIMEOUT_SECONDS = 300L;
    private static final String MAIN_ACCOUNT = "tcvvt_main_account";
    private static final String MAIN_DETAIL = "tcvvt_main_detail";

    /**
     * 在工作线程上取数，超时抛出 TimeoutException；返回各项目的取数结果（formulakey, fetchamount）
     */
    public static Collection<DynamicObject> execute(RequestContext ctx, List<EngineModel> models) throws Exception {
        // A new single-thread executor per call keeps the models strictly in order and shares no
        // thread between calls.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<List<DynamicObject>> future = executor.submit(() -> {
                List<DynamicObject> accounts = new ArrayList<>();
                // Rows from every model are gathered in one list. An exception in any model
                // surfaces from future.get as an ExecutionException.
                for (EngineModel model : models) {
                    accounts.addAll(fetch(model));
                }
                return accounts;
            });
            // Throws TimeoutException after 300 seconds. The finally block then interrupts the
            // worker through shutdownNow.
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    private static List<DynamicObject> fetch(EngineModel model) {
        // orgId must be numeric, or Long.valueOf throws NumberFormatException before anything is
        // deleted.
        Long orgId = Long.valueOf(model.getOrgId());
        Date start = DateUtils.stringToDate(model.getSkssqq());
        Date end = DateUtils.stringToDate(model.getSkssqz());
        // The local EngineModel returns its declare type from getTemplateType, and that value
        // selects both the rules and the formulas.
        String declareType = model.getTemplateType();
        List<RuleFetchDto> results = DeclareBusinessImpl.getRuleFetchBusiness().getRuleFetchSummaryAmount(
                new RuleEngineDto(orgId, start, end, declareType, queryAccessConfigs(orgId, declareType)), null);
        // Maps project id to formula key. A project with no formula leaves formulakey null on its
        // account row.
        Map<String, String> formulaKeys = queryFormulaKeys(declareType);
        // Both tables are matched on org plus exact start and end dates, so a rerun for the same
        // period replaces earlier rows instead of adding to them.
        QFilter[] period = {new QFilter("org", "=", orgId), new QFilter("skssqq", "=", start), new QFilter("skssqz", "=", end)};
        // Deleting only after the engine has returned means an engine failure leaves the previous
        // rows in place.
        DeleteServiceHelper.delete(MAIN_ACCOUNT, period);
        DeleteServiceHelper.delete(MAIN_DETAIL, period);
        List<DynamicObject> accounts = new ArrayList<>(results.size());
        List<DynamicObject> details = new ArrayList<>();
        // Each result becomes one account row, and each of its detail DTOs becomes one detail row.
        // The detail list must not be null.
        for (RuleFetchDto result : results) {
            DynamicObject account = newRow(MAIN_ACCOUNT, orgId, start, end, result.getSerialno(), result.getFetchamount());
            account.set("formulakey", formulaKeys.get(result.getAccessprojectid()));
            account.set("accessprojectid", result.getAccessprojectid());
            accounts.add(account);
            for (RuleFetchDetailDto dto : result.getRuleFetchDetailDtoList()) {
                DynamicObject detail = newRow(MAIN_DETAIL, orgId, start, end, dto.getSerialno(), dto.getFetchamount());
                detail.set("absolute", dto.getAbsolute());
                detail.set("bizname", dto.getBizname());
                detail.set("table", dto.getTable());
                detail.set("amountfield", dto.getAmountfield());
                detail.set("datadirection", dto.getDatadirection());
                detail.set("filtercondition", dto.getFiltercondition());
                detail.set("ruleid", dto.getRuleid());
                details.add(detail);
            }
        }
        SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        return accounts;
    }

    /**
     * 启用的取数规则：本组织私有规则及共享方案分配给本组织的规则，会计准则相同且申报类型包含 declareType
     */
    private static List<DynamicObject> queryAccessConfigs(Long orgId, String declareType) {
        // With no tax-main record, standard stays null and still goes into both the plan filter
        // and the rule filter.
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "accountingstandards.id",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        Long standard = taxMain == null ? null : taxMain.getLong("accountingstandards.id");
        // A sharing plan applies when one of its org entries is this org and its standard matches.
        // The id of every rule on such a plan is collected.
        QFilter planFilter = new QFilter("orgentity.org", "=", orgId).and(new QFilter("accountstandard", "=", standard));
        List<Long> sharedIds = new ArrayList<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load("tcvvt_sharingplan", "id,ruleentity.rule", new QFilter[]{planFilter})) {
            plan.getDynamicObjectCollection("ruleentity").forEach(row -> sharedIds.add(row.getLong("rule.id")));
        }
        QFilter ruleFilter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("accountstandard", "=", standard));
        // Private rules must belong to this org, while shared rules are matched only by the ids
        // taken from the plans.
        List<DynamicObject> configs = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TcvvtEntityConstant.TCVVT_ACCESSCONFIG, "id",
                new QFilter[]{ruleFilter, new QFilter("org", "=", orgId), new QFilter("ruletype", "=", "private")})));
        // Skips the second load when no plan applies, so no empty "in" filter is built.
        if (!sharedIds.isEmpty()) {
            configs.addAll(Arrays.asList(BusinessDataServiceHelper.load(TcvvtEntityConstant.TCVVT_ACCESSCONFIG, "id",
                    new QFilter[]{ruleFilter, new QFilter("id", "in", sharedIds)})));
        }
        // declaretype is compared as a comma-separated list with commas on both sides, so only
        // whole entries match. For "a,bc", declareType "bc" is kept but "b" is dropped.
        configs.removeIf(config -> !("," + config.getString("declaretype") + ",").contains("," + declareType + ","));
        return configs;
    }

    /**
     * 申报类型的取数公式：项目 id（公式名称）到公式 key，读 bdtaxr_formula_edit（与 TcvvtMainPlugin 相同；DeclareRuleFetchTask 以同一约定读 tpo_formula_edit）
     */
    private static Map<String, String> queryFormulaKeys(String declareType) {
        Map<String, String> formulaKeys = new HashMap<>();
        // Only type "1" formulas of this tax type whose expression starts with "{P" count. When a
        // formula name repeats, the last key read wins.
        QueryServiceHelper.query("bdtaxr_formula_edit", "formulaname,formulakey", new QFilter[]{new QFilter("taxtype", "=", declareType),
                new QFilter("formula", "like", "{P%"), new QFilter("formulatype", "=", "1")})
                .forEach(row -> formulaKeys.put(row.getString("formulaname"), row.getString("formulakey")));
        return formulaKeys;
    }

    /**
     * Builds a new, unsaved row of the given entity and fills the org, period, serial number and
     * amount that account and detail rows share.
     */
    private static DynamicObject newRow(String entity, Long orgId, Date start, Date end, String serialno, BigDecimal fetchamount) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("org", orgId);
        row.set("skssqq", start);
        row.set("skssqz", end);
        row.set("serialno", serialno);
        row.set("fetchamount", fetchamount);
        return row;
    }
}
