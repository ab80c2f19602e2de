/*
 * Drives a monthly tax-declaration report page built on a shared declare-report base class. It
 * fixes the template type, sets the default period to the previous calendar month, and adds
 * prior-month and same-month-last-year dates and report ids to the business parameters. The
 * organization picker is limited to taxpayer organizations, and an organization can be stopped
 * when its first category entry is not enabled. Saving is blocked unless the employee-count cell
 * holds a positive integer. The page cache holds org id, period and template values and links
 * methods that run at different moments.
 */
package kd.taxc.tcvvt.formplugin.monthly;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcvvt.business.monthly.MounthlyDeclareBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.formplugin.taxdeclare.AbstractDeclareReportPluginNew;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description Monthly declaration report list plug-in
 */
public class MonthlyDeclarePlugin extends AbstractDeclareReportPluginNew implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public String getTemplateId(String templateType) {
        return null;
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        org.addAfterF7SelectListener(this);
    }

    public String getMainEntity() {
        return "tcvvt_month_declare_list";
    }

    public String getMainEntityEntity() {
        return "tcvvt_qhmonthly";
    }

    @Override
    public void init() {
        // getTemplateType also writes a period-specific cache key, so at init time, before orgid
        // and the dates are cached, that key is built from the strings "null".
        getPageCache().put("templatetype", getTemplateType());
        getPageCache().put("accessProjectEntity", "tpo_qhbbxm");
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        String orgId = getPageCache().get("orgid");
        String startDate = getPageCache().get("skssqq");
        String endDate = getPageCache().get("skssqz");
        String templateType = "qhjtydbs";
        // The key joins org id, start and end with no separator. Every period maps to the same
        // fixed template type, so only the key changes.
        getPageCache().put("templatetype" + orgId + startDate + endDate, templateType);
        return templateType;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        return;
    }

    /**
     *@desc : Default taxation period
     *@param : [model, pageCache, orgId, customParams]
     *@return : void
     */
    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date startDate;
        Date endDate;
        // In read-only mode the caller supplies the period as date strings; otherwise the period
        // is derived from today's date.
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        } else {
            Map<String, Date> map = preTaxPeriod(orgId, new Date());
            startDate = map.get("startDate");
            endDate = map.get("endDate");
        }
        // The flag is set to "false" again before each setValue, so it reads false for both calls
        // even if handling the first change alters it.
        pageCache.put("dateChanged", "false");
        model.setValue("skssqq", startDate);
        pageCache.put("dateChanged", "false");
        model.setValue("skssqz", endDate);
        // The formatted dates are cached because later steps (getBizParams, getFetchConfigParams,
        // getTemplateType) read the period from the page cache, not from the model.
        pageCache.put("skssqq", DateUtils.format(startDate));
        pageCache.put("skssqz", DateUtils.format(endDate));
    }

    private static Map<String, Date> preTaxPeriod(String orgId, Date now) {
        Map<String, Date> result = new HashMap<>();
        // Takes one month back, then that month's first and last day. A run on any day in March
        // yields the whole of February, including a leap-year 29th.
        Date lastMonth = DateUtils.addMonth(now, -1);
        Date startDate = DateUtils.getFirstDateOfMonth(lastMonth);
        Date endDate = DateUtils.getLastDateOfMonth(lastMonth);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }

    @Override
    protected Map<String, String> getBizParams(String operationType, boolean refresh) {
        Map<String, String> map = super.getBizParams(operationType, refresh);
        String skssqq = getPageCache().get("skssqq");
        // skssqq must already be cached by initPeriod. The prior period ("sq") is the month before
        // the start date, and the same period last year ("sntq") is the start month one year
        // earlier. A March start gives February of this year and March of last year.
        Date currentDate = DateUtils.stringToDate(skssqq);
        Date lastMonth = DateUtils.addMonth(currentDate, -1);
        Date lastYearMonth = DateUtils.addYear(currentDate, -1);
        map.put("sqStartDate", DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)));
        map.put("sqEndDate", DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)));
        map.put("sntqStartDate", DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)));
        map.put("sntqEndDate", DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));
        // Only the edit operation looks up the existing comparison reports. If none is found for a
        // period, its id is passed as an empty string, not omitted.
        if (StringUtil.equalsIgnoreCase(operationType, "edit")) {
            DynamicObject sqObject = queryNsrxx(getPageCache().get("orgid"), DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)), DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)));
            DynamicObject sntqObject = queryNsrxx(getPageCache().get("orgid"), DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)), DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));
            map.put("sqSbbId", null != sqObject ? sqObject.getString("id") : "");
            map.put("sntqSbbId", null != sntqObject ? sntqObject.getString("id") : "");
            map.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
            map.put("reportdate", DateUtils.format(currentDate, new DateUtils().yyyymmChinese()));
        }
        return map;
    }

    @Override
    protected Map<String, String> getFetchConfigParams(){
        Map map = super.getFetchConfigParams();
        String orgId = getPageCache().get("orgid");
        // With no organization chosen yet, the base parameters are returned without any
        // fetch-amount values.
        if (ObjectUtils.isEmpty(orgId)) {
            return map;
        }
        Date skssqq = DateUtils.stringToDate(getPageCache().get("skssqq"));
        Date skssqz = DateUtils.stringToDate(getPageCache().get("skssqz"));
        MounthlyDeclareBusinessImpl mounthlyBusiness = new MounthlyDeclareBusinessImpl();
        map.putAll((Map)mounthlyBusiness.getFetchAmountParamsTask(Long.valueOf(orgId),skssqq,skssqz,getTemplateType(),MounthlyDeclareBusinessImpl.getRuleFetchBusiness(),null,null,null));
        return map;
    }

    @Override
    protected String getBillno(String enddate, String type, String billno, String orgId) {
        // A bill number that starts with "NTEG" is kept. Any other value, including null or empty,
        // gets a new number generated from a blank entity whose only value is the end date.
        if (!ObjectUtils.isEmpty(billno) && billno.startsWith("NTEG")) {
            return billno;
        }
        String entity = getMainEntity();
        Date date = DateUtils.stringToDate(enddate);
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        dyo.set("skssqz", date);
        return DeclareServiceHelper.generateSBBNo(getMainEntity(), dyo, orgId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Save validation runs before the base class handles the click, and an early return stops
        // the save completely.
        if ("save".equalsIgnoreCase(evt.getItemKey())) {
            NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
            // The declaration sheet is a child view whose page id is held in this page's cache.
            String pageid = getPageCache().get("declarepageid");
            IFormView childView = getView().getView(pageid);
            String changeDataParams = childView.getPageCache().getAll().get("changeDataParams");
            Map showData = JSONObject.parseObject(getPageCache().get("showData"), Map.class);
            String bqOld = "";
            // The starting value comes from the loaded display data. Thousands separators are
            // removed, and it is used only if it is a digit string containing a nonzero digit.
            // "1,200" becomes "1200", while "0" or "" falls back to "0".
            if (!ObjectUtils.isEmpty(showData) && !ObjectUtils.isEmpty(showData.get("tcvvt_monthly_other#1#bq"))) {
                bqOld = String.valueOf(showData.get("tcvvt_monthly_other#1#bq"));
            }
            String bq = "0";
            if (bqOld != null && bqOld.contains(",")) {
                bqOld = StringUtils.remove(bqOld, ",");
            }
            if (bqOld != null && bqOld.matches("^[0-9]*[1-9][0-9]*$")) {
                bq = bqOld;
            }
            // A pending cell edit overrides the loaded value only when it targets the
            // employee-count cell. Otherwise the saved-cell cache is used, and that cache can set
            // bq to null.
            if (!StringUtil.isEmpty(changeDataParams)) {
                Map map = JSONObject.parseObject(childView.getPageCache().getAll().get("changeDataParams"), Map.class);
                if (ObjectUtils.isNotEmpty(map)) {
                    if (map.get("cellKey").toString().equalsIgnoreCase("tcvvt_monthly_other#1#bq")) {
                        bq = String.valueOf(map.get("value"));
                    }
                }
            } else {
                Map<String, String> declareData = TreeUtils.getCache(childView.getPageCache(), "updata_cellid_save", Map.class);
                if (declareData!=null){
                    bq = declareData.get("tcvvt_monthly_other#1#bq");
                }
            }

            // The pattern accepts digit strings with at least one nonzero digit, so "007" and
            // "1,5" pass but "0", "-3" and "2.5" fail and show an error instead of saving.
            if (bq == null || !bq.replace(",","").matches("^[0-9]*[1-9][0-9]*$") || "0".equalsIgnoreCase(bq)) {
                getView().showErrorNotification(ResManager.loadKDString("保存失败，“第20行职工人数（个）”应为“正整数”，请修改。", "MonthlyDeclarePlugin_0", "taxc-tcvvt", new Object[0]));
                return;
            }
        }
        super.itemClick(evt);
    }

    @Override
    protected boolean check(String orgid) {
        // A true result from the base check is returned at once. The category lookup runs only
        // when the base check returns false.
        boolean checkResult = super.check(orgid);
        if (checkResult) {
            return checkResult;
        }
        // The organization's first category entry must have the group flag enabled
        DynamicObject categoryInfo = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgId(orgid);
        if (ObjectUtils.isNotEmpty(categoryInfo)) {
            if (ObjectUtils.isEmpty(categoryInfo.getDynamicObjectCollection("categoryentryentity"))) {
                return checkResult;
            } else {
                // Only the first category entry is examined. When its enable flag is false the
                // result turns true and an error naming the tax organization is shown. An empty
                // entry collection leaves the result false.
                checkResult = !categoryInfo.getDynamicObjectCollection("categoryentryentity").get(0).getBoolean("enable");
                if (checkResult) {
                    String name = ((DynamicObject)categoryInfo.get("taxorg")).getString("org.name");
                    getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织的“千户集团”=“否”，请到纳税主体信息维护。", "MonthlyDeclarePlugin_1", "taxc-tcvvt", new Object[0]), name));
                    return checkResult;
                }
            }
        }
        return checkResult;
    }



    @Override
    /**
     * @descripation: Select the F7 screen for the filtered organization
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the "org" field is filtered, and the same id filter is applied to both the list and
        // the tree of the picker.
        String name = evt.getProperty().getName();
        if ("org".equalsIgnoreCase(name)) {
            // Organization data with permission granted
            List<Long> isTaxpayerOrg = getIsTaxpayerOrg();
            QFilter qFilter = new QFilter("id", "in", isTaxpayerOrg);

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
    }

    // 添加条件 orgid in ids, billstatus=C
    @Override
    protected QFilter getOrgFilters(List<Long> orgList){
        // The organization list is passed through the category lookup first, so only the ids it
        // returns are combined with the status condition.
        List<Long> ids = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgIds(orgList);
        QFilter qFilter = new QFilter("orgid", "in",ids);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        return qFilter.and(billStatusFilter);
    }

    @Override
    public Long getSbbid() {
        // A new report id is generated on every call, not cached.
        return DeclareServiceHelper.generateSBBId(getMainEntity());
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Uses the primary key of the first selected row and runs the required-field check for
        // that organization.
        String orgid = afterF7SelectEvent.getListSelectedRowCollection().get(0).getPrimaryKeyValue().toString();

        MainReportUtil.allRequiredFieldValidator(orgid);
    }
}
