/*
 * Backs a dialog that starts background collection of group-level subjects for chosen orgs and a
 * year. The org field's selection list and the binding step are handled by CollectionCommonMethod,
 * and the work happens when the sure operation runs. That handler reads the orgs, year and account
 * level and finds each org's top-level tdm_account numbers. When an account level is given, it
 * first deletes the org's existing tcvvt_clique_account rows for that year. It then starts one ISC
 * flow call per distinct number and reports the results on the parent view.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tcvvt.common.collection.CollectionCommonMethod;
import kd.taxc.tcvvt.common.helper.ISCDataCopyHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;

public class TcvvtCollectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Operate key of the Donothing operation that triggers the collection.
     */
    private static final String SURE = "sure";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so that beforeF7Select runs when the org field's selection list
        // opens.
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        CollectionCommonMethod.setAccountancyOrgView(evt, getView());
    }

    /**
     * 打开页面之前校验
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        CollectionCommonMethod.validatorAndSetOrg(getView(), getModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every other operation passes through untouched; only the Donothing operation with key
        // sure runs the collection.
        if (args.getSource() instanceof Donothing && SURE.equals(((Donothing) args.getSource()).getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            MulBasedataDynamicObjectCollection selectedOrgs = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
            // Each row of the multi-select org field holds the chosen org under fbasedataid.
            List<Long> orgids = selectedOrgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // year is the "yyyy" text of nd_dm. It is used in the flow parameters, in the account
            // filter and in the idMap key.
            String year = DateUtils.getFirstDateOfMonthStr(dataEntity.getDate("nd_dm"), "yyyy");
            // One params map serves every flow call. orgList and number are overwritten in place
            // before each call, while year and accountLevel stay fixed.
            Map<String, Object> params = new HashMap<>(2);
            String accountLevel = dataEntity.getString("accountlevel");
            // An empty account level is sent as 0. A non-empty one must be numeric text, because
            // it is parsed before the try block.
            if (ObjectUtils.isEmpty(accountLevel)) {
                params.put("accountLevel", 0);
            } else {
                params.put("accountLevel", Integer.parseInt(accountLevel));
            }

            params.put("year", year);
            try {
                if (EmptyCheckUtils.isNotEmpty(orgids)) {
                    // Only top-level subjects are read, in one query for all orgs, and they are
                    // grouped per org further down.
                    DynamicObjectCollection subjectList = this.queryParentSubject(orgids);
                    Map<String, List<Long>> idMap = new HashMap<>(orgids.size());
                    Map<Long, String> disableCollect = new HashMap<>(orgids.size());
                    if (EmptyCheckUtils.isNotEmpty(subjectList)) {
                        Map<Long, String> collectOrg = new HashMap<>(orgids.size());
                        // Existing accounts are read, and can be deleted, only when an account
                        // level was chosen; without one, idMap stays empty and each org goes
                        // straight to the flow calls.
                        if (EmptyCheckUtils.isNotEmpty(accountLevel)) {
                            DynamicObjectCollection groupAccounts = QueryServiceHelper.query("tcvvt_clique_account", "id,org,nd_dm,enable",
                                    new QFilter[]{new QFilter("org", "in", orgids), new QFilter("nd_dm", "=", year)}, "longnumber");
                            if (EmptyCheckUtils.isNotEmpty(groupAccounts)) {
                                // idMap keys join the org id with the nd_dm text, so org 101 with
                                // nd_dm text y gives "101y", which matches the orgid + year lookup
                                // below.
                                idMap = groupAccounts.stream().collect(Collectors.groupingBy(r -> r.getLong("org") + r.getString("nd_dm")))
                                    .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                                        v -> v.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
                                // Keyed by the org of each disabled account (enable "0"), so the
                                // check below stops at the org that has one.
                                disableCollect = groupAccounts.stream().filter(e -> StringUtils.equals("0", e.getString("enable")))
                                    .collect(Collectors.toMap(k -> k.getLong("org"), v -> v.getString("enable"), (k1, k2) -> k1));
                                // Org names are looked up only for the messages. If the lookup
                                // fails or returns nothing, collectOrg stays empty and a message
                                // shows null in place of the name.
                                TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgids);
                                if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(
                                    TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
                                    List<DynamicObject> data = taxResult.getData();
                                    if (EmptyCheckUtils.isNotEmpty(data)) {
                                        collectOrg = data.stream().collect(Collectors.toMap(k -> k.getLong("org.id"),
                                            v -> v.getString("org.name"), (k1, k2) -> k1));
                                    }
                                }
                            }
                        }
                        // Grouping uses a HashMap, so the order in which orgs are processed is not
                        // defined, and neither is which orgs finish before a stop.
                        Map<Long, List<DynamicObject>> orgmap = subjectList.stream()
                            .collect(Collectors.groupingBy(r -> r.getLong("org"), Collectors.toList()));
                        for (Map.Entry<Long, List<DynamicObject>> entry : orgmap.entrySet()) {
                            Long orgid = entry.getKey();
                            if (EmptyCheckUtils.isNotEmpty(accountLevel) && EmptyCheckUtils.isNotEmpty(idMap)) {
                                // An org with a disabled account stops the run before its own
                                // delete, and the message names it. Orgs handled earlier keep their
                                // deletions and their already started tasks.
                                if (disableCollect.containsKey(orgid)) {
                                    this.getView().getParentView().showErrorNotification(String.format(
                                        ResManager.loadKDString("“%1$s”的科目为禁用状态，请修改。",
                                            "TcvvtCollectPlugin_0", "taxc-tcvvt", new Object[0]), collectOrg.get(orgid)));
                                    return;
                                }
                                // An org with no accounts of the year has nothing to delete.
                                OperationResult result = !idMap.containsKey(orgid + year) ? null : OperationServiceHelper.executeOperate("delete",
                                    "tcvvt_clique_account", idMap.get(orgid + year).toArray(new Long[0]), OperateOption.create());
                                // A failed delete ends the run with a message naming the org and
                                // year. A null result, meaning there was nothing to delete, lets
                                // the org continue.
                                if (EmptyCheckUtils.isNotEmpty(result) && !result.isSuccess()) {
                                    this.getView().getParentView().showErrorNotification(String.format(
                                        ResManager.loadKDString("“%1$s”的“%2$s”年度科目已被期初余额和凭证引用，请先删除对应数据。",
                                            "TcvvtCollectPlugin_1", "taxc-tcvvt", new Object[0]), collectOrg.get(orgid), year));
                                    return;
                                }
                            }
                            params.put("orgList", Collections.singletonList(orgid));
                            // distinct keeps one flow call per subject number even when an org has
                            // several rows with that number, for example with different end dates.
                            List<String> numberList = entry.getValue().stream()
                                .map(m -> m.getString("number")).distinct().collect(Collectors.toList());
                            for (String number : numberList) {
                                params.put("number", number);
                                // Each call is asynchronous, so this loop only starts the
                                // background tasks; their outcome is not checked here.
                                ISCDataCopyHelper.asyncInvokeBizByIscFlowServiceWithParams("KDflow_CliqueAccount(IERP-IERP)",
                                    Collections.singletonList(params));
                            }
                        }
                    }
                    // The success notice also appears when no top-level subject was found, because
                    // it sits outside the subject check and needs only a non-empty org list.
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功，已触发后台采集任务。",
                        "TcvvtCollectPlugin_2", "taxc-tcvvt", new Object[0]));
                }
            } catch (Exception ex) {
                // Any exception from the queries, deletes or flow calls ends the run with the
                // failure prefix plus the exception message. Nothing here undoes the work already
                // done for earlier orgs.
                this.getView().getParentView().showErrorNotification(
                    ResManager.loadKDString("采集失败：",
                        "TcvvtCollectPlugin_3", "taxc-tcvvt", new Object[0]) + ex.getMessage());
                return;
            }
        }
    }

    /**
     * Top-level subjects are those whose parent is "0" or a single space. Rows come sorted by
     * number, and within a number by latest end date first.
     */
    private DynamicObjectCollection queryParentSubject(List<Long> orgids) {
        QFilter orgFilter = new QFilter("org", "in", orgids);
        QFilter parentFilter = new QFilter("parent", "=", "0").or(new QFilter("parent", "=", " "));
        return QueryServiceHelper.query("tdm_account", "org,number",
            new QFilter[]{orgFilter, parentFilter}, "number,enddate desc");
    }
}
