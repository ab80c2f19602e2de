/*
 * Provides a list plugin for access configuration rules that handles the share, private-use and
 * copy buttons and assigns selected rules to sharing plans. beforeItemClick records the clicked
 * creation button in the page cache. beforeShowBill reads that entry when the bill form opens and
 * presets the org and rule type, so the click must come before the form opens. For sharing,
 * beforeItemClick validates the selection and afterDoOperation opens the sharing plan list.
 * closedCallBack then appends the selected rules to each chosen plan and saves them.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.business.tras.TrasSharingplanbusinessImpl;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AccessconfigTaxList extends AbstractListPlugin {
    /**
     * Entity queried in beforeShowBill to check that a preset org is an enabled taxpayer
     * organization.
     */
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Each creation button leaves its key in the page cache, and "newtype" is the entry that
        // beforeShowBill consumes and then clears.
        if (StringUtil.equalsIgnoreCase(itemKey, "tblshare") || StringUtil.equalsIgnoreCase(itemKey, "tblpriuse")
                || StringUtil.equalsIgnoreCase(itemKey, "tblcopy")) {
            getPageCache().put(itemKey, "1");
            getPageCache().put("newtype",itemKey);
            // Copy presets an org only when exactly one row is selected, replacing the "1" under
            // "tblcopy" with that row's org id.
            if (StringUtil.equalsIgnoreCase(itemKey, "tblcopy") && getSelectRowsDetail() != null && getSelectRowsDetail().length == 1) {
                getPageCache().put("tblcopy", String.valueOf(getSelectRowsDetail()[0].get("org.id")));
            }
        } else if(StringUtil.equalsIgnoreCase(itemKey, "specifiedsharing")) {
            // An empty selection cancels the click, so the specified_sharing operation never runs.
            if(getSelectedRows().isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigTaxList_0", "taxc-tcvvt", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // Each selected row must be enabled ("1") and have rule type "public". A failing row
            // shows a tip and cancels the click.
            Arrays.stream(dynamicObjects).forEach(row -> {
                if(!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")){
                    getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigTaxList_1", "taxc-tcvvt", new Object[0]));
                    evt.setCancel(true);
                    return;
                }if(!StringUtil.equalsIgnoreCase(row.getString("ruletype"), "public")){
                    getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigTaxList_2", "taxc-tcvvt", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // The plan list is opened only after the operation reports success.
        if("specified_sharing".equalsIgnoreCase(evt.getOperateKey())
                && evt.getOperationResult().isSuccess()){
            // The second argument makes the list multi-select, so closing it returns a
            // ListSelectedRowCollection under action id "specifiedsharing".
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tcvvt_tax_sharingplan", true);
            ListSelectedRowCollection accessConfigRows = getSelectedRows();
            List<Object> id = accessConfigRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
            new QFilter("ruleentity.rule", "not in", id);
            listShowParameter.setCloseCallBack(new CloseCallBack(this,"specifiedsharing"));
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(StringUtil.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specifiedsharing")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Any other return data, for example when the list is closed without a choice, leaves
            // all plans unchanged.
            if(returnData instanceof ListSelectedRowCollection) {
                StringBuilder message = new StringBuilder();
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                List<Object> planIds = returnDataRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                // Full plan objects are loaded so that their ruleentity collections can be
                // extended and saved.
                DynamicObject[] plans = BusinessDataServiceHelper.load(planIds.toArray(),
                        EntityMetadataCache.getDataEntityType("tcvvt_tax_sharingplan"));
                List<Long> selectedRuleIds = accessConfigRows.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
                DynamicObject[] selectedRules = BusinessDataServiceHelper.load(selectedRuleIds.toArray(),
                        EntityMetadataCache.getDataEntityType("tcvvt_tax_accessconfig"));
                // Maps each selected rule id to "project name-caliber name", which is used to skip
                // rules whose name matches a rule a plan already holds.
                Map<Long, String> ruleNameById = new HashMap<>();
                Map<Long, String> numberMap = new HashMap<>();
                Arrays.stream(selectedRules).forEach(o -> {
                    ruleNameById.put(o.getLong("id"), o.getString("accessproject.name") + "-" + o.getString("projectcaliber.name"));
                    numberMap.put(o.getLong("id"), o.getString("number"));
                });
                if(StringUtil.isNotBlank(message)){
                    getView().showTipNotification(message.toString());
                    return;
                }
                Arrays.stream(plans).forEach(planObject -> {
                    DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                    // Rule ids currently held by this plan; their configurations are loaded next
                    // so they can be compared by name.
                    List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
                    DynamicObjectCollection sharedAccessconfigs = TrasSharingplanbusinessImpl.getAccessconfigByIds(rules);
                    List<String> ruleNames = sharedAccessconfigs.stream().map(o -> o.getString("accessproject.name") + "-" +
                            o.getString("projectcaliber.name")).collect(Collectors.toList());
                    // Selected rules already in the plan are reported instead of added.
                    List<Long> existsRules = (List)CollectionUtils.intersection(rules, selectedRuleIds);
                    accessConfigRows.stream().forEach(o -> {
                        Long id = (Long)o.getPrimaryKeyValue();
                        // Example: a plan holds rules 10 and 11, and 11 is named "A-B". The
                        // selected rules are 10, 12 ("A-B") and 13 ("C-D"). Rule 10 is skipped as
                        // existing, 12 is skipped because its name matches 11, and only 13 is
                        // added. Only rule 10 appears in the message.
                        if(!rules.contains(id) && !ruleNames.contains(ruleNameById.get(id))){
                            DynamicObject ruleRow = ruleCollection.addNew();
                            ruleRow.set("rule", o.getPrimaryKeyValue());
                        }
                    });
                    if(!existsRules.isEmpty()) {
                        StringBuilder orgMes = new StringBuilder();
                        // Builds a space-separated list of the numbers of the duplicate rules for
                        // this plan's message line.
                        ruleCollection.stream().forEach(o -> {
                            if (existsRules.contains(o.get("rule.id"))) {
                                orgMes.append(o.getString("rule.number"));
                                orgMes.append(" ");
                            }
                        });
                        String format = String.format(ResManager.loadKDString("共享方案“%1$s”已配置规则“%2$s”。",
                                "AccessconfigTaxList_5", "taxc-tcvvt", new Object[0]), planObject.getString("name"), orgMes);
                        message.append(format);
                        message.append("\r\n");
                    }
                });
                // Every loaded plan is saved, including plans that gained no rule.
                SaveServiceHelper.save(plans);
                // If any plan reported duplicates, the tip replaces the success notice, even
                // though the new rules for other plans were still saved.
                if(StringUtil.isNotBlank(message)){
                    getView().showTipNotification(message.toString());
                }else{
                    getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。",
                        "AccessconfigTaxList_6", "taxc-tcvvt", new Object[0]));
                }
            }
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent event) {
        // A null value means the form was not opened from a creation button, so only the rule type
        // of the focused row is passed on.
        String newtype = getPageCache().get("newtype");
        String oid = null;
        if (newtype != null) {
            if (newtype.equalsIgnoreCase("tblshare") || newtype.equalsIgnoreCase("tblpriuse")) {
                // For share and private use, candidate orgs come from the list's org filter. Blank
                // values are dropped, and the first enabled taxpayer among them is used.
                List<Object> orgFilterValues = getControlFilters().getFilter("org.id");
                List<Long> ids = orgFilterValues.stream().filter(o -> !StringUtil.isEmpty(String.valueOf(o)))
                        .map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
                DynamicObject[] legalOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                        new QFilter[]{new QFilter("istaxpayer", "=", "1").and("status", "=", "1").and("id", "in", ids)});
                oid = legalOrgs.length > 0 ? legalOrgs[0].getString("id") : null;
            } else if (newtype.equalsIgnoreCase("tblcopy")) {
                oid = getPageCache().get("tblcopy");
            }
            // Both paths re-check the org. If it is not an enabled taxpayer, or the current user
            // lacks permission on it for tcvvt_tax_accessconfig, the org is cleared and "setnull"
            // is sent.
            if (oid != null) {
                DynamicObject[] taxOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                        new QFilter[]{new QFilter("istaxpayer", "=", "1").and("status", "=", "1")
                                .and("id", "=", Long.valueOf(oid))});
                if (taxOrgs == null || taxOrgs.length == 0) {
                    // not an enabled taxpayer org: clear the preset org
                    oid = null;
                    event.getParameter().setCustomParam("setnull", true);
                } else {
                    HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_tax_accessconfig", "47156aff000000ac", RequestContext.get().getCurrUserId());
                    if (!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(taxOrgs[0].getLong("id"))) {
                        // current user has no permission on this org
                        oid = null;
                        event.getParameter().setCustomParam("setnull", true);
                    }
                }
            }
            // "orgid" is set even when it is null, so the form always receives the key.
            event.getParameter().setCustomParam("orgid", oid);
            // Clearing the entry keeps later form opens from being treated as button-created.
            getPageCache().put("newtype", null);
        }
        if(newtype != null){
            // Share forces rule type "public", copy takes the focused row's type, and private use
            // sets no rule type.
            if(newtype.equalsIgnoreCase("tblshare")){
                event.getParameter().getCustomParams().put("ruletype","public");
            } else if(newtype.equalsIgnoreCase("tblcopy")) {
                setRuleType(event);
            }
        }else{
            setRuleType(event);
        }
    }

    /**
     * Copies the rule type from the selected row whose id matches the focused row. With no
     * selection, no rule type is set.
     */
    private void setRuleType(BeforeShowBillFormEvent event){
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        if(!ObjectUtils.isEmpty(selectRowsDetails)){
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                // getLong returns a primitive, so focusRowPkId is unboxed and the ids are compared
                // by value.
                if (selectRowsDetail.getLong("id") == focusRowPkId) {
                    String ruletype = selectRowsDetail.getString("ruletype");
                    event.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }
        }
    }

    /**
     * Loads the full access configuration records for the selected rows. Their enable, ruletype
     * and org fields are read by the click checks, the copy preset and setRuleType.
     */
    private DynamicObject[] getSelectRowsDetail() {
        List<Object> ids = this.getSelectedRows().stream().map((row) -> {
            return row.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("tcvvt_tax_accessconfig"));
    }

}
