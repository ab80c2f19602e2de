/*
 * Backs the access-rule list: it sets the list's filter defaults, decides which organization and
 * rule type a new, shared, private or copied rule form opens with, checks selected rules before
 * enabling or sharing, and adds chosen rules to sharing plans. The page cache carries state
 * between events: filterColumnSetFilter stores the account-standard selection, which
 * filterContainerInit turns into report-type choices. beforeItemClick also stores the pressed item
 * under "newtype", plus the copied row's org for "tblcopy", and beforeShowBill reads and then
 * clears "newtype". Sharing runs in order: afterDoOperation opens the sharing-plan list, and
 * closedCallBack checks the returned plans against the selected rules and saves them.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.finance.TcvvtAccessconfigBusinessImpl;
import kd.taxc.tcvvt.common.util.OrgUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/***
 * 取数规则管理列表
 */
public class AccessconfigList extends AbstractListPlugin {
    /**
     * Field key of the account-standard common filter column; both filter events match on it.
     */
    private static final String ACCOUNTSTANDARD = "accountstandard.projectname";
    /**
     * QFilter property whose value setFilter copies into the page cache under this same key.
     */
    private static final String ACCOUNTSTANDARD_ID = "accountstandard.id";
    private static final String REPORTTYPE = "reporttype.name";
    /**
     * Tax-organization entity, queried here for its taxpayer flag ("istaxpayer") and "status".
     */
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The cast assumes the platform passes a FilterColumnSetFilterEvent; the result holds the
        // values picked in the account-standard filter, or null.
        List list = ((FilterColumnSetFilterEvent) args).getCommonFilterValue(ACCOUNTSTANDARD);
        // An empty string stands for "nothing chosen", so filterContainerInit then builds no
        // report-type items.
        getPageCache().put("accountstandardJson", list == null ? "" : SerializationUtils.toJsonString(list));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String openType = (String) this.getView().getFormShowParameter().getCustomParam("openType");
        // Defaults and report-type items are applied unless the list was opened with openType
        // "openbyf7", compared ignoring case.
        if(ObjectUtils.isEmpty(openType) || !"openbyf7".equalsIgnoreCase(openType)) {
            FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
            List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
            String selectValue = getPageCache().get("accountstandardJson");
            List<ComboItem> combos = new ArrayList<>(4);
            if(StringUtil.isNotBlank(selectValue)) {
                // Only the first cached account-standard value is used; it must parse as a Long.
                List<String> list = SerializationUtils.fromJsonString(selectValue, List.class);
                // Loads report types that have an entry whose sykjzzhzd equals that account
                // standard; each becomes one combo item keyed by id and captioned by name.
                DynamicObjectCollection collection = QueryServiceHelper.query("tpo_reporttype", "id,name", new QFilter[]{new QFilter("entryentity.sykjzzhzd", "=", Long.valueOf(list.get(0)))});
                for (DynamicObject object : collection) {
                    ComboItem item = new ComboItem();
                    item.setValue(object.getString("id"));
                    item.setCaption(new LocaleString(object.getString("name")));
                    combos.add(item);
                }
            }
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                if (StringUtil.equalsIgnoreCase(fieldName, ACCOUNTSTANDARD)) {
                    filterColumn.setDefaultValue("1072508277482326016");
                } else if (StringUtil.equalsIgnoreCase(fieldName, REPORTTYPE)) {
                    CommonFilterColumn filter = (CommonFilterColumn) filterColumn;
                    filter.setDefaultValue("1277583623859502080");
                    // The report-type column keeps its existing items when the query found none;
                    // otherwise the built list replaces them.
                    if(!ObjectUtils.isEmpty(combos)){
                        filter.setComboItems(combos);
                    }
                }
            }
        }
    }

    /**
     * 获取默认组织：有权限时取登录组织，否则取第一个有权限的组织
     */
    private String getDefaultOrg(IFormView view) {
        String defaultOrg = "";
        // A null result means no eligible org, and the method returns the empty string.
        DynamicObjectCollection col = eligibleOrg();
        if (null != col) {
            // The login org wins if it is eligible, otherwise the first eligible one is used.
            // Example: eligible ids [5, 9] with login org 9 gives "9"; with login org 3 it gives
            // "5".
            long orgId = RequestContext.get().getOrgId();
            boolean useDefault = false;
            for (DynamicObject obj : col) {
                if (obj.getLong("id") == orgId) {
                    defaultOrg = String.valueOf(orgId);
                    useDefault = true;
                    break;
                }
            }
            // An empty but non-null collection leaves the result as the empty string.
            if (!useDefault && col.size() > 0) {
                defaultOrg = col.get(0).getString("id");
            }
            return defaultOrg;
        }
        return defaultOrg;
    }

    /**
     * Turns each eligible org into a map of six keys (id, number, name, parentid, status,
     * longnumber) for OrgUtils.getComboItems; with no eligible org an empty list is passed.
     */
    protected List<ComboItem> getComboItems() {
        List<Map<String, String>> orgItems = new ArrayList<>();
        DynamicObjectCollection col = eligibleOrg();
        if (null != col) {
            col.stream().forEach(v -> {
                Map<String, String> item = new HashMap<>(16);
                item.put("id", v.getString("id"));
                item.put("number", v.getString("number"));
                item.put("name", v.getString("name"));
                item.put("parentid", v.getString("parentid"));
                item.put("status", v.getString("status"));
                item.put("longnumber", v.getString("longnumber"));
                orgItems.add(item);
            });
        }
        return OrgUtils.getComboItems(orgItems);
    }

    /**
     * 获取有权限的组织
     */
    protected DynamicObjectCollection eligibleOrg() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        // The permitted orgs are expanded into org rows through TreeUtils; the boolean argument is
        // passed as true.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        //符合条件的组织
        if (null != col && !col.isEmpty()) {
            // Ids are collected so the tax-qualification filter can run in a single query.
            List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            //筛除无报税资格的组织
            orgList = mergeTaxOrgIds(orgList,"3");
            // A final copy is needed because the lambda below may only capture effectively final
            // variables.
            List<Long> finalOrgList = orgList;
            // Removes disqualified orgs from the queried collection itself, which is then
            // returned.
            col.removeIf(o -> !finalOrgList.contains(o.getLong("id")));
            return col;
        }
        // Callers treat null as "no eligible org" and test for it.
        return null;
    }

    /**
     * 去掉无报税资格的组织，返回其余组织
     *
     * @param idList 组织主键
     * @param status 未使用
     * @return 过滤后的组织主键
     */
    public static List<Long> mergeTaxOrgIds(List<Long> idList,String status) {

        // Restricts the tax-org query to the given org ids.
        QFilter orgFilter = new QFilter("org.id", "in", idList);

        // Picks tax-org rows whose taxpayer flag is anything other than "1"; the orgs behind those
        // rows are dropped.
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");

        DynamicObjectCollection collection = QueryServiceHelper.query(BASTAX_TAXORG,"id,org.id as orgid",
                new QFilter[]{orgFilter, nsQFilter});
        // Org ids of tax-org rows marked as non-taxpayers.
        List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());

        // Keeps the input order and drops only orgs found above, so an org with no tax-org row
        // stays. Example: ids [1, 2, 3] where org 2's row has istaxpayer "0" gives [1, 3].
        return idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Set by beforeItemClick for share, private-use and copy; null when the form is opened
        // some other way, such as editing an existing row.
        String newtype = getPageCache().get("newtype");
        String oid = null;
        if(newtype!=null){
            if (newtype.equalsIgnoreCase("tblshare") || newtype.equalsIgnoreCase("tblpriuse")) {
                // Marks in the page cache that this kind of creation has started.
                getPageCache().put(newtype, "1");
                // Values of the list's "org.id" control filter become the candidate org for a
                // shared or private-use rule.
                List<Object> orgFilterValues = getControlFilters().getFilter("org.id");
                // Blank values are dropped before parsing, and each remaining value must parse as
                // a Long.
                List<Long> ids=orgFilterValues.stream().filter(o->!StringUtil.isEmpty(String.valueOf(o))).map(o->Long.valueOf(o.toString())).collect(Collectors.toList());
                // Loads enabled taxpayer tax-org rows whose id is among the filter values; the
                // first match becomes the candidate, or null when none match.
                DynamicObject[] legalOrgs=BusinessDataServiceHelper.load(BASTAX_TAXORG,"id",new QFilter[]{new QFilter("istaxpayer","=","1").and("status","=","1").and("id","in",ids)});
                oid=legalOrgs.length>0?legalOrgs[0].getString("id"):null;
            } else if(newtype.equalsIgnoreCase("tblcopy")){
                // For a copy, the candidate is the org of the single row chosen when the button
                // was pressed.
                oid = getPageCache().get("tblcopy");
            }
            if(oid!=null) {
                // Re-checks the candidate as an enabled taxpayer tax-org; failing this clears it
                // and sets "setnull" for the form.
                DynamicObject[] taxOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id", new QFilter[]{new QFilter("istaxpayer", "=", "1").and("status", "=", "1").and("id", "=", Long.valueOf(oid))});
                if (taxOrgs == null || taxOrgs.length == 0) {
                    oid = null;
                    e.getParameter().setCustomParam("setnull", true);
                }else {
                    // Checks the user's org permission for the tcvvt_accessconfig form and the
                    // given permission item; users with all-org permission skip the membership
                    // test.
                    HasPermOrgResult allPermOrgsByUserId =  PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_accessconfig", "47156aff000000ac", RequestContext.get().getCurrUserId());
                    if(!allPermOrgsByUserId.hasAllOrgPerm()){
                        if(!allPermOrgsByUserId.getHasPermOrgs().contains(taxOrgs[0].getLong("id"))){
                            oid = null;
                            e.getParameter().setCustomParam("setnull", true);
                        }
                    }
                }
            }
            // "orgid" is passed on even when it is null, together with "setnull" whenever a check
            // cleared it.
            e.getParameter().setCustomParam("orgid", oid);
            // Clearing "newtype" means the next form opened from the list is handled as a plain
            // open.
            getPageCache().put("newtype", null);
        }
        // Rule type: shared gets "public", copy and plain opens take it from the focused row, and
        // private-use sets none.
        if (newtype != null) {
            if (newtype.equalsIgnoreCase("tblshare")) {
                e.getParameter().getCustomParams().put("ruletype", "public");
            } else if(newtype.equalsIgnoreCase("tblcopy")){
                setRuleType(e);
            }
        } else {
            setRuleType(e);
        }
    }

    private void setRuleType(BeforeShowBillFormEvent e) {
        // Reloads full records of the checked rows, because the list rows do not carry "ruletype".
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        // With nothing checked, no rule type is passed.
        if(!ObjectUtils.isEmpty(selectRowsDetails)){
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                // Only the checked row matching the focused row's primary key supplies the rule
                // type.
                if(selectRowsDetail.getLong("id")==focusRowPkId) {
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // These three items only record what is being created; beforeShowBill acts on the record
        // when the bill form opens.
        if (StringUtil.equalsIgnoreCase(itemKey, "tblshare")
                || StringUtil.equalsIgnoreCase(itemKey, "tblpriuse")
                || StringUtil.equalsIgnoreCase(itemKey, "tblcopy")) {
            getPageCache().put("newtype", itemKey);
            if (StringUtil.equalsIgnoreCase(itemKey, "tblcopy")) {
                // The copy source's org is stored only when exactly one row is checked.
                if(getSelectRowsDetail() !=null && getSelectRowsDetail().length==1)
                {
                    getPageCache().put("tblcopy", String.valueOf(getSelectRowsDetail()[0].get("org.id")));
                }
            }
        } else if (StringUtil.equalsIgnoreCase(itemKey, "specifiedsharing")) {
            // 校验选择数据，是否为可用与指定共享方案
            if (getSelectedRows().isEmpty()) {
                // With no selection the click is cancelled and the operation does not run.
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigList_0", "taxc-tcvvt"));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // Each checked rule must be enabled ("1") and of type "public". Returning from the
            // lambda only moves on to the next row, so each failing row shows its notice and
            // cancels.
            Arrays.stream(dynamicObjects).forEach(row -> {
                if (!StringUtil.equalsIgnoreCase(row.getString("enable"), "1")) {
                    getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigList_1", "taxc-tcvvt"));
                    evt.setCancel(true);
                    return;
                }
                if (!StringUtil.equalsIgnoreCase(row.getString("ruletype"), "public")) {
                    getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigList_2", "taxc-tcvvt"));
                    evt.setCancel(true);
                    return;
                }
            });
        } else if (StringUtil.equalsIgnoreCase(itemKey, "tblenable")) {
            //启用规则校验：1、组织+取数项目+申报类型唯一校验；2、启用后，组织+取数项目+申报类型不得重复。
            DynamicObject[] selectedRows = getSelectRowsDetail();
            // Ids, orgs and projects of the private, disabled rules that enabling would switch on.
            Set<Long> privateSet = new HashSet<>();
            Set<Long> orgSet = new HashSet<>();
            Set<Long> accessprojectSet = new HashSet<>();
            // Keyed by "orgId-projectId", holding a count per declaration type; built by
            // dealAccessconfigMap.
            Map<String, Map<String, Integer>> accessconfigMap = new HashMap<>();
            for (DynamicObject o : selectedRows) {
                // Only private rules that are currently disabled ("0") count toward the first
                // check.
                if (StringUtil.equalsIgnoreCase(o.getString("ruletype"), "private") && StringUtil.equalsIgnoreCase(o.getString("enable"), "0")) {
                    privateSet.add(o.getLong("id"));
                    orgSet.add(o.getLong("org.id"));
                    accessprojectSet.add(o.getLong("accessproject.id"));
                    //处理自用规则
                    dealAccessconfigMap(o, accessconfigMap);
                }
            }

            //1、组织+取数项目+申报类型唯一校验
            determineAccessconfigUniqueness(evt, accessconfigMap);

            // The second check runs only when the selection holds a private rule to enable.
            if (!privateSet.isEmpty()) {
                // Adds every selected row, so all of them are excluded from the query below and
                // the org and project scope covers the whole selection.
                Arrays.stream(selectedRows).forEach(o->{
                    privateSet.add(o.getLong("id"));
                    orgSet.add(o.getLong("org.id"));
                    accessprojectSet.add(o.getLong("accessproject.id"));
                });
                QFilter status = new QFilter("enable", "=", true);
                QFilter ruletype = new QFilter("ruletype", "=", "private");
                // Excludes the selected rules so they are not counted twice.
                QFilter noInid = new QFilter("id", "not in", privateSet.toArray());
                QFilter org = new QFilter("org", "in", orgSet.toArray());
                QFilter accessproject = new QFilter("accessproject", "in", accessprojectSet.toArray());
                //过滤出来已经启用的所有自用规则
                DynamicObjectCollection collection = TcvvtAccessconfigBusinessImpl.queryAccessConfigByOrgAndProject(new QFilter[]{status, ruletype, noInid, org, accessproject});
                // Adds the already-enabled private rules of those orgs and projects to the same
                // counts. Example: selected A (org 1, project 7, types "01,02") plus enabled B
                // (org 1, project 7, type "02") gives "1-7" → {01:1, 02:2}, so enabling is
                // cancelled.
                for (DynamicObject o : collection) {
                    //处理自用规则
                    dealAccessconfigMap(o, accessconfigMap);
                }

                //2、启用后，组织+取数项目+申报类型不得重复
                determineAccessconfigUniqueness(evt, accessconfigMap);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Runs only after the specified_sharing operation has succeeded.
        if ("specified_sharing".equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            // The list form is built before the check below, so an error simply discards it.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tcvvt_sharingplan", true);

            ListSelectedRowCollection accessConfigRows = getSelectedRows();
            List<Long> ids = new ArrayList<Long>();
            for (ListSelectedRow accessConfigRow : accessConfigRows) {
                Long primaryKeyValue = (Long) accessConfigRow.getPrimaryKeyValue();
                ids.add(primaryKeyValue);
            }
            // Reads the account standard of every selected rule in one query.
            DynamicObjectCollection accessConfigList = QueryServiceHelper.query("tcvvt_accessconfig",
                    "id,accountstandard.id",
                    new QFilter[]{new QFilter("id", "in", ids)});

            Set<Long> standardIds = accessConfigList.stream().map(m -> m.getLong("accountstandard.id")).collect(Collectors.toSet());
            // All selected rules must share exactly one account standard; otherwise no plan list
            // is shown.
            if (standardIds.size() != 1) {
                getView().showErrorNotification(ResManager.loadKDString("只能选择一个会计制度。", "AccessconfigList_4", "taxc-tcvvt"));
                return;
            }
            // Limits the offered sharing plans to that account standard.
            QFilter filter = new QFilter("accountstandard", "=", accessConfigList.get(0).getLong("accountstandard.id"));
            listShowParameter.getListFilterParameter().setFilter(filter);

            // The "specifiedsharing" action id routes the returned plans to closedCallBack.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "specifiedsharing"));
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtil.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specifiedsharing")) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Any return data that is not a row collection, such as a closed dialog with no
            // selection, does nothing.
            if (returnData instanceof ListSelectedRowCollection) {
                StringBuilder message = new StringBuilder();
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                List<Object> planIds = returnDataRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
                // 所有选择的规则主键
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                List<Long> selectedRuleIds = accessConfigRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                // Plans are loaded in full because their "ruleentity" entries are changed and
                // saved below.
                DynamicObject[] plans = BusinessDataServiceHelper.load(planIds.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_sharingplan"));
                DynamicObject[] selectedRules = BusinessDataServiceHelper.load(selectedRuleIds.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_accessconfig"));
                //根据规则主键，获取取数项目名称
                Map<Long, String> projectNames = new HashMap<>();
                // Rule id to project name, used to compare against project names already in a
                // plan.
                Arrays.stream(selectedRules).forEach(o -> projectNames.put(o.getLong("id"), o.getString("accessproject.name")));
                //根据取数项目分组
                Map<Long, List<DynamicObject>> groupData = Arrays.stream(selectedRules).collect(Collectors.groupingBy(p -> p.getLong("accessproject.id")));
                for (Map.Entry<Long, List<DynamicObject>> entry : groupData.entrySet()) {
                    List<DynamicObject> value = entry.getValue();
                    for (DynamicObject dynamicObject : value) {
                        String declaretype = dynamicObject.getString("declaretype");
                        if (StringUtils.isNotEmpty(declaretype)) {
                            String[] split = declaretype.split(",");
                            //读取组内相同申报类型的规则
                            ArrayList<DynamicObject> sameTypeRules = new ArrayList<>(2);
                            for (String declaretypeSingle : split) {
                                if (StringUtils.isNotEmpty(declaretypeSingle)) {
                                    // Two rules match when either declaretype string contains the
                                    // other's piece, so a rule always matches itself. Example: R1
                                    // "01,02" and R2 "02" in one project both match on "02".
                                    sameTypeRules.addAll(value.stream().filter(v -> v.getString("declaretype").contains(declaretypeSingle) || declaretypeSingle.contains(v.getString("declaretype"))).collect(Collectors.toList()));
                                }
                            }
                            //去重，如果重复的申报类型的规则个数大于1，则报错。
                            List<DynamicObject> collectresult = sameTypeRules.stream().distinct().collect(Collectors.toList());
                            // More than one distinct match means another selected rule overlaps,
                            // so the user is told and nothing is saved.
                            if (CollectionUtils.isNotEmpty(collectresult) && collectresult.size() > 1) {
                                //获取取数项目
                                String accessprojectName = dynamicObject.getString("accessproject.name");
                                //获取规则编码，并拼接
                                String ruleNumbers = collectresult.stream().map(j -> j.getString("number")).collect(Collectors.joining("、"));
                                String format = String.format(ResManager.loadKDString("已选择的取数规则存在相同的申报类型和取数项目“%1$s”：%2$s。", "AccessconfigList_8", "taxc-tcvvt"), accessprojectName, ruleNumbers);
                                this.getView().showTipNotification(format);
                                return;
                            }
                        }
                    }
                }
                Arrays.stream(plans).forEach((planObject) -> {
                    DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                    //提取已有共享方案规则的主键,并转化为List
                    List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
                    //提取已有共享方案规则的取数项目名称,并转化为List
                    List<String> ruleNames = ruleCollection.stream().map(o -> o.getString("rule.accessproject.name")).collect(Collectors.toList());
                    //求选择的规则与已有的规则中主键相同的（即已经配置过的规则）
                    List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, selectedRuleIds);
                    accessConfigRows.stream().forEach((o) -> {
                        //取主键判断分录是否有相同
                        Long id = (Long) o.getPrimaryKeyValue();
                        // A new project for this plan: the rule is added as an entry.
                        if (!rules.contains(id) && !ruleNames.contains(projectNames.get(id))) {
                            DynamicObject ruleRow = ruleCollection.addNew();
                            ruleRow.set("rule", o.getPrimaryKeyValue());
                        }
                        // The project name already exists: the rule is added only if no plan entry
                        // of the same project id contains one of its declaration types.
                        if (!rules.contains(id) && ruleNames.contains(projectNames.get(id))) {
                            //若没有主键相同，并且取数项目名称相同
                            Optional<DynamicObject> idDetail = Arrays.stream(selectedRules).filter(v -> v.getLong("id") == id.longValue()).findFirst();
                            if (idDetail.isPresent()) {
                                DynamicObject selectedRule = idDetail.get();
                                long accessprojectid = selectedRule.getLong("accessproject.id");
                                String[] declareTypes = selectedRule.getString("declaretype").split(",");
                                for (String s : declareTypes) {
                                    if (StringUtils.isNotEmpty(s)) {
                                        List<String> planDeclareTypes = ruleCollection.stream().filter(v -> v.getLong("rule.accessproject.id") == accessprojectid).map(q -> q.getString("rule.declaretype")).collect(Collectors.toList());
                                        // Matching uses substring containment on each plan entry's
                                        // declaretype string.
                                        if (planDeclareTypes.stream().filter(v -> v.contains(s)).findAny().isPresent()) {
                                            String format = String.format(ResManager.loadKDString("共享方案“%1$s”存在相同的取数项目“%2$s”。", "AccessconfigList_5", "taxc-tcvvt"), planObject.getString("name"), projectNames.get(id));
                                            message.append(format);
                                            message.append("\r\n");
                                            // Leaves this row's lambda, so the conflicting rule is
                                            // not added while other rows and plans continue.
                                            return;
                                        }
                                    }
                                }
                            }
                            // No declaration type overlapped, so the rule joins the plan.
                            DynamicObject ruleRow = ruleCollection.addNew();
                            ruleRow.set("rule", o.getPrimaryKeyValue());

                        }
                    });
                    //告知用户有哪些规则已经配置了
                    if (!existsRules.isEmpty()) {
                        // Collects the numbers of the plan entries that were already present,
                        // separated by spaces.
                        StringBuilder orgMes = new StringBuilder();
                        ruleCollection.stream().forEach(o -> {
                            if (existsRules.contains(o.get("rule.id"))) {
                                orgMes.append(o.getString("rule.number"));
                                orgMes.append(" ");
                            }
                        });
                        String format = String.format(ResManager.loadKDString("共享方案“%1$s”已配置规则“%2$s”。", "AccessconfigList_6", "taxc-tcvvt"), planObject.getString("name"), orgMes);
                        message.append(format);
                        message.append("\r\n");
                    }
                });
                //保存到数据库中
                SaveServiceHelper.save(plans);
                // Any collected message replaces the success notice.
                if (StringUtil.isNotBlank(message)) {
                    getView().showTipNotification(message.toString());
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "AccessconfigList_7", "taxc-tcvvt"));
                }
            }
        }

    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> list = e.getQFilters();
        // Caches the account-standard id filter value as JSON under its property name.
        list.stream().forEach(o -> {
            if (StringUtil.equalsIgnoreCase(o.getProperty(), ACCOUNTSTANDARD_ID)) {
                getPageCache().put(ACCOUNTSTANDARD_ID, SerializationUtils.toJsonString(o.getValue()));
            }
        });
    }

    /**
     * 获取被勾选的记录
     */
    private DynamicObject[] getSelectRowsDetail() {
        // Primary keys of the checked rows, in selection order.
        List<Object> ids = getSelectedRows().stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
        // Each call queries the store again; an empty selection gives an empty array.
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_accessconfig"));
    }

    /**
     * 按组织+取数项目统计各申报类型出现的次数
     */
    private void dealAccessconfigMap(DynamicObject o, Map<String, Map<String, Integer>> accessconfigMap) {
        //组织+取数项目+申报类型唯一校验
        Long orgId = o.getLong("org.id");
        // The org and project ids form the key, so counts are kept per org and project pair.
        Long accessProjectId = o.getLong("accessproject.id");
        String declareType = o.getString("declaretype");
        // "declaretype" holds comma-separated types; empty pieces are skipped, so "01,,02" counts
        // 01 and 02.
        String[] split = declareType.split(",");
        //key-组织加项目
        String accessconfigMapKey = orgId + "-" + accessProjectId;
        // The first rule for a key starts each of its types at 1.
        if (!accessconfigMap.containsKey(accessconfigMapKey)) {
            Map<String, Integer> delareTypeMap = new HashMap<>();
            for (String s : split) {
                if (!ObjectUtils.isEmpty(s)) {
                    //key-申报类型，value-申报类型个数
                    delareTypeMap.put(s, 1);
                }
            }
            accessconfigMap.put(accessconfigMapKey, delareTypeMap);
        } else {
            Map<String, Integer> delareTypeMap = accessconfigMap.get(accessconfigMapKey);
            // Later rules for the key add 1 to each type they share, so any count above 1 marks a
            // duplicate.
            for (String s : split) {
                if (!ObjectUtils.isEmpty(s)) {
                    if (!delareTypeMap.containsKey(s)) {
                        delareTypeMap.put(s, 1);
                    } else {
                        int count = delareTypeMap.get(s) + 1;
                        delareTypeMap.put(s, count);
                    }
                }
            }
            accessconfigMap.put(accessconfigMapKey, delareTypeMap);
        }
    }

    /**
     * 同一组织+取数项目下有申报类型出现多次时，提示并取消操作
     */
    private void determineAccessconfigUniqueness(BeforeItemClickEvent evt, Map<String, Map<String, Integer>> accessconfigMap) {
        // Stops at the first type counted more than once; the error is shown once and the click is
        // cancelled.
        for (Map.Entry<String, Map<String, Integer>> accessconfigMapEntry : accessconfigMap.entrySet()) {
            Map<String, Integer> delareTypeMap = accessconfigMapEntry.getValue();
            //判断同一组织和取数项目下，申报类型是否重复
            for (Map.Entry<String, Integer> delareTypeMapEntry : delareTypeMap.entrySet()) {
                Integer value = delareTypeMapEntry.getValue();
                if (value > 1) {
                    getView().showErrorNotification(ResManager.loadKDString("创建组织、取数项目和申报类型相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigList_3", "taxc-tcvvt"));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }
}
