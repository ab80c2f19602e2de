/*
 * Validates sharing-plan records in an operation, one plan at a time, before the operation goes
 * ahead. onPreparePropertys adds createorg to the loaded fields so the validator can read it and
 * fill it in with the root org when it is empty. For each plan the validator requires rule and
 * organization rows. It then rejects rules of one access project whose declare types overlap, and
 * checks each rule's enable flag, rule type and accounting standard. Organization checks run as a
 * chain in which each stage runs only when the earlier stage found nothing: blank numbers,
 * duplicates, tax-org status, tax main data, and overlap with other plans. Every failure is
 * reported through addErrorMessage on that plan.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Adds one validator that checks rule rows and organization rows of every plan in the batch.
 */
public class SharingPlanOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project key passed to every ResManager.loadKDString call, so all messages resolve
     * from the same resource group.
     */
    private static final String systemType = "taxc-tcvvt";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // createorg is read and possibly set in the validator below, so it has to be loaded with
        // the data entities.
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator reads dataEntities, the whole batch, which the overlap check
        // further down also uses to compare plans against each other.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The label lets the id-based duplicate check end all checks for the current plan
                // at once.
                planLoop:
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    // The plan's accounting standard id is reused by the per-rule match check and
                    // by the tctb_tax_main and tcvvt_sharingplan queries.
                    Long accountstandardId = currentObj.getLong("accountstandard.id");
                    DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
                    // A plan without a creating org gets the root org, loaded as a bos_org object,
                    // before any check can fail.
                    if(StringUtil.isEmpty(currentObj.getString("createorg"))) {
                        DynamicObject rootOrg = BusinessDataServiceHelper.loadSingle(OrgUnitServiceHelper.getRootOrgId(), "bos_org");
                        currentObj.set("createorg", rootOrg);
                    }
                    // 共享规则范围非空校验
                    if (rules.isEmpty()) {
                        // Only one of the empty-rules and empty-orgs errors is reported, and when
                        // either applies no further check runs for this plan.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享规则范围”。", "SharingPlanOp_0", systemType, new Object[0]));
                    } else if (orgs.isEmpty()) {
                        // 共享组织范围非空校验
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享组织范围”。", "SharingPlanOp_1", systemType, new Object[0]));
                    } else {
                        // The type of the first row's rule value picks the path: a Long means only
                        // ids are present, so rule details must be queried, while a DynamicObject
                        // already carries them.
                        if (!rules.isEmpty() && rules.get(0).get("rule") instanceof Long) {
                            // 规则字段为id时，查询取数规则校验同一取数项目下的声明类型是否重复
                            List<Long> ruleIds = rules.stream().map(item -> item.getLong("rule")).collect(Collectors.toList());
                            QFilter qFilter = new QFilter("id", "in", ruleIds);
                            // Only the access project id, rule number and declare type are needed
                            // to detect overlaps.
                            DynamicObjectCollection collection = QueryServiceHelper.query("tcvvt_accessconfig", "id,number,accessproject.id,declaretype", new QFilter[]{qFilter});
                            Set<Long> accessProjectIds = collection.stream().map(item -> item.getLong("accessproject.id")).collect(Collectors.toSet());
                            // Example: three rules under projects 5, 5 and 7 give a set of size 2
                            // < 3. Removing ids in order succeeds for the first 5 and for 7, fails
                            // for the second 5, and so starts the group check for project 5.
                            if (rules.size() > accessProjectIds.size()) {
                                for (DynamicObject project : collection) {
                                    // 取数项目重复时
                                    if (!accessProjectIds.remove(project.getLong("accessproject.id"))) {
                                        // 同一取数项目下取数规则集合
                                        List<DynamicObject> sameProjectRules =
                                                collection.stream().filter(candidate -> candidate.getLong("accessproject.id") == project.getLong("accessproject.id")).collect(Collectors.toList());
                                            // 同一取数项目下声明类型相同
                                            for (DynamicObject rule : sameProjectRules) {
                                                // Declare types are stored as a comma-separated
                                                // string, and each non-empty type is checked on its
                                                // own.
                                                if(StringUtils.isNotEmpty(rule.getString("declaretype"))) {
                                                    for(String type: rule.getString("declaretype").split(",")) {
                                                        if(StringUtils.isNotEmpty(type)) {
                                                            // Example: R1 has "A,B" and R2 has "B" under one
                                                            // project. Type A matches only R1, but type B
                                                            // matches both, giving "R1，R2" in the message.
                                                            List<String> ruleNumbers = sameProjectRules.stream()
                                                                    .filter(v -> v.getString("declaretype").contains(type))
                                                                    .map(v -> v.getString("number")).collect(Collectors.toList());
                                                            if(ruleNumbers.size() > 1) {
                                                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%s。", "SharingPlanOp_2", systemType, new Object[0]),
                                                                        ruleNumbers.stream().collect(Collectors.joining("，"))));
                                                                // This ends the checks of this plan only; later
                                                                // plans of the batch still get theirs. The
                                                                // DynamicObject branch below uses continue entryLoop
                                                                // instead.
                                                                continue planLoop;
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                    }
                                }
                            }
                        }
                        // Object path: rule details come from the loaded rule objects, so no query
                        // is needed.
                        if (!rules.isEmpty() && rules.get(0).get("rule") instanceof DynamicObject) {
                            boolean isHasBlankRuleNumber = false;
                            for (DynamicObject rule : rules) {
                                // 共享范围表体中规则编码为空
                                if (rule.get("rule") == null || StringUtil.isEmpty(((DynamicObject) rule.get("rule")).getString("number"))) {
                                    // Every blank row adds its own message, so two blank rows give
                                    // two identical errors.
                                    isHasBlankRuleNumber = true;
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“共享规则编码”。", "SharingPlanOp_3", systemType, new Object[0]));
                                }
                            }
                            // 规则编码为空时跳过该方案的后续校验
                            if (isHasBlankRuleNumber) {
                                // This continue belongs to the outer plan loop, so a plan with
                                // blank rule numbers skips the grouping, the per-rule checks and
                                // all organization checks.
                                continue;
                            }
                            // 根据 取数项目id 对取数规则进行分组
                            Map<Long, List<DynamicObject>> rulesByProject = rules.stream().filter(item -> null != item.getDynamicObject("rule"))
                                    .collect(Collectors.groupingBy(r -> r.getDynamicObject("rule").getLong("accessproject.id"),
                                            Collectors.toList()));
                            // Rules are grouped by access project id, and only groups with more
                            // than one rule can overlap.
                            entryLoop:
                            for (Map.Entry<Long, List<DynamicObject>> entry : rulesByProject.entrySet()) {
                                List<DynamicObject> projectRules = entry.getValue();
                                if (projectRules.size() > 1) {
                                    for (DynamicObject rule : projectRules) {
                                        if (StringUtils.isNotEmpty(rule.getString("rule.declaretype"))) {
                                            for (String type : rule.getString("rule.declaretype").split(",")) {
                                                if (org.apache.commons.lang3.StringUtils.isNotEmpty(type)) {
                                                    // The same overlap test as the id path, read through
                                                    // rule.declaretype and rule.number. The first clash
                                                    // in a group reports once, then moves on to the next
                                                    // project group.
                                                    List<String> ruleNumbers = projectRules.stream()
                                                            .filter(v -> v.getString("rule.declaretype").contains(type))
                                                            .map(v -> v.getString("rule.number")).collect(Collectors.toList());
                                                    if (ruleNumbers.size() > 1) {
                                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%s。", "SharingPlanOp_2", systemType, new Object[0]),
                                                                ruleNumbers.stream().collect(Collectors.joining("，"))));
                                                        // Unlike the id path, the plan's remaining checks
                                                        // still run after a clash.
                                                        continue entryLoop;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs for every rule row, so one rule can produce up to three
                            // messages and several rules repeat the same text.
                            rules.forEach(item -> {
                                // 规则是否启用
                                if (!StringUtil.equalsIgnoreCase(item.getString("rule.enable"), "1")) {
                                    // Only an enable value of "1", compared case-insensitively,
                                    // counts as enabled.
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用", "SharingPlanOp_4", systemType, new Object[0]));
                                }
                                // 规则类型是否可分配
                                if (!StringUtil.equalsIgnoreCase(item.getString("rule.ruletype"), "public")) {
                                    // Only rules whose ruletype is "public" may be shared.
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharingPlanOp_5", systemType, new Object[0]));
                                }
                                // 会计准则或制度匹配
                                if (!accountstandardId.equals(item.getDynamicObject("rule").getLong("accountstandard.id"))) {
                                    // The rule's accounting standard id must equal the plan's,
                                    // compared with Long.equals.
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("会计准则或制度不匹配。", "SharingPlanOp_6", systemType, new Object[0]));
                                }
                            });
                        }
                        // As with rules, organization checks apply only when the first org value
                        // is a loaded object.
                        if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                            boolean isHasBlankOrgNumber = false;
                            for (DynamicObject org : orgs) {
                                // 共享组织范围表体组织编码校验为空
                                if (org.get("org") == null || StringUtil.isEmpty(((DynamicObject) org.get("org")).getString("number"))) {
                                    // A blank org number stops every later organization check for
                                    // this plan.
                                    isHasBlankOrgNumber = true;
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“组织编码”。", "SharingPlanOp_7", systemType, new Object[0]));
                                }
                            }
                            // 共享范围组织编码非空
                            if (!isHasBlankOrgNumber) {
                                // 共享范围组织编码重复验证
                                Set<Long> orgSet = orgs.stream().map(item -> item.getLong("org.id")).collect(Collectors.toSet());
                                // Example: org ids 10, 20 and 10 give a set of size 2 < 3. Removal
                                // fails only for the second 10, so that row's number is appended,
                                // once for each extra occurrence.
                                if (orgs.size() > orgSet.size()) {
                                    StringBuilder info = new StringBuilder();
                                    orgs.forEach(item -> {
                                        // 当前存在重复的共享范围表体
                                        if (!orgSet.remove(item.getLong("org.id"))) {
                                            // Numbers are separated by spaces and the message
                                            // lists them as one string.
                                            info.append(item.getString("org.number")).append(" ");
                                        }
                                    });
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s存在重复的共享组织。", "SharingPlanOp_8", systemType, new Object[0]), info));
                                } else {
                                    //判断是否是纳税主体 按照组织id去基础信息查询 工商登陆状态不为登记 或者 是否纳税主体不为是的组织
                                    List<Long> orgsList = orgs.stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
                                    // With the OR at the query, a tax org matches when status is
                                    // not "1" or istaxpayer is not "1", and only among the plan's
                                    // org ids.
                                    QFilter statusQ = new QFilter("status", QCP.not_equals,"1");
                                    QFilter istaxpayerQ = new QFilter("istaxpayer", QCP.not_equals,"1");
                                    QFilter idQ = new QFilter("id", QCP.in,orgsList.toArray());
                                    // The filters in the array are combined with AND, so the OR
                                    // pair is narrowed by idQ.
                                    DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "org.number,org.name", new QFilter[]{statusQ.or(istaxpayerQ), idQ});
                                    if(!collection.isEmpty()) {
                                        StringBuilder info = new StringBuilder();
                                        collection.stream().forEach(item -> {
                                            info.append(item.getString("org.number")).append(" ");
                                        });
                                        // All offending orgs are named in one message, and the
                                        // later tax-main and overlap checks are skipped.
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织禁用或者不是纳税主体。", "SharingPlanOp_9", systemType, new Object[0]),
                                                info));
                                    } else {
                                        //判断组织是否在纳税主体存在 会计准则和制度是否是当前的规则
                                        QFilter orgQ = new QFilter("orgid", QCP.in, orgsList.toArray());
                                        // Finds tax main rows whose accounting standard differs
                                        // from the plan's, limited to the plan's orgs and to
                                        // taxationsys id 1.
                                        QFilter accountingstandardsQ = new QFilter("accountingstandards", QCP.not_equals, accountstandardId);
                                        QFilter taxationsysQ = new QFilter("taxationsys.id", QCP.equals, 1L);
                                        // 纳税主体状态需为已审核
                                        List<DynamicObject> taxMainInfos = TcvvtTaxOrgCommonBusiness.queryTaxMainInfoByOrgIds(orgsList);
                                        StringBuilder message = new StringBuilder();
                                        boolean isAllAudited = true;
                                        for (DynamicObject taxMainInfo : taxMainInfos) {
                                            // 纳税主体状态
                                            String billStatus = taxMainInfo.getString("billstatus");
                                            String orgNumber = taxMainInfo.getString("taxorg.org.number");
                                            if (!"C".equalsIgnoreCase(billStatus)) {
                                                message.append(orgNumber).append(" ");
                                                isAllAudited = false;
                                            }
                                        }
                                        // This error does not stop the next step, so the
                                        // accounting-standard query still runs and can add a
                                        // second message.
                                        if (!isAllAudited) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：纳税主体非已审核状态。", "SharingPlanOp_12", systemType, new Object[0]), message));
                                        }
                                        // Any row returned means a plan org has a mismatching
                                        // standard, and the overlap check is skipped.
                                        DynamicObjectCollection taxmain = QueryServiceHelper.query("tctb_tax_main", "orgid.number,orgid.name", new QFilter[]{orgQ, accountingstandardsQ,taxationsysQ});
                                        if (!taxmain.isEmpty()) {
                                            StringBuilder info = new StringBuilder();
                                            taxmain.stream().forEach(item -> {
                                                info.append(item.getString("orgid.number")).append(" ");
                                            });
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：会计准则或制度不匹配。", "SharingPlanOp_10", systemType, new Object[0]),
                                                    info));
                                        } else {
                                            // 判断共享范围组织是否在所有方案中 共享范围组织的会计准则和制度
                                            List<Long> otherOrgList = new ArrayList<>();
                                            // 获取其他方案数据
                                            Arrays.stream(dataEntities).forEach(item -> {
                                                // Other plans in the same batch are identified by
                                                // comparing id strings; every plan with a different
                                                // id adds its org ids.
                                                DynamicObject otherPlan = item.getDataEntity();
                                                if(!StringUtil.equalsIgnoreCase(otherPlan.getString("id"), currentObj.getString("id"))) {
                                                    DynamicObjectCollection otherPlanOrgs = otherPlan.getDynamicObjectCollection("orgentity");
                                                    otherOrgList.addAll(otherPlanOrgs.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList()));
                                                }
                                            });
                                            // Org ids that appear both in this plan and in another
                                            // plan of the batch.
                                            List<Long> intersection = (List<Long>) CollectionUtils.intersection(otherOrgList, orgsList);
                                            // Stored plans are queried only when the batch itself
                                            // has no overlap, so a batch overlap is reported
                                            // without a database lookup.
                                            if(intersection.isEmpty()) {
                                                // 与其他方案非重复时，保存的方案组织是否已存在其他方案中
                                                QFilter idFilter = new QFilter("id", QCP.not_equals, currentObj.get("id"));
                                                // Looks for saved plans other than this one that
                                                // contain any of these orgs and share this plan's
                                                // accounting standard.
                                                QFilter planOrgQ = new QFilter("orgentity.org", QCP.in, orgsList);
                                                QFilter accountstandardQ = new QFilter("accountstandard", QCP.equals,
                                                        accountstandardId);
                                                DynamicObjectCollection savedPlanOrgs = QueryServiceHelper
                                                        .query("tcvvt_sharingplan", "id,orgentity.org.id", new QFilter[] {idFilter, planOrgQ, accountstandardQ});
                                                // Each matching saved org id is added to the
                                                // intersection list, so the single error below
                                                // covers both sources.
                                                savedPlanOrgs.stream().forEach(row -> {
                                                    intersection.add(row.getLong("orgentity.org.id"));
                                                });
                                            }
                                            if(!intersection.isEmpty()) {
                                                StringBuilder error = new StringBuilder();
                                                // The message names the plan's own rows whose org id
                                                // is in the overlap, in row order.
                                                orgs.stream().forEach(item -> {
                                                    if(intersection.contains(item.getLong("org.id"))) {
                                                        error.append(item.getString("org.number")).append(" ");
                                                    }
                                                });
                                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案。", "SharingPlanOp_11", systemType, new Object[0]),
                                                        error));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
