/*
 * Validates 千户集团 sharing plans with one validator that checks each plan in the batch and attaches
 * every error to that plan. A plan needs rule rows and org rows. Rules are checked for repeated
 * access projects, either by querying tcvvt_qh_accessconfig when the rule value is a plain id, or
 * from the loaded rule object, which must also carry a number, be enabled and be of type public.
 * Orgs must have numbers, be distinct, be enabled tax-paying orgs in bastax_taxorg, pass a cached
 * category lookup, and appear in no other plan of the batch and no saved tcvvt_qhjt_sharingplan.
 * Most check groups end the plan's checks with continue once they report.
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
 * 千户集团共享方案校验
 */
public class SharngPlanQhOp extends AbstractOperationServicePlugIn {

    /**
     * Registers an anonymous validator whose validate method walks the operation's entities; each
     * addErrorMessage call attaches a message to the entity it is given.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Caches, per org id, the enable flag of the org's first category entry. It is created
        // here rather than inside validate, so its entries persist across every plan checked by
        // this validator, and an org already in it is not looked up again; a cached false flag
        // still reports it.
        Map<Long,Boolean> isQhMap=new HashMap<>();
        e.getValidators().add(new AbstractValidator(){

            @Override
            public void validate() {
                // Each data entity is one plan; the rule, org and batch checks below all read from
                // its two entry collections.
                for (ExtendedDataEntity dataEntity :this.getDataEntities() ) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    DynamicObjectCollection rules =
                            currentObj.getDynamicObjectCollection("ruleentity");
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
                    // Empty rule or org entries end this plan's checks at once, so later steps can
                    // read rows and first elements without an empty test.
                    if (rules.isEmpty()) {
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("请选择“共享规则范围”。", "SharngPlanQhOp_0", "taxc-tcvvt", new Object[0]));
                        continue;
                    }
                    if (orgs.isEmpty()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“共享组织范围”。", "SharngPlanQhOp_1", "taxc-tcvvt", new Object[0]));
                        continue;
                    }

                    // rule为Long型(取数规则id)时,按tcvvt_qh_accessconfig查询取数项目
                    if (!rules.isEmpty() && rules.get(0).get("rule") instanceof Long) {
                        // 取数项目相同
                        List<Long> ruleIds=rules.stream().map(item-> item.getLong("rule")).collect(Collectors.toList());
                        // Only the first row's value type chose this branch, so every rule value
                        // is read as a Long id and looked up to find its access project.
                        QFilter qFilter=new QFilter("id","in",ruleIds);
                        DynamicObjectCollection collection= QueryServiceHelper.query("tcvvt_qh_accessconfig","id,number,accessproject.id",new QFilter[]{qFilter});
                        // Distinct access project ids; fewer ids than rules means at least two
                        // rules share a project. Example: projects 7, 7, 9 give {7, 9}, and 2 < 3.
                        Set<Long> accessProjectIds=collection.stream().map(item->item.getLong("accessproject.id")).collect(Collectors.toSet());
                        if(rules.size()>accessProjectIds.size()){
                            StringBuilder info=new StringBuilder();
                            collection.forEach(item->{
                                // Set.remove returns true the first time an id is met and false
                                // after, so only the second and later rules on a project are
                                // listed; with 7, 7, 9 only the second 7's rule number is
                                // appended.
                                if(!accessProjectIds.remove(item.getLong("accessproject.id"))){
                                    info.append(item.getString("number")).append(" ");
                                }
                            });
                            // Numbers are joined with trailing spaces into %1$s; continue skips
                            // the org checks for this plan.
                            this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "SharngPlanQhOp_2", "taxc-tcvvt", new Object[0]),info));
                            continue;
                        }
                    }

                    // rule为DynamicObject型时
                    if (!rules.isEmpty() && rules.get(0).get("rule") instanceof DynamicObject) {
                        // 共享规则编码不能为空
                        boolean isHasBlankRuleNumber = false;
                        // Every row whose rule is null or has an empty number adds its own
                        // message. Continue after the loop matters because the steps below call
                        // getDynamicObject("rule") without a null test.
                        for (DynamicObject rule : rules) {
                            if (rule.get("rule") != null && !StringUtil.isEmpty(((DynamicObject) rule.get("rule")).getString("number"))) {
                                continue;
                            }
                            isHasBlankRuleNumber = true;
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“共享规则编码”。", "SharngPlanQhOp_3", "taxc-tcvvt", new Object[0]));
                        }
                        if (isHasBlankRuleNumber) {
                            continue;
                        }

                        // 取数项目相同
                        Set<Long> accessProjectIds = rules.stream().filter(item -> null != item.getDynamicObject("rule")).map(item -> item.getDynamicObject("rule").getLong("accessproject.id")).collect(Collectors.toSet());
                        // Same duplicate test as the id branch, but the access project id comes
                        // from the loaded rule object instead of a query.
                        if (rules.size() > accessProjectIds.size()) {
                            StringBuilder info = new StringBuilder();
                            rules.forEach(item -> {
                                // Rows are walked in entry order, so the rule number of each
                                // repeat after the first is listed.
                                if (!accessProjectIds.remove(item.getDynamicObject("rule").getLong("accessproject.id"))) {
                                    info.append(item.getString("rule.number")).append(" ");
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "SharngPlanQhOp_2", "taxc-tcvvt", new Object[0]), info));
                            continue;
                        }

                        // 共享规则须已启用且为可分配规则
                        rules.forEach(item -> {
                            // These two tests have no continue: a rule that is both disabled and
                            // not public adds two messages, and the org checks still run.
                            if (!StringUtil.equalsIgnoreCase(item.getString("rule.enable"), "1")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用", "SharngPlanQhOp_4", "taxc-tcvvt", new Object[0]));
                            }
                            if (!StringUtil.equalsIgnoreCase(item.getString("rule.ruletype"), "public")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "SharngPlanQhOp_5", "taxc-tcvvt", new Object[0]));
                            }
                        });
                    }

                    // org为DynamicObject型时
                    if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                        // 组织编码不能为空
                        boolean isHasBlankOrgNumber = false;
                        // Same blank-number pass as for rules; continue after it keeps null orgs
                        // away from the org.id reads below.
                        for (DynamicObject org : orgs) {
                            if (org.get("org") != null && !StringUtil.isEmpty(((DynamicObject) org.get("org")).getString("number"))) {
                                continue;
                            }
                            isHasBlankOrgNumber = true;
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“组织编码”。", "SharngPlanQhOp_6", "taxc-tcvvt", new Object[0]));
                        }
                        if (isHasBlankOrgNumber) {
                            continue;
                        }
                        // 组织不重复
                        Set<Long> orgSet = orgs.stream().map(item -> item.getLong("org.id")).collect(Collectors.toSet());
                        // Repeated org ids are found the same way: ids 5, 5, 6 give {5, 6}, and
                        // only the second 5's number is reported.
                        if (orgs.size() > orgSet.size()) {
                            StringBuilder info = new StringBuilder();
                            orgs.forEach(item -> {
                                if (!orgSet.remove(item.getLong("org.id"))) {
                                    info.append(item.getString("org.number")).append(" ");
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s存在重复的共享组织。", "SharngPlanQhOp_7", "taxc-tcvvt", new Object[0]), info));
                            continue;
                        }

                        // 查询禁用或非纳税主体的组织
                        List<Long> orgsList = orgs.stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
                        // status not "1" OR istaxpayer not "1", combined with the id list, returns
                        // the chosen orgs that fail either flag; any returned row fails the plan
                        // and every returned org number is listed.
                        QFilter statusQ = new QFilter("status", "!=", "1");
                        QFilter istaxpayerQ = new QFilter("istaxpayer", "!=", "1");
                        QFilter idQ = new QFilter("id", "in", orgsList.toArray());
                        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "org.number,org.name", new QFilter[]{statusQ.or(istaxpayerQ), idQ});
                        // 纳税组织必须为可用并且为纳税主体
                        if (!collection.isEmpty()) {
                            StringBuilder info = new StringBuilder();
                            collection.stream().forEach(item -> info.append(item.getString("org.number")).append(" "));
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织禁用或者不是纳税主体。", "SharngPlanQhOp_8", "taxc-tcvvt", new Object[0]), info));
                            continue;
                        }
                        // 纳税组织类型必须为千户
                        for (Long orgId : orgsList) {
                            // Only orgs absent from the cache are looked up; a cached org with a
                            // false flag adds the message again. When a category with entries
                            // exists, a disabled first entry adds the message and its flag is then
                            // cached; with no category or no entries nothing is cached, so the org
                            // is looked up again on the next plan.
                            if (isQhMap.get(orgId) == null) {
                                DynamicObject qhjtCategory = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgId(String.valueOf(orgId));
                                if (!ObjectUtils.isEmpty(qhjtCategory) && !ObjectUtils.isEmpty(qhjtCategory.getDynamicObjectCollection("categoryentryentity"))) {
                                    DynamicObject categoryEntry = qhjtCategory.getDynamicObjectCollection("categoryentryentity").get(0);
                                    if (!categoryEntry.getBoolean("enable")) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为千户集团：", "SharngPlanQhOp_9", "taxc-tcvvt", new Object[0]));
                                    }
                                    isQhMap.put(orgId, categoryEntry.getBoolean("enable"));
                                }
                            } else {
                                if (Boolean.FALSE.equals(isQhMap.get(orgId))) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("组织必须为千户集团：", "SharngPlanQhOp_9", "taxc-tcvvt", new Object[0]));
                                }
                            }
                        }
                        // 组织不能已配置其他共享方案
                        List<Long> otherOrgList = new ArrayList<>();
                        // dataEntities is the validator's whole batch; org ids of every other plan
                        // in it, told apart by a different id string, are gathered so two plans
                        // saved together are checked against each other.
                        Arrays.stream(dataEntities).forEach(item -> {
                            DynamicObject otherPlan = item.getDataEntity();
                            if (!StringUtil.equalsIgnoreCase(otherPlan.getString("id"), currentObj.getString("id"))) {
                                DynamicObjectCollection otherPlanOrgs = otherPlan.getDynamicObjectCollection("orgentity");
                                otherOrgList.addAll(otherPlanOrgs.stream().map(row -> row.getLong("org.id")).collect(Collectors.toList()));
                            }
                        });
                        // Org ids common to both lists. Only when the batch shows no overlap are
                        // other saved tcvvt_qhjt_sharingplan rows holding any selected org queried
                        // and their org ids added to the same list.
                        List<Long> intersection = (List<Long>) CollectionUtils.intersection(otherOrgList, orgsList);
                        if (intersection.isEmpty()) {
                            QFilter planQ = new QFilter("id", "!=", currentObj.get("id"));
                            QFilter orgQ = new QFilter("orgentity.org", "in", orgsList);
                            DynamicObjectCollection savedPlanOrgs = QueryServiceHelper.query("tcvvt_qhjt_sharingplan", "orgentity.org.id", new QFilter[]{planQ, orgQ});
                            savedPlanOrgs.stream().forEach(row -> intersection.add(row.getLong("orgentity.org.id")));
                        }
                        if (!intersection.isEmpty()) {
                            StringBuilder error = new StringBuilder();
                            // Each selected org whose id is in the overlap adds its number to one
                            // combined message; this is the plan's last check.
                            orgs.stream().forEach(item -> {
                                if (intersection.contains(item.getLong("org.id"))) {
                                    error.append(item.getString("org.number")).append(" ");
                                }
                            });
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案。", "SharngPlanQhOp_10", "taxc-tcvvt", new Object[0]), error));
                        }
                    }
                }
            }
        });
    }
}
