/*
 * Drives a two-step financial-statement filing page: step 1 embeds a list where the statements to
 * file are checked, and step 2 embeds the declaration sheet built from a request model. Header
 * fields (tax org, period start and end, report type, tax authority) live in the model;
 * afterCreateNewData and propertyChanged normalize them and call showInnerTbPage. showInnerTbPage
 * reads and writes page-cache state (actionStatus, maxStatus, declarepageid, sbbid) and opens the
 * child form. Toolbar operations arrive in afterDoOperation and dialog answers in confirmCallBack.
 * Saving writes the tcvvt_message row (saveStepOne) before saveDeclare calls the child's saveClick
 * by reflection, and editing holds a statement lock that save, cancel and pageRelease release.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.tcvvt.common.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.finance.TcvvtDeclareDataBusinessImpl;
import kd.taxc.tcvvt.business.finance.TcvvtInitReportDataBusinessImpl;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseCheckBusinessImpl;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.constant.TaxStepsConstant;
import kd.taxc.tcvvt.common.enums.DeclarePageType;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.helper.TcvvtDeclareServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.datasource.TcvvtEngineUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.step.IStatusService;
import kd.taxc.tcvvt.formplugin.facility.DeclareCheckFacility;
import kd.taxc.tcvvt.formplugin.status.StatusServiceReport;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 编制财务报表申报表单插件
 */
public class TcvvtMainPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TcvvtMainPlugin.class);

    /**
     * Model field holding the report type code; getTaxLimits maps "ajsb" to season, "ansb" to year
     * and "aysb" to month, and every other value to a blank limit.
     */
    private static final String REPORTTYPE = "reporttype";
    /**
     * 税务主数据实体标识
     */
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    /**
     * 流程的按钮栏目
     */
    private static final String BAR = "toolbarap";

    /**
     * 报送的按钮栏目
     */
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";
    /**
     * 内嵌页面的容器标识
     */
    private static final String CONTENT_TAB = "tabcontent";
    /**
     * 自定义参数中的orgid
     */
    private static final String ORGID_KEY = "orgid";

    /**
     * Page-cache flag read once and removed by showInnerTbPage: the init callback writes "Y" and a
     * successful save writes "N", which become the request model's refresh flag for the next
     * step-2 render.
     */
    private static final String NEED_REFRESH = "need_refresh";
    /**
     * 下一步
     */
    private static final String NEXT_KEY = "next";
    /**
     * 上一步
     */
    private static final String FORWARD_KEY = "forward";
    /**
     * 编辑
     */
    private static final String EDIT_KEY = "edit";
    /**
     * 保存
     */
    private static final String SAVE_KEY = "save";
    /**
     * 取消
     */
    private static final String CANCEL_EDIT = "cancel_edit";
    /**
     * 关闭
     */
    private static final String CLOSE_KEY = "close";
    /**
     * 确认弹窗回调标识
     */
    private static final String REDUCE_KEY = "reduce_key";
    /**
     * 页面缓存中保存当前操作状态的key
     */
    private static final String ACTION_STATUS = "actionStatus";
    /**
     * 提交
     */
    private static final String SUBMIT_KEY = "submit";
    /**
     * 撤消提交
     */
    private static final String CANCEL_SUBMIT = "cancel_submit";
    /**
     * 审核
     */
    private static final String AUDIT_KEY = "audit";
    /**
     * 反审核
     */
    private static final String UNAUDIT = "unaudit";


    /**
     * 重新计算
     */
    private static final String RECALC_KEY = "recalc";

    /**
     * 初始化
     */
    private static final String INIT_KEY = "init";

    /**
     * 直接报送
     */
    private static final String BTN_DIRECTDECALARE = "btn_directdeclare";


    /**
     * Key of the tax-org field in the model and of its F7 control, which registerListener hooks so
     * beforeF7Select can narrow the selectable orgs.
     */
    private static final String ORG_SEL = "org";

    /**
     * Model field for the tax office; setTaxauthority fills it from tax main data, and
     * showInnerTbPage reads its id, so it must be set before a page is rendered.
     */
    private static final String TAXAUTHORITY = "taxauthority";

    /**
     * Period start and end fields; propertyChanged snaps user edits to whole months, quarters or
     * years according to the org's report type.
     */
    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    /**
     * Current step as a string, "1" for the statement list and "2" for the declaration sheet; it
     * forms the first half of the btnMap keys.
     */
    private static final String FOCUS_PAGE = "focuspage";

    /**
     * Used both as a page-cache key for the step status and as the prefix of the step icon keys,
     * so click turns "status2" into step "2".
     */
    private static final String STATUS = "status";

    /**
     * Child page-cache key holding cell values produced by a reset; recalCallBack writes it and
     * saveDeclare reads it.
     */
    private static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";
    /**
     * 缓存申报主表信息
     */
    private static final String CACHE_DECLARE_REQUEST = "declareRequest";
    /**
     * 缓存申报表数据
     */
    private static final String CACHE_DECLARE_DATA = "declareData";


    /**
     * 入口每次刷新，都显示页面最大状态 缓存值
     */
    private static final String MAX_STATUS = "maxStatus";

    /**
     * NUMBER reads the template's own code (FR0002, FR0003 and so on), while TYPE plus ".number"
     * reads the template's type code; both are compared against the same code lists in different
     * places.
     */
    private static final String NUMBER = "number";

    private static final String TYPE = "type";

    /**
     * When the template code is this or FR0002, showInnerTbPage and recalCallBack look up the
     * latest FR0002 statement of the same template and pass its id as "kjzzsbbid".
     */
    private static final String FR0005 = "FR0005";
    /**
     * 是否是初始化后的计算流程
     */
    private static final String ISINIT = "isInit";
    /**
     * 缓存初始化保存的税局端申报数据id
     */
    private static final String MIDDLESBBID = "middlesbbid";
    /**
     * 缓存当前纳税人的申报表id
     */
    private static final String CURRENTSBBID = "currentsbid";

    /**
     * 初始化记录实体标识
     */
    private static final String TCVVT_FINANCE_INIT_RECORD = "tcvvt_finance_init_record";

    /**
     * Entity storing, per org, period, type and template, the step status, the checked statement
     * ids in its entry rows and the accounting attributes; saveStepOne writes it and recalCallBack
     * deletes it.
     */
    public static final String TCVVT_MESSAGE = "tcvvt_message";

    /**
     * Page-cache key that showConfirm sets to the dialog's scene and reduceCallBack reads and
     * removes.
     */
    private static final String SHOW_CONFIRM_SCENE = "show_confirm_scene";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Model field holding the checked statement ids as a sorted JSON array such as "[3,7]";
     * checkStepOneDataChanged compares it as a string, so every writer sorts the ids first.
     */
    private static final String SELECTIDS = "selectids";

    /**
     * Child page-cache key that receives the formula check results after a reset.
     */
    private static final String CHECK_RESULT_LIST = "checkResultList";

    /**
     * Template type codes for which the init callback continues; any other type, or no template,
     * gets the "no init data" message.
     */
    private static final List<String> INITREPORTTYPELIST = new ArrayList<String>() {{
        add("FR0002");
        add("FR0003");
    }};

    /**
     * 操作状态与button的键值映射
     */
    private Map<String, List<String>> btnMap = new HashMap<String, List<String>>() {

        {
            //申报步骤 + 修改状态
            put("1-VIEW", Arrays.asList(new String[]{EDIT_KEY, CLOSE_KEY, NEXT_KEY}));
            // Keys are step plus "-" plus an OperationStatus name. The union of all lists is the
            // button set hideAllButton hides, and setButtonVisible shows exactly the list for the
            // current key, so all four step/status pairs must stay present. The step-2 view list
            // is only a base: setButtonVisible then toggles edit, submit, audit, unaudit and
            // cancel_submit by the statement's billstatus.
            put("2-VIEW", Arrays.asList(new String[]{EDIT_KEY, SUBMIT_KEY, AUDIT_KEY, BTN_DIRECTDECALARE, CLOSE_KEY, FORWARD_KEY}));
            // Step 1 in edit offers no save button; next stores the checked rows in selectids, and
            // they are persisted only when step 2 is saved.
            put("1-EDIT", Arrays.asList(new String[]{RECALC_KEY, CANCEL_EDIT, NEXT_KEY, INIT_KEY}));
            put("2-EDIT", Arrays.asList(new String[]{SAVE_KEY, RECALC_KEY, CANCEL_EDIT, FORWARD_KEY, INIT_KEY}));
        }
    };

    /**
     * Field names for period start and end on the adjustment, init-record and statement entities,
     * and the custom-parameter keys passed to the child page.
     */
    private static final String SKSSQQ = "skssqq";

    private static final String SKSSQZ = "skssqz";

    /**
     * 申报表编号字段
     */
    protected static final String RULE_CODE_FIELD = "billno";

    /**
     * Entity of manual cell adjustments; saveAdjust keeps one row per org, period and cell id and
     * overwrites its amount on later saves.
     */
    private static final String TCVVT_MAIN_ADJUST = "tcvvt_main_adjust";
    /**
     * 切换步骤 界面 集合
     */
    private Map<String, DeclarePageType> declarePageMap = new HashMap<>();

    /**
     * 切换步骤 界面 集合
     *
     * @return
     */
    private Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    /**
     * 切换步骤 界面 集合
     *
     * @param declarePageMap
     */
    private void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    /**
     * Status service used to build the period filters, set the stored step status to "2" and load
     * the status record; its class name is sent to the child page as "statusclass".
     */
    private IStatusService statusService;

    private IStatusService getStatusService() {
        return statusService;
    }

    private void setStatusService(IStatusService statusService) {
        this.statusService = statusService;
    }

    public TcvvtMainPlugin() {
        // The step-to-page map set here decides how many step icons registerListener wires and the
        // "totalsteps" value passed to the child page.
        setDeclarePageMap(TaxStepsConstant.getTcvvtReport());
        setStatusService(new StatusServiceReport());
    }


    private Map<String, DynamicObject> nsrxxMap = new HashMap<>(16);


    /**
     * Restricts the tax-org selector to orgs whose tax main data marks them as taxpayers with
     * status "1" and billstatus "C", and that also have a financial-statement category configured;
     * both queries run each time the selector opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getProperty() instanceof OrgProp) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            //设置过滤条件，判断是否纳税人
            QFilter istaxpayerQ = new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE);
            //过滤掉注销状态
            QFilter statusQ = new QFilter("taxorg.status", "=", "1");
            //过滤掉暂存状态
            QFilter billStatusQ = new QFilter("billstatus", "=", "C");
            DynamicObjectCollection col = QueryServiceHelper.query(TCTB_TAX_MAIN, "taxorg", new QFilter[]{istaxpayerQ, statusQ, billStatusQ});
            // Only the taxorg column was queried, so each row yields the org id that the category
            // lookup then filters.
            List<Long> idList = col.stream().map(o -> o.getLong("taxorg")).collect(Collectors.toList());
            //过滤出有核算类型的企业组织
            List<Long> ids = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgIds(idList);
            QFilter idQ = new QFilter("id", "in", ids);
            formShowParameter.getListFilterParameter().getQFilters().add(idQ);
        }
    }

    /**
     * Offers to save step-2 edits before the page closes. The header is checked silently, a close
     * that already went through the dialog is let pass, and unsaved changes on any page trigger
     * the dialog only when not in view mode and not on step 1. Cancelling the close leaves the
     * decision to closePageCallBack.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                    .getString("id");
            String reportType = (String) getModel().getValue(REPORTTYPE);
            Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY))
                    .getLong("id");
            Date startdate = (Date) getModel().getValue(START_DATE);
            Date enddate = (Date) getModel().getValue(END_DATE);

            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            // An invalid header (missing org, dates or type) closes with no prompt, because
            // showErrorInfo is false here.
            boolean check = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, false, false);
            if (!check) {
                return;
            }

            // closePageCallBack and the cancel-edit paths set this flag before calling close, so
            // the second pass through beforeClosed lets the page shut without asking again.
            boolean hasNotShowCloseModal = !"Y".equalsIgnoreCase(getPageCache().get("hasShowCloseModal"));
            if (!hasNotShowCloseModal) {
                return;
            }
            boolean checkDataChange = checkModelDataHasChanged(true, orgId, sksqq, sksqz);
            String status = getPageCache().get(ACTION_STATUS);

            String focusPage = (String) getModel().getValue(FOCUS_PAGE);
            // Step 1 never prompts here because its selection is only stored together with the
            // step-2 save.
            if (checkDataChange && !Objects.equals(status, OperationStatus.VIEW.name()) && !"1".equals(focusPage)) {
                String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。",
                        "TcvvtMainPlugin_0", "taxc-tcvvt", new Object[0]);
                String cancelDesc = ResManager.loadKDString("确认取消", "TcvvtMainPlugin_1", "taxc-tcvvt", new Object[0]);
                String okDesc = ResManager.loadKDString("保存并关闭", "TcvvtMainPlugin_2", "taxc-tcvvt", new Object[0]);
                showConfirm(CLOSE_KEY, mainDesc, cancelDesc, okDesc, CLOSE_KEY);
                e.setCancel(true);
            }
        } catch (Exception ex) {
            // Any exception leaves the close event uncancelled, so the page still closes.
            logger.error("关闭出现异常，跳过异常:", ex.getMessage());
        }
    }

    /**
     * 报表期间汇算期间选择控制
     *
     * @param reporttype
     * @return
     */
    private String getTaxLimits(String reporttype) {
        // A null argument falls back to the model's report type; e.g. "ajsb" gives "season". The
        // blank result for unknown codes matches no case in changeStartAndEndDate or
        // initStartAndEndDate, which then produce null dates.
        if (null == reporttype) {
            reporttype = (String) getModel().getValue(REPORTTYPE);
        }
        if ("ajsb".equals(reporttype)) {
            return "season";
        } else if ("ansb".equals(reporttype)) {
            return "year";
        } else if ("aysb".equals(reporttype)) {
            return "month";
        } else {
            return " ";
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Registers one click key per step, "status1" up to "status" plus the map size; with two
        // steps that is status1 and status2.
        for (int step = 1; step <= declarePageMap.size(); step++) {
            addClickListeners(new String[]{"status" + step});
        }
        addItemClickListeners(BAR, TOOL_BAR_DECLARE);
        //添加企业组织的F7组件监听组织过滤条件
        OrgEdit orgEdit = this.getView().getControl(ORG_SEL);
        orgEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void click(EventObject evt) {

        // Handles clicks on the step icons. The header must be complete and the org licensed;
        // imported periods and clicks on the current step do nothing. Step 2 runs nextStep; step 1
        // runs the org/date check and forwardStep.
        String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                .getString("id");
        Date startdate = (Date) getModel().getValue(START_DATE);
        Date enddate = (Date) getModel().getValue(END_DATE);
        String reportType = (String) getModel().getValue(REPORTTYPE);
        Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY))
                .getLong("id");
        if (orgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (startdate == null || enddate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (reportType == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“申报类型”。", "TcvvtMainPlugin_5", "taxc-tcvvt", new Object[0]));
            return;
        }
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");

        // Computed before the license check but only used after it.
        boolean isImport = MainReportUtil.isImport(orgId, sksqq, sksqz);

        try {
            TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }

        // For imported data the page stays on the step afterCreateNewData chose, which is step 2.
        if (isImport) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if (key.startsWith(STATUS)) {
            String step = key.replace(STATUS, "");
            String focuspage = (String) getModel().getValue(FOCUS_PAGE);
            if (step.equals(focuspage)) {
                return;
            }
            if ("2".equals(step)) {
                nextStep(orgId, taxauthority, sksqq, sksqz, reportType);
            } else if ("1".equals(step)) {
                // The check runs before leaving step 2 but its outcome is not tested; forwardStep
                // follows regardless.
                DeclareCheckFacility.checkOrgAndDate(null, orgId, taxauthority, reportType, DateUtils
                        .stringToDate(sksqq), DateUtils.stringToDate(sksqz), this.getView());
                forwardStep(orgId, sksqq, sksqz);
            }
        }
    }

    /**
     * 隐藏所有button
     */
    private void hideAllButton() {
        // Hides the union of every btnMap list, so no button stays visible until setButtonVisible
        // runs for a concrete step and status.
        Set<String> totalBtns = new HashSet<>();
        btnMap.forEach((key, value) -> totalBtns.addAll(value));
        for (String btn : totalBtns) {
            getView().setVisible(false, btn);
        }

    }

    /**
     * 按步骤、操作状态和单据状态设置按钮显隐，单据状态：A暂存，B已提交，C已审核
     *
     * @param focuspage
     * @param actionStatus
     * @param nsrxx
     */
    private void setButtonVisible(String focuspage, String actionStatus, DynamicObject nsrxx) {
        // Applies rules in layers and later calls win: first the btnMap list for the step and
        // status, then billstatus rules in view mode (A draft, B submitted, C audited), then panel
        // visibility by datatype, then hiding recalc and init on step 1 or without a statement,
        // then zero-declaration disabling and workflow-task locking.
        Set<String> totalBtns = new HashSet<>();
        String appId = getView().getFormShowParameter().getAppId();
        btnMap.forEach((key, value) -> totalBtns.addAll(value));
        // The lookup needs focuspage "1" or "2" and actionStatus VIEW or EDIT; those are the only
        // keys btnMap holds.
        List<String> stepBtns = btnMap.get(focuspage + "-" + actionStatus);
        for (String btn : totalBtns) {
            getView().setVisible(stepBtns.contains(btn), btn);
        }
        if (OperationStatus.VIEW.name().equals(actionStatus)) {
            if ("1".equals(focuspage)) {
                if (null != nsrxx) {
                    String billstatus = nsrxx.getString("billstatus");
                    // On step 1 in view mode, edit stays visible only while the statement is still
                    // a draft.
                    if (!"A".equalsIgnoreCase(billstatus)) {
                        getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY});
                    }
                }
            } else {
                //2-view按钮处理，需要根据billstatus状态判定
                if (null != nsrxx) {
                    String billstatus = nsrxx.getString("billstatus");
                    // A submitted statement can only be audited or have its submit withdrawn;
                    // submit is shown but disabled as a status marker.
                    if ("B".equals(billstatus)) {
                        //已提交
                        getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, UNAUDIT, BTN_DIRECTDECALARE, INIT_KEY});
                        getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY});
                        getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, CANCEL_SUBMIT, AUDIT_KEY});
                        getView().setEnable(Boolean.TRUE, new String[]{AUDIT_KEY, CANCEL_SUBMIT});
                    } else if ("C".equals(billstatus)) {
                        //已审核
                        getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY, CANCEL_SUBMIT, INIT_KEY});
                        getView().setEnable(Boolean.FALSE, new String[]{AUDIT_KEY});
                        getView().setVisible(Boolean.TRUE, new String[]{AUDIT_KEY, UNAUDIT, BTN_DIRECTDECALARE});
                        getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT});
                    } else {
                        // Any other status, including draft, offers edit and submit, with
                        // cancel_submit, audit and direct filing hidden.
                        getView().setVisible(Boolean.FALSE, new String[]{CANCEL_SUBMIT, AUDIT_KEY, BTN_DIRECTDECALARE});
                        getView().setVisible(Boolean.TRUE, new String[]{EDIT_KEY, SUBMIT_KEY});
                        getView().setEnable(Boolean.TRUE, new String[]{SUBMIT_KEY, INIT_KEY});
                    }
                }
            }
        }
        // A statement with datatype "2" hides the two flex panels; any other statement, or none,
        // shows them.
        if (null != nsrxx && "2".equalsIgnoreCase(nsrxx.getString("datatype"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap7"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap", "flexpanelap7"});
        }
        // Runs after the billstatus rules, so on step 1 or without a statement recalc and init are
        // hidden even where btnMap listed them.
        if (null == nsrxx || "1".equalsIgnoreCase(focuspage)) {
            //没有申报表信息的情况下，重新计算，初始化按钮隐藏
            getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY, INIT_KEY});
        }
        //判断是否是核定零申报组织
        Date skssqq = (Date) getModel().getValue(START_DATE);
        Date skssqz = (Date) getModel().getValue(END_DATE);
        // A zero-declaration org for this period keeps the edit, recalc, cancel and init buttons
        // visible but disabled.
        if (MainReportUtil.isZeroDeclareOrg(getModel().getDataEntity().getString(ORG_SEL + ".id"), skssqq, skssqz)) {
            getView().setEnable(Boolean.FALSE, new String[]{EDIT_KEY, RECALC_KEY, CANCEL_EDIT, INIT_KEY});
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{EDIT_KEY, RECALC_KEY, CANCEL_EDIT, INIT_KEY});
        }
        // Opened from a workflow task, the page shows no main toolbar and the header fields cannot
        // be changed.
        if ("wftask".equalsIgnoreCase(appId)) {
            getView().setVisible(Boolean.FALSE, new String[]{"toolbarapflex"});
            getView().setEnable(Boolean.FALSE, new String[]{ORG_SEL, REPORTTYPE, START_DATE, END_DATE});
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the header and opens the first page. The org comes from the "orgid" parameter,
        // otherwise the context org or the first permitted taxpayer org. Report type, tax
        // authority, dates and bill number follow, then the selections, then step 2 when opened
        // through a hyperlink or for imported data, else step 1. A KDBizException is shown only
        // for the two known codes; other exceptions are logged and a generic message is shown.
        long startTime = System.currentTimeMillis();

        try {
            String appId = getView().getFormShowParameter().getAppId();
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String orgId = "";
            if (customParams.get(ORGID_KEY) != null) {
                orgId = customParams.get(ORGID_KEY).toString();

            }
            // Without an org parameter the context org is tried through checkOrg; otherwise
            // setOrgId picks one from the user's permission tree.
            if (StringUtils.isBlank(orgId)) {
                orgId = RequestContext.get().getOrgId() + "";
                if (checkOrg(RequestContext.get().getOrgId())) {
                    orgId = RequestContext.get().getOrgId() + "";
                } else {
                    List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
                    logger.info("==afterCreateNewData getAllPermNodes耗时:{}", System.currentTimeMillis() - startTime);
                    long startTime1 = System.currentTimeMillis();
                    //查询税务组织信息
                    orgId = setOrgId(nodeList);
                    logger.info("==afterCreateNewData setOrgId耗时:{}", System.currentTimeMillis() - startTime1);
                }
            }
            //隐藏掉所有按钮、根据步骤和状态进行显隐
            hideAllButton();
            // A blank org leaves all buttons hidden and the header unfilled, with only the message
            // shown.
            if (!StringUtils.isNotBlank(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "TcvvtMainPlugin_6",
                        "taxc-tcvvt", new Object[0]));
            } else {
                getModel().setValue(ORG_SEL, orgId);
                //设置申报类型
                String reportType = setReportType(orgId);
                Long taxauthority = setTaxauthority(orgId);
                initStartAndEndDate(false);
                Date startdate = (Date) getModel().getValue(START_DATE);
                Date enddate = (Date) getModel().getValue(END_DATE);
                String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
                String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
                //设置申报表编号
                Object billno = customParams.get(RULE_CODE_FIELD);
                if (ObjectUtils.isEmpty(billno)) {
                    getModel().setValue(RULE_CODE_FIELD, getBillno(enddate, orgId));
                } else {
                    getModel().setValue(RULE_CODE_FIELD, billno.toString());
                }
                //校验是否是零申报组织
                zeroDeclareCheckAndTipNotification(orgId, startdateStr, enddateStr);
                //设置是否导入
                boolean isImport = MainReportUtil.isImport(orgId, startdateStr, enddateStr);
                // selectids must be filled before showInnerTbPage, which forwards it to the child
                // page and derives the sheet name from it.
                setSelectIds(orgId, startdateStr, enddateStr);
                long startTime2 = System.currentTimeMillis();
                if (customParams.containsKey("isHyperLinkClick") || isImport) {
                    showInnerTbPage("2", orgId, null);
                } else {
                    showInnerTbPage("1", orgId, null);
                }
                logger.info("==afterCreateNewData showInnerTbPage耗时:{}", System.currentTimeMillis() - startTime2);
                // Validation runs after the page is shown, so an invalid header still displays the
                // page together with the error.
                boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, startdateStr, enddateStr, true, false);
                if (!checkResult) {
                    return;
                }
            }
        } catch (Exception ex) {
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();

                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("编制报表加载页面出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }
        logger.info("==afterCreateNewData 共耗时:{}", System.currentTimeMillis() - startTime);

    }

    private Long setTaxauthority(String orgId) {
        // Takes the taxoffice of the first CHN tax main row for the org; with no row the field is
        // cleared to null, and the same value is returned to the caller.
        Long taxauthorityid = null;
        TaxResult<DynamicObjectCollection> result = TaxcMainDataServiceHelper.queryTaxcMainByCustomFilter(Collections.singletonList(Long.parseLong(orgId)), TaxationsysMappingEnum.CHN.getId(), "taxoffice", null, null);
        if (!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())) {
            DynamicObject dyo = result.getData().get(0);
            taxauthorityid = dyo.getLong("taxoffice");
        }
        getModel().setValue(TAXAUTHORITY, taxauthorityid);
        return taxauthorityid;
    }

    /**
     * 校验组织是否为当前用户有权限的纳税人税务组织
     *
     * @param orgId
     * @return
     */
    private boolean checkOrg(long orgId) {
        // Asks the permission-filtered taxpayer query about a one-element list holding the given
        // org id; afterCreateNewData uses the result to decide whether to keep the context org.
        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);

        List<Long> list = OrgServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), orgIds);
        if (ObjectUtils.isNotEmpty(list) && !list.contains(RequestContext.get().getOrgId())) {
            return true;
        }
        return false;
    }

    /**
     * 设置纳税人
     *
     * @param nodeList
     * @return
     */
    private String setOrgId(List<TreeNode> nodeList) {
        String currOrgId;
        // The "orgid" parameter wins. Otherwise node ids are filtered to taxpayer orgs the user
        // may use: when the context org is among them, or none qualify, the context org is kept,
        // else the first returned id is used. The chosen org is written to the model and returned
        // as a string.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get(ORGID_KEY) != null) {
            getModel().setValue(ORG_SEL, customParams.get(ORGID_KEY).toString());
            currOrgId = customParams.get(ORGID_KEY).toString();
        } else {
            //取第一个组织
            List<Long> orgIds = nodeList.stream().filter(node -> StringUtil.isNotEmpty(node.getId())).map(o -> Long.valueOf(o.getId())).collect(Collectors.toList());
            List<Long> list = OrgServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), orgIds);
            if (ObjectUtils.isNotEmpty(list) && !list.contains(RequestContext.get().getOrgId())) {
                getModel().setValue(ORG_SEL, list.get(0));
                currOrgId = String.valueOf(list.get(0));
            } else {
                //使用当前组织
                getModel().setValue(ORG_SEL, RequestContext.get().getOrgId());
                currOrgId = String.valueOf(RequestContext.get().getOrgId());
            }
        }
        return currOrgId;
    }

    /**
     * 获取是纳税人的税务组织(批量查询方式)
     *
     * @return 所有有权限且是纳税人的税务组织
     */
    private List<Long> getIsTaxpayerOrg() {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        List<Long> taxOrgs;
        //判断有无全部组织的权限
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            taxOrgs = TcvvtTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(hasPermOrgResult.getHasPermOrgs());
        } else {
            taxOrgs = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer();
        }
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to header edits. An org change refills type, tax authority, tip and bill number;
        // a date change snaps to a whole period and re-derives the type; a type change can rebuild
        // the dates. After the switch every handled change clears templatetype, revalidates and
        // re-renders step 1, or step 2 for imported data.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return;
        }

        switch (e.getProperty().getName()) {
            case ORG_SEL:

                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                getView().getModel().setValue(ORG_SEL, newOrg);
                if (null != newOrg) {
                    String neworgid = newOrg.getString("id");
                    setReportType(neworgid);
                    setTaxauthority(neworgid);
                    Date startdate = (Date) getModel().getValue(START_DATE);
                    Date enddate = (Date) getModel().getValue(END_DATE);
                    String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
                    String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
                    //校验是否是零申报组织
                    zeroDeclareCheckAndTipNotification(neworgid, startdateStr, enddateStr);
                    // A null template type makes setRuleCode resolve the template from the org and
                    // period itself.
                    setRuleCode(neworgid, startdateStr, enddateStr, null);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
                    return;
                }
                break;
            case START_DATE:
                // initStartAndEndDate sets this one-shot flag when it moves the start date, so
                // that programmatic change skips the snapping below and the re-render at the end.
                if (StringUtil.isNotEmpty(this.getPageCache().get("code_change_start2"))) {
                    this.getPageCache().remove("code_change_start2");
                    return;
                }
                DynamicObject org1 = (DynamicObject) getModel().getValue(ORG_SEL);
                // Without an org, "0" is used to look up the category, which yields no report type
                // and makes getTaxLimits fall back to the model value.
                String orgId = org1 != null ? org1.getString("id") : "0";
                String taxLimit = getTaxLimits(getReportTypeByOrgId(orgId));
                Date startDate = (Date) changeData[0].getNewValue();
                Date endDate = (Date) getModel().getValue(END_DATE);
                getView().getModel().setValue(START_DATE, startDate);
                //判断“日期”，为空提示
                if (startDate == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4",
                            "taxc-tcvvt", new Object[0]));
                    return;
                }
                // A January start gets the first day of the month and may pair with either the
                // period end or the year end, so a year can be chosen from a January start. Any
                // other month overwrites both dates; e.g. a season org picking a day in month 5
                // gets the first day of month 4 to the last day of month 6.
                int monthOfDate = DateUtils.getMonthOfDate(startDate);
                //按期间类型计算所属期起止
                Map<String, Date> dateMap = changeStartAndEndDate(taxLimit, startDate);
                //一月时，结束日期须为当期期末或当年年末，否则提示选择完整的纳税期
                if (monthOfDate == 1) {
                    getModel().setValue(START_DATE, DateUtils.getFirstDateOfMonth(startDate));
                    if (endDate == null || !endDate.equals(dateMap.get(END_DATE)) && !endDate.equals(DateUtils
                            .getLastDateOfYear(startDate))) {
                        if (taxLimit.equals("season")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("请选择完整的季度或年度纳税期。", "TcvvtMainPlugin_33",
                                    "taxc-tcvvt", new Object[0]));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("请选择完整的月度或年度纳税期。", "TcvvtMainPlugin_34",
                                    "taxc-tcvvt", new Object[0]));
                        }
                        return;
                    }
                } else {
                    getModel().setValue(START_DATE, dateMap.get(START_DATE));
                    getModel().setValue(END_DATE, dateMap.get(END_DATE));
                }
                // Only a picked start that already equals the period's first day continues to set
                // the report type, the bill number and the re-render; any other pick stops after
                // the dates were overwritten.
                if (!startDate.equals(dateMap.get(START_DATE))) {
                    return;
                }
                //修改完日期后，自动修改申报类型
                if (!setReportTypeBy(startDate, (Date) getModel().getValue(END_DATE))) {
                    return;
                }
                Object orgid = getView().getModel().getValue(ORG_SEL);
                String startdateStr = DateUtils.format(startDate, "yyyy-MM-dd");
                String enddateStr = DateUtils.format((Date) getModel().getValue(END_DATE), "yyyy-MM-dd");
                if (ObjectUtils.isNotEmpty(orgid)) {
                    setRuleCode(((DynamicObject) orgid).getString("id"), startdateStr, enddateStr, null);
                }
                break;
            case END_DATE:
                // One-shot flag from initStartAndEndDate for the end date, handled like the
                // start-date flag above.
                if (StringUtil.isNotEmpty(this.getPageCache().get("code_change_end2"))) {
                    this.getPageCache().remove("code_change_end2");
                    return;
                }
                DynamicObject org2 = (DynamicObject) getModel().getValue(ORG_SEL);
                String orgId2 = org2 != null ? org2.getString("id") : "0";
                String taxLimit2 = getTaxLimits(getReportTypeByOrgId(orgId2));
                Date endDate2 = (Date) changeData[0].getNewValue();
                Date startDate2 = (Date) getModel().getValue(START_DATE);
                getView().getModel().setValue(END_DATE, endDate2);
                if (endDate2 == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4",
                            "taxc-tcvvt", new Object[0]));
                    return;
                }

                monthOfDate = DateUtils.getMonthOfDate(endDate2);
                Map<String, Date> dateMap2 = changeStartAndEndDate(taxLimit2, endDate2);
                //十二月时，开始日期须为当期期初或当年年初，否则提示选择完整的纳税期
                if (monthOfDate == 12) {
                    getModel().setValue(END_DATE, DateUtils.trunc(DateUtils.getLastDateOfMonth(endDate2)));
                    if (startDate2 == null || !startDate2.equals(dateMap2.get(START_DATE)) && !startDate2.equals(DateUtils
                            .getFirstDateOfYear(endDate2))) {
                        if (taxLimit2.equals("season")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("请选择完整的季度或年度纳税期。", "TcvvtMainPlugin_33",
                                    "taxc-tcvvt", new Object[0]));
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("请选择完整的月度或年度纳税期。", "TcvvtMainPlugin_34",
                                    "taxc-tcvvt", new Object[0]));
                        }
                        return;
                    }
                } else {
                    getModel().setValue(START_DATE, dateMap2.get(START_DATE));
                    getModel().setValue(END_DATE, dateMap2.get(END_DATE));
                }
                // Only an end that already equals the period's last day continues to the report
                // type, bill number and re-render.
                if (!endDate2.equals(dateMap2.get(END_DATE))) {
                    return;
                }

                //修改完日期后，自动修改申报类型
                if (!setReportTypeBy((Date) getModel().getValue(START_DATE), endDate2)) {
                    return;
                }
                Object orgid2 = getView().getModel().getValue(ORG_SEL);
                String startdateStr2 = DateUtils.format((Date) getModel().getValue(START_DATE), "yyyy-MM-dd");
                String enddateStr2 = DateUtils.format(endDate2, "yyyy-MM-dd");
                if (ObjectUtils.isNotEmpty(orgid2)) {
                    setRuleCode(((DynamicObject) orgid2).getString("id"), startdateStr2, enddateStr2, null);
                }

                break;
            case REPORTTYPE:
                getView().getModel().setValue(REPORTTYPE, changeData[0].getNewValue());
                //修改申报类型，切换期间
                if (ObjectUtils.isEmpty(this.getPageCache().get("reporttypeChanged")) || this.getPageCache().get("reporttypeChanged").equalsIgnoreCase("false")) {
                    this.getPageCache().put("reporttypeChanged", "true");
                } else {
                    initStartAndEndDate(true);
                }
                break;
            case SELECTIDS:
            // setSelectIds writes selectids and showInnerTbPage writes focuspage, and the tail
            // below calls both, so these fields end handling here.
            case FOCUS_PAGE:
            case "templatetype":
                //以上属性变更后不需执行以下代码块至结尾 showInnerTbPage
                return;
            default:
                break;
        }

        //清空模板类型
        getView().getModel().setValue("templatetype", null);
        Date startdate = (Date) getModel().getValue(START_DATE);
        Date enddate = (Date) getModel().getValue(END_DATE);
        String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                .getString("id");
        Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY))
                .getLong("id");
        // This license check is not caught here, so a failure leaves propertyChanged through its
        // exception.
        TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
        if (orgId == null || startdate == null || enddate == null) {
            return;
        }
        // Uses the Date overload of checkBeforeOpt, which formats both dates to yyyy-MM-dd first.
        boolean flag = checkBeforeOpt(orgId, taxauthority, (String) (getModel().getValue(REPORTTYPE)), startdate,
                enddate, true, false);
        //校验不通过
        if (!flag) {
            return;
        }
        String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
        String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
        setSelectIds(orgId, startdateStr, enddateStr);
        boolean isImport = MainReportUtil.isImport(orgId, startdateStr, enddateStr);
        if (isImport) {
            showInnerTbPage("2", orgId, null);
        } else {
            showInnerTbPage("1", orgId, null);
        }

    }

    /**
     * 根据期间类型规范日期取值
     *
     * @param taxLimit
     * @param date
     * @return
     */
    private Map<String, Date> changeStartAndEndDate(String taxLimit, Date date) {
        // Example for "season" and a date in month 5: start is the first day of month 4, end the
        // last day of month 6 truncated to midnight. "year" returns the year end without
        // truncation; an unknown limit stores null under both keys.
        Map<String, Date> map = new HashMap<>(2);
        Date skssqq = null;
        Date skssqz = null;
        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(date);
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(date);
                skssqz = DateUtils.trunc(DateUtils.getLastDateOfSeason(skssqq));
                break;
            case "month":
                skssqq = DateUtils.getFirstDateOfMonth(date);
                skssqz = DateUtils.trunc(DateUtils.getLastDateOfMonth(skssqq));
                break;
            default:
                break;
        }
        map.put(START_DATE, skssqq);
        map.put(END_DATE, skssqz);
        return map;
    }

    /**
     * 设置下一步的待申报表
     *
     * @param orgId
     * @param startdateStr
     * @param enddateStr
     */
    private void setSelectIds(String orgId, String startdateStr, String enddateStr) {
        // With a saved message row the ids come from its entry rows, sorted; otherwise the default
        // statement ids for the period's template are used. Either way the list is stored as JSON,
        // e.g. "[3,7]", and an empty list is stored as "[]".
        DynamicObject tcvvtMessage = MainReportUtil.getTcvvtMessage(orgId, startdateStr, enddateStr);
        List<Long> ids = new ArrayList<>();

        if (tcvvtMessage != null) {
            ids = tcvvtMessage.getDynamicObjectCollection(ENTRYENTITY).stream().map(s -> Long.parseLong(s.get("selectid").toString())).sorted().collect(Collectors.toList());
        } else {
            DynamicObject template = MainReportUtil.getTemplateType(orgId, startdateStr, enddateStr);
            logger.info("template-------" + template);
            ids = TcvvtDeclareDataBusinessImpl.getSelectCheckReportIds(orgId, template);
        }
        String listSelectedJsonStr = SerializationUtils.toJsonString(ids);
        getModel().setValue(SELECTIDS, listSelectedJsonStr);
    }

    /**
     * 点击下一步
     *
     * @param orgId
     * @param startdate
     * @param enddate
     */
    private void nextStep(String orgId, Long taxauthority, String startdate, String enddate, String reportType) {
        try {
            // Moves from step 1 to step 2. The header is validated, the statement list is read
            // from the child page cached as declarepageid, and in edit mode at least one row must
            // be checked. Without a saved statement, and unless the org is a zero-declaration org,
            // the engine computes amounts first.
            boolean check = checkBeforeOpt(orgId, taxauthority, reportType, startdate, enddate, true, false);
            if (!check) {
                return;
            }
            String actionStatus = getPageCache().get(ACTION_STATUS);
            String policypageid = getPageCache().get("declarepageid");
            // Needs step 1 to be the page shown, because only its form carries the "billlistap"
            // list.
            BillList billlistap = getView().getView(policypageid).getControl("billlistap");
            Object[] primaryKeyValues = billlistap.getSelectedRows().getPrimaryKeyValues();
            if (OperationStatus.EDIT.name().equals(actionStatus)) {
                if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先勾选需报送的表单。", "TcvvtMainPlugin_8",
                            "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            DynamicObject queryNsrxx = getNsrxx(orgId, startdate, enddate);
            List<DynamicObject> accountList = new ArrayList<>();
            //当前没有申报表信息，并且不是零申报组织，执行计算流程
            if (queryNsrxx == null && !MainReportUtil.isZeroDeclareOrg(orgId)) {
                boolean calDataResult = calData(orgId, startdate, enddate, accountList);
                if (!calDataResult) {
                    this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            if (OperationStatus.EDIT.name().equals(actionStatus)) {
                // In edit mode the checked rows replace selectids, sorted so the string matches
                // what checkStepOneDataChanged builds; in view mode the stored selection is kept.
                List<Long> ids = Arrays.stream(primaryKeyValues).map(m -> Long.parseLong(m.toString())).sorted().collect(Collectors.toList());
                String listSelectedJsonStr = SerializationUtils.toJsonString(ids);
                getModel().setValue(SELECTIDS, listSelectedJsonStr);
            }

            HashMap<String, String> customCalMap = new HashMap<>();
            // Engine rows give formula key to fetched amount; the loop below then adds "0.00" for
            // each formula of the template's tax type whose text starts with "{P" and whose
            // formula type is "1" and that the engine did not return.
            accountList.forEach(m -> customCalMap.put(m.getString("formulakey"), m.getString("fetchamount")));
            //查询该税种的取数公式
            DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
            QFilter taxTypeFilter = new QFilter("taxtype", "=", template.getString("type.number"));
            QFilter formulaname = new QFilter("formula", "like", "{P%");
            QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
            DynamicObjectCollection formulas = QueryServiceHelper.query(
                    "bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaname, formulaTypeFilter});
            for (DynamicObject formula : formulas) {
                //未取到数的公式默认为0.00
                if (!customCalMap.containsKey(formula.getString("formulakey"))) {
                    customCalMap.put(formula.getString("formulakey"), "0.00");
                }
            }

            showInnerTbPage("2", orgId, customCalMap);
        } catch (Exception ex) {
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();

                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else {
                    this.getView().showErrorNotification(ex.getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("用户点击下一步出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }
    }

    private boolean calData(String orgId, String startdate, String enddate, List<DynamicObject> accountList) {
        // Runs the engine for one org and period inside a required transaction and appends its
        // result rows to accountList. Any Throwable marks the transaction for rollback, shows a
        // timeout or generic message and returns false, so callers only need to stop on false.
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
        DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
        engineModel.setDeclareType(template.getString("type.number"));
        // The engine gets this page's cache, so it can read and write the same cache entries this
        // plugin uses.
        engineModel.setPageCache(this.getPageCache());
        List<EngineModel> engineModels = new ArrayList<>();
        engineModels.add(engineModel);
        try (TXHandle h = TX.required()) {
            try {
                accountList.addAll(TcvvtEngineUtils.execute(RequestContext.getOrCreate(), engineModels));
            } catch (Throwable t) {
                h.markRollback();
                logger.error("计算出现异常:" + t);
                if (t instanceof TimeoutException) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("计算超时，请稍后重试。", "TcvvtMainPlugin_9", "taxc-tcvvt", new Object[0]));
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_10", "taxc-tcvvt", new Object[0]));
                }
                return false;
            }
        }

        return true;
    }

    private void forwardStep(String orgId, String sksqq, String sksqz) {
        // In view mode there is nothing to lose, so step 1 opens at once. Otherwise only the
        // current page is checked for changes, and a dialog with the FORWARD_KEY callback lets
        // fowardStepCallBack save first or discard.
        if (OperationStatus.VIEW.name().equalsIgnoreCase(getPageCache().get(ACTION_STATUS))) {
            showInnerTbPage("1", orgId, null);
            return;
        }
        boolean checkModelDataChange = checkModelDataHasChanged(false, orgId, sksqq, sksqz);
        if (checkModelDataChange) {
            String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存后返回上一步？\r\n若直接返回上一步，将丢失这些更改。",
                    "TcvvtMainPlugin_11", "taxc-tcvvt", new Object[0]);
            String cancelDesc = ResManager.loadKDString("直接返回上一步", "TcvvtMainPlugin_12", "taxc-tcvvt", new Object[0]);
            String okDesc = ResManager.loadKDString("保存后返回上一步", "TcvvtMainPlugin_13", "taxc-tcvvt", new Object[0]);
            showConfirm(FORWARD_KEY, mainDesc, cancelDesc, okDesc, FORWARD_KEY);
        } else {
            showInnerTbPage("1", orgId, null);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the init operation is vetted: for a year period with template code FR0003 or FR0008
        // it is cancelled with a message. A missing org or date lets the operation through
        // unchecked.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            if (INIT_KEY.equals(operateKey)) {
                String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                        .getString("id");
                Date startdate = (Date) getModel().getValue(START_DATE);
                Date enddate = (Date) getModel().getValue(END_DATE);
                String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
                String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
                if (orgId == null || startdate == null || enddate == null) {
                    return;
                }
                String taxLimit = DateUtils.getTaxLimit2(startdate, enddate);
                DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
                String templateType = ObjectUtils.isNotEmpty(template) ? template.getString(NUMBER) : "";
                if ("year".equals(taxLimit) && ("FR0003".equals(templateType) || "FR0008".equals(templateType))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("暂不支持小企业会计准则按年申报”初始化“操作。", "TcvvtMainPlugin_32", "taxc-tcvvt",
                                    new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs after a successful toolbar operation. The license and header are checked, then
        // every key but cancel_edit and close also passes the org/date check, so a user can always
        // leave. Each key is then routed to its handler, and exceptions are shown like in
        // afterCreateNewData, with other KDBizException codes showing their own message.
        try {
            if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
                return;
            }
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                    .getString("id");
            Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY))
                    .getLong("id");
            Date startdate = (Date) getModel().getValue(START_DATE);
            Date enddate = (Date) getModel().getValue(END_DATE);
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            String reportType = (String) getModel().getValue(REPORTTYPE);
            try {
                TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
            } catch (KDBizException ex) {
                this.getView().showErrorNotification(ex.getMessage());
                return;
            }
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
                return;
            }
            if (startdate == null || enddate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
                return;
            }
            if (reportType == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“申报类型”。", "TcvvtMainPlugin_5", "taxc-tcvvt", new Object[0]));
                return;
            }
            String key = evt.getOperateKey();
            String focusPage = (String) getModel().getValue(FOCUS_PAGE);
            if (!CANCEL_EDIT.equalsIgnoreCase(key) && !CLOSE_KEY.equalsIgnoreCase(key)) {
                boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true, false);
                if (!checkResult) {
                    return;
                }
            }
            switch (key) {
                case NEXT_KEY:
                    nextStep(orgId, taxauthority, sksqq, sksqz, reportType);
                    break;
                case FORWARD_KEY:
                    forwardStep(orgId, sksqq, sksqz);
                    break;
                case EDIT_KEY:
                    edit(orgId, sksqq, sksqz, focusPage);
                    break;
                case SAVE_KEY:
                    saveStepTwo(orgId, taxauthority, sksqq, sksqz, reportType, focusPage);
                    break;
                case CANCEL_EDIT:
                    cancelEditToView(orgId, sksqq, sksqz, focusPage);
                    break;
                case SUBMIT_KEY:
                    // submit(true, action) performs submit, audit or unaudit through DeclareUtils;
                    // submit(false) for cancel_submit only resets the billstatus.
                    submit(true, SUBMIT_KEY, orgId, sksqq, sksqz, key);
                    break;
                case RECALC_KEY:
                    recalc();
                    break;
                case CLOSE_KEY:
                    getView().close();
                    break;
                case CANCEL_SUBMIT:
                    submit(false, "", orgId, sksqq, sksqz, key);
                    break;
                case AUDIT_KEY:
                    submit(true, AUDIT_KEY, orgId, sksqq, sksqz, key);
                    break;
                case UNAUDIT:
                    submit(true, UNAUDIT, orgId, sksqq, sksqz, key);
                    break;
                case INIT_KEY:
                    initData();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();

                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());

                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else {
                    this.getView().showErrorNotification(ex.getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("编制操作按钮出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }

    }

    /**
     * 点击取消编辑
     * 校验数据是否变更，变更了就弹窗询问是否保存
     *
     * @param orgId
     * @param sksqq
     */
    private void cancelEditToView(String orgId, String sksqq, String skqqz, String focusPage) {
        // All pages are checked for changes. On step 1 no dialog is shown: without a statement the
        // page closes past the close prompt, otherwise the saved selection and view mode come back
        // and the lock is released. On step 2 the CANCEL_EDIT dialog hands over to
        // cancelEditCallBack. Without changes the page returns to view, or closes when no
        // statement exists.
        boolean checkDateChange = checkModelDataHasChanged(true, orgId, sksqq, skqqz);
        if (checkDateChange) {
            if ("1".equalsIgnoreCase(focusPage)) {
                boolean hasNsrxxInfo = getNsrxx(orgId, sksqq, skqqz) == null ? false : true;
                //没有申报表数据，关闭页面
                if (!hasNsrxxInfo) {
                    // Set before close so beforeClosed does not ask again about the changes being
                    // dropped.
                    this.getPageCache().put("hasShowCloseModal", "Y");
                    getView().close();
                } else {
                    //恢复待申报表，显示VIEW状态
                    setSelectIds(orgId, sksqq, skqqz);
                    getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                    showInnerTbPage(focusPage, orgId, null);
                    releaseMutexLock(EDIT_KEY, orgId, sksqq, skqqz);
                }
            } else {
                String cancelDesc = ResManager.loadKDString("确认取消", "TcvvtMainPlugin_1", "taxc-tcvvt", new Object[0]);
                String okDesc = ResManager.loadKDString("保存并退出编辑", "TcvvtMainPlugin_16", "taxc-tcvvt", new Object[0]);
                String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。",
                        "TcvvtMainPlugin_0", "taxc-tcvvt", new Object[0]);
                showConfirm(CANCEL_EDIT, mainDesc, cancelDesc, okDesc, CANCEL_EDIT);
            }
        } else {
            getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
            DynamicObject nsrxx = getNsrxx(orgId, sksqq, skqqz);
            if (null != nsrxx) {
                //取消编辑，恢复待申报表
                setSelectIds(orgId, sksqq, skqqz);
                showInnerTbPage(focusPage, orgId, null);
            } else {
                getView().close();
            }
            releaseMutexLock(EDIT_KEY, orgId, sksqq, skqqz);
        }
    }

    /**
     * 编辑
     * 仅暂存状态的申报表可编辑，加互斥锁后切换为编辑状态
     *
     * @param orgId
     * @param sksqq
     * @param sksqz
     * @param focusPage
     */
    public void edit(String orgId, String sksqq, String sksqz, String focusPage) {
        // Only a draft statement can be edited. A lock is taken under entity
        // "tcvvt_main_declare_list", key edit and group "declare_edit" for the statement id; when
        // it fails and a lock row exists for the id, the holder is shown and editing stops.
        // Exceptions while locking are only logged, and editing then goes ahead.
        DynamicObject declare = getNsrxx(orgId, sksqq, sksqz);
        if (declare != null) {
            //查询到申报表信息
            String billStatus = declare.getString("billstatus");
            if (!"A".equals(billStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                return;
            }
            //并发锁定
            try {
                String sbbid = declare.getString("id");
                String entityname = getModel().getDataEntityType().getName();
                MutexServiceImpl mutexService = new MutexServiceImpl();
                Map<String, String> customparam = new HashMap<>();
                customparam.put("dataObjId", sbbid);
                customparam.put("entityKey", "tcvvt_main_declare_list");
                customparam.put("operationKey", EDIT_KEY);
                customparam.put("groupId", "declare_edit");
                mutexService.setMutexLockInfo(customparam);
                boolean isSuccessLock = mutexService.setMutexLock();
                logger.info("DynamicEntity:{},Entity:{} lock : {}", entityname, "tcvvt_main_declare_list",
                        isSuccessLock);
                // A failed lock with no lock row found still falls through to edit mode.
                if (!isSuccessLock) {
                    if (checkLockedMutexLock(sbbid)) {
                        return;
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
            showInnerTbPage(focusPage, orgId, null);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。",
                    "TcvvtMainPlugin_15", "taxc-tcvvt", new Object[0]));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        try {
            // Routes dialog answers by callback id, which is the listener key given to
            // ConfirmCallBackListener. The header is read again because the dialog may have been
            // open while fields changed. Exceptions are shown like in afterDoOperation.
            String callBackId = e.getCallBackId();
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                    .getString("id");
            Long taxauthority = getModel().getValue(TAXAUTHORITY) == null ? null : ((DynamicObject) getModel().getValue(TAXAUTHORITY))
                    .getLong("id");
            Date startdate = (Date) getModel().getValue(START_DATE);
            Date enddate = (Date) getModel().getValue(END_DATE);
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            String reportType = (String) getModel().getValue(REPORTTYPE);

            switch (callBackId) {
                case RECALC_KEY:
                    recalCallBack(e, orgId, sksqq, sksqz);
                    break;
                case CANCEL_EDIT:
                    cancelEditCallBack(e.getResult(), orgId, taxauthority, sksqq, sksqz, reportType);
                    break;
                case CLOSE_KEY:
                    closePageCallBack(e.getResult(), orgId, taxauthority, sksqq, sksqz);
                    break;
                case REDUCE_KEY:
                    reduceCallBack(e, orgId, sksqq, sksqz);
                    break;
                case FORWARD_KEY:
                    fowardStepCallBack(e, orgId, taxauthority, sksqq, sksqz, reportType);
                    break;
                case INIT_KEY:
                    initData(e, orgId, sksqq, sksqz, reportType);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());

                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else {
                    this.getView().showErrorNotification(ex.getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("弹窗处理出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }
    }

    /**
     * 校验当前页面数据是否修改过
     *
     * @param checkAllPage true 校验所有界面，false 只校验当前界面
     * @return
     */
    private boolean checkModelDataHasChanged(boolean checkAllPage, String orgId, String sksqq, String sksqz) {
        try {
            // Step 1 compares the checked rows with the saved selection. Step 2 looks for the
            // child's "updata_cellid" map; with checkAllPage the stored selectids are also
            // compared with the saved ones, except for imported data. An exception counts as
            // unchanged.
            String focuspage = (String) getModel().getValue(FOCUS_PAGE);
            IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
            if ("1".equals(focuspage)) {
                return checkStepOneDataChanged(orgId, sksqq, sksqz, childPage, true);
            }
            IPageCache childPageCache = childPage.getPageCache();
            //存在该缓存则是更改数据，显示弹窗
            Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            if (checkAllPage) {
                boolean stepOneHasChanged = false;
                if (!MainReportUtil.isImport(orgId, sksqq, sksqz)) {
                    stepOneHasChanged = checkStepOneDataChanged(orgId, sksqq, sksqz, childPage, false);
                }
                return (updateMap != null && updateMap.size() > 0)
                        || stepOneHasChanged;
            } else {
                //只检验当前界面
                return (updateMap != null && updateMap.size() > 0);
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("检查页面未保存数据出现异常：{}", exceptionStackTraceMessage);
            return false;
        }

    }

    /**
     * 判断申报表界面选中的申报表id对应的数据，是否与当前保存的待报送表一致
     * <p>
     * 用于判断界面在未修改的情况下需不需要保存
     *
     * @param orgId
     * @param sksqq
     * @param sksqz
     * @param childPage
     * @param isStepOne
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean checkStepOneDataChanged(String orgId, String sksqq, String sksqz,
                                            IFormView childPage, boolean isStepOne) {
        // Without a saved message row there is nothing to differ from, so false is returned.
        DynamicObject tcvvtMessage = MainReportUtil.getTcvvtMessage(orgId, sksqq, sksqz);
        if (tcvvtMessage == null) {
            return false;
        }
        // Both sides are sorted before serializing, so saved [9,5] and checked [5,9] both become
        // "[5,9]" and compare equal.
        List<Long> selectidsOld = tcvvtMessage.getDynamicObjectCollection(ENTRYENTITY).stream()
                .map(s -> s.getLong("selectid")).sorted().collect(Collectors.toList());
        String selectidsOldStr = SerializationUtils.toJsonString(selectidsOld);
        String newListSelected = null;
        if (isStepOne) {
            //获取当前页面勾选的待申报表
            List<Object> billlistapSelectIds = ((BillList) childPage.getControl("billlistap"))
                    .getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).sorted()
                    .collect(Collectors.toList());
            newListSelected = SerializationUtils.toJsonString(billlistapSelectIds);
        } else {
            // Outside step 1 the model's selectids string is compared; a null field becomes "",
            // which never equals a serialized list.
            newListSelected = getModel().getValue(SELECTIDS) != null ? (String) getModel().getValue(SELECTIDS) : "";
        }
        return !selectidsOldStr.equals(newListSelected);
    }

    /**
     * 点击保存
     * 保存申报表信息
     *
     * @param orgId
     * @param taxauthority
     * @param sksqq
     * @param sksqz
     * @param reportType
     * @param focusPage
     */
    private void saveStepTwo(String orgId, Long taxauthority, String sksqq, String sksqz, String reportType, String focusPage) {
        //先判断纳税人是否核查
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        // Step 1 has nothing to save on its own, so only the reviewed check runs.
        if ("1".equals(focusPage)) {
            return;
        }
        // isUpdate true makes checkBeforeOpt refuse a statement that is no longer a draft.
        boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true, true);
        if (checkResult) {
            // The message row is saved first, then the declaration, then the page is re-rendered
            // in the status saveDeclare set. A failed save keeps the page and its edits.
            saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
            if (saveDeclare(true)) {
                showInnerTbPage(focusPage, orgId, null);
            }
        }
    }

    /**
     * 保存申报表界面联动修改内容
     */
    private void saveAdjust(String orgid, String startdate, String enddate) {
        try {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
            // The child's "updata_cellid" cache only gates the work; the amounts come from this
            // page's "updateCellMap" JSON, each value parsed as a BigDecimal and saved per cell.
            // Exceptions are logged and not rethrown, so saveStepOne continues with its cache
            // cleanup.
            IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
            IPageCache childPageCache = childPage.getPageCache();
            Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            Date skssqq = DateUtils.stringToDate(startdate);
            Date skssqz = DateUtils.stringToDate(enddate);
            if (null == updateMap) {
                return;
            }
            String updateCellListStr = getPageCache().get("updateCellMap");
            Map<String, String> updateCellMap = org.apache.commons.lang3.StringUtils.isEmpty(updateCellListStr) ?
                    new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
            for (Map.Entry<String, String> entry : updateCellMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();//修改后单元格的值
                saveAdjust(orgid, skssqq, skssqz, key, new BigDecimal(value));
            }

        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存临时修改出现异常：{}", exceptionStackTraceMessage);
        }
    }

    private void saveAdjust(String orgid, Date skssqq, Date skssqz, String cellId, BigDecimal value) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter cellIdFilter = new QFilter("cellid", "=", cellId);
        //同一单元格只保留一条调整记录
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, cellIdFilter};
        // Upsert: an existing row for the org, period and cell only gets a new amount, otherwise
        // saveNewAdjust creates one.
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(TCVVT_MAIN_ADJUST, "adjustamount", filters);
        if (adjust == null) {
            //保存并创建
            saveNewAdjust(cellId, Long.parseLong(orgid), skssqq, skssqz, value);
        } else {
            adjust.set("adjustamount", value);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }
    }

    private void saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
        // New adjustment rows all carry the same localized title for a manually entered amount.
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_MAIN_ADJUST));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set(SKSSQQ, skssqq);
        adjustObj.set(SKSSQZ, skssqz);
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额","TcvvtMainPlugin_17", "taxc-tcvvt", new Object[0]));
        adjustObj.set("adjustamount", value);
        SaveServiceHelper.save(new DynamicObject[]{adjustObj});
    }

    /**
     * 设置申报类型：优先取自定义参数，否则取核算类别中配置的申报周期
     *
     * @param orgid
     */
    private String setReportType(String orgid) {
        // Precedence: a "taxlimit" parameter converted by DeclareCheckFacility, then a
        // "reporttype" parameter, then the category's declare period, and finally "aysb". The
        // result is written to the model and returned.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String reportType;
        if (!ObjectUtils.isEmpty(customParams.get("taxlimit"))) {
            reportType = DeclareCheckFacility.getReportType(customParams.get("taxlimit").toString());
        } else if (customParams.get(REPORTTYPE) != null) {
            reportType = customParams.get(REPORTTYPE).toString();
        } else {
            reportType = this.getReportTypeByOrgId(orgid);
            if (reportType == null) {
                //默认展示月报
                reportType = "aysb";
            }
        }
        getModel().setValue(REPORTTYPE, reportType);
        return reportType;
    }

    /**
     * 根据税务组织主键查询企业核算模块的财务报表中,配置的征收周期
     *
     * @param orgId
     * @return
     */
    private String getReportTypeByOrgId(String orgId) {
        String reportType = null;
        // Returns null when the org has no financial-statement category or the period is empty;
        // callers then fall back to other values.
        DynamicObject categoryInfo = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        if (!ObjectUtils.isEmpty(categoryInfo)) {
            reportType = categoryInfo.getString("declareperiod");
        }
        return reportType;
    }

    /**
     * 操作前校验
     *
     * @param orgId
     * @param taxauthority
     * @param reporttype
     * @param startdate
     * @param enddate
     * @param showErrorInfo
     * @return
     */
    private boolean checkBeforeOpt(String orgId, Long taxauthority, String reporttype, Date startdate,
                                   Date enddate, boolean showErrorInfo, boolean isSave) {
        try {
            // Formats the dates to yyyy-MM-dd and delegates, passing isSave as the isUpdate flag;
            // a KDBizException raised here is shown even when showErrorInfo is false.
            String startDateStr = DateUtils.format(startdate, "yyyy-MM-dd");
            String endDateStr = DateUtils.format(enddate, "yyyy-MM-dd");
            return checkBeforeOpt(orgId, taxauthority, reporttype, startDateStr, endDateStr, showErrorInfo, isSave);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    /**
     * 操作前校验
     *
     * @param orgId
     * @param taxauthority
     * @param reporttype
     * @param startdate
     * @param enddate
     * @param showErrorInfo
     * @param isUpdate      是否是修改类操作
     * @return
     */
    private boolean checkBeforeOpt(String orgId, Long taxauthority, String reporttype, String startdate,
                                   String enddate, boolean showErrorInfo, boolean isUpdate) {
        try {
            // For update operations an existing statement must still be a draft; this message is
            // shown even when showErrorInfo is false. A missing statement passes.
            if (isUpdate) {
                DynamicObject declare = getNsrxx(orgId, startdate, enddate);
                if (declare != null) {
                    //查询到申报表信息
                    String billStatus = declare.getString("billstatus");
                    if (!"A".equals(billStatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                        return false;
                    }
                }
            }
            Date startDate = DateUtils.stringToDate(startdate, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate(enddate, "yyyy-MM-dd");
            // A KDBizException from the org/date check yields false, with its message only when
            // showErrorInfo is set; other exceptions reach the caller.
            DeclareCheckFacility.checkOrgAndDate(null, orgId, taxauthority, reporttype, startDate, endDate,
                    getView());
        } catch (KDBizException e) {
            if (showErrorInfo) {
                this.getView().showErrorNotification(e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * 内嵌页面展示
     *
     * @param focuspage
     * @param orgId
     * @param customCalMap
     */
    private void showInnerTbPage(String focuspage, String orgId, Map<String, String> customCalMap) {
        // Renders a step inside "tabcontent": updates step cache and status, gathers header values
        // and accounting attributes, and for step 2 builds a full DeclareRequestModel. The child's
        // page id is cached as declarepageid before showForm, and every later lookup of the child
        // relies on it.
        long startTime = System.currentTimeMillis();
        String maxStatus = getPageCache().get(MAX_STATUS);
        //更新maxStatus缓存
        if (maxStatus == null || Integer.parseInt(focuspage) > Integer.parseInt(maxStatus)) {
            getPageCache().put(MAX_STATUS, focuspage);
        }
        getModel().setValue(FOCUS_PAGE, focuspage);
        //回到第一步，清空联动修改内容
        if ("1".equals(focuspage)) {
            // Returning to step 1 drops unsaved cell edits, so a forward move without saving
            // discards them.
            getPageCache().remove("updateCellMap");
        }
        String actionStatus = getPageCache().get(ACTION_STATUS);
        Date startdate = (Date) getModel().getValue(START_DATE);
        Date enddate = (Date) getModel().getValue(END_DATE);
        // Needs a tax authority in the model; showInnerTbPage always reads its id.
        Long taxauthority = ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getLong("id");
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        //缓存会计准则、新政策、注册地址，有tcvvt_message数据取其数据，否则取税务主数据
        cacheTcvvtMessage(orgId, sksqq, sksqz);
        //查询申报表
        DynamicObject nsrxx = getNsrxx(orgId, sksqq, sksqz);
        // Without a statement the page always opens in edit mode, whatever status was cached.
        if (nsrxx == null) {
            actionStatus = OperationStatus.EDIT.name();
        }
        // "0" marks no statement; pageRelease reads this key to free the edit lock.
        getPageCache().put("sbbid", ObjectUtils.isNotEmpty(nsrxx) ? nsrxx.getString("id") : "0");
        //未指定操作状态时，有申报表则查看，否则编辑
        if (StringUtils.isEmpty(actionStatus)) {
            actionStatus = nsrxx != null ? OperationStatus.VIEW.name() : OperationStatus.EDIT.name();
        }
        getPageCache().put(ACTION_STATUS, actionStatus);

        String status = getStatus(orgId, sksqq, sksqz);
        getPageCache().put(STATUS, status);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(ORGID_KEY, orgId);
        customParams.put(STATUS, status);
        customParams.put(TAXAUTHORITY, taxauthority);
        customParams.put("operation_status", actionStatus);
        String rootPageId = getView().getPageId();
        customParams.put("rootPageId", rootPageId);
        customParams.put(SKSSQQ, sksqq);
        customParams.put(REPORTTYPE, getModel().getValue(REPORTTYPE));
        customParams.put(SKSSQZ, sksqz);
        //状态服务实现类名
        customParams.put("statusclass", getStatusService().getClass().getName());
        customParams.put("totalsteps", getDeclarePageMap().size());
        customParams.put(FOCUS_PAGE, focuspage);
        //传入计算得到的申报表数据
        if (!ObjectUtils.isEmpty(customCalMap) && !ObjectUtils.isEmpty(customCalMap.get(CACHE_DECLARE_DATA))) {
            customParams.put(CACHE_DECLARE_DATA, customCalMap.get(CACHE_DECLARE_DATA));
        }
        customParams.put("planid", getPageCache().get("planid"));
        DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
        String templateType = ObjectUtils.isNotEmpty(template) ? template.getString(NUMBER) : "";
        String type = ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : "";
        String templateid = ObjectUtils.isNotEmpty(template) ? template.getString("id") : "";
        customParams.put("templateType", templateType);
        customParams.put(TYPE, type);
        getPageCache().put("templatetype", type);
        //判断是否初始化
        Boolean isInit = TcvvtInitReportDataBusinessImpl.queryInitReport(Long.parseLong(orgId), DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz), type);
        //从计算流程进入，判断是否是初始化的计算流程
        if (!ObjectUtils.isEmpty(customCalMap) && !ObjectUtils.isEmpty(customCalMap.get(ISINIT))) {
            String calIsInit = customCalMap.get(ISINIT);
            if ("1".equalsIgnoreCase(calIsInit)) {
                isInit = true;
            }
        }
        if (isInit) {
            getPageCache().put("needRuleFeatch", "1");
        }
        customParams.put("templateid", templateid);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        // A new statement takes accounting standard, new-rule flag and registered address from tax
        // main data; an existing one takes them from its saved message row.
        if (null == nsrxx) {
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(Collections.singletonList(Long.parseLong(orgId)), TaxationsysMappingEnum.CHN.getId());
            if (!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())) {
                List<DynamicObject> data = result.getData();
                DynamicObject taxMain = data.get(0);
                customParams.put("accountingstandards", taxMain.get("accountingstandards.id"));
                customParams.put("newrule", taxMain.get("newrule"));
                customParams.put("registeraddress", taxMain.get("registeraddress"));
            }
        } else {
            QFilter skssqqQ = new QFilter("startdate", "=", startdate);
            QFilter skssqzQ = new QFilter("enddate", "=", enddate);
            QFilter typeQ = new QFilter(TYPE, "=", type);
            QFilter templateidQ = new QFilter("templateid", "=", templateid);
            DynamicObject tcvvtMessage = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "type,templateid,accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter, skssqqQ, skssqzQ, typeQ, templateidQ});
            if (null != tcvvtMessage) {
                customParams.put("accountingstandards", tcvvtMessage.get("accountingstandards"));
                customParams.put("newrule", tcvvtMessage.get("newrule"));
                customParams.put("registeraddress", tcvvtMessage.get("registeraddress"));
            }
        }

        // Building the parameter can also update the stored step status, and an unknown show type
        // aborts the render.
        FormShowParameter param = createShowParameter(focuspage, orgId, sksqq, sksqz, customParams);
        if (param == null) {
            return;
        }
        //第二步组装申报表请求参数
        if ("2".equals(focuspage)) {
            DeclareRequestModel requestModel = getDeclareRequestModel(orgId, actionStatus, nsrxx, sksqq, sksqz, template);
            String needRefresh = getPageCache().get(NEED_REFRESH);
            getPageCache().remove(NEED_REFRESH);
            if (EDIT_KEY.equalsIgnoreCase(actionStatus)) {
                requestModel.setOperation(EDIT_KEY);
            }
            // A non-empty calculation map replaces the request model's business map.
            if (customCalMap != null && !customCalMap.isEmpty()) {
                requestModel.setBusinessMap(customCalMap);
            }
            //无申报表时取最近一次FR0002申报表id
            if (EmptyCheckUtils.isEmpty(nsrxx) && (FR0005.equals(templateType) || "FR0002".equals(templateType))) {
                QFilter orgIdFilter = new QFilter("org.id", "=", Long.parseLong(orgId));
                QFilter fr0002Filter = new QFilter(TYPE, "=", "FR0002");
                QFilter templateFilter = new QFilter("templateid", "=", templateid);
                DynamicObject[] fr0002Declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                        "id,skssqq,skssqz,org.id", new QFilter[]{orgIdFilter, fr0002Filter, templateFilter},
                        "modifytime desc", 1);
                if (EmptyCheckUtils.isNotEmpty(fr0002Declares)) {
                    requestModel.getBusinessMap().put("kjzzsbbid", String.valueOf(fr0002Declares[0].getLong("id")));
                }
            }
            // When the request id already belongs to a statement, a bill number not starting with
            // "FIN" is replaced by a new one; otherwise the form's number is used, or a new one
            // when the form has none.
            if (!ObjectUtils.isEmpty(requestModel) && !ObjectUtils.isEmpty(requestModel.getId()) && !ObjectUtils.isEmpty(requestModel.getId())) {
                //设置申报表编号
                DynamicObject nsrxxObject = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno",
                        new QFilter[]{new QFilter("id", "=", requestModel.getId())});
                if (!ObjectUtils.isEmpty(nsrxxObject)) {
                    String billno = nsrxxObject.getString(RULE_CODE_FIELD);
                    if (!billno.startsWith("FIN")) {
                        String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                        requestModel.setBillNo(number);
                    }
                } else {
                    String number = "";
                    Object formBillno = getModel().getValue(RULE_CODE_FIELD);
                    if (ObjectUtils.isEmpty(formBillno)) {
                        number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                    } else {
                        number = getModel().getValue(RULE_CODE_FIELD).toString();
                    }
                    requestModel.setBillNo(number);
                }
            }
            Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(Long.parseLong(templateid));
            requestModel.setMetaDataMap(metaMap);
            requestModel.getBusinessMap().put("needremark", "true");
            // The one-shot refresh flag overrides the refresh value set by getDeclareRequestModel;
            // with no flag that value stands.
            if ("Y".equalsIgnoreCase(needRefresh)) {
                requestModel.setRefresh(true);
            } else if ("N".equalsIgnoreCase(needRefresh)) {
                requestModel.setRefresh(false);
            }
            DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
            // The model is sent through the request service as JSON and the built result is what
            // the child receives.
            requestModel = declareRequestService.build(SerializationUtils.toJsonString(requestModel));
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        }
        customParams.put(SELECTIDS, getModel().getValue(SELECTIDS));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        // Step icons and buttons are updated before the child form opens.
        lightenForStatus(focuspage, status, actionStatus, nsrxx);
        this.getView().showForm(param);
        logger.info("showInnerTbPage 共耗时：{}", System.currentTimeMillis() - startTime);
    }

    /**
     * 获取当前状态
     *
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    private String getStatus(String orgid, String startdate, String enddate) {
        // The stored status of the message row wins; without one the highest step reached on this
        // page is used, and a fresh page gives "1".
        List<QFilter> list = buildQFilters(orgid, startdate, enddate);
        DynamicObject object = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "id,status", list.toArray(new QFilter[0]));
        if (object != null) {
            return object.getString(STATUS);
        }
        //状态信息尚未保存时，取缓存中的最大步骤
        String cacheStatus = getPageCache().get(MAX_STATUS);
        if (cacheStatus != null) {
            return cacheStatus;
        }
        return "1";
    }

    private DeclareRequestModel getDeclareRequestModel(String orgId, String actionStatus, DynamicObject
            dynamicObject, String startdate, String enddate, DynamicObject template) {
        // An existing statement keeps its id, otherwise a new id is generated. Refresh is true
        // only in edit mode without a statement, and datatype "2" forces it false. The sheet name
        // is derived from the selectids list and the template, and selectids is also copied into
        // the business map.
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(dynamicObject != null ? Long.valueOf(dynamicObject.getLong("id")) : MainReportUtil.generateSBBId("tcvat_nsrxx"));
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : "");
        requestModel.setTemplateId(ObjectUtils.isNotEmpty(template) ? Long.valueOf(template.getLong("id")) : null);
        requestModel.setSkssqq(startdate);
        requestModel.setSkssqz(enddate);
        requestModel.setOperation(actionStatus);

        boolean refresh = OperationStatus.EDIT.name().equalsIgnoreCase(actionStatus) && dynamicObject == null;
        requestModel.setRefresh(refresh);
        if (dynamicObject != null && "2".equalsIgnoreCase(dynamicObject.getString("datatype"))) {
            requestModel.setRefresh(false);
        }

        List<Long> selectedIds = new ArrayList<>();
        String newSelectidsStr = getModel().getValue(SELECTIDS) != null ? (String) getModel().getValue(SELECTIDS) : "";
        if (StringUtil.isNotEmpty(newSelectidsStr)) {
            selectedIds = SerializationUtils.fromJsonStringToList(newSelectidsStr, Long.class);
        }

        //计算待报送表sheetName
        String sheetName = TcvvtDeclareDataBusinessImpl.getSheetName(selectedIds, template);
        //设置待报送表
        requestModel.setSheetName(sheetName);
        requestModel.getBusinessMap().put("needremark", "true");
        requestModel.getBusinessMap().put("selectids", newSelectidsStr);
        return requestModel;
    }

    /**
     * 根据申报类型初始化所属期起止
     *
     * @param orgChange 为true时忽略自定义参数中的所属期
     */
    private void initStartAndEndDate(boolean orgChange) {
        // Caller-given period parameters win unless orgChange is true. Otherwise the previous
        // period relative to today is used: month gives the previous month, season the quarter
        // containing the day three months back, year the previous year; a blank limit gives null
        // dates.
        String taxLimit = getTaxLimits((String) getModel().getValue(REPORTTYPE));
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Date skssqq;
        Date skssqz;
        if (customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null && !orgChange) {
            //使用自定义参数
            skssqq = DateUtils.stringToDate(customParams.get(SKSSQQ).toString(), "yyyy-MM-dd");
            skssqz = DateUtils.stringToDate(customParams.get(SKSSQZ).toString(), "yyyy-MM-dd");
        } else {
            switch (taxLimit) {
                case "year":
                    skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                    skssqz = DateUtils.getLastDateOfYear(skssqq);
                    break;
                case "season":
                    skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                    skssqz = DateUtils.getLastDateOfSeason(skssqq);
                    break;
                case "month":
                    skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                    skssqz = DateUtils.getLastDateOfMonth(skssqq);
                    break;
                default:
                    skssqq = null;
                    skssqz = null;
                    break;
            }
        }
        // The one-shot flags are set only when the value really changes, since an unchanged value
        // raises no change event to consume the flag and would leave it to swallow the next user
        // edit.
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqq), DateUtils.format((Date) this.getModel().getValue(START_DATE)))) {
            this.getPageCache().put("code_change_start2", "true");
        }
        getModel().setValue(START_DATE, skssqq);
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqz), DateUtils.format((Date) this.getModel().getValue(END_DATE)))) {
            this.getPageCache().put("code_change_end2", "true");
        }

        getModel().setValue(END_DATE, skssqz);
    }

    /**
     * 创建Form参数
     *
     * @param focuspage
     * @param orgId     组织ID
     * @param startdate 所属期起
     * @param enddate   所属期止
     * @return
     */
    private FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate,
                                                  Map<String, Object> customParams) {
        // Picks the parameter type from the step's page type. A "Form" page sets refresh true on
        // first entry and then stores status "2", so later entries get refresh false. "Bill" opens
        // the status record read-only, and "BillList" opens a list. Any other type returns null.
        DeclarePageType declarePageType = declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        FormShowParameter param;
        switch (declarePageType.getShowType()) {
            case "Form":
                if (Objects.equals(customParams.get(STATUS), "2")) {
                    customParams.put("refresh", Boolean.FALSE);
                } else {
                    customParams.put("refresh", Boolean.TRUE);
                    //修改状态为2
                    getStatusService().updateStatus(orgId, startdate, enddate, "2");
                }

                param = new FormShowParameter();
                param.setFormId(entity);
                return param;
            case "Bill":
                BillShowParameter billParam = new BillShowParameter();
                billParam.setStatus(OperationStatus.VIEW);
                DynamicObject object = getStatusService().queryOne(orgId, startdate, enddate);
                if (object != null) {
                    billParam.setPkId(object.get("id"));
                }
                billParam.setFormId(entity);
                return billParam;
            case "BillList":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("bos_list");
                listShowParameter.setFormId(entity);
                return listShowParameter;
            default:
                return null;
        }
    }

    /**
     * 流程图标切换
     *
     * @param focuspage
     * @param status
     * @param actionStatus
     */
    private void lightenForStatus(String focuspage, String status, String actionStatus, DynamicObject nsrxx) {
        // Resets the step icons for all steps from the focus and stored status, then applies the
        // button rules.
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView());
        setButtonVisible(focuspage, actionStatus, nsrxx);
    }

    /**
     * 保存待申报表信息
     *
     * @param orgId
     * @param sksqq
     * @param sksqz
     */
    private void saveStepOne(String orgId, String sksqq, String sksqz, DynamicObject template) {
        //先判断纳税人是否核查
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        //导入的数据不保存
        if (MainReportUtil.isImport(orgId, sksqq, sksqz)) {
            return;
        }
        List<QFilter> qFilters = getStatusService().buildQFilters(orgId, sksqq, sksqz);
        String type = ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : "";
        String templateid = ObjectUtils.isNotEmpty(template) ? template.getString("id") : "";
        QFilter nsrtypeQ = new QFilter(TYPE, "=", type);
        QFilter templateidQ = new QFilter("templateid", "=", templateid);
        qFilters.add(nsrtypeQ);
        qFilters.add(templateidQ);
        DynamicObject tcvvtMessage = BusinessDataServiceHelper.loadSingle(TCVVT_MESSAGE, "status,orgid,startdate,enddate,reporttype,accountingstandards,newrule,registeraddress,declaretype,entryentity.selectid,type,templateid", qFilters.toArray(new QFilter[0]));
        if (tcvvtMessage == null) {
            tcvvtMessage = BusinessDataServiceHelper.newDynamicObject(TCVVT_MESSAGE);
        }
        Date startdate = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date enddate = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        tcvvtMessage.set(STATUS, "2");
        tcvvtMessage.set("orgid", Long.parseLong(orgId));
        tcvvtMessage.set("startdate", startdate);
        tcvvtMessage.set("enddate", enddate);
        String reportType = (String) this.getModel().getValue(REPORTTYPE);
        tcvvtMessage.set("reporttype", reportType);
        tcvvtMessage.set(TYPE, type);
        tcvvtMessage.set("templateid", templateid);

        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        // These values come from the page cache filled by cacheTcvvtMessage, so showInnerTbPage
        // must have run for this period first; the address is parsed as a Long.
        tcvvtMessage.set("accountingstandards", ObjectUtils.isNotEmpty(getPageCache().get("cache_accountingstandards")) ? getPageCache().get("cache_accountingstandards") : null);
        tcvvtMessage.set("newrule", getPageCache().get("cache_newrule"));
        tcvvtMessage.set("registeraddress", ObjectUtils.isNotEmpty(getPageCache().get("cache_registeraddress")) ? Long.valueOf(getPageCache().get("cache_registeraddress")) : null);

        tcvvtMessage.set("declaretype", getPageCache().get("declaretype"));
        DynamicObjectCollection entryentityAdd = tcvvtMessage.getDynamicObjectCollection(ENTRYENTITY);

        String newSelectidsStr = getModel().getValue(SELECTIDS) != null ? (String) getModel().getValue(SELECTIDS) : "";
        List<Long> selectidsNew = new ArrayList<>();
        // The entry rows are replaced only when selectids holds text; an empty field keeps the
        // previously saved selection.
        if (StringUtil.isNotEmpty(newSelectidsStr)) {
            selectidsNew = SerializationUtils.fromJsonStringToList(newSelectidsStr, Long.class);
            //全量覆盖，直接清空去添加
            entryentityAdd.removeIf(dynamicObject -> true);
            for (Long selectId : selectidsNew) {
                entryentityAdd.addNew().set("selectid", selectId);
            }
        }

        OperationServiceHelper.executeOperate("save", TCVVT_MESSAGE, new DynamicObject[]{tcvvtMessage},
                OperateOption.create());
        saveAdjust(orgId, sksqq, sksqz);
        //清空联动修改缓存数据
        getPageCache().remove("updateCellMap");
    }

    private void showConfirm(String listenerKey, String mainDesc, String cancelDesc, String yesDesc, String scence) {
        // The scene and the listener key are stored separately, though every call here passes the
        // same value for both. Only the Cancel and Yes buttons get custom labels.
        getPageCache().put(SHOW_CONFIRM_SCENE, scence);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(listenerKey, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelDesc);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesDesc);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 保存申报表数据 备注：先要获取子页面的缓存
     *
     * @param showSucc 是否显示提示
     * @return 保存是否成功
     */
    private boolean saveDeclare(boolean showSucc) {
        //申报表数据保存前再检查一下纳税人是否核查
        NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong(ORG_SEL + ".id"));

        // Saves the step-2 sheet through the child page. Requires declarepageid to point at the
        // step-2 form, whose cache holds the response and request models. The child plugin whose
        // name ends with "TaxDeclarePlugin" gets its saveClick(IPageCache, DeclareRequestModel)
        // called by reflection, with a model rebuilt by getDeclareRequestModel(). Returns false
        // only when that call throws.
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        // 页面缓存获取申报表返回数据
        DeclareResponseModel responseModel = SerializationUtils.fromJsonString(childPageCache.get(CACHE_DECLARE_DATA), DeclareResponseModel.class);
        String linkedCellsJson = childPageCache.get("updata_cellid");
        if (!ObjectUtils.isEmpty(linkedCellsJson)) {//如果联动项目有改变，则先组装一个 Map 与 ResponseModel 的 Map 合并后一起保存
            Map<String, String> linkedCells = SerializationUtils.fromJsonString(linkedCellsJson, Map.class);
            responseModel.getData().putAll(linkedCells);
        }
        Map<String, String> savedCells = TreeUtils.getCache(childPageCache, CACHE_UPDATA_CELLID_SAVE, Map.class);
        if (!ObjectUtils.isEmpty(savedCells)) {//如果联动项目有改变，则先组装一个 Map 与 ResponseModel 的 Map 合并后一起保存
            responseModel.getData().putAll(savedCells);
        }
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(childPageCache.get(CACHE_DECLARE_REQUEST), DeclareRequestModel.class);


        // After an init with declaredatatype "0" the request is marked for refresh and the
        // period's init record is replaced by one pointing at the bureau data id; otherwise
        // refresh is turned off.
        if (!ObjectUtils.isEmpty(getPageCache().get(ISINIT)) && "1".equalsIgnoreCase(getPageCache().get(ISINIT))) {
            requestModel.setRefresh(true);
            deleteInitReport(requestModel.getOrgId(), requestModel.getSkssqq(), requestModel.getSkssqz(), requestModel.getTemplateType());
            String middlesbbid = "";
            if (!ObjectUtils.isEmpty(getPageCache().get(MIDDLESBBID))) {
                middlesbbid = getPageCache().get(MIDDLESBBID);
            }
            saveInitReport(requestModel.getOrgId(), requestModel.getSkssqq(), requestModel.getSkssqz(), requestModel.getTemplateType(), middlesbbid);
        } else {
            requestModel.setRefresh(false);
        }
        //回写子页面的请求缓存
        TreeUtils.putCache(childPageCache, CACHE_DECLARE_REQUEST, requestModel);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        //通过反射调用子页面申报插件的saveClick方法
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = getDeclareRequestModel();
                String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                        .getString("id");
                //保存之前判断是不是零申报组织
                if (MainReportUtil.isZeroDeclareOrg(orgId)) {
                    //核定零申报组织设置zerodeclare=1
                    DeclareResponseModel declareResponseModel = TreeUtils.getCache(childPageCache, CACHE_DECLARE_DATA, DeclareResponseModel.class);
                    declareResponseModel.getData().put("tcvat_nsrxx#1#zerodeclare", "1");
                    TreeUtils.putCache(childPageCache, CACHE_DECLARE_DATA, declareResponseModel);
                }
                //执行申报表保存
                saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // Only a user-visible save switches to view mode, releases the edit lock and sets
                // the next render to no refresh; recalCallBack passes false and does these steps
                // itself.
                if (showSucc) {
                    getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TcvvtMainPlugin_18",
                            "taxc-tcvvt", new Object[0]));
                    releaseMutexLock(EDIT_KEY, orgId, requestModel.getSkssqq(), requestModel.getSkssqz());
                    getPageCache().put(NEED_REFRESH, "N");
                }
            } catch (Exception e) {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("保存数据出现异常:" + exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "TcvvtMainPlugin_19",
                        "taxc-tcvvt", new Object[0]));
                return false;
            }
        }
        this.getModel().setDataChanged(false);
        return true;
    }

    /**
     * 获取DeclareRequestModel赋值
     *
     * @return
     */
    private DeclareRequestModel getDeclareRequestModel() {
        // Rebuilds the request from the current header and template: an existing statement
        // provides the id, and the template id read from the statement is then replaced by the
        // current template's id.
        DeclareRequestModel declareRequestModel = new DeclareRequestModel();
        String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL))
                .getString("id");
        Date startdate = (Date) getModel().getValue(START_DATE);
        Date enddate = (Date) getModel().getValue(END_DATE);
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");

        DynamicObject declare = getNsrxx(orgId, sksqq, sksqz);
        declareRequestModel.setId(declare != null ? declare.getLong("id") : null);
        declareRequestModel.setTemplateId(declare != null ? Long.parseLong(declare.getString("templateid")) : null);
        declareRequestModel.setOrgId(Long.parseLong(orgId));
        DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
        declareRequestModel.setTemplateId(template.getLong("id"));
        declareRequestModel.setTemplateType(template.getString(TYPE + ".number"));
        declareRequestModel.setSkssqq(sksqq);
        declareRequestModel.setSkssqz(sksqz);
        declareRequestModel.getBusinessMap().put("needremark", "true");
        return declareRequestModel;
    }

    /**
     * 提交、撤销提交、审核、反审核
     *
     * @param doOrCancel
     * @param action
     * @param orgId
     * @param sksqq
     * @param sksqz
     * @param key
     */
    private void submit(boolean doOrCancel, String action, String orgId, String sksqq, String sksqz, String key) {
        // Changes the statement's workflow state. Any lock row on it blocks the action, and
        // DeclareCheckFacility's first message for the operation key stops it too. Submit, audit
        // and unaudit go through DeclareUtils; cancel submit only writes billstatus "A" with the
        // current user and time. The current step is then re-rendered.
        DynamicObject declare = getNsrxx(orgId, sksqq, sksqz);
        if (declare == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (checkLockedMutexLock(declare.getString("id"))) {
            return;
        }
        List<String> msgList = new ArrayList<>();
        DynamicObject fullDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllFieldToQuery("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "=", declare.get("id"))});
        DeclareCheckFacility.setErrorMsgListWhenNSRXXOpt(msgList, key, fullDeclare);
        if (msgList.size() > 0) {
            this.getView().showErrorNotification(msgList.get(0));
            return;
        }
        String sbbid = declare.getString("id");
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            if (doOrCancel) {
                // A failed action returns without re-rendering, so the page keeps its old buttons.
                boolean submit = DeclareUtils.submit(this.getView(), pklist, action, "tcvat_nsrxx", false);
                if (!submit) {
                    return;
                }
            } else {//撤销（仅仅修改状态）
                declare = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
                declare.set("billstatus", "A");
                declare.set("modifier", RequestContext.get().getCurrUserId());
                declare.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{declare});
            }
            showInnerTbPage((String) getModel().getValue(FOCUS_PAGE), orgId, null);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
        }

    }

    /**
     * 功能键 重置
     * 弹出confirm弹窗
     * 再调用callback方法
     */
    private void recalc() {
        // 判断当前纳税人是否核查了
        NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong(ORG_SEL + ".id"));
        // Only asks for confirmation; the reset itself runs in recalCallBack when the answer is
        // Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtMainPlugin_21", "taxc-tcvvt", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtMainPlugin_22", "taxc-tcvvt", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("继续操作将重新计算并保存报表数据，请确认是否重置。",
                "TcvvtMainPlugin_23", "taxc-tcvvt", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 功能键 重置
     * bos callback回调
     *
     * @param e
     * @param orgId
     * @param startdate
     * @param enddate
     */
    private void recalCallBack(MessageBoxClosedEvent e, String orgId, String startdate, String enddate) {
        // Resets a draft statement: the engine runs first, and only on success are the statement
        // data, message row, statement and init record removed and rebuilt. The new request keeps
        // the old statement id because the deleted object is still passed to
        // getDeclareRequestModel. A failed calculation opens step 1 with a two-second tip.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_24", "taxc-tcvvt", new Object[0]));
                return;
            }
            DynamicObject nsrxx = getNsrxx(orgId, startdate, enddate);
            if (nsrxx == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
                return;
            }
            String billStatus = nsrxx.getString("billstatus");
            if (!"A".equals(billStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。",
                        "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                return;
            }

            //执行计算
            List<DynamicObject> accountList = new ArrayList<>();
            boolean calDataResult = calData(orgId, startdate, enddate, accountList);
            if (calDataResult) {
                List<QFilter> qFilters = buildQFilters(orgId, startdate, enddate);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                declareRequestModel.setId(nsrxx.getLong("id"));
                declareRequestModel.setTemplateType(nsrxx.getString(TYPE));
                declareRequestModel.setTemplateId(Long.parseLong(nsrxx.getString("templateid")));
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setSkssqq(startdate);
                declareRequestModel.setSkssqz(enddate);
                DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
                // The reset and deletions run after calData, so a failed calculation leaves the
                // stored statement untouched.
                TcvvtDeclareServiceHelper.resetBySbbId(declareRequestModel);
                DeleteServiceHelper.delete(TCVVT_MESSAGE, qFilters.toArray(new QFilter[0]));
                QFilter idFilter = new QFilter("id", "=", nsrxx.get("id"));
                DeleteServiceHelper.delete("tcvat_nsrxx", new QFilter[]{idFilter});
                deleteInitReport(Long.parseLong(orgId), startdate, enddate, nsrxx.getString(TYPE));
                getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                String actionStatus = getPageCache().get(ACTION_STATUS);
                DeclareRequestModel requestModel = getDeclareRequestModel(orgId, actionStatus, nsrxx, startdate, enddate, template);
                //设置申报表编号
                String number = "";
                Object formBillno = getModel().getValue(RULE_CODE_FIELD);
                if (ObjectUtils.isEmpty(formBillno)) {
                    number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                } else {
                    number = getModel().getValue(RULE_CODE_FIELD).toString();
                }
                requestModel.setBillNo(number);
                requestModel.setRefresh(true);
                HashMap<String, String> customCalMap = new HashMap<>();
                accountList.forEach(m -> customCalMap.put(m.getString("formulakey"), m.getString("fetchamount")));
                //取其他期间最近一次FR0002申报表id
                if (FR0005.equals(template.getString(NUMBER)) || "FR0002".equals(template.getString(NUMBER))) {
                    QFilter orgIdFilter = new QFilter("org.id", "=", Long.parseLong(orgId));
                    QFilter fr0002Filter = new QFilter(TYPE, "=", "FR0002");
                    QFilter templateFilter = new QFilter("templateid", "=", template.getString("id"));
                    // Unlike showInnerTbPage, this lookup excludes statements that start on the
                    // current period start, so the deleted statement is not linked.
                    QFilter startDateQ = new QFilter(SKSSQQ, "!=", DateUtils.stringToDate(startdate));
                    DynamicObject[] fr0002Declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                            "id, skssqq,skssqz,org.id", new QFilter[]{orgIdFilter, fr0002Filter, templateFilter, startDateQ},
                            "modifytime desc", 1);
                    if (EmptyCheckUtils.isNotEmpty(fr0002Declares)) {
                        customCalMap.put("kjzzsbbid", String.valueOf(fr0002Declares[0].getLong("id")));
                    }
                }
                QFilter taxTypeFilter = new QFilter("taxtype", "=", template.getString(TYPE + ".number"));
                QFilter formulaname = new QFilter("formula", "like", "{P%");
                QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
                DynamicObjectCollection formulas = QueryServiceHelper.query(
                        "bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaname, formulaTypeFilter});
                for (DynamicObject formula : formulas) {
                    if (!customCalMap.containsKey(formula.getString("formulakey"))) {
                        customCalMap.put(formula.getString("formulakey"), "0.00");
                    }
                }
                requestModel.setBusinessMap(customCalMap);
                requestModel.getBusinessMap().put("needremark", "true");
                //重置后先查询底稿数据并缓存，然后执行质检
                String pageid = getPageCache().get("declarepageid");
                IFormView childView = getView().getView(pageid);
                IPageCache childPageCache = childView.getService(IPageCache.class);
                // The fresh data is cached in the child under three keys before the formula check,
                // since saveDeclare reads the request and response from those keys.
                DeclareResponseModel responseModel = TcvvtDeclareServiceHelper.queryData(requestModel);
                TreeUtils.putCache(childPageCache, CACHE_UPDATA_CELLID_SAVE, responseModel.getData());
                TreeUtils.putCache(childPageCache, CACHE_DECLARE_REQUEST, requestModel);
                TreeUtils.putCache(childPageCache, CACHE_DECLARE_DATA, responseModel);
                //执行质检
                FormulaService formulaService = new FormulaServiceImpl();
                List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, responseModel.getData(), responseModel.getParamMap(), null);

                childPageCache.put(CHECK_RESULT_LIST, SerializationUtils.toJsonString(checkFormulaList));

                //保存待申报表
                saveStepOne(orgId, startdate, enddate, template);
                // isInit "0" makes saveDeclare turn refresh off and leave the init record alone.
                getPageCache().put(ISINIT, "0");
                //保存申报表，失败时不报重置成功
                if (!saveDeclare(false)) {
                    return;
                }
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                this.showInnerTbPage("2", orgId, null);
                this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。", "TcvvtMainPlugin_25", "taxc-tcvvt", new Object[0]));
                releaseMutexLock(EDIT_KEY, orgId, startdate, enddate);
            } else {
                this.showInnerTbPage("1", orgId, null);
                this.getView().showTipNotification(
                        ResManager.loadKDString("重置失败，请删除对应报表后再操作。", "TcvvtMainPlugin_26", "taxc-tcvvt", new Object[0]),
                        2000);
            }
        }
    }

    /**
     * 初始化按钮
     */
    private void initData() {
        // 判断当前纳税人是否核查了
        NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong(ORG_SEL + ".id"));
        // Only asks for confirmation; the init itself runs in the initData callback on Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INIT_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtMainPlugin_21", "taxc-tcvvt", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtMainPlugin_22", "taxc-tcvvt", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("初始化操作会将税局端预填数据覆盖至当前编制的申报表，" +
                        "请确认当前报表维护的数据已保存，请确认是否继续执行初始化。",
                "TcvvtMainPlugin_27", "taxc-tcvvt", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 初始化 - 回调
     *
     * @param e
     * @param orgId
     * @param skssqq
     * @param skssqz
     */
    private void initData(MessageBoxClosedEvent e, String orgId, String skssqq, String skssqz, String reportType) {
        // Loads tax-bureau data into a draft or new statement. The template type must be in
        // INITREPORTTYPELIST and a bureau record for the org, period and type must exist. Its data
        // is stored to get an intermediate id, the engine runs, and the queried result opens step
        // 2 with refresh on. A failed calculation ends after calData's own message.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_24", "taxc-tcvvt", new Object[0]));
                return;
            }

            DynamicObject nsrxx = getNsrxx(orgId, skssqq, skssqz);
            if (!ObjectUtils.isEmpty(nsrxx)) {
                String billStatus = nsrxx.getString("billstatus");
                if (!"A".equals(billStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            DynamicObject template = MainReportUtil.getTemplateType(orgId, skssqq, skssqz);
            String templateType = ObjectUtils.isEmpty(template) ? null : template.getString(TYPE + ".number");
            if (!INITREPORTTYPELIST.contains(templateType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无初始化操作对应数据，请在<税企直连-税局版申报表>维护。",
                        "TcvvtMainPlugin_28", "taxc-tcvvt", new Object[0]));
                return;
            }
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter skssqqFilter = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(skssqq));
            QFilter skssqzFiiter = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(skssqz));
            QFilter templateTypeFiiter = new QFilter(TYPE, "=", templateType);
            QFilter[] qFilters = new QFilter[]{orgFilter, skssqqFilter, skssqzFiiter, templateTypeFiiter};
            DynamicObject sbb = QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb", "id,declaredata_tag,type,declaredatatype", qFilters);
            if (ObjectUtils.isEmpty(sbb)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无初始化操作对应数据，请在<税企直连-税局版申报表>维护。",
                        "TcvvtMainPlugin_28", "taxc-tcvvt", new Object[0]));
                return;
            }
            String data = sbb.getString("declaredata_tag");
            String middleSbbid = "";

            if (!ObjectUtils.isEmpty(template) && !ObjectUtils.isEmpty(template.getString(NUMBER))) {
                String templateNum = template.getString(NUMBER);
                //保存税局端申报数据
                middleSbbid = TcvvtInitReportDataBusinessImpl.saveTcvvtFinanceBureauData(Long.parseLong(orgId), skssqq, skssqz, templateNum, data);
            }

            List<DynamicObject> accountList = new ArrayList<>();
            boolean calDataResult = calData(orgId, skssqq, skssqz, accountList);
            if (calDataResult) {
                getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                String actionStatus = getPageCache().get(ACTION_STATUS);
                DeclareRequestModel requestModel = getDeclareRequestModel(orgId, actionStatus, nsrxx, skssqq, skssqz, template);
                String number = "";
                // An existing bill number starting with "FIN" is kept; any other, or none, is
                // replaced by a new number.
                if (!ObjectUtils.isEmpty(nsrxx)) {
                    String billno = nsrxx.getString(RULE_CODE_FIELD);
                    if (!billno.startsWith("FIN")) {
                        number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                    } else {
                        number = billno;
                    }
                } else {
                    number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                }
                requestModel.setBillNo(number);
                requestModel.setRefresh(true);
                //设置取数缓存
                HashMap<String, String> customCalMap = new HashMap<>();
                accountList.forEach(m -> customCalMap.put(m.getString("formulakey"), m.getString("fetchamount")));
                // isInit "1" in the map makes showInnerTbPage treat the page as initialized; the
                // intermediate and current statement ids ride along for the data query.
                customCalMap.put(ISINIT, "1");
                if (!ObjectUtils.isEmpty(middleSbbid)) {
                    customCalMap.put(MIDDLESBBID, middleSbbid);
                }
                if (!ObjectUtils.isEmpty(nsrxx)) {
                    customCalMap.put(CURRENTSBBID, String.valueOf(nsrxx.getLong("id")));
                }
                // Only declaredatatype "0" arms the page-cache flags that make the next save
                // rewrite the init record.
                if ("0".equalsIgnoreCase(sbb.getString("declaredatatype"))) {
                    getPageCache().put(ISINIT, "1");
                    getPageCache().put(MIDDLESBBID, middleSbbid);
                    getPageCache().put("needRuleFeatch", "1");
                }
                requestModel.setBusinessMap(customCalMap);
                requestModel.getBusinessMap().put("needremark", "true");
                DeclareResponseModel responseModel = TcvvtDeclareServiceHelper.queryData(requestModel);
                // The queried response travels in the map under "declareData", the one entry
                // showInnerTbPage forwards as a custom parameter.
                customCalMap.put(CACHE_DECLARE_DATA, SerializationUtils.toJsonString(responseModel));
                getPageCache().put(NEED_REFRESH, "Y");
                this.showInnerTbPage("2", orgId, customCalMap);
            }
        }
    }

    /**
     * 按钮 - 上一步 callback
     * 确认时保存后返回第一步，否则直接返回第一步
     *
     * @param e
     * @param orgId
     * @param taxauthority
     * @param sksqq
     * @param sksqz
     * @param reportType
     */
    private void fowardStepCallBack(MessageBoxClosedEvent e, String orgId, Long taxauthority, String sksqq,
                                    String sksqz, String reportType) {
        // Yes saves both steps and returns to step 1 only when the sheet save succeeded. Any other
        // answer returns at once, and showInnerTbPage then drops the cached cell edits.
        if (e.getResult() == MessageBoxResult.Yes) {
            // A failing check keeps the page on step 2 with the edits in place.
            boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true, true);
            if (checkResult) {
                saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                if (saveDeclare(true)) {
                    showInnerTbPage("1", orgId, null);
                }
            }
        } else {
            showInnerTbPage("1", orgId, null);
        }
    }

    /**
     * 确认弹窗 callback
     * 确认时保存，再按弹窗场景切换页面
     *
     * @param e
     * @param orgId
     * @param sksqq
     * @param sksqz
     */
    private void reduceCallBack(MessageBoxClosedEvent e, String orgId, String sksqq, String sksqz) {
        // Yes saves both steps first; then the stored scene picks the follow-up: save reopens step
        // 2 in edit, cancel_edit in view, close closes and forward opens step 1. The scene is
        // always removed.
        if (e.getResult() == MessageBoxResult.Yes) {
            saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
            saveDeclare(true);
            getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
        }
        // A missing scene becomes "" so the switch falls to the default case.
        String scene = getPageCache().get(SHOW_CONFIRM_SCENE);
        if (scene == null) {
            scene = "";
        }
        switch (scene) {
            case SAVE_KEY:
                getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                showInnerTbPage("2", orgId, null);
                break;
            case CANCEL_EDIT:
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage("2", orgId, null);
                break;
            case CLOSE_KEY:
                getView().close();
                break;
            case FORWARD_KEY:
                showInnerTbPage("1", orgId, null);
                break;
            default:
                break;
        }
        getPageCache().remove(SHOW_CONFIRM_SCENE);
    }

    /**
     * 关闭页面的callback弹窗
     *
     * @param messageBoxResult
     * @param orgId
     * @param taxauthority
     * @param sksqq
     * @param sksqz
     */
    private void closePageCallBack(MessageBoxResult messageBoxResult, String orgId, Long taxauthority, String sksqq,
                                   String sksqz) {
        // Set before any close so the next beforeClosed pass does not prompt again. On step 1, Yes
        // leaves the page open.
        this.getPageCache().put("hasShowCloseModal", "Y");
        if (messageBoxResult.equals(MessageBoxResult.Yes)) {
            //保存并关闭
            String value = (String) getModel().getValue(FOCUS_PAGE);
            // The prompt is only raised off step 1 (see beforeClosed), so saving is tied to step
            // 2. A failing check or a failed save keeps the page open.
            if ("2".equals(value)) {
                boolean checkResult = checkBeforeOpt(orgId, taxauthority, (String) (getModel().getValue(REPORTTYPE)), sksqq,
                        sksqz, true, true);
                if (checkResult) {
                    saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                    if (saveDeclare(true)) {
                        getView().close();
                    }
                }
            }
        } else {
            //不保存直接关闭
            getView().close();
        }
    }

    /**
     * 取消编辑确认回调
     *
     * @param result
     * @param orgId
     * @param taxauthority
     * @param sksqq
     * @param sksqz
     * @param reportType
     */
    private void cancelEditCallBack(MessageBoxResult result, String orgId, Long taxauthority, String sksqq,
                                    String sksqz, String reportType) {

        String focusPage = (String) getModel().getValue(FOCUS_PAGE);
        // Step 1 uses cancelEditToView's own handling, so this callback does nothing there and
        // keeps the lock.
        if ("1".equals(focusPage)) {
            return;
        }
        if (result.equals(MessageBoxResult.Yes)) {
            // A failing check skips the save but still reaches the lock release below.
            boolean checkResult = checkBeforeOpt(orgId, taxauthority, reportType, sksqq, sksqz, true, true);
            if (checkResult) {
                saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                // A failed save stays in edit with the edits and the lock.
                if (!saveDeclare(true)) {
                    return;
                }
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage(focusPage, orgId, null);
            }
        } else {
            //清空联动修改缓存数据
            getPageCache().remove("updateCellMap");
            boolean hasNsrxxInfo = getNsrxx(orgId, sksqq, sksqz) == null ? false : true;
            //没有申报表数据，关闭页面
            if (!hasNsrxxInfo) {
                // Set before close so beforeClosed does not ask again.
                this.getPageCache().put("hasShowCloseModal", "Y");
                getView().close();
            } else {
                //恢复待申报表，显示VIEW状态
                setSelectIds(orgId, sksqq, sksqz);
                getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage(focusPage, orgId, null);
            }
        }
        // Both answers end by releasing the edit lock, unless the save failed.
        releaseMutexLock(EDIT_KEY, orgId, sksqq, sksqz);
    }

    public void releaseMutexLock(String operateKey, String orgId, String sksqq, String sksqz) {
        // The lock is keyed by statement id, operation key and current user; without a statement
        // for the period nothing is released.
        DynamicObject declare = getNsrxx(orgId, sksqq, sksqz);
        if (ObjectUtils.isNotEmpty(declare)) {
            MutexServiceImpl.releaseMutexLock(declare.getString("id"), operateKey, RequestContext.get().getCurrUserId());
        }
    }

    public boolean checkLockedMutexLock(String sbbid) {
        // Any lock row for the statement id counts as locked, and its holder's name is shown in a
        // tip.
        DynamicObject mutexData = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
        if (mutexData != null) {
            String user = mutexData.getString("user.name");
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("“%s”正在编辑该记录，请稍后再试或联系系统管理员。",
                            "TcvvtMainPlugin_30", "taxc-tcvvt", new Object[0]), user));
            return true;
        }
        return false;
    }

    /**
     * 关闭页面释放锁
     *
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        // Uses the id showInnerTbPage last cached, so the lock released is the one for the period
        // shown last.
        String sbbid = getPageCache().get("sbbid");
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
        }
    }

    private List<QFilter> buildQFilters(String orgId, String sksqq, String sksqz) {
        // Adds type and template id to the status filters; without a template both filters compare
        // against null.
        List<QFilter> qFilters = getStatusService().buildQFilters(orgId, sksqq, sksqz);
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz));
        QFilter nsrtypeQ = new QFilter(TYPE, "=", ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        qFilters.add(nsrtypeQ);
        qFilters.add(templateidQ);
        return qFilters;
    }

    private void zeroDeclareCheckAndTipNotification(String orgId, String startdate, String enddate) {
        // The tip appears for zero-declaration orgs unless the period's statement has
        // declarestatus "declared", and shows for six seconds with the org name.
        DynamicObject declare = getNsrxx(orgId, startdate, enddate);
        String declarestatus = "";
        if (declare != null) {
            declarestatus = declare.getString("declarestatus");
        }
        boolean zeroDeclareOrg = MainReportUtil.isZeroDeclareOrg(orgId);
        if (zeroDeclareOrg && (!declarestatus.equalsIgnoreCase("declared"))) {
            DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(orgId, "bastax_taxorg");
            String orgName = taxOrg.getString("org.name");
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。",
                            "TcvvtMainPlugin_29", "taxc-tcvvt", new Object[0]), orgName), 6000);
        }
    }

    /**
     * 缓存 减少查询tcvvt_message
     */
    private void cacheTcvvtMessage(String orgId, String sksqq, String sksqz) {
        // Fills the three cache keys saveStepOne copies: from the period's message row when one
        // exists, otherwise from the org's tax main data; when neither exists the keys are not
        // touched.
        Date start = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");

        QFilter orgQ = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("startdate", "=", start);
        QFilter endFilter = new QFilter("enddate", "=", end);
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(sksqq),
                DateUtils.stringToDate(sksqz));
        QFilter nsrtypeQ = new QFilter(TYPE, "=", ObjectUtils.isNotEmpty(template) ? template.getString(TYPE + ".number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        DynamicObject tcvvtMessage = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "accountingstandards,newrule,registeraddress",
                new QFilter[]{orgQ, startFilter, endFilter, nsrtypeQ, templateidQ});
        if (null != tcvvtMessage) {
            getPageCache().put("cache_accountingstandards", tcvvtMessage.getString("accountingstandards"));
            getPageCache().put("cache_newrule", tcvvtMessage.getString("newrule"));
            getPageCache().put("cache_registeraddress", tcvvtMessage.getString("registeraddress"));
        } else {
            QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            DynamicObject taxMain = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter});
            if (taxMain != null) {
                getPageCache().put("cache_accountingstandards", taxMain.getString("accountingstandards"));
                getPageCache().put("cache_newrule", taxMain.getString("newrule"));
                getPageCache().put("cache_registeraddress", taxMain.getString("registeraddress"));
            }
        }
    }


    /**
     * 保存初始化记录
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param templatetype
     */
    private static void saveInitReport(Long orgId, String skssqq, String skssqz, String templatetype, String sbbid) {
        // Creates a new record with isinit "1" on each call; saveDeclare deletes the period's
        // record first so one remains.
        DynamicObject initReport = BusinessDataServiceHelper.newDynamicObject(TCVVT_FINANCE_INIT_RECORD);
        initReport.set(SKSSQQ, DateUtils.stringToDate(skssqq));
        initReport.set(SKSSQZ, DateUtils.stringToDate(skssqz));
        initReport.set(TYPE, templatetype);
        initReport.set("org", orgId);
        if (!ObjectUtils.isEmpty(sbbid)) {
            initReport.set("sbbid", sbbid);
        }
        initReport.set("isinit", "1");
        SaveServiceHelper.save(new DynamicObject[]{initReport});
    }

    /**
     * 删除初始化的记录
     *
     * @param org
     * @param skssqq
     * @param skssqz
     * @param templatetype
     */
    private static void deleteInitReport(Long org, String skssqq, String skssqz, String templatetype) {
        // Removes every init record for the org, period and type, so a later queryInitReport no
        // longer treats the period as initialized.
        QFilter orgF = new QFilter("org", "=", org);
        QFilter ssqqF = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(skssqq));
        QFilter ssqzF = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(skssqz));
        QFilter typeF = new QFilter(TYPE, "=", templatetype);
        DeleteServiceHelper.delete(TCVVT_FINANCE_INIT_RECORD, new QFilter[]{orgF, ssqqF, ssqzF, typeF});
    }

    /**
     * 根据所选时间差判断申报类型
     *
     * @param skssqq
     * @param skssqz
     * @return
     */
    private boolean setReportTypeBy(Date skssqq, Date skssqz) {
        boolean flag = false;
        String reporttype = "";
        // The three checks run in order month, season, year, and a later match overwrites an
        // earlier one. A match writes the type and sets the reporttypeChanged flag to "false"; no
        // match shows an error and returns false.
        if (DateUtils.validDateRange("month", skssqq, skssqz)) {
            reporttype = "aysb";
        }
        if (DateUtils.validDateRange("season", skssqq, skssqz)) {
            reporttype = "ajsb";
        }

        if (DateUtils.validDateRange("year", skssqq, skssqz)) {
            reporttype = "ansb";
        }
        if (!ObjectUtils.isEmpty(reporttype)) {
            getModel().setValue(REPORTTYPE, reporttype);
            this.getPageCache().put("reporttypeChanged", "false");
            flag = true;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择完整的月度、季度或年度纳税期。",
                    "TcvvtMainPlugin_31", "taxc-tcvvt", new Object[0]));
        }
        return flag;
    }

    /**
     * 按编码规则生成申报表编号
     *
     * @param skssqz
     * @param org
     * @return
     */
    private String getBillno(Date skssqz, String org) {
        String entity = "tcvvt_main_declare_list";
        // The number is generated by the coding rule of "tcvvt_main_declare_list" from a blank
        // object carrying only the period end, plus the org.
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        dyo.set("skssqz", skssqz);
        return DeclareServiceHelper.generateSBBNo(entity, dyo, org);
    }

    /**
     * 自动设置申报表编号
     *
     * @param orgId
     * @param startdate
     * @param enddate
     * @param templateType
     */
    protected void setRuleCode(String orgId, String startdate, String enddate, String templateType) {
        // An existing statement's bill number wins. Otherwise a number is generated once per org,
        // period and template type and kept under a key such as 100_<start>_<end>_T, so switching
        // back to the same period within the page reuses it.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(startdate) || StringUtils.isEmpty(enddate)) {
            return;
        }
        if (StringUtils.isEmpty(templateType)) {
            DynamicObject templateObj = TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            if (templateObj == null) {
                return;
            }
            templateType = templateObj.getString(TYPE + ".number");
        }
        DynamicObject declareMain = getDeclareMain(orgId, startdate, enddate, templateType);

        if (EmptyCheckUtils.isNotEmpty(declareMain) && StringUtil.isNotEmpty(declareMain.getString(RULE_CODE_FIELD))) {
            getModel().setValue(RULE_CODE_FIELD, declareMain.get(RULE_CODE_FIELD));
        } else {
            String replaceStart = startdate.replace("-", "");
            String replaceEnd = enddate.replace("-", "");
            String cacheKey = orgId + '_' + replaceStart + '_' + replaceEnd + '_' + templateType;
            String cachedNumber = getPageCache().get(cacheKey);
            if (StringUtil.isEmpty(cachedNumber)) {
                String entity = "tcvvt_main_declare_list";
                Date date = DateUtils.stringToDate(enddate);
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
                dyo.set("skssqz", date);
                String readNumber = DeclareServiceHelper.generateSBBNo(entity, dyo, orgId);
                getPageCache().put(cacheKey, readNumber);
                getModel().setValue(RULE_CODE_FIELD, readNumber);
            } else {
                getModel().setValue(RULE_CODE_FIELD, cachedNumber);
            }
        }
    }

    public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        // Finds a statement by org, exact period start and end, and type, returning only id,
        // billno and billstatus.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(endDate));
        QFilter typeFilter = new QFilter(TYPE, "=", type);
        return QueryServiceHelper.queryOne("tcvat_nsrxx",
                "id,billno,billstatus", new QFilter[]{orgFilter, startFilter, endFilter, typeFilter});
    }

    private DynamicObject getNsrxx(String orgId, String startdate, String enddate) {
        // Every statement lookup in this plugin goes through here, by org and period only.
        return MainReportUtil.queryNsrxx(orgId, startdate, enddate);
    }
}
