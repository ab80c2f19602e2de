/*
 * Form plugin for a tax access configuration bill. It restricts the F7 pickers for project,
 * organisation and table, presets the applicable rule and rule type when the form binds, and
 * checks the organisation and private-rule uniqueness before saving. A "save and copy" runs
 * through the page cache: beforeItemClick sets a flag, afterDoOperation stores the saved id,
 * afterCreateNewData copies that record into the new one, and afterBindData applies the copied
 * rule type. It also writes results from the advanced-settings dialog back into the current entry
 * row.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * Registered as its own F7 listener in registerListener, so beforeF7Select sees all three pickers.
 */
public class AccessconfigQhPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String systemType = "taxc-tcvvt";
    private static final String ORG = "org";
    private static final String ACCESSPROJECT = "accessproject";
    private static final String APPLICABLERULES = "applicablerules";
    private static final String SAVECOPYID = "saveCopyId";
    /**
     * Page-cache flag set to "1" while a save-and-copy is in progress; cleared after every Save.
     */
    private static final String SAVECOPY = "savecopy";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String TABLE = "table";
    private static final String ENTRY_ENTITY_KEY = "entryentity";
    private static final String SAVECOPYID_RULETYPE = "savecopyid_ruletype";// 另存引复用数据源取数时使用的字段
    private static final String RULE_QHJT = "RULE-QHJT-001";//千户集团app取数规则编码，当前菜单新增加进来的适用规则都要是该适用规则

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 取数项目
        BasedataEdit accessproject = this.getControl(ACCESSPROJECT);
        accessproject.addBeforeF7SelectListener(this);
        // 创建组织
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        //表分录
        BasedataEdit table = this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("千户集团取数配置", "AccessconfigQhPlugin_0", systemType, new Object[0]));
    }

    /**
     * Runs only when a save-and-copy left an id in the page cache. It copies header fields and
     * rebuilds every entry row from the saved record. The id is removed afterwards so a later new
     * record starts blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String id = this.getPageCache().get(SAVECOPYID);
        if(StringUtil.isNotBlank(id)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getModel().getDataEntityType());

            this.getModel().setValue(ORG, dynamicObject.get(ORG));
            this.getModel().setValue(ACCESSPROJECT, dynamicObject.get(ACCESSPROJECT));
            this.getModel().setValue(APPLICABLERULES, dynamicObject.get(APPLICABLERULES));
            this.getModel().setValue("ruletype", dynamicObject.get("ruletype"));
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
            // Clears the entry first so default rows are not mixed with the copied ones; each
            // copied row gets a new index from createNewEntryRow.
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
            collection.stream().forEach(o->{
                int i = this.getModel().createNewEntryRow(ENTRY_ENTITY_KEY);
                this.getModel().setValue("bizname", o.get("bizname"), i);
                this.getModel().setValue(TABLE, o.get(TABLE), i);
                this.getModel().setValue("amountfield", o.get("amountfield"), i);
                this.getModel().setValue("absolute", o.get("absolute"), i);
                this.getModel().setValue("datatype", o.get("datatype"), i);
                this.getModel().setValue("datadirection", o.get("datadirection"), i);
                this.getModel().setValue("filtercondition", o.get("filtercondition"), i);
                this.getModel().setValue("conditionjson", o.get("conditionjson"), i);
                this.getModel().setValue("advancedconf", o.get("advancedconf"), i);
                this.getModel().setValue("advancedconfjson", o.get("advancedconfjson"), i);
                this.getModel().setValue("jsbl", o.get("jsbl"), i);
                this.getModel().setValue("exratejson", o.get("exratejson"), i);

            });

            // Rule type is kept in the cache and reapplied in afterBindData, after binding is
            // done.
            this.getPageCache().put(SAVECOPYID_RULETYPE, dynamicObject.getString("ruletype"));

            this.getPageCache().remove(SAVECOPYID);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // On every bind, the applicable rule is set to the rule record whose bill number is
        // RULE_QHJT, if that record exists.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id", new QFilter[] { new QFilter("billno", "=", RULE_QHJT) });
        if(dynamicObject!=null){
            this.getModel().setValue(APPLICABLERULES,dynamicObject.getLong("id"));
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object setNull = customParams.get("setnull");
        // A custom parameter "setnull" equal to "true", case-insensitive, clears the organisation.
        if(setNull != null && "true".equalsIgnoreCase(setNull.toString())){
            this.getModel().setValue(ORG, null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 数据源取数复制引用时，加载类型字段
       String saveCopyIdRuletype = this.getPageCache().get(SAVECOPYID_RULETYPE);
       // Applies and consumes the rule type left by afterCreateNewData.
       if(StringUtil.isNotEmpty(saveCopyIdRuletype)){
           this.getModel().setValue("ruletype",saveCopyIdRuletype);
           this.getPageCache().remove(SAVECOPYID_RULETYPE);

       }
       // Flags in the parent view's cache override the rule type: "tblshare" = "1" sets public and
       // "tblpriuse" = "1" sets private. Both are removed once used, and the private check runs
       // last, so it wins if both are set.
       if(StringUtil.equalsIgnoreCase(this.getView().getParentView().getPageCache().get("tblshare"),"1")){
           this.getModel().setValue("ruletype","public");
           this.getView().getParentView().getPageCache().remove("tblshare");
       }
       if(StringUtil.equalsIgnoreCase(this.getView().getParentView().getPageCache().get("tblpriuse"),"1")){
           this.getModel().setValue("ruletype","private");
           this.getView().getParentView().getPageCache().remove("tblpriuse");
       }
        // Resets the dirty flag so the values set during binding do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, ACCESSPROJECT)) {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            Date dayFirst = DateUtils.getDayFirst(new Date());
            // Projects must be valid at the start of today: validfrom at or before it, and validto
            // at or after it or empty. The same filters are added to both the tree and the list of
            // the picker.
            QFilter startDateQ = new QFilter("validfrom", "<=", dayFirst);
            QFilter endDateQ = new QFilter("validto", ">=", dayFirst).or("validto", "=", null);

            formShowParameter.getTreeFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(endDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(endDateQ);

        } else if (StringUtil.equalsIgnoreCase(name, ORG)) { // 当前用户拥有取数信息维护权限的组织，并且所属组织是状态为已启用的纳税组织
            DynamicObjectCollection col = eligibleOrg();
            // With no eligible organisation the "in" filter gets an empty list.
            List<Long> ids = col == null ? new ArrayList<>() : col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter idQFilter = new QFilter("id", "in", ids);
            formShowParameter.getTreeFilterParameter().getQFilters().add(idQFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }else if(StringUtil.equalsIgnoreCase(name,TABLE)){
            //根据适用规则过滤表使用位置
            Long id = this.getModel().getDataEntity().getLong("applicablerules.id");
            // Offers only tables whose multi-select peekrule contains the current applicable rule
            // id.
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=",id);
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful save that began as a save-and-copy stores the first saved id for
        // afterCreateNewData. The flag is cleared on every save, successful or not.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess() && StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY),
                "1")) {
                List<Object> ids = result.getSuccessPkIds();
                // 放入缓存,新增时设置参数
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess", "1");
            }
            this.getPageCache().remove(SAVECOPY);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both save-and-copy and the toolbar save run the same pre-save checks. The copy flag is
        // set only when the checks let the save go on, and afterDoOperation clears it.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), SAVECOPY)) {
            this.checkFailedTip(evt);
            if (!evt.isCancel()) {
                this.getPageCache().put(SAVECOPY, "1");
            }
        } else if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_save")) {
            this.checkFailedTip(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every Donothing operation is cancelled when the focused entry row has no table chosen.
        if (args.getSource() instanceof Donothing) {
            Donothing source = (Donothing)args.getSource();
            String operateKey = source.getOperateKey();
            EntryGrid entryentity = this.getControl(ENTRY_ENTITY_KEY);
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject)this.getModel().getValue(TABLE, focusRow);
            if(tabletype == null){
                args.setCancel(true);
                return ;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id carries the entry suffix: "setadvancedconf" alone targets entryentity and
        // advancedconf, and "setadvancedconf2" targets entryentity2 and advancedconf2. A null
        // return, such as a dialog closed without data, changes nothing.
        if (evt.getActionId().startsWith("setadvancedconf")) {
            String key = evt.getActionId();
            String entitySuffix = key.replace("setadvancedconf", "");

            Map<String, Object> filterData = (Map)evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
                this.getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"),
                    currentRowIndex);
                this.getModel().setValue("advancedconfjson" + entitySuffix,
                    filterData.get("advancedconfjson"), currentRowIndex);
            }
        }
    }

    /**
     * Cancels the click with a message in two cases. The chosen organisation has no tax
     * organisation record according to TcvvtTaxOrgCommonBusiness. Or the rule type is private and
     * another enabled private configuration has the same organisation and project.
     */
    private void checkFailedTip(BeforeItemClickEvent evt) {
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (null != org && !TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgId(org.getLong("id"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已禁用，请启用再保存。", "AccessconfigQhPlugin_1", systemType, new Object[0]),org.getString("name")));
            evt.setCancel(true);
            return;
        }
        // 如果规则类型为私有，当前创建组织与取数项目相同下不可操作
        if (StringUtil.equalsIgnoreCase(this.getModel().getDataEntity().getString("ruletype"),"private")) {
            Object orgId = this.getModel().getDataEntity().get("org.id");
            Object accessprojectId = this.getModel().getDataEntity().get("accessproject.id");
            QFilter orgQ = new QFilter("org", "=", orgId);
            QFilter accessprojectQ = new QFilter("accessproject", "=", accessprojectId);
            QFilter statusQ = new QFilter("enable","=",true);
            QFilter ruletypeQ = new QFilter("ruletype","=","private");
            // Excludes the record being edited, so saving it again does not match itself.
            QFilter idQ = new QFilter("id","!=",this.getModel().getDataEntity().get("id"));
            if(QueryServiceHelper.exists("tcvvt_qh_accessconfig", new QFilter[]{statusQ,orgQ, accessprojectQ,ruletypeQ,idQ})){
                getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请修改。", "AccessconfigQhPlugin_2", systemType, new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    /**
     * Builds the organisation list for the org picker. It starts from the organisations the user
     * may access, then drops those that mergeTaxOrgIds excludes with status "3". Returns null when
     * the user has no permitted organisation.
     */
    protected DynamicObjectCollection eligibleOrg() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        if (null == col || col.isEmpty()) {
            return null;
        }
        List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        orgList = mergeTaxOrgIds(orgList, "3");
        List<Long> finalOrgList = orgList;
        // Filters the collection returned by TreeUtils in place.
        col.removeIf(o -> !finalOrgList.contains(o.getLong("id")));

        return col;
    }

    /**
     * Returns idList minus every organisation that has a bastax_taxorg record with the mapped
     * status. Status "2" is queried as "1" and "3" as "0"; any other value is queried unchanged.
     * For example, ids [10, 20] with status "3", where only 20 has a record with status "0", give
     * [10]. Order and duplicates of idList are kept.
     */
    public static List<Long> mergeTaxOrgIds(List<Long> idList, String status) {
        if (StringUtils.equals(status,"2")) {
            status = "1";
        }
        if (StringUtils.equals(status,"3")) {
            status = "0";
        }
        QFilter statusFilter = new QFilter("status", "=",status);
        QFilter orgFilter = new QFilter("org.id", "in", idList);
        DynamicObjectCollection collection = QueryServiceHelper.query(BASTAX_TAXORG,"id,org.id as orgid",new QFilter[]{orgFilter,statusFilter});
        List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
        return idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());
    }

}
