/*
 * Validates 重点税源 sharing plans with one validator that checks each plan in the batch and attaches
 * every error to that plan. A plan needs rule and org rows; when rule values are loaded objects,
 * each must carry a number, be enabled and be of type public, with no test for rules sharing an
 * access project and no branch for plain rule ids. Orgs must have numbers, be distinct, be enabled
 * tax-paying orgs in bastax_taxorg, pass a category lookup cached per org, and appear in no other
 * plan of the batch and no saved tcvvt_tax_sharingplan. Most check groups end the plan's checks
 * with continue once they report.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 重点税源共享方案校验
 */
public class SharngPlanTaxOp extends AbstractOperationServicePlugIn {

    /**
     * Registers an anonymous validator; its validate method walks the operation's entities and
     * attaches each message to the entity passed to addErrorMessage.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Caches, per org id, the string form of the first category entry's enable value. It
        // outlives each validate call, so an org already cached is not looked up again for later
        // plans; its cached value still reports them.
        Map<Long, String> isTaxMap = new HashMap<>();
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
                    // Missing rule or org rows end this plan's checks, so the later steps can read
                    // rows and first elements safely from non-empty entries.
                    if (rules.isEmpty()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享规则范围”。", "SharngPlanTaxOp_0", "taxc-tcvvt", new Object[0]));
                        continue;
                    }
                    if (orgs.isEmpty()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享组织范围”。", "SharngPlanTaxOp_1", "taxc-tcvvt", new Object[0]));
                        continue;
                    }

                    // rule为DynamicObject型时
                    if (!rules.isEmpty() && rules.get(0).get("rule") instanceof DynamicObject) {
                        // Runs only when the first rule value is a loaded object; any other value
                        // type skips every rule check. Each null or numberless rule adds its own
                        // message, and continue after the loop keeps the field reads below off
                        // null rules.
                        boolean isHasBlankRuleNumber = false;
                        for (DynamicObject rule : rules) {
                            if (rule.get("rule") != null && !StringUtil.isEmpty(((DynamicObject) rule.get("rule")).getString("number"))) {
                                continue;
                            }
                            isHasBlankRuleNumber = true;
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“共享规则编码”。", "SharngPlanTaxOp_3", "taxc-tcvvt", new Object[0]));
                        }
                        if (isHasBlankRuleNumber) {
                            continue;
                        }
                        // 共享规则须已启用且为可分配规则
                        rules.forEach(item -> {
                            // Both tests run per row without continue, so one rule can add two
                            // messages and the org checks still follow.
                            if (!StringUtil.equalsIgnoreCase(item.getString("rule.enable"), "1")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用", "SharngPlanTaxOp_4", "taxc-tcvvt", new Object[0]));
                            }
                            if (!StringUtil.equalsIgnoreCase(item.getString("rule.ruletype"), "public")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharngPlanTaxOp_5", "taxc-tcvvt", new Object[0]));
                            }
                        });
                    }

                    // org为DynamicObject型时
                    if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                        // 组织编码不能为空
                        boolean isHasBlankOrgNumber = false;
                        // Each null or numberless org adds a message; continue after the loop
                        // keeps null orgs from the org.id reads below.
                        for (DynamicObject org : orgs) {
                            if (org.get("org") != null && !StringUtil.isEmpty(((DynamicObject) org.get("org")).getString("number"))) {
                                continue;
                            }
                            isHasBlankOrgNumber = true;
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“组织编码”。", "SharngPlanTaxOp_6", "taxc-tcvvt", new Object[0]));
                        }
                        if (isHasBlankOrgNumber) {
                            continue;
                        }
                        // 组织不重复
                        Set<Long> orgSet = orgs.stream().map(item -> item.getLong("org.id")).collect(Collectors.toSet());
                        // Ids 3, 4, 3 collapse to {3, 4}; while walking rows, remove fails only
                        // for the second 3, so only its number is reported.
                        if (orgs.size() > orgSet.size()) {
                            StringBuilder info = new StringBuilder();
                            orgs.forEach(item -> {
                                if (!orgSet.remove(item.getLong("org.id"))) {
                                    info.append(item.getString("org.number")).append(" ");
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s存在重复的共享组织。", "SharngPlanTaxOp_7", "taxc-tcvvt", new Object[0]), info));
                            continue;
                        }

                        // 查询禁用或非纳税主体的组织
                        List<Long> orgsList = orgs.stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
                        // The OR of the status and istaxpayer filters, combined with the id list,
                        // returns chosen orgs whose status or istaxpayer is not "1"; any row ends
                        // this plan's checks with all their numbers.
                        QFilter statusQ = new QFilter("status", "!=", "1");
                        QFilter istaxpayerQ = new QFilter("istaxpayer", "!=", "1");
                        QFilter idQ = new QFilter("id", "in", orgsList.toArray());
                        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "org.number,org.name", new QFilter[]{statusQ.or(istaxpayerQ), idQ});
                        // 纳税主体必须为可用状态并且为纳税主体
                        if (!collection.isEmpty()) {
                            StringBuilder info = new StringBuilder();
                            collection.stream().forEach(item -> info.append(item.getString("org.number")).append(" "));
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织非“可用”状态或者非“纳税主体”。", "SharngPlanTaxOp_8", "taxc-tcvvt", new Object[0]), info));
                            continue;
                        }
                        // 纳税组织类型必须为重点税源
                        for (Long orgId : orgsList) {
                            // Only uncached orgs are looked up; a cached org is reported from its
                            // cached value. The enable value is compared and cached as text, so
                            // only the exact string false adds the message; with no category or
                            // no entries nothing is cached and the org is looked up again later.
                            if (isTaxMap.get(orgId) == null) {
                                DynamicObject zdsyCategory = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgId(String.valueOf(orgId));
                                if (!ObjectUtils.isEmpty(zdsyCategory) && !ObjectUtils.isEmpty(zdsyCategory.getDynamicObjectCollection("categoryentryentity"))) {
                                    DynamicObject categoryEntry = zdsyCategory.getDynamicObjectCollection("categoryentryentity").get(0);
                                    if (categoryEntry.get("enable").toString().equals("false")) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为重点税源：", "SharngPlanTaxOp_9", "taxc-tcvvt", new Object[0]));
                                    }
                                    isTaxMap.put(orgId, categoryEntry.get("enable").toString());
                                }
                            } else {
                                if ("false".equals(isTaxMap.get(orgId))) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为重点税源：", "SharngPlanTaxOp_9", "taxc-tcvvt", new Object[0]));
                                }
                            }
                        }
                        // 组织不能已配置其他共享方案
                        List<Long> otherOrgList = new ArrayList<>();
                        // Gathers org ids from every other plan in the batch, told apart by a
                        // different id string, so plans saved together are checked against each
                        // other.
                        Arrays.stream(dataEntities).forEach(item -> {
                            DynamicObject otherPlan = item.getDataEntity();
                            if (!StringUtil.equalsIgnoreCase(otherPlan.getString("id"), currentObj.getString("id"))) {
                                DynamicObjectCollection otherPlanOrgs = otherPlan.getDynamicObjectCollection("orgentity");
                                otherOrgList.addAll(otherPlanOrgs.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList()));
                            }
                        });
                        // If the batch shows no overlap, other saved tcvvt_tax_sharingplan rows
                        // holding any selected org are queried and their org ids added to the same
                        // list.
                        List<Long> intersection = (List<Long>) CollectionUtils.intersection(otherOrgList, orgsList);
                        if (intersection.isEmpty()) {
                            QFilter planQ = new QFilter("id", "!=", currentObj.get("id"));
                            QFilter orgQ = new QFilter("orgentity.org", "in", orgsList);
                            DynamicObjectCollection savedPlanOrgs = QueryServiceHelper.query("tcvvt_tax_sharingplan", "orgentity.org.id", new QFilter[]{planQ, orgQ});
                            savedPlanOrgs.stream().forEach(row -> intersection.add(row.getLong("orgentity.org.id")));
                        }
                        if (!intersection.isEmpty()) {
                            StringBuilder error = new StringBuilder();
                            // Every selected org whose id is in the overlap adds its number to one
                            // combined message, the plan's final check.
                            orgs.stream().forEach(item -> {
                                if (intersection.contains(item.getLong("org.id"))) {
                                    error.append(item.getString("org.number")).append(" ");
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案。", "SharngPlanTaxOp_10", "taxc-tcvvt", new Object[0]), error));
                        }
                    }
                }
            }
        });
    }
}
