/*
 * Drives a tax return editing page: a root form that picks a tax organization and a tax period,
 * then hosts the return sheet as an inner page inside the content tab. Loading starts in
 * afterCreateNewData, which chooses the org and period and sets the bill number; openDeclarePage
 * then reads the stored return's data type and bill status and either shows the inner page in edit
 * or view mode through showInnerPage or asks the user first. The page cache is the shared state:
 * org id, period strings, inner page id and return id written there are read by save, cancel,
 * submit, recalculation and the confirm callbacks. Editing takes a mutex lock on the return id,
 * which save, cancel, close and page release give back. Subclasses supply the template type,
 * template id, bill number, new return id, period setup and extra request parameters.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.helper.OrgCheckServiceHelper;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {

    /**
     * Localized separator placed between the generic save-failure text and the business exception
     * message in save.
     */
    private static final String COMMA = ResManager.loadKDString("，", "AbstractDeclareReportPluginNew_39", "taxc-tcvvt-formplugin", new Object[0]);

    private static Log logger = LogFactory.getLog(AbstractDeclareReportPluginNew.class);

    // 组织
    protected static final String ORGID_KEY = "orgid";
    // 内容表格
    private static final String CONTENT_TAB = "tabcontent";

    /**
     * Root page cache key under which isDeclared stores the found return id; the plain "sbbid" key
     * used by edit, save and lock release is a separate entry.
     */
    protected static final String SBBID ="cache_sbbid";

    /**
     * Name of both the model field that shows the bill number and the tcvat_nsrxx column read back
     * in getDeclareMain; setRuleCode fills the field.
     */
    protected static final String RULE_CODE_FIELD = "billno";

    // 按钮标识
    protected static final String EDIT_KEY = "edit", SAVE_KEY = "save", CANCEL_KEY = "cancel", SUBMIT_KEY = "submit";

    /**
     * Arrives through afterDoOperation and is passed to submit unchanged, so DeclareUtils.submit
     * receives it as the operation key.
     */
    private static final String UNSUBMIT_KEY = "unsubmit";

    /**
     * Also the confirm callback id: recalc only asks, and the recalculation itself runs in
     * confirmCallBack.
     */
    protected static final String RECALC_KEY = "recalc";

    /**
     * Besides operation keys, VIEW_DRAFT_KEY, CLOSE_KEY, ONE_KEY_GENERATE and LINK_TO_DRAFT_LIST
     * serve as callback ids that confirmCallBack switches on.
     */
    private static final String VIEW_DRAFT_KEY = "viewdraft", AUDIT_KEY = "audit", UNAUDIT_KEY = "unaudit", CLOSE_KEY = "close",
            ONE_KEY_GENERATE = "onekeygenerate", LINK_TO_DRAFT_LIST = "linktodraftlist";

    // 控件ID
    protected static final String ORG_SEL = "org";

    /**
     * Used at once as model field names, page cache keys, custom parameter keys and column names
     * in the return and adjustment queries, so the period is addressed by the same string
     * everywhere.
     */
    protected static final String SKSSQQ = "skssqq", SKSSQZ = "skssqz";

    /**
     * Entity that stores manual per-cell adjustment amounts, written by saveNewAdjust.
     */
    protected static final String TCVVT_FETCH_ADJUST = "tcvvt_fetch_adjust";

    // 报表页面
    private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";

    // 申报状态
    protected static final String BILL_STATUS = "cache_billstatus";

    /**
     * CALLBACKID_MODIFY belongs to the two-button imported-data dialog and CALLBACKID_MOD to the
     * three-button one; both are opened in openDeclarePage.
     */
    private static final String CALLBACKID_MOD = "modifyOrDelete", CALLBACKID_MODIFY = "callback_modify";

    // 模板类型
    protected static final String TEMPLATE_TYPE = "templatetype";
    // 纳税人类型
    private static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    /**
     * Operation values handed to the inner page; EDIT has the same value as EDIT_KEY, so lock
     * release with EDIT matches the operation key the lock was taken with in edit.
     */
    protected static final String EDIT="edit", VIEW="read";

    /**
     * Model field name for the tax authority, written by setTaxauthority and by the hyperlink load
     * path.
     */
    private String TAXAUTHORITY="taxauthority";

    /**
     * Only save and cancel are handled in itemClick; the other toolbar items reach this class as
     * operations through afterDoOperation.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册按钮监听
        String BAR_KEY = "toolbarap", TOOL_BAR_DECLARE = "toolbarapdeclare";
        this.addItemClickListeners(BAR_KEY, TOOL_BAR_DECLARE);
    }

    // 加载新页面数据
    public void afterCreateNewData(EventObject e) {
        // 设置默认不可见
        getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
        // The hyperlink path is taken only when org id and both period bounds are all present as
        // custom parameters; a partial set falls back to the declare menu path, which reads orgid
        // again on its own.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        try {
            if (customParams.get(ORGID_KEY) != null && customParams.get(SKSSQQ) != null &&
                    customParams.get(SKSSQZ) != null) {
                // 列表超链接进入加载页面
                loadFromHyperLinkClick(customParams);
            } else {
                loadFromDeclareMenu();
            }
        } catch (Exception ex) {
            // Any failure while loading, including a non-numeric org id, is logged with its stack
            // and shown as a generic notification, leaving the page open without a sheet.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("编制报表加载页面出现异常：{}", exceptionStackTraceMessage);
            getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "AbstractDeclareReportPluginNew_0", "taxc-tcvvt"));

        }
    }

    // 申报菜单打开
    private void loadFromDeclareMenu() {
        // The org comes from the orgid parameter when it is not blank, otherwise from the current
        // request context.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String paramOrg = (String) customParams.get(ORGID_KEY);
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        // Permission tree for app tcvvt and this form's entity; setOrgId searches it when the
        // requested org cannot be used.
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes("tcvvt", this.getView().getEntityId(), null);
        Long start = System.currentTimeMillis();
        // setOrgId may swap in another org or return null when no taxpayer org and no tree root
        // exist; the elapsed time is logged.
        String orgid = setOrgId(nodeList, String.valueOf(org));
        logger.info("loadFromDeclareMenu orgid:{}，setOrgId耗时:{}", orgid, System.currentTimeMillis() - start);
        if (orgid != null) {
            // The cached org id is what openDeclarePage and the button handlers read later, so it
            // is written before the period is set up.
            getPageCache().put(ORGID_KEY, orgid);
            // 初始化期间等控件数据
            initPeriod(getModel(), getPageCache(), orgid, customParams);
            // beforeOpenInnerPage reads the period from the model for the bill number and from the
            // page cache for opening the sheet, so initPeriod is expected to fill both beforehand.
            beforeOpenInnerPage(orgid, customParams);
            // Subclass hook, called after the sheet has been requested.
            init();
        } else {
            // Shown when setOrgId found nothing usable.
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "AbstractDeclareReportPluginNew_1", "taxc-tcvvt"));
        }
    }

    // 列表超链接进入加载
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        // 权限校验
        String orgid = (String) customParams.get(ORGID_KEY);
        // The category code is null when the app id maps to no TaxAppEnum value.
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        // A true result means the org failed the check; only a false result continues to load the
        // page.
        boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, categoryType);
        if (!checkResult) {
            // 组织
            getModel().setValue(ORG_SEL, orgid);
            //设置税务机关
            getModel().setValue(TAXAUTHORITY, customParams.get(TAXAUTHORITY) instanceof Long ? (Long) customParams.get(TAXAUTHORITY) : 0L);
            // The period arrives as strings; the model gets parsed dates while the page cache
            // keeps the original text, which later queries parse back.
            getPageCache().put(ORGID_KEY, orgid);
            String skssqqstr = (String) customParams.get(SKSSQQ);
            Date skssqq = DateUtils.stringToDate(skssqqstr);
            getModel().setValue(SKSSQQ, skssqq);
            getPageCache().put(SKSSQQ, skssqqstr);
            String skssqzstr = (String) customParams.get(SKSSQZ);
            Date skssqz = DateUtils.stringToDate(skssqzstr);
            getModel().setValue(SKSSQZ, skssqz);
            getPageCache().put(SKSSQZ, skssqzstr);
            customParams.get("refresh");
            // These read back the strings just cached, so they equal skssqqstr and skssqzstr.
            String startDate = getPageCache().get(SKSSQQ);
            String endDate = getPageCache().get(SKSSQZ);

            // Runs after org and period are in the model and before the sheet opens, so the bill
            // number is visible as soon as the page shows.
            setRuleCode(orgid, skssqqstr, skssqzstr);
            // The composite cache key joins "templatetype", the org id, the cached template type
            // and both period strings with no separator, and stores the taxPayerType parameter
            // under it.
            getPageCache().put(TAXPAYER_TYPE_KEY, (String) customParams.get(TEMPLATE_TYPE));
            getPageCache().put(TEMPLATE_TYPE + orgid + getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate, (String) customParams.get(TAXPAYER_TYPE_KEY));
            // Refresh is true only when the parameter's string form is "true", so both
            // Boolean.TRUE and the text "true" count.
            openDeclarePage(orgid, skssqqstr, skssqzstr, "true".equals(String.valueOf(customParams.get("refresh"))));
            init();
        }
    }

    /**
     * 设置报表上的“单据编号”的值
     *
     * @param orgId     组织ID
     * @param startdate 开始时间“yyyy-MM-dd”
     * @param enddate   结束时间“yyyy-MM-dd”
     */
    protected void setRuleCode(String orgId, String startdate, String enddate) {
        // Blank org or period leaves the field untouched. A stored return with a non-empty bill
        // number wins; otherwise a number is generated once per org, period and template and
        // cached, so switching back and forth does not draw new numbers. Example: org "100" with
        // "yyyy-MM-dd" dates gives the key "100_yyyyMMdd_yyyyMMdd_type", with hyphens stripped
        // from both dates.
        String templateType = getTemplateType();
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        if (StringUtils.isEmpty(startdate)) {
            return;
        }
        if (StringUtils.isEmpty(enddate)) {
            return;
        }

        // Looks up the stored return for this org, period and template type; null when none
        // exists.
        DynamicObject declareMain = getDeclareMain(orgId, startdate, enddate, getTemplateType());

        if (!EmptyCheckUtils.isNotEmpty(declareMain) || !StringUtil.isNotEmpty(declareMain.getString(RULE_CODE_FIELD))) {
            String replaceStart = startdate.replace("-", "");
            String replaceEnd = enddate.replace("-", "");
            String cacheKey = orgId + "_" + replaceStart + "_" + replaceEnd + "_" + templateType;
            String s = getPageCache().get(cacheKey);
            if (StringUtil.isEmpty(s)) {
                String readNumber = null;
                String entity = getMainEntity();
                Date date = DateUtils.stringToDate(enddate);
                // A blank object of the main entity with only the period end set is the input for
                // number generation; getMainEntity returns an empty string here, so the entity
                // comes from a subclass override.
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
                dyo.set(SKSSQZ, date);
                readNumber = DeclareServiceHelper.generateSBBNo(entity, dyo, orgId);
                // Cached before being shown, so the next call with the same key reuses this number
                // instead of generating again.
                getPageCache().put(cacheKey, readNumber);
                getModel().setValue(RULE_CODE_FIELD, readNumber);
            } else {
                getModel().setValue(RULE_CODE_FIELD, s);
            }
        } else {
            getModel().setValue(RULE_CODE_FIELD, declareMain.get(RULE_CODE_FIELD));
        }

    }

    /**
     * Opening path for the declare menu, after initPeriod has filled the period.
     */
    private void beforeOpenInnerPage(String orgid, Map<String, Object> customParams) {
        // 权限校验
        boolean checkResult = check(orgid);
        // check returns true for an org that fails validation; in that case the cached org id is
        // cleared and nothing opens.
        if (!checkResult) {
            // 组织
            getModel().setValue(ORG_SEL, orgid);
            // 开始结束时间
            Date startdate = ObjectUtils.isEmpty(getModel().getValue(SKSSQQ)) ? null : (Date) getModel().getValue(SKSSQQ);
            Date enddate = ObjectUtils.isEmpty(getModel().getValue(SKSSQZ)) ? null : (Date) getModel().getValue(SKSSQZ);
            // 程序进来后初始化“单据编号”的内容
            setRuleCode(orgid, DateUtils.format(startdate, "yyyy-MM-dd"), DateUtils.format(enddate, "yyyy-MM-dd"));
            //设置税务机关
            setTaxauthority(orgid);
            getPageCache().put(ORGID_KEY, orgid);
            // 在缓存存数据，及触发加载子报表
            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ), false);
        } else {
            getPageCache().put(ORGID_KEY, null);
        }
    }

    /**
     * Handles changes of org, period start and period end; nothing happens without an app id or
     * with an empty change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 税款所属期变化刷新
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid != null && changeData != null && changeData.length != 0) {
            if (e.getProperty().getName().equals(ORG_SEL)) {
                // 回退组织引起的变更不再处理
                if (ObjectUtils.isNotEmpty(getPageCache().get("changeOrg")) && "false".equals(getPageCache().get("changeOrg"))) {
                    return;
                }
                Object newOrg = changeData[0].getNewValue();
                // The org was cleared: if the old org fails the check, the field stays empty;
                // otherwise the old org is restored along with its tax authority and bill number.
                if (StringUtils.isBlank(newOrg) && null != changeData[0].getOldValue()) {
                    boolean checkResult = OrgCheckUtil.check(getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvvt",
                            TaxAppEnum.getEnumInstanceByAppid("tcvvt").getCategoryCode());
                    if (checkResult) {
                        return;
                    } else {
                        getPageCache().put("changeOrg", "false");
                        getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                        setTaxauthority(changeData[0].getOldValue() instanceof DynamicObject ? ((DynamicObject) changeData[0].getOldValue()).getString("id") : "0");
                        //设置单据编码
                        setChangeCode();
                        getPageCache().put("changeOrg", "true");
                        return;
                    }
                }
                DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
                String orgid = org.getString("id");
                // 判断是否取消授权
                boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                if (checkResult) {
                    getPageCache().put("changeOrg", "false");
                    getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                    setTaxauthority(changeData[0].getOldValue() instanceof DynamicObject ? ((DynamicObject) changeData[0].getOldValue()).getString("id") : "0");
                    //设置单据编码
                    setChangeCode();
                    getPageCache().put("changeOrg", "true");
                    return;
                }
                // An accepted org is cached, gets a default period and tax authority, and the
                // sheet reloads without the period tip.
                getPageCache().put(ORGID_KEY, orgid);
                // 初始化税款所属期
                initStartAndEndDate(true);
                setTaxauthority(orgid);
                setChangeCode();
                loadData(((Date) getModel().getValue(SKSSQQ)), (Date) getModel().getValue(SKSSQZ), Boolean.FALSE);
            }
            if (e.getProperty().getName().equals(SKSSQQ)) {
                if (null == (getModel().getValue(ORG_SEL))) {
                    getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
                    return;
                }
                // 调整为整月
                Date skssqq = (Date) getModel().getValue(SKSSQQ);
                if (skssqq != null) {
                    getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(skssqq));
                    getModel().setValue(SKSSQZ, DateUtils.getLastDateOfMonth2(skssqq));
                    // The early return also skips the needMsg removal and init below for this
                    // call; the re-entered call runs them.
                    if (!skssqq.equals(DateUtils.getFirstDateOfMonth(skssqq)))
                        return;
                }
                setChangeCode();
                // needMsg is "false" only right after initStartAndEndDate; any other time the tip
                // is shown on an invalid period.
                Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ?Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
                // Uses the new start from the change set and the end already held in the model.
                loadData((Date) changeData[0].getNewValue(), (Date) getModel().getValue(SKSSQZ), needMsg);
            }
            if (e.getProperty().getName().equals(SKSSQZ)) {
                if (null == (getModel().getValue(ORG_SEL))) {
                    getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
                    return;
                }
                // 调整为整月
                Date skssqz = (Date) getModel().getValue(SKSSQZ);
                if (skssqz != null) {
                    getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(skssqz));
                    getModel().setValue(SKSSQZ, DateUtils.getLastDateOfMonth2(skssqz));
                    if (!skssqz.equals(DateUtils.getLastDateOfMonth2(skssqz)))
                        return;
                }
                setChangeCode();
                Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ?Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
                loadData((Date) getModel().getValue(SKSSQQ), (Date) changeData[0].getNewValue(), needMsg);
            }
            // needMsg applies to one property change only and is dropped here.
            getPageCache().remove("needMsg");
            init();
        }
    }

    /**
     * 切换时间、组织时调用方法重新设置单据编号的值
     */
    private void setChangeCode() {
        // Reads org and period from the model, not the page cache; with no org nothing happens.
        Date startdate = ObjectUtils.isEmpty(getModel().getValue(SKSSQQ)) ? null : (Date) getModel().getValue(SKSSQQ);
        Date enddate = ObjectUtils.isEmpty(getModel().getValue(SKSSQZ)) ? null : (Date) getModel().getValue(SKSSQZ);
        String orgID = ObjectUtils.isEmpty(getModel().getValue(ORG_SEL)) ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
        if (orgID == null)
            return;
        // 重新设置“单据编号”的内容
        setRuleCode(((DynamicObject) getModel().getValue(ORG_SEL)).getString("id"), DateUtils.format(startdate, "yyyy-MM-dd"), DateUtils.format(enddate, "yyyy-MM-dd"));
    }

    // 加载数据
    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        // 校验是否在税款所属期期间内
        Boolean flag = isValidDates(startDate, endDate, needMsg);
        // 开始时间结束时间
        if (flag) {
            // Only a period that matches an allowed tax limit replaces the cached period and opens
            // the sheet without refresh; an invalid one leaves the previous cache.
            getPageCache().put(SKSSQQ, DateUtils.format(startDate));
            getPageCache().put(SKSSQZ, DateUtils.format(endDate));
            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ), false);
        }
    }

    /**
     * Checks the span against each allowed limit and accepts if any matches. Example: with limits
     * {"month", "season"}, a three-month quarter fails the month test but passes the season test.
     * With no limits the span always fails.
     */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // 校验是否在税款所属期期间内
        boolean isvalid = Boolean.FALSE;
        String[] taxLimits = getTaxLimits();
        for (String taxLimit : taxLimits) {
            isvalid |= DateUtils.validDateRange(taxLimit, startDate, endDate);
        }

        if (!isvalid) {
            // needMsg false keeps the rejection silent, as after an automatic period reset.
            if (needMsg) {
                String errMsg = buildErrorMsg(taxLimits);
                getView().showTipNotification(errMsg);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Lists the localized names of all allowed limits joined by "、"; a limit missing from the name
     * map contributes the text null.
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期必须为“%s”。", "AbstractDeclareReportPluginNew_3", "taxc-tcvvt");

        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The "resultData" page cache entry is parsed as JSON into a map and passed with the
        // callback name to the subclass.
        Map<String, String> dataMap = JsonUtils.strToMap(getPageCache().get("resultData"));
        this.clientCallBackMethod(dataMap, e.getName());
    }


    // 按钮点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        // A 3000 ms loading mask is shown before the save or cancel runs.
        String key = evt.getItemKey();
        switch (key) {
            case SAVE_KEY:// 保存
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）。", "AbstractDeclareReportPluginNew_4", "taxc-tcvvt"));
                getView().showLoading(saveMsg, 3000);
                save();
                break;
            case CANCEL_KEY:// 取消
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）。", "AbstractDeclareReportPluginNew_5", "taxc-tcvvt"));
                getView().showLoading(cancelMsg, 3000);
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Unsaved edits are detected through the inner page's "updata_cellid" cache entry; a missing
     * inner page, cache or entry, or an empty map, counts as unchanged.
     */
    private boolean isDataChanged() {
        IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
        if (childPage == null)
            return false;
        IPageCache childPageCache = childPage.getPageCache();
        if (childPageCache == null)
            return false;
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        return updateMap != null && updateMap.size() > 0;
    }

    // 取消
    private void cancel() {
        // With unsaved edits the user is asked first and the choice continues in confirmCallBack
        // under CANCEL_KEY, which repeats the else branch here.
        if (isDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_6", "taxc-tcvvt"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_7", "taxc-tcvvt"));
            String msg = ResManager.loadKDString("检测到您有更改内容，确认直接退出编辑？\r\n若不保存，将丢失这些更改。", "AbstractDeclareReportPluginNew_8", "taxc-tcvvt");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            String orgId = getPageCache().get(ORGID_KEY);
            String startDate = getPageCache().get(SKSSQQ);
            String endDate = getPageCache().get(SKSSQZ);
            // With no stored return for the period there is nothing to fall back to, so the page
            // closes; otherwise formula state is cancelled and the sheet reopens in view mode.
            DynamicObject dyo = YbnsrService.queryYbnsr(orgId, getTemplateType(), startDate, endDate, null);
            if (dyo == null) {
                closeView();
            } else {
                enableSubmitBtn();
                FormulaService.cancel(getPageCache());
                operationSbb(VIEW);
            }
            // The edit lock is given back whether the page closed or switched to view.
            releaseMutexLock(EDIT,getPageCache().get("sbbid"));
        }
    }

    /**
     * Nothing happens for an empty id; the lock is identified by return id, operation key and
     * current user.
     */
    public void releaseMutexLock(String operateKey, String sbbid) {
        if (ObjectUtils.isNotEmpty(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, operateKey, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * The "code_close" flag lets beforeClosed skip the unsaved-changes prompt for closes started
     * by this code.
     */
    protected void closeView() {
        getPageCache().put("code_close", "true");
        getView().close();
    }

    /**
     * No operation is dispatched while no org is selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        /**先校验组织信息是否有效**/
        if (getModel().getValue(ORG_SEL) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
            return;
        }

        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case EDIT_KEY:
                edit();
                break;
            case UNSUBMIT_KEY:
            // All four status operations go through submit, which passes the key on to
            // DeclareUtils.submit.
            case SUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                submit(key);
                break;
            case RECALC_KEY:
                recalc();
                break;
            case VIEW_DRAFT_KEY:
                viewDraft();
                break;
            case ONE_KEY_GENERATE:
                onekeygenerate();
                break;
            default:
                break;
        }
    }

    /**
     * Empty by default; the value is used as the entity for bill number generation and as the
     * lock's entity key.
     */
    public String getMainEntity() {
        return "";
    }

    /**
     * Empty by default; used as the business object id in the save log.
     */
    public String getMainEntityEntity() {
        return "";
    }

    // 编辑
    public void edit() {
        //设置申报表编辑锁
        try {
            // The id comes from the page cache written by showInnerPage, "0" when no return
            // existed then.
            String sbbid = getPageCache().get("sbbid");
            String entityname = this.getModel().getDataEntityType().getName();
            MutexServiceImpl mutexService = new MutexServiceImpl();
            Map<String, String> customparam = new HashMap<>();
            customparam.put("dataObjId", sbbid);
            customparam.put("entityKey", getMainEntity());
            customparam.put("operationKey", EDIT_KEY);
            customparam.put("groupId", "declare_edit");
            mutexService.setMutexLockInfo(customparam);
            // The lock is taken in group "declare_edit" for the edit operation on this return.
            boolean isSuccessLock = mutexService.setMutexLock();

            logger.info("DynamicEntity:{},Entity:{} lock : {}",entityname,getMainEntity(),isSuccessLock);
            // When locking fails and a lock record exists for the id, the holder's name is shown
            // and edit stops; a failed lock with no record found still lets editing go ahead.
            if(!isSuccessLock){
                if(checkLockedMutexLock(sbbid)){
                    return;
                }
            }
        }catch (Exception e){
            // Lock errors are only logged, and the page still switches to edit mode.
            logger.error(e.getMessage());
        }

        // 编辑时，只需要取消编辑、暂存、底稿即可
        getView().setVisible(Boolean.FALSE, SUBMIT_KEY, AUDIT_KEY, CLOSE_KEY);
        // Reopens the sheet in edit mode and sets the edit toolbar.
        operationSbb(EDIT);
    }

    // 查看底稿明细
    protected void viewDraft() {
        // 校验数据的合法性
        String orgid = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get(SKSSQQ);
        String endDate = getPageCache().get(SKSSQZ);
        // Guards on the cached org only; blank period strings are still passed to the query below.
        if (StringUtil.isEmpty(orgid)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
            return;
        }
        // 确认是否存在底稿明细数据
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        // The draft must match org, draft template and both period bounds exactly.
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endDate));
        String templateType = getTemplateType();

        // 获取申报主表类型对应的底稿模板类型
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        // Maps the return's template type to its draft template type.
        QFilter templateFilter = new QFilter(TEMPLATE_TYPE, "=", templateEnum.getDraftType());

        // One draft header row for the org and period; when none exists the user is offered to
        // create one, with the answer handled under VIEW_DRAFT_KEY.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", MetadataUtil.getAllFieldString("tctb_draft_main"), new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
        // 不存在时询问是否前往编制
        if (dynamicObject == null) {
            // 确认操作
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VIEW_DRAFT_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_9", "taxc-tcvvt"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_10", "taxc-tcvvt"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
            String orgName = org != null ? org.getString("name") : "";
            String msg = String.format(ResManager.loadKDString("“%s”尚未编制计税底稿，是否前往编制？", "AbstractDeclareReportPluginNew_11", "taxc-tcvvt"), orgName);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            // An existing draft opens in a new main tab, passing its "type" value on to the draft
            // page.
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, orgid);
            customParams.put(SKSSQQ, startDate);
            customParams.put(SKSSQZ, endDate);
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
            PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
        }
    }

    // 以编辑或查看方式重新打开内部页
    public void operationSbb(String operationType) {
        // Reopens the sheet in another mode while keeping the current inner page's custom
        // parameters and selected sheet tab; it expects the inner page recorded under
        // declarepageid to still exist.
        String oldPageId = getPageCache().get("declarepageid");
        IFormView childView = getView().getView(oldPageId);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        customParams.put("operation", operationType);
        customParams.put("sheetid", sheetId);
        // Refresh is forced off, so switching mode never recomputes the stored figures.
        customParams.put("refresh", "false");
        if (StringUtils.isNotBlank(sheetname))
            customParams.put("sheetname", sheetname);
        String orgId = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get(SKSSQQ);
        String endDate = getPageCache().get(SKSSQZ);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        Long sbbid = getSbbid(null, orgId, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        // Edit needs a stored return; view goes ahead with a null id.
        if (operationType.equals(EDIT) && sbbid == null) {
            getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。", "AbstractDeclareReportPluginNew_12", "taxc-tcvvt"));
            return;
        }
        requestModel.setId(sbbid);
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType((String) customParams.get(TEMPLATE_TYPE));
        requestModel.setOperation(operationType);
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        requestModel.setRefresh(false);

        // Passing refresh false means the base getBizParams adds no fetch parameters here.
        requestModel.getBusinessMap().putAll(getBizParams(operationType, false));

        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        // 加载子报表具体参数
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The new inner page id replaces the cached one and is also passed to the inner page as a
        // parameter.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        getView().showForm(param);
        // The toolbar is set directly from the requested mode without querying the bill status,
        // unlike setBtnStatus.
        if (EDIT.equals(operationType)) {
            getView().setVisible(false, new String[]{EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY});
            getView().setVisible(true, new String[]{VIEW_DRAFT_KEY, RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE});
        } else {
            getView().setVisible(true, new String[]{EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY});
            getView().setVisible(false, new String[]{AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE});
            getView().setEnable(true, new String[]{SUBMIT_KEY});
        }
    }

    /**
     * 获取业务参数（Map中的内容会放入请求模型的业务参数中，无需继承时可不重写）
     *
     * @param operationType 操作类型
     * @param refresh       是否刷新数据
     * @return 业务参数
     */
    protected Map<String, String> getBizParams(String operationType, boolean refresh) {
        // By default the map holds only the fetch configuration parameters, fetched only when the
        // sheet is computed afresh: the fetch replaces the period's stored results and adjustments.
        // Subclasses add their own entries.
        Map<String, String> map = new HashMap<>(16);
        if (refresh)
            map.putAll(getFetchConfigParams());
        return map;
    }

    /**
     * 抽取配置参数（无需继承时可不重写）
     *
     * @return 抽取字段参数
     */
    protected Map<String, String> getFetchConfigParams() {
        // Empty by default; getBizParams merges this only when refresh is true.
        return new HashMap<>(1);
    }

    public void save() {
        // Runs outside the try below, so anything it throws reaches the caller instead of the
        // save-failure message.
        NsrxxValidatorUtils.nsrxxReviewed(Long.valueOf(this.getModel().getDataEntity().getLong("org.id")));
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        // The save logic lives in the inner page's first plugin whose name ends with
        // "TaxDeclarePlugin"; without one nothing is saved and only the submit button is shown.
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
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
                // Found and called by reflection with the signature saveClick(IPageCache,
                // DeclareRequestModel); a missing method lands in the catch below.
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get(SKSSQQ);
                String endDate = getPageCache().get(SKSSQZ);
                String sbbid = getPageCache().get("sbbid");

                Object type = childView.getFormShowParameter().getCustomParams().get(TEMPLATE_TYPE);

                // 请求申报从缓存 声明请求申报
                DeclareRequestModel requestModel = SerializationUtils.fromJsonString(childPageCache.get("declareRequest"), DeclareRequestModel.class);
                TreeUtils.putCache(childPageCache, "declareRequest", requestModel);
                DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, type);
                // Any status other than "A" (draft) blocks saving of an existing return.
                if (declareMain != null && !"A".equals(declareMain.getString("billstatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核，不允许修改保存。", "AbstractDeclareReportPluginNew_13", "taxc-tcvvt"));
                    return;
                }
                Long id = null;
                // A cached "0" means no stored return, so the request goes out with a null id.
                if (!sbbid.equalsIgnoreCase("0"))
                    id = Long.parseLong(sbbid);
                declareRequestModel.setId(id);
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setTemplateType(getTemplateType());
                // Unlike operationSbb, the save request asks for refresh in edit mode.
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT);
                declareRequestModel.setSkssqq(startDate);
                declareRequestModel.setSkssqz(endDate);
                declareRequestModel.getBusinessMap().putAll(getBizParams(EDIT, false));
                // Manual adjustments are stored first, then the inner page's change maps are
                // dropped before the inner page saves.
                saveAdjust(orgId, startDate, endDate);
                childPageCache.remove("updateCellMap");
                childPageCache.remove("updateCellEntityMap");
                // 调用子页面插件保存申报表
                BaseResult result = (BaseResult)saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // A result code of 500 reports failure with the returned message and keeps the
                // page in edit mode.
                if (500 == result.getCode().intValue()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，原因：%s。", "AbstractDeclareReportPluginNew_14", "taxc-tcvvt", new Object[0]), result.getMessage()));
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportPluginNew_15", "taxc-tcvvt", new Object[0]));
                DynamicObject org = (DynamicObject)this.getModel().getValue(ORG_SEL);
                String orgname = org.getString("name");
                AppLogInfo appLogInfo = new AppLogInfo();
                // Writes an application log entry naming the period and org after a successful
                // save.
                appLogInfo.setBizAppID("1+9O0VNAMY84");
                appLogInfo.setBizObjID(this.getMainEntityEntity());
                appLogInfo.setOrgID(Long.valueOf(org.getLong("id")));
                ILogService service = ServiceFactory.getService(ILogService.class);
                appLogInfo.setOpName(ResManager.loadKDString("保存", "AbstractDeclareReportPluginNew_16", "taxc-tcvvt", new Object[0]));
                appLogInfo.setOpDescription(String.format(ResManager.loadKDString("属期%1$s至%2$s，组织%3$s的申报表保存成功。", "AbstractDeclareReportPluginNew_17", "taxc-tcvvt", new Object[0]), new Object[] { startDate, endDate, orgname }));
                service.addLog(appLogInfo);
                // The edit lock is released only after a successful save; failures keep it.
                releaseMutexLock(EDIT,getPageCache().get("sbbid"));
            } catch (Exception e) {
                logger.error("保存失败", e);
                String msg = ResManager.loadKDString("保存失败", "AbstractDeclareReportPluginNew_18", "taxc-tcvvt", new Object[0]);
                // A business exception thrown inside saveClick arrives wrapped by reflection, so
                // its message is unwrapped and appended after the separator.
                if (e instanceof InvocationTargetException && ((InvocationTargetException)e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException)e).getTargetException();
                    this.getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    this.getView().showErrorNotification(msg);
                }
                return;
            }
            // Only a completed save reaches here, switching the sheet back to view mode.
            operationSbb(VIEW);
        }
        enableSubmitBtn();
    }

    /**
     * Shows the submit button without touching its enabled state.
     */
    public void enableSubmitBtn() {
        getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY});
    }

    /**
     * The return is looked up from the cached org and period; when missing, an error asks to
     * generate it again.
     */
    public void submit(String key) {
        String sbbid = null;
        DynamicObject declare = queryNsrxx(getPageCache().get(ORGID_KEY), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ));
        if (declare != null) {
            sbbid = declare.getString("id");
        }
        if (!StringUtils.isEmpty(sbbid)) {
            // Another holder's edit lock blocks the status change.
            if(checkLockedMutexLock(sbbid)){
                return;
            }
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            // Acts on the tcvat_nsrxx return with the operation key as given; on success the
            // toolbar is rebuilt from the new bill status.
            boolean flag = DeclareUtils.submit(getView(), pklist, key, "tcvat_nsrxx", false);
            if (flag) {
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get(SKSSQQ);
                String endDate = getPageCache().get(SKSSQZ);
                setBtnStatus(orgId, startDate, endDate, VIEW);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "AbstractDeclareReportPluginNew_19", "taxc-tcvvt"));
        }
    }

    /**
     * Returns null when org or either period bound is blank, otherwise the return for this
     * template type.
     */
    protected DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate))
            return null;
        return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
    }

    // 重新计算
    private void recalc() {
        // Only asks for confirmation; the recalculation runs in confirmCallBack under RECALC_KEY.
        NsrxxValidatorUtils.nsrxxReviewed(Long.valueOf(this.getModel().getDataEntity().getLong("org.id")));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_9", "taxc-tcvvt"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_10", "taxc-tcvvt"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新计算将导致原有申报数据被清空且重新计算，请确认是否要执行此操作。", "AbstractDeclareReportPluginNew_20", "taxc-tcvvt");
        getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    // 一键生成
    private void onekeygenerate() {
        String orgid = getPageCache().get(ORGID_KEY);
        // 许可校验
        if (LicenseCheckServiceHelper.check(orgid, this.getView(), "tcvvt")) {
            return;
        }
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        // The draft purpose defaults to "nssb" when the page cache has none.
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";

        // 获取申报主表类型对应的底稿
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();
        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, draftpurpose);
        // An existing draft is only replaced after confirmation; the draft is passed to the dialog
        // as JSON so the callback can read its status and bill number.
        if (draft != null) {
            // 已经存在
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(ResManager.loadKDString("“%1$s”在“%2$s”至“%3$s”已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，确认要执行此操作？", "AbstractDeclareReportPluginNew_21", "taxc-tcvvt"), orgObj.getString("name"),
                    skssqq, skssqz);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks, null, SerializationUtils.toJsonString(draft));
        } else {
            // With no draft, the engine runs at once.
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
        }
    }

    // 确认弹窗回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Each callback rereads org and period from the page cache, so they reflect the state when
        // the dialog closed.
        String callBackId = e.getCallBackId();
        // 获取用户申报参数
        String orgId = getPageCache().get(ORGID_KEY);
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";

        String templateType = getTemplateType();

        switch (callBackId) {
            case RECALC_KEY:
                // 前置控制
                if (!isValidDates((Date) getModel().getValue(SKSSQQ), (Date) getModel().getValue(SKSSQZ), Boolean.TRUE))
                    return;
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (orgId == null) {
                        getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
                        return;
                    }
                    Map<String, Object> map = chooseDeclareFormByDataType(orgId, templateType, skssqq, skssqz);
                    String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                    String orgname = getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("name");
                    // 已提交或已审核的导入类型申报表不允许重新计算
                    if (StringUtils.equals("2", (String) map.get("datatype"))) {

                        if (StringUtils.equals("B", (String) map.get("billstatus")) || StringUtils.equals("C", (String) map.get("billstatus"))) {
                            getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已存在导入的申报数据。", "AbstractDeclareReportPluginNew_22", "taxc-tcvvt"), orgname,
                                    taxLimitTips));
                            return;
                        }
                    }
                    // Refresh true makes the sheet compute its figures again.
                    openDeclarePage(orgId, skssqq, skssqz, true);
                    // Clears the parent page's cached cell changes after recalculation, when a
                    // parent page exists.
                    if(!ObjectUtils.isEmpty(getView().getParentView()) && !ObjectUtils.isEmpty(getView().getParentView().getPageCache())) {
                        getView().getParentView().getPageCache().put("updateCellMap", null);
                    }
                }
                break;
            case VIEW_DRAFT_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 跳转到制作底稿界面
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    // 获取申报主表类型对应的底稿模板类型
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                }
                break;
            // Answer to the two-button imported-data dialog: Yes edits the imported figures
            // without recalculation; any other answer closes the whole page.
            case CALLBACKID_MODIFY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    showInnerPage(orgId, skssqq, skssqz, false, EDIT);
                } else {
                    closeView();
                }
                break;
            // 是否删除底稿
            case CALLBACKID_MOD:
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 获取申报主表类型对应的底稿模板类型
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, draftpurpose);
                    // 跳转到制作底稿界面
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                    closeView();
                } else if (e.getResult() == MessageBoxResult.No) {
                    showInnerPage(orgId, skssqq, skssqz, false, EDIT);
                } else {
                    closeView();
                }
                break;
            // The custom value is the draft JSON stored by onekeygenerate; a draft that is not in
            // status "A" cannot be replaced, so a second dialog offers the draft list instead,
            // carrying its bill number.
            case ONE_KEY_GENERATE:// 一键生成
                if (e.getResult() == MessageBoxResult.Yes) {
                    String customVaule = e.getCustomVaule();
                    JSONObject object = JSONObject.parseObject(customVaule);
                    if (!"A".equals(object.getString("billstatus"))) {
                        String msg = String.format(ResManager.loadKDString("“%s”已提交审核，无法删除，是否需要前往底稿查询界面修改？", "AbstractDeclareReportPluginNew_23", "taxc-tcvvt"),
                                object.getString("billno"));
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
                        getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, object.getString("billno"));
                    } else {
                        executeEngineHandler(orgId, skssqq, skssqz, templateType);
                    }
                }
                break;
            case LINK_TO_DRAFT_LIST:
                // Opens the draft query list filtered by org id as a Long and period bounds as
                // dates.
                if (e.getResult() == MessageBoxResult.Yes) {
                    String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("orgid", Long.parseLong(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));
                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, getView(), customParams);
                }
                break;
            // No dialog in this class uses this id; the engine handler receives this plugin as
            // listener in executeEngineHandler. Yes opens the draft page for the period.
            case "handle_onekey_generate_exception":
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 获取申报主表类型对应的底稿页面
                    String declareType = getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, getView(), customParams, this);
                }
                break;
            case CANCEL_KEY:
                // The return is queried before the answer is checked; the Yes branch then repeats
                // the no-changes path of cancel.
                DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, null);
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (dyo == null) {
                        closeView();
                    } else {
                        enableSubmitBtn();
                        FormulaService.cancel(getPageCache());
                        operationSbb(VIEW);
                    }
                    releaseMutexLock(EDIT,getPageCache().get("sbbid"));
                }
                break;
            // closeView sets the flag that lets beforeClosed allow this second close attempt.
            case CLOSE_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                    releaseMutexLock(EDIT,getPageCache().get("sbbid"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A user-started close with unsaved edits is cancelled and turned into a prompt; the Yes
        // answer closes again under CLOSE_KEY.
        String code_close = getPageCache().get("code_close");
        if (isDataChanged() && !"true".equals(code_close)) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_6", "taxc-tcvvt"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_7", "taxc-tcvvt"));
            String msg = ResManager.loadKDString("检测到您有更改内容，确认直接退出编辑？\r\n若不保存，将丢失这些更改。", "AbstractDeclareReportPluginNew_8", "taxc-tcvvt");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    // 执行一键生成引擎，成功后重新打开申报表
    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {
        // The handler is picked by template type; validation runs before execution, and a business
        // exception from either is passed to the handler with this view and plugin, ending the
        // flow.
        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, getPageCache());
        try {
            handler.validate(engineModel);
            handler.execute(engineModel);
        } catch (KDBizException exception) {
            handler.handleException(exception, getView(), this);
            return;
        }
        // After a successful run the sheet reopens with refresh so the new figures are calculated.
        openDeclarePage(orgId, skssqq, skssqz, true);
    }

    // 判断申报表是否已提交、审核或申报
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {
        // Besides answering, this writes state: the root page cache gets the bill status ("A" when
        // no return exists) and the return id, and this page's "templateid" entry is reset from
        // the stored return.
        DynamicObject declare = queryNsrxx(orgId, startdate, enddate);
        IFormView rootView = getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        rootCache.put(BILL_STATUS, "A");
        // 清除缓存
        getPageCache().remove("templateid");
        if (declare != null) {
            // 申报表模板
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                getPageCache().put("templateid", declare.getString("templateid"));
            }
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put(BILL_STATUS, billstatus);
            rootCache.put(SBBID, id);
            // A non-draft status makes the sheet read-only; the notice is shown on the root view
            // for 5000 ms only when the period yields a tax limit text, but true is returned
            // either way.
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                if (!taxlimitStr.equals("")) {
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。", "AbstractDeclareReportPluginNew_24", "taxc-tcvvt"), orgName, taxlimitStr,
                            statusName);
                    rootView.showTipNotification(msg, 5000);
                    // Pushes the pending root view action, the notice, to the client.
                    getView().sendFormAction(rootView);
                }
                return true;
            }
        }
        return false;
    }

    // 状态
    private String getStatusLocaleName(String status, String billstatus) {
        // 提交审批
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPluginNew_25", "taxc-tcvvt");
        // Later checks win: "declared" overrides approval, which overrides the submitted default.
        // Example: declarestatus "declared" with billstatus "B" gives the declared label.
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPluginNew_26", "taxc-tcvvt");
        }
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPluginNew_27", "taxc-tcvvt");
        }
        return statusName;
    }

    /**
     * Allowed tax limits, monthly by default; the first entry also chooses the default period in
     * initStartAndEndDate.
     */
    protected String[] getTaxLimits() {
        return new String[]{"month"};
    }

    // 初始化开始结束时间
    protected void initStartAndEndDate(boolean orgChange) {
        // Picks the full period before the current one for the first tax limit. Example: for
        // "season", today minus three months falls in the previous quarter, whose first and last
        // days become the bounds; the default case gives the previous calendar month.
        Date skssqq;
        Date skssqz;
        String taxLimit = getTaxLimits()[0];
        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                break;
        }
        // 本次日期变更不提示税期不匹配
        getPageCache().put("needMsg", "false");
        // Model and page cache are both updated so the dates shown and the dates later queried
        // stay equal.
        getModel().setValue(SKSSQQ, skssqq);
        getPageCache().put(SKSSQQ, DateUtils.format(skssqq));
        getModel().setValue(SKSSQZ, skssqz);
        getPageCache().put(SKSSQZ, DateUtils.format(skssqz));
    }

    // 打开申报表
    private void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh) {
        // 校验组织税务配置是否有效
        if (!checkOrgTaxConfig(orgid, skssqq, skssqz))
            return;
        String templateType = getTemplateType();
        // The data type and bill status of the stored return decide the mode; missing values come
        // back as empty strings.
        Map<String, Object> map = chooseDeclareFormByDataType(orgid, templateType, skssqq, skssqz);
        // 导入的方式 且数据已经存在
        if (StringUtils.equals("2", (String) map.get("datatype"))) {

            // Imported data still in draft asks the user what to do instead of opening the sheet.
            if (StringUtils.equals("A", (String) map.get("billstatus"))) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("name");
                String msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已存在导入的申报数据，可选择以下操作。", "AbstractDeclareReportPluginNew_28", "taxc-tcvvt");
                // These four template types get no recalculation option and use the two-button
                // dialog; other types also offer recalculation.
                if ("yhs".equals(templateType) || "qhjtydbs".equals(templateType) || "zdsybs_yd".equals(templateType) || "zdsybs_jd".equals(templateType)) {
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_29", "taxc-tcvvt"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_30", "taxc-tcvvt"));
                    getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改导入的申报数据。", "AbstractDeclareReportPluginNew_31", "taxc-tcvvt"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_29", "taxc-tcvvt"));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_30", "taxc-tcvvt"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "AbstractDeclareReportPluginNew_32", "taxc-tcvvt"));
                    getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改导入的申报数据\n重新计税：清空导入的申报数据，并使用自动计税。", "AbstractDeclareReportPluginNew_33", "taxc-tcvvt"), MessageBoxOptions.YesNoCancel,
                            ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);

                }
            } else {
                // Imported data that is submitted or approved opens read-only in view mode.
                showInnerPage(orgid, skssqq, skssqz, refresh, VIEW);
            }
        } else {
            // 无数据时生成编辑界面
            if (StringUtil.isBlank((String) map.get("billstatus"))) {
                // No stored return yet: the sheet opens in edit mode with refresh so figures are
                // computed.
                showInnerPage(orgid, skssqq, skssqz, true, EDIT);
            } else {// 有申报状态时
                // 编辑界面
                if ("A".equals(map.get("billstatus"))) {
                    // A draft opens in edit mode when refresh is asked for, otherwise in view mode
                    // with the stored figures.
                    showInnerPage(orgid, skssqq, skssqz, refresh, refresh ? EDIT : VIEW);
                } else { // 查看界面
                    // Submitted or approved returns open in view mode without refresh.
                    showInnerPage(orgid, skssqq, skssqz, false, VIEW);
                }
            }
        }
    }

    /**
     * @description 判断申报主体税务配置是否有效，默认有效
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // Default hook that accepts every org and period.
        return true;
    }

    // 查询申报表的申报状态、单据状态和数据类型
    private Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate) {
        // Missing return yields empty strings for all three values, which callers treat as "no
        // return".
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        String declareStatus = "", billstatus = "", datatype = "";
        if (null != dyo) {
            declareStatus = dyo.getString("declarestatus");
            billstatus = dyo.getString("billstatus");
            datatype = dyo.getString("datatype");
        }
        map.put("declarestatus", declareStatus);
        map.put("billstatus", billstatus);
        // 2 表示导入
        map.put("datatype", datatype);
        return map;
    }

    // 在容器中打开申报表内部页
    private void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        // Builds the request for the inner page and shows it in the content tab, then sets the
        // toolbar for the requested mode.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("rootPageId", getView().getPageId());
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        customParams.put("taxlimit", taxLimit);
        String templateType = getTemplateType();
        customParams.put(TEMPLATE_TYPE, templateType);
        customParams.put("ParentCache", "true");
        // 是否可以修改
        boolean readonly = false;
        // Also refreshes the cached bill status, return id and template id as side effects.
        boolean isDeclare = isDeclared(getView().getPageId(), orgid, startDate, endDate);
        if (isDeclare) {
            readonly = true;
        }
        customParams.put("readonly", readonly);
        customParams.put("templateid", getPageCache().get("templateid"));
        customParams.put(TEMPLATE_TYPE, getTemplateType());

        // A template id from the subclass overrides the one taken from the stored return.
        String templateId = getTemplateId(templateType);
        if (!ObjectUtils.isEmpty(templateId)) {
            customParams.put("templateid", templateId);
        }
        FormShowParameter param = new FormShowParameter();
        DeclareRequestModel requestModel = new DeclareRequestModel();
        Long sbbid = getSbbid(null, orgid, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        //当存在申报表时以其单据编号为准
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        // A missing return is cached as "0", which edit, save and lock release later read.
        getPageCache().put("sbbid", ObjectUtils.isNotEmpty(sbbid) ? sbbid.toString() : "0");
        getPageCache().put("taxlimit", taxLimit);
        requestModel.setId(sbbid);
        // The bill number shown on the page gives way to the stored return's number when they
        // differ.
        String billno = ((getModel().getValue(RULE_CODE_FIELD) == null) ? "" : getModel().getValue(RULE_CODE_FIELD).toString());
        if (!ObjectUtils.isEmpty(declareMain) && !StringUtils.equals(declareMain.getString(RULE_CODE_FIELD), billno)) {
            billno = declareMain.getString(RULE_CODE_FIELD);
        }
        // 已有申报表时沿用其ID，无申报表时生成新ID
        Long id = sbbid;
        // Without a stored return a new id comes from the subclass; the page cache keeps "0" for
        // this case.
        if (ObjectUtils.isEmpty(sbbid))
            id = getSbbid();
        requestModel.setId(id);
        requestModel.setOrgId(Long.parseLong(orgid));
        // The final number comes from the subclass, which gets the period end, tax limit, current
        // number and org.
        requestModel.setBillNo(getBillno(endDate, taxLimit, billno, orgid));
        requestModel.setOrgId(Long.parseLong(orgid));
        // 模板类型
        requestModel.setTemplateType((String) customParams.get(TEMPLATE_TYPE));
        if (!ObjectUtils.isEmpty(customParams.get("templateid"))) {
            // The template id must be numeric text, as it is parsed into a Long.
            requestModel.setTemplateId(Long.parseLong((String) customParams.get("templateid")));
        }
        // 编辑或查看
        requestModel.setOperation(operationStatus);
        // 开始日期 结束日期
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        // 是否覆盖编辑表格
        requestModel.setRefresh(refresh);
        // 通过业务子类来添加一些其他参数
        requestModel.getBusinessMap().putAll(getBizParams(operationStatus, refresh));

        // The whole request goes to the inner page as JSON under "declareRequestData".
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        // 加载子报表具体参数
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // The new inner page id is cached so later handlers find the current sheet.
        getPageCache().put("declarepageid", pageid);
        param.setCustomParams(customParams);
        getView().showForm(param);
        // Refreshes the content tab so the new inner page appears.
        getView().updateView(CONTENT_TAB);
        // 修改按钮状态
        setBtnStatus(orgid, startDate, endDate, operationStatus);
    }

    /**
     * 获取单据编号，不同的纳税申报获取单据编号的字段以及生成规则不同，因此提供此方法
     *
     * @param endDate   所属期止
     * @param taxLimit  所属期间
     * @param billno    页面上已经显示的单据编号
     * @param orgid     组织ID
     *
     * @return 单据编号的值
     */
    protected abstract String getBillno(String endDate, String taxLimit, String billno, String orgid);

    /**
     * Finds the org's declare plan for the cached period, takes the first org row with declaration
     * "2", and checks whether that org has a draft of the type mapped from "qhjtbs" for the same
     * period; false when there is no plan or no such row.
     */
    private boolean isYzZjgDraftExist() {
        String orgid = getPageCache().get(ORGID_KEY);
        String startDateStr = getPageCache().get(SKSSQQ);
        String endDateStr = getPageCache().get(SKSSQZ);
        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);
        // 确定主体的申报方案
        DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgid), startDate, endDate);
        if (declarePlanObject == null) {
            return false;
        }
        DynamicObjectCollection orgrow = declarePlanObject.getDynamicObjectCollection("orgrow");
        Optional<DynamicObject> mainObj = orgrow.stream().filter(o -> "2".equals(o.getString("declaration"))).findFirst();
        if (!mainObj.isPresent()) {
            return false;
        }
        orgid = mainObj.get().getDynamicObject("orgid").getString("id");
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", startDate);
        QFilter endFilter = new QFilter("enddate", "=", endDate);
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType("qhjtbs");
        QFilter templateFilter = new QFilter(TEMPLATE_TYPE, "=", templateEnum.getDraftType());
        return QueryServiceHelper.exists("tctb_draft_main", new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
    }

    // 指定具体哪个申报表
    public String getDeclareFormId() {
        // Form shown as the inner sheet; subclasses can return another form.
        return DECLARE_PAGE_ENTITY_NEW;
    }

    // 基于状态设置按钮状态
    private void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        // In view mode with a stored return, buttons follow the bill status ("A" draft, "B"
        // submitted, "C" approved); any other status leaves them as they are. Without a return, or
        // in edit mode, the edit toolbar is shown.
        String templateType = getTemplateType();
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate, endDate, null);
        // 有数据的情况
        if (dyo != null && VIEW.equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");
            // 暂存
            if ("A".equals(billstatus)) {
                getView().setVisible(true, new String[]{EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY});
                getView().setVisible(false, new String[]{AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE});
                getView().setEnable(true, new String[]{SUBMIT_KEY});
            }
            // 提交审核
            if ("B".equals(billstatus)) {
                getView().setVisible(true, new String[]{AUDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY});
                getView().setVisible(false, new String[]{EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE});
                getView().setEnable(false, new String[]{SUBMIT_KEY});
                getView().setEnable(true, new String[]{AUDIT_KEY});
            }
            // 审批完成
            if ("C".equals(billstatus)) {
                getView().setVisible(true, new String[]{AUDIT_KEY, VIEW_DRAFT_KEY, CLOSE_KEY});
                getView().setVisible(false, new String[]{EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, SUBMIT_KEY, ONE_KEY_GENERATE});
                getView().setEnable(false, new String[]{AUDIT_KEY});
            }
        } else {
            // 编辑界面
            getView().setVisible(false, new String[]{EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY});
            getView().setVisible(true, new String[]{VIEW_DRAFT_KEY, RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE});
        }
    }

    /**
     * Returns the stored return's id, or null when none matches; the first argument is not read.
     */
    public static Long getSbbid(OperationStatus operationStatus, String orgid, String startDate, String endDate, Object type) {
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, type);
        if (declareMain != null) {
            return declareMain.getLong("id");
        }
        return null;
    }

    /**
     * Matches org, both period bounds and template type exactly and loads only id, billno and
     * billstatus; the org id must be numeric text.
     */
    public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(endDate));
        QFilter typeFilter = new QFilter("type", "=", type);
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,billstatus", new QFilter[]{orgFilter, startFilter, endFilter, typeFilter});
    }

    /**
     * 构建引擎模型数据
     *
     * @param orgId      组织ID
     * @param skssqq     税款所属期起
     * @param skssqz     税款所属期止
     * @param templateType 模板类型
     * @param pageCache  页面缓存数据
     * @return 引擎模型数据
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        // Default engine input built from the arguments; subclasses can add data.
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }


    /**
     * 获取模板ID
     *
     * @param templateType 纳税申报的模板类型
     * @return 申报表实际使用的模版ID
     */
    public abstract String getTemplateId(String templateType);


    public abstract String getTaxType();

    /**
     * Template type used as the type filter for every return lookup, as the engine factory key and
     * for the draft template mapping.
     */
    public abstract String getTemplateType();

    /**
     * 自己初始化
     */
    public abstract void init();

    /**
     * @param dataMap
     * @param name
     * @description 自己重写这个方法
     */
    public abstract void clientCallBackMethod(Map<String, String> dataMap, String name);

    /**
     * 一些自己的初始化
     */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgid, Map<String, Object> customParams);

    /**
     * True means the org failed the license and permission check.
     */
    protected boolean check(String orgid) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        return OrgCheckUtil.check(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
    }

    /**
     * Order of choice: the requested org if it is a taxpayer tax org; else keep it when it is in
     * the taxpayer list and passes checkOrgAndEnable; else the first permission tree node in the
     * taxpayer list; else the first tree root; null when there are no roots. Example: requested
     * org 5 not a taxpayer and nodes [7, 9] with only 9 a taxpayer gives 9.
     */
    private String setOrgId(List<TreeNode> nodeList, String currOrgId) {

        boolean isTaxpayer = TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(Long.parseLong(currOrgId));
        if (isTaxpayer) {
            return currOrgId;
        }
        boolean checkOrgAndEnable = false;
        List<Long> taxpayerIds = getIsTaxpayerOrg();
        //判断是否为纳税人
        if (!CollectionUtils.isEmpty(taxpayerIds) && taxpayerIds.contains(Long.parseLong(currOrgId))) {
            // checkOrgAndEnable is negated here, so a false result from the helper means the org
            // may be used.
            checkOrgAndEnable = !OrgCheckServiceHelper.checkOrgAndEnable(getView(), currOrgId, false);
        }

        if (!checkOrgAndEnable) {
            for (TreeNode node : nodeList) {
                if (taxpayerIds.contains(Long.parseLong(node.getId()))) {
                    currOrgId = node.getId();
                    checkOrgAndEnable = true;
                    break;
                }
            }

            if (!checkOrgAndEnable) {
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                currOrgId = CollectionUtils.isEmpty(roots) ? null : roots.get(0).getId();
            }

            return currOrgId;
        }
        return currOrgId;

    }

    protected List<Long> getIsTaxpayerOrg() {
        // The list is computed once per view and cached as JSON; an empty result is returned
        // without caching, so it is computed again next time.
        String idsStr = getView().getPageCache().get("getIsTaxpayerOrg");
        if (EmptyCheckUtils.isNotEmpty(idsStr)) {
            return JsonUtil.fromJsonList(idsStr, Long.class);
        }
        // 获取有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        List<Long> ids;
        // A missing permission result, full-org permission or an empty permitted set all fall back
        // to every taxpayer tax org.
        if (!EmptyCheckUtils.isNotEmpty(hasPermOrgResult) || hasPermOrgResult.hasAllOrgPerm() || !EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer();
        } else {
            // 根据权限校验组织
            ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(hasPermOrgResult.getHasPermOrgs());
        }
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        // The candidates are narrowed again through the tax main data with the overridable org
        // filter.
        QFilter orgFilters = getOrgFilters(ids);
        ids = TcvvtTaxOrgCommonBusiness.queryTaxcMainByCustomFilter(null, new QFilter[]{orgFilters});
        getView().getPageCache().put("getIsTaxpayerOrg", JsonUtil.toJson(ids));
        return ids;
    }

    /**
     * Filter on the "orgid" column with the given ids; subclasses can change it.
     */
    protected QFilter getOrgFilters(List<Long> orgIds) {
        return new QFilter("orgid", "in", orgIds);
    }

    /**
     * 保存单元格的手工调整金额
     */
    private void saveAdjust(String orgid, String startdate, String enddate) {
        // The "updata_cellid" entry only gates the work; the amounts come from
        // "updateCellEntityMap", a JSON map from cell id to a JSON list of rows with titlename,
        // serialno and adjustAmount. Failures are logged and swallowed, so the return save goes
        // on.
        try {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
            IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
            IPageCache childPageCache = childPage.getPageCache();
            Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            Date skssqq = DateUtils.stringToDate(startdate);
            Date skssqz = DateUtils.stringToDate(enddate);
            if (updateMap == null)
                return;
            // Existing adjustments for the org and period are loaded once and matched in memory
            // for every row.
            DynamicObject[] adjusts = DeclareBusinessImpl.getFetchAdjust(Long.parseLong(orgid), skssqq, skssqz);
            childPageCache.get("updateCellMap");
            String updateCellEntityListStr = childPageCache.get("updateCellEntityMap");
            Map<String, String> updateCellEntityMap = ObjectUtils.isEmpty(updateCellEntityListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellEntityListStr, Map.class);
            for (Map.Entry<String, String> entry : updateCellEntityMap.entrySet()) {
                // 获取cellid
                String key = entry.getKey();
                String value = entry.getValue();
                List<Map<String, Object>> ruleFetchCardList = JsonUtil.fromJson(value, List.class);
                for (Map<String, Object> map : ruleFetchCardList) {
                    String titlename = (String) map.get("titlename");
                    String serialno = (String) map.get("serialno");
                    BigDecimal adjustAmount = (BigDecimal) map.get("adjustAmount");
                    saveAdjust(orgid, skssqq, skssqz, adjusts, key, titlename, serialno, adjustAmount);
                }
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存临时修改出现异常：{}", exceptionStackTraceMessage);
        }
    }

    private void saveAdjust(String orgid, Date skssqq, Date skssqz, DynamicObject[] adjusts, String cellId, String titlename,
                            String serialno, BigDecimal value) {
        // Rows without cell id or serial number are skipped.
        if (cellId == null || serialno == null)
            return;
        // 按单元格和序号查找已有调整记录
        Optional<DynamicObject> result = Arrays.<DynamicObject>stream(adjusts).filter(s -> (
                cellId.equals(s.getString("cellid")) && serialno.equals(s.getString("serialno")))).findFirst();
        // An existing record with the same cell id and serial number only gets a new amount;
        // otherwise a new record is created.
        if (!result.isPresent()) {
            saveNewAdjust(cellId, Long.parseLong(orgid), skssqq, skssqz, titlename, serialno, value);
        } else {
            // 修改金额
            result.get().set("adjustamount", value);
            SaveServiceHelper.save(new DynamicObject[]{result.get()});
        }
    }

    /**
     * The titlename argument is not stored; each new record gets the fixed localized
     * manual-adjustment label, plus the current template type.
     */
    private void saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, String titlename, String serialno, BigDecimal value) {
        // 动态实体拼接
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_FETCH_ADJUST));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set(SKSSQQ, skssqq);
        adjustObj.set(SKSSQZ, skssqz);
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "AbstractDeclareReportPluginNew_34", "taxc-tcvvt"));
        adjustObj.set("adjustamount", value);
        adjustObj.set("serialno", serialno);
        // 模板类型
        adjustObj.set(TEMPLATE_TYPE, getTemplateType());
        SaveServiceHelper.save(new DynamicObject[]{adjustObj});
    }

    /**
     * Any lock row for this object id counts, whoever holds it; the holder's name is shown and
     * true tells callers to stop.
     */
    public boolean checkLockedMutexLock(String sbbid) {
        DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
        if (dynamicObject != null) {
            String user = dynamicObject.getString("user.name");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractDeclareReportPluginNew_35", "taxc-tcvvt"), user));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives back the edit lock for the cached return id when the page is released.
     */
    public void pageRelease(EventObject e) {
        String sbbid = getPageCache().get("sbbid");
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT, RequestContext.get().getCurrUserId());
        }
    }


    /**
     * 获取申报表ID
     * @return
     */
    public abstract Long getSbbid();

    /**
     *
     * @description 默认设置的税务机关
     * @param orgId
     * @return
     */
    private Long setTaxauthority(String orgId) {
        // Reads the tax office from the org's tax main data in the CHN taxation system and writes
        // it to the model; with no data the field is set to null.
        Long taxauthorityid = null;
        TaxResult<DynamicObjectCollection> result = TaxcMainDataServiceHelper.queryTaxcMainByCustomFilter(
                Collections.singletonList(Long.parseLong(orgId)),
                TaxationsysMappingEnum.CHN.getId(),
                "taxoffice",
                null,
                null
        );
        if(!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())){
            DynamicObject dyo = result.getData().get(0);
            taxauthorityid = dyo.getLong("taxoffice");
        }
        this.getModel().setValue(TAXAUTHORITY,taxauthorityid);
        return taxauthorityid;
    }
}
