/*
 * Drives a declaration report form: it limits the organization picker, sets the declaration period
 * and chooses the report template, then builds the parameter maps the report reads. initPeriod
 * writes skssqq and skssqz into the page cache. Nearly every other method reads those entries
 * back, together with orgid, so the period must be set before templates or parameters are
 * resolved. getBizParams adds display labels and, when editing, the ids of related records.
 * getFetchConfigParams gathers prior-period values, either from a tax-bureau record's JSON
 * snapshot or from earlier stored declarations. It then merges rule-fetched amounts and sets
 * numeric formulas that received no value to zero.
 */
package kd.taxc.tcvvt.formplugin.tras;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;
import kd.taxc.tcvvt.business.tras.TrasQueryRecentlyDeclareChangeBusinessImpl;
import kd.taxc.tcvvt.business.tras.TrasStaffDeclareBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.table.YbnsrService;
import kd.taxc.tcvvt.formplugin.taxdeclare.AbstractDeclareReportPluginNew;

import org.apache.commons.lang3.ObjectUtils;

public class TrasStaffDeclarePlugin  extends AbstractDeclareReportPluginNew  implements BeforeF7SelectListener {

  /**
   * Registers this plugin as the before-F7 listener of the org control, so that beforeF7Select can
   * narrow the organization picker.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit org = this.getControl("org");
    org.addBeforeF7SelectListener(this);
  }

  @Override
  public String getMainEntity() {
    return "tcvvt_tras_declare_list";
  }

  @Override
  public String getMainEntityEntity() {
    return "tcvvt_tras_staff";
  }


  /**
   * In read-only mode the period comes from the skssqq/skssqz strings in the custom parameters.
   * Otherwise it is the month before today, with bounds from preTaxPeriod. Either way the dates go
   * both into the model and, as formatted strings, into the page cache.
   */
  @Override
  public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
    Date startDate;
    Date endDate;
    if (Boolean.TRUE.equals(customParams.get("readonly"))) {
      startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
      endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
    } else {
      Map<String, Date> map = TrasStaffDeclarePlugin.preTaxPeriod(orgId, new Date());
      startDate = map.get("startDate");
      endDate = map.get("endDate");
    }
    // The flag is reset before each of the two setValue calls, not once. So it reads false again
    // before the second assignment, even if handling of the first one changed it.
    pageCache.put("dateChanged", "false");
    model.setValue("skssqq", startDate);
    pageCache.put("dateChanged", "false");
    model.setValue("skssqz", endDate);
    // getTemplateType, getTemplateNum, getBizParams and getFetchConfigParams parse these cached
    // strings, so they see the period only after this point.
    pageCache.put("skssqq", DateUtils.format(startDate));
    pageCache.put("skssqz", DateUtils.format(endDate));
  }

  @Override
  public void init() {
    // getTemplateType parses the cached skssqq entry, so the type stored here depends on what that
    // entry holds when init runs.
    getPageCache().put("templatetype",getTemplateType());
    getPageCache().put("accessProjectEntity","tpo_keytaxsrc");
  }

  @Override
  public String getTaxType() {
    return null;
  }


  @Override
  public String getTemplateType() {
    // Besides returning the type, this also caches it under a key built from the org and both
    // period strings; every call recomputes the type and rewrites that entry.
    String orgId = getPageCache().get("orgid");
    String startDate = getPageCache().get("skssqq");
    String endDate = getPageCache().get("skssqz");
    String templateType = "zdsybs_yd";
    Calendar calendar =Calendar.getInstance();
    calendar.setTime(DateUtils.stringToDate(startDate));
    // Calendar.MONTH is zero-based, hence the +1. A start of 2024-06-01 gives MONTH 5, then 6, and
    // so "zdsybs_jd". A start of 2024-05-01 keeps "zdsybs_yd".
    switch (calendar.get(Calendar.MONTH)+1){
      case 3:
      case 6:
      case 9:
      case 12:
        templateType = "zdsybs_jd";
        break;
      default:
        break;
    }
    // For example, org 100 with period 2024-06-01..2024-06-30 is cached under "templatetype100"
    // followed by the two date strings.
    getPageCache().put("templatetype"+orgId+startDate+endDate,templateType);

    return templateType;
  }


  @Override
  public String getTemplateId(String templateType) {
    // Resolves the template number from the cached period, then looks up the template id for that
    // number.
    String orgId = getPageCache().get("orgid");
    String templateNum =getTemplateNum(templateType);
    return TrasQueryRecentlyDeclareChangeBusinessImpl.gettemplateidBynumber(templateNum);
  }

  /**
   * 通过所属期返回模版编码
   * @param templateType
   * @return
   */
  private String getTemplateNum(String templateType){
    // The template number depends on the period start year and month. From 2025 onward, MONTH > 0
    // (February or later) selects the 2025 number, while January still maps to 2024. So 2025-01
    // monthly gives ZDSYBSYD2024, 2025-02 gives ZDSYBSYD2025, and 2022 falls to ZDSYBSYD2020. Any
    // type other than the two handled ones returns an empty string.
    String startDate = getPageCache().get("skssqq");
    Calendar calendar =Calendar.getInstance();
    calendar.setTime(DateUtils.stringToDate(startDate));
    String templateNum = "";
    if("zdsybs_yd".equalsIgnoreCase(templateType)){
      if(calendar.get(Calendar.YEAR)>= 2025){
        if(calendar.get(Calendar.MONTH)>0){
          templateNum =  "ZDSYBSYD2025";
        }else{
          templateNum =  "ZDSYBSYD2024";
        }
      }else if(calendar.get(Calendar.YEAR)== 2024){
        templateNum =  "ZDSYBSYD2024";
      }else if(calendar.get(Calendar.YEAR)== 2023){
        templateNum =  "ZDSYBSYD2023";
      }else{
        templateNum =  "ZDSYBSYD2020";
      }
    }
    // Same year and month rules as the monthly branch, applied to the quarterly numbers.
    if("zdsybs_jd".equalsIgnoreCase(templateType)){
      if(calendar.get(Calendar.YEAR)>= 2025){
        if(calendar.get(Calendar.MONTH)>0){
          templateNum =  "ZDSYBSJD2025";
        }else{
          templateNum =  "ZDSYBSJD2024";
        }
      }else if(calendar.get(Calendar.YEAR)== 2024){
        templateNum =  "ZDSYBSJD2024";
      }else if(calendar.get(Calendar.YEAR)== 2023){
        templateNum =  "ZDSYBSJD2023";
      }else{
        templateNum =  "ZDSYBSJD2020";
      }
    }
    return templateNum;
  }
  @Override
  protected Map<String, String> getBizParams(String operationType,boolean refresh) {
    // Starts from the superclass parameters, then adds the current user id and the label strings
    // formatted from the period start and the same date one year earlier.
    Map<String, String> map = super.getBizParams(operationType,refresh);
    String orgId = getPageCache().get("orgid");
    //本年
    Date skssqq  =  DateUtils.stringToDate(getPageCache().get("skssqq"));
    Date skssqz =  DateUtils.stringToDate(getPageCache().get("skssqz"));
    //上年
    Date lastYearMonth = DateUtils.addYear(skssqq,-1);
    map.put("userid",String.valueOf(RequestContext.get().getCurrUserId()));
    DateUtils dateUtils = new DateUtils();
    map.put("bnmc", DateUtils.format(skssqq, DateUtils.yyyyChinese()));
    dateUtils = new DateUtils();
    map.put("snmc", DateUtils.format(lastYearMonth,DateUtils.yyyyChinese()));
    map.put("bnyljmc",DateUtils.format(skssqq, dateUtils.yYMmAddUpChinese()));
    map.put("snyljmc", DateUtils.format(lastYearMonth,dateUtils.yYMmAddUpChinese()));
    map.put("yqmmc", DateUtils.format(lastYearMonth,dateUtils.mmEndTermChinese()));

    // surveyZbycYear is the month after the start, and surveyZbxyycYear the month two after.
    // Crossing a year resets to January 1 of the next year. A 2024-06 start gives 2024-07 and
    // 2024-08. A 2024-11 start gives 2024-12 and 2025-01-01. A 2024-12 start gives 2025-01-01 and
    // 2025-02.
    Date surveyZbycYear = skssqq;
    Date surveyZbxyycYear = skssqq;
    int monthOfDateStart = DateUtils.getMonthOfDate(skssqq);
    if (12 == monthOfDateStart) {
      surveyZbycYear = DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqq, 1));
    } else {
      surveyZbycYear = DateUtils.addMonth(surveyZbycYear, 1);
    }

    if (11 == monthOfDateStart) {
      surveyZbxyycYear = DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqq, 1));
    } else {
      surveyZbxyycYear = DateUtils.addMonth(surveyZbxyycYear, 2);
    }
    map.put("tbnyycmc", DateUtils.format(surveyZbycYear, dateUtils.yyyymmYcChinese()));// 第二年预测
    map.put("tbsnysjwcmc",
        DateUtils.format(DateUtils.addYear(surveyZbycYear, -1), dateUtils.yyyymmSjwcChinese()));// 上年第二年与上上年差异
    map.put("tbnqnycmc", DateUtils.format(surveyZbycYear, dateUtils.yyyyQnycChinese()));// 第二年预测全年
    map.put("tbsnqnsjmc",
        DateUtils.format(DateUtils.addYear(surveyZbycYear, -1), dateUtils.yyyyQnsjChinese()));// 上年第二年上年实际

    map.put("tbnyxyycmc", DateUtils.format(surveyZbxyycYear, dateUtils.yyyymmYcChinese()));// 第三年预测
    map.put("tbsnyxysjwcmc", DateUtils.format(DateUtils.addYear(surveyZbxyycYear, -1),
        DateUtils.YYYYMM_SJWC_CHINESE));// 上年第三年与上上年差异
    map.put("tbnxyqnycmc", DateUtils.format(surveyZbxyycYear, DateUtils.YYYY_QNYC_CHINESE));// 第三年预测全年
    map.put("tbsnxyqnsjmc",
        DateUtils.format(DateUtils.addYear(surveyZbxyycYear, -1), DateUtils.YYYY_QNSJ_CHINESE));// 上年第三年上年实际

    //最近一次变更调查
    String resentlyChangeReport = TrasQueryRecentlyDeclareChangeBusinessImpl.getResentlyDeclareChangeIdByOrgIdAndDate(Long.valueOf(orgId), skssqq);
    map.put("resentlychangesbbid", resentlyChangeReport);

    // The record-id lookups below run only for the "edit" operation; other operations return just
    // the labels and change id.
    if (StringUtil.equalsIgnoreCase(operationType, "edit")) {
      // Adds registertime and zzs_deadline, and under "qysds_deadline" a code derived from the
      // enabled income-tax card.
      setQysdsDeadlineByTaxMain(map, orgId, "qysds_deadline", true, true);
      // "0" is the default when no matching record exists. The query that follows takes at most
      // one row, the most recently modified.
      map.put("surveysbbid", "0");
      List<QFilter> qFilters = new ArrayList<>();
      qFilters.add(new QFilter("org", "=", Long.valueOf(orgId)));
      qFilters.add(new QFilter("type", "=", "zdsybs_yd").or("type", "=", "zdsybs_jd"));
      qFilters.add(new QFilter("taxlimit", "=", DateUtils.getTaxLimit(skssqq, skssqz)));
      DynamicObjectCollection surveyCol = QueryServiceHelper.query("tcvat_nsrxx", "id",
          qFilters.toArray(new QFilter[qFilters.size()]), "modifytime desc", 1);
      if (ObjectUtils.isNotEmpty(surveyCol)) {
        map.put("surveysbbid", surveyCol.get(0).getString("id"));
      }

      // 调查表预测所属期：12月为次年范围，其余为上年12月至本年11月
      Date surveyZbycSkssqq = skssqq;
      Date surveyZbycSkssqz = skssqz;
      if (12 == monthOfDateStart) {
        surveyZbycSkssqz = DateUtils.addMonth(DateUtils.addYear(surveyZbycSkssqz, 1), -1);
      } else {
        surveyZbycSkssqq = DateUtils.getFreeDateByYear(DateUtils.addYear(skssqq, -1), "-12-01 00:00:00");
        surveyZbycSkssqz = DateUtils.getFreeDateByYear(skssqz, "-11-30 00:00:00");
      }
      map.put("surveyzbycsbbid", "0");
      List<QFilter> surveyZbycFilters = new ArrayList<>();
      surveyZbycFilters.add(new QFilter("org", "=", Long.valueOf(orgId)));
      surveyZbycFilters.add(new QFilter("type", "=", "zdsybs_yd").or("type", "=", "zdsybs_jd"));
      surveyZbycFilters.add(new QFilter("taxlimit", "=", DateUtils.getTaxLimit(skssqq, skssqz)));
      surveyZbycFilters.add(new QFilter("skssqq", ">=", surveyZbycSkssqq));
      surveyZbycFilters.add(new QFilter("skssqz", "<=", surveyZbycSkssqz));
      DynamicObjectCollection surveyZbycCol = QueryServiceHelper.query("tcvat_nsrxx", "id",
          surveyZbycFilters.toArray(new QFilter[surveyZbycFilters.size()]), "modifytime desc", 1);
      if (ObjectUtils.isNotEmpty(surveyZbycCol)) {
        map.put("surveyzbycsbbid", surveyZbycCol.get(0).getString("id"));
      }

      // 本年1月1日至上月末的申报表
      Date firstdayofjan = DateUtils.getFirstDateOfYear(skssqq);
      Date enddayoflastmonth = DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqq, -1));
      DynamicObjectCollection bnljCol = YbnsrService.queryDateRangeSbbId(orgId, null,
          DateUtils.getTaxLimit(skssqq, skssqz), firstdayofjan, enddayoflastmonth);
      // Each found id is written two ways. bnljsbbids gets a quoted list such as '11','12', and
      // bnljsbbidsStr a plain one such as 11,12; the substring calls drop the trailing comma. With
      // no rows the quoted form becomes '' and the plain form stays empty.
      StringBuilder bnljSbbIds = new StringBuilder();
      StringBuilder ids = new StringBuilder();
      String bnljSbbIdsStr = "";
      StringBuilder idsStr = new StringBuilder();
      if (ObjectUtils.isNotEmpty(bnljCol)) {
        bnljCol.stream().forEach(row -> ids.append("'" + row.getString("id") + "',"));
        bnljCol.stream().forEach(row -> idsStr.append(row.getString("id") + ","));
        bnljSbbIds.append(ids.substring(0, ids.lastIndexOf(",")));
        bnljSbbIdsStr = idsStr.substring(0, idsStr.lastIndexOf(","));
      } else {
        bnljSbbIds.append("''");
      }

      map.put("bnljsbbids", bnljSbbIds.toString());
      map.put("bnljsbbidsStr", bnljSbbIdsStr);

      // These flags default to "0", but all four keys, plus prePeriodSbbid, are written only when
      // the VAT tax-main query returns data. Otherwise the map lacks them entirely.
      String isFirstSeason = "0";
      String isFirstMonth = "0";
      String isJanuray = "0";
       TaxResult<List<DynamicObject>> zzs = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
      String deadline = "";
      int monthOfDate = DateUtils.getMonthOfDate(skssqq);
      String prePeriodSbbid="";

      if (!ObjectUtils.isEmpty(zzs) && !ObjectUtils.isEmpty(zzs.getData())) {
        // Only the first category entry's deadline is read; with no entries the deadline stays
        // empty, so neither deadline-based flag can turn on.
        DynamicObjectCollection categoryentryentity = (DynamicObjectCollection) zzs.getData().get(0).get("categoryentryentity");
        if (!ObjectUtils.isEmpty(categoryentryentity)) {
          deadline = ((DynamicObjectCollection) zzs.getData().get(0).get("categoryentryentity")).get(0).getString("deadline");
        }

        // isFirstSeason needs the "ajsb" deadline and a start in months 1–3. isFirstMonth needs
        // "aysb" and January. isJanuray depends on the month alone.
        if ("ajsb".equalsIgnoreCase(deadline) && monthOfDate <= 3) {
          isFirstSeason = "1";
        }

        if ("aysb".equalsIgnoreCase(deadline) && monthOfDate == 1) {
          isFirstMonth = "1";
        }
        if(monthOfDate==1){
          isJanuray = "1";

        }
        prePeriodSbbid  =   DeclareBusinessImpl.QueryPrePirodSbbidByOrgAndDate(Long.parseLong(orgId),skssqq);
        map.put("isJanuray", isJanuray);

        map.put("isFirstSeason", isFirstSeason);
        map.put("isFirstMonth", isFirstMonth);
        map.put("prePeriodSbbid", prePeriodSbbid);
      }
    }
    return map;
  }



  /**
   * 按纳税主体信息写入登记时间、增值税申报期限及企业所得税申报期限
   *
   * @param map
   * @param orgId
   * @param key
   * @param needSetRegisterTime
   * @param needSetZzsDeadline
   */
  private void setQysdsDeadlineByTaxMain(Map<String, String> map, String orgId, String key, boolean needSetRegisterTime, boolean needSetZzsDeadline) {
    // Reads the tax-main record for the org with taxationsys 1, using only the first match. In
    // each category row, a zzs row copies its deadline to zzs_deadline when requested. A qysds row
    // sets the given key to "1" for "aysb" or "2" for "ajsb" when enabled, and to "0" when
    // disabled. Other deadlines leave the key untouched, and a later qysds row overwrites an
    // earlier one.
    QFilter orgQ = new QFilter("taxorg", "=", Long.valueOf(orgId)).and("taxationsys", "=", Long.valueOf("1"));
    DynamicObject[] objects = BusinessDataServiceHelper.load("tctb_tax_main", "registertime,categoryentryentity.taxtype,categoryentryentity.deadline,categoryentryentity.enable", new QFilter[]{orgQ});
    if (ObjectUtils.isNotEmpty(objects)) {
      DynamicObject object = objects[0];
      if (needSetRegisterTime) {
        // A missing registration time is written as an empty string rather than omitted.
        map.put("registertime", ObjectUtils.isEmpty(object.get("registertime")) ? "" : DateUtils.format(object.getDate("registertime")));
      }
      DynamicObjectCollection collection = object.getDynamicObjectCollection("categoryentryentity");
      collection.stream().forEach(row -> {
        if (StringUtil.equalsIgnoreCase(row.getString("taxtype"), "zzs")) {
          if (needSetZzsDeadline) {
            map.put("zzs_deadline", row.getString("deadline"));
          }
        } else if (StringUtil.equalsIgnoreCase(row.getString("taxtype"), "qysds")) {
          Boolean cardEnable = row.getBoolean("enable");
          String qysdsDeadline = row.getString("deadline");
          if (cardEnable) {
            switch (qysdsDeadline) {
              case "aysb":
                map.put(key, "1");
                break;
              case "ajsb":
                map.put(key, "2");
                break;
              default:
                break;
            }
          } else {
            map.put(key, "0");
          }

        }
      });
    }
  }

  @Override
  public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

  }

  /**
   * Returns the first and last dates, as given by DateUtils, of the month before now, under the
   * keys startDate and endDate; orgId does not affect the result.
   */
  private static Map<String, Date> preTaxPeriod(String orgId, Date now) {
    Map<String, Date> result = new HashMap<>();
    Date lastMonth = DateUtils.addMonth(now, -1);
    Date startDate = DateUtils.getFirstDateOfMonth(lastMonth);
    Date endDate = DateUtils.getLastDateOfMonth(lastMonth);
    result.put("startDate", startDate);
    result.put("endDate", endDate);
    return result;
  }

  @Override
  protected Map<String, String> getFetchConfigParams() {
    // Without an org in the page cache the superclass map is returned unchanged. Everything after
    // this point needs a valid numeric org id.
    Map map = super.getFetchConfigParams();
    String orgId =  getPageCache().get("orgid");
    if(ObjectUtils.isEmpty(orgId)){
      return map;
    }
    Date skssqq  =  DateUtils.stringToDate(getPageCache().get("skssqq"));
    Date skssqz =  DateUtils.stringToDate(getPageCache().get("skssqz"));
    //上年
    Date lastYearMonth = DateUtils.addYear(skssqq,-1);
    // snsbbid is the declaration covering the same month one year earlier, or an empty string;
    // getCwbAmount later reads it back from the map.
    DynamicObject snNsrxx = queryNsrxx(orgId, DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)), DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));
    map.put("snsbbid",null != snNsrxx ?snNsrxx.getString("id"):"");

    // Subtracting one day from the start steps into the previous month. A start of 2024-04-01
    // gives lastDate 2024-03-31 and firstDate 2024-03-01. The matched record must begin on that
    // first date and be of either template type.
    Date lastDate = DateUtils.getLastDateOfMonth(DateUtils.addDay(skssqq, -1));
    Date firstDate = DateUtils.getFirstDateOfMonth(lastDate);
    QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
    QFilter skssqqFilter = new QFilter("skssqq", "=", firstDate);
    QFilter skssqzFiiter = new QFilter("skssqz", "<=", lastDate);
    QFilter typeFiiter= new QFilter("type", "=", "zdsybs_yd");
    typeFiiter.or("type","=","zdsybs_jd");
    DynamicObject sqNsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id",
        new QFilter[]{orgFilter,skssqqFilter,skssqzFiiter,typeFiiter});
    map.put("sqsbbid",null != sqNsrxx ?sqNsrxx.getString("id"):"");

    // Returns null when the tax bureau has no record for this exact period and template type; in
    // that case all prior values come from stored declarations.
    Map<String,DynamicObjectCollection> taxBureauMap = getTaxBureauSbb(orgId,skssqq,skssqz);

    // getSqJbxxb and getSqLjSwb both read sqsbbid from the map, so they depend on it having been
    // put above.
    if(taxBureauMap == null){
      getSqJbxxb(map);
      getSqLjSwb(skssqq,map);
    }else{
      // A snapshot without a given table falls back table by table to the stored previous
      // declaration, independently for the basic-info table and the tax table.
      DynamicObjectCollection trasAttacheds = taxBureauMap.get("tcvvt_tras_attached");
      if(trasAttacheds != null && trasAttacheds.size() > 0 ){
        mappingJbxxb(trasAttacheds.get(0),map);
      } else{
        getSqJbxxb(map);
      }

      DynamicObjectCollection taxs = taxBureauMap.get("tcvvt_tax");
      if(taxs != null && taxs.size() > 0 ){
        taxs.stream().forEach(row -> {
          String number = row.getString("ewblxh");
          // With bnlj 500 and bnbq 120 the value written is 380. The snapshot's running totals are
          // rolled back to where they stood before this period.
          BigDecimal bnsqlj = row.getBigDecimal("bnlj").subtract(row.getBigDecimal("bnbq"));
          BigDecimal snsqlj= row.getBigDecimal("snlj").subtract(row.getBigDecimal("snbq"));
          // 本年累计减本期，得到上期累计
          map.put("tcvvt_tax#" + number + "#bnljbnbq", String.valueOf(bnsqlj));
          // 上年累计减上年同期
          map.put("tcvvt_tax#" + number + "#bnljsnbq", String.valueOf(snsqlj));
        });
      }else{
        getSqLjSwb(skssqq,map);
      }
    }


    // Only quarterly templates get the financial-table amounts. getTemplateType is recomputed here
    // from the cache, not taken from the snapshot.
    if(StringUtil.equalsIgnoreCase(getTemplateType(),"zdsybs_jd")){
     getCwbAmount(orgId,skssqq,map,taxBureauMap);
    }
    TrasStaffDeclareBusinessImpl trasStaffDeclareBusiness = new TrasStaffDeclareBusinessImpl();
    String  templateType = getTemplateType();
    String templateNum = getTemplateNum(templateType);
    // putAll lets rule-fetched amounts replace any same-named keys gathered above.
    map.putAll(trasStaffDeclareBusiness.getFetchAmountParamsTask(Long.valueOf(orgId),skssqq,skssqz,getTemplateType(),TrasStaffDeclareBusinessImpl.getRuleFetchBusiness(),null,null,templateNum)) ;
    // This runs last, so zeros go only where neither prior periods nor rule fetching supplied a
    // key.
    makeUpMap(getTemplateType(),templateNum,map);
    return map;
  }



  @Override
  protected boolean check(String orgid) {
    // Returns true when the superclass check does. Otherwise it returns true only when the org's
    // first category entry has enable false, showing an error naming the org. With no category
    // info or no entries it returns false.
    boolean checkResult = super.check(orgid);
    if (checkResult) {
      return checkResult;
    } else {
      DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgId(orgid);
      if (ObjectUtils.isNotEmpty(dynamicObject) && !ObjectUtils.isEmpty(dynamicObject.getDynamicObjectCollection("categoryentryentity"))) {
        checkResult = !dynamicObject.getDynamicObjectCollection("categoryentryentity").get(0).getBoolean("enable");
        if (checkResult) {
          String name = dynamicObject.getDynamicObject("taxorg").getString("org.name");
          this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织的“重点税源”=“否”，请到纳税主体信息维护。", "TrasStaffDeclarePlugin_0", "taxc-tcvvt", new Object[0]), name));
          return checkResult;
        } else {
          return checkResult;
        }
      } else {
        return checkResult;
      }
    }
  }


  public void beforeF7Select(BeforeF7SelectEvent evt) {
    // For the org field, both the list and the tree of the picker get the same filter, an id in
    // the list from getIsTaxpayerOrg, so neither view offers other orgs.
    String name = evt.getProperty().getName();
    if ("org".equalsIgnoreCase(name)) {
      List<Long> isTaxpayerOrg = getIsTaxpayerOrg();
      QFilter qFilter = new QFilter("id", "in", isTaxpayerOrg);
      ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
      formShowParameter.getListFilterParameter().setFilter(qFilter);
      formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
  }

  @Override
  protected QFilter getOrgFilters(List<Long> orgList) {
    // Limits results to the orgs returned by queryzdsyCategoryInfoByOrgIds for the given list, and
    // to bill status "C".
    List<Long> ids =  TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgIds(orgList);
    QFilter qFilter = new QFilter("orgid", "in", ids);
    QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
    return  qFilter.and(billStatusFilter);
  }

  /**
   * 以上年申报表的本年数填充上年同期数
   * @param snsbbid
   * @param map
   */
  private void gainSnTqAmount(String snsbbid, Map<String,String> map){
    // Copies each prior-year row's bnbq and bnlj into the snbq and snlj keys for that row number.
    // Row number 3 becomes "tcvvt_tax#3#snbq". An empty id adds nothing.
    if(StringUtil.isNotEmpty(snsbbid)){
      QFilter snsbbIdQ = new QFilter("sbbid","=",snsbbid);
      DynamicObjectCollection sntqCollection = QueryServiceHelper.query("tcvvt_tax", "ewblxh,bnbq,bnlj", new QFilter[]{snsbbIdQ});
      sntqCollection.stream().forEach(row->{
        String number = row.getString("ewblxh");
        map.put("tcvvt_tax#" + number + "#snbq", row.getString("bnbq"));
        map.put("tcvvt_tax#" + number + "#snlj", row.getString("bnlj"));
      });
    }
  }


  private void gainCwbSnAmount(String snsbbid, Map<String,String> map){
    // From the prior-year declaration's tcvvt_debty rows, bnylj, bnnc and bnyqm become the snylj,
    // snnc and snyqm keys of the same row number.
    if(StringUtil.isNotEmpty(snsbbid)){
      QFilter snsbbIdQ = new QFilter("sbbid","=",snsbbid);
      DynamicObjectCollection sntqCollection = QueryServiceHelper.query("tcvvt_debty", "ewblxh,bnylj,bnnc,bnyqm", new QFilter[]{snsbbIdQ});
      sntqCollection.stream().forEach(row->{
        String number = row.getString("ewblxh");
        map.put("tcvvt_debty#" + number + "#snylj", row.getString("bnylj"));
        map.put("tcvvt_debty#" + number + "#snnc", row.getString("bnnc"));
        map.put("tcvvt_debty#" + number + "#snyqm", row.getString("bnyqm"));
      });
    }
  }

  private void gainBnncAmount(String sndecsbbid, Map<String,String> map){
    // The closing balance bnyqm of last December's declaration becomes this year's opening balance
    // bnnc for each row number.
    if(StringUtil.isNotEmpty(sndecsbbid)){
      QFilter snsbbIdQ = new QFilter("sbbid","=",sndecsbbid);
      DynamicObjectCollection sntqCollection = QueryServiceHelper.query("tcvvt_debty", "ewblxh,bnyqm", new QFilter[]{snsbbIdQ});
      sntqCollection.stream().forEach(row->{
        String number = row.getString("ewblxh");
        map.put("tcvvt_debty#" + number + "#bnnc", row.getString("bnyqm"));
      });
    }
  }


  private Map<String,DynamicObjectCollection> getTaxBureauSbb(String orgId,Date skssqq,Date skssqz){
    // Matches one bureau record on org, the exact start and end dates, and the current template
    // type. Its declaredata_tag JSON is parsed into a flat map and split by MapToTableUtils into
    // row collections per table. Callers read the tables tcvvt_tras_attached, tcvvt_tax and
    // tcvvt_debty from the result.
    QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
    QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
    QFilter skssqzFiiter = new QFilter("skssqz", "=", skssqz);
    QFilter templateTypeFiiter = new QFilter("type", "=", getTemplateType());
    QFilter[] qFilters = {orgFilter,skssqqFilter,skssqzFiiter,templateTypeFiiter};
    DynamicObject sbb = QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb", "id,declaredata_tag,type",qFilters );
    if(ObjectUtils.isEmpty(sbb)){
      return null;
    }
    String jsonData = sbb.getString("declaredata_tag");
    Map<String,String> map = JsonUtil.fromJson(jsonData,Map.class);
    return MapToTableUtils.mapToTable("tcvvt_tras_attached","0",map);
  }


  public void getSqJbxxb(Map<String, String> map) {
    // Takes the basic-info row of the previous declaration named by sqsbbid. If there is none,
    // only the income-tax deadline code is written, from tax main, under the snapshot-style key
    // for row 1.
    String sqsbbid = map.get("sqsbbid");
    boolean findSqsbb = false;
    if(StringUtil.isNotEmpty(sqsbbid) ){
      QFilter qFilter = new QFilter("sbbid","=",sqsbbid);
      DynamicObject sqJbxxb = QueryServiceHelper.queryOne("tcvvt_tras_attached", "mulzzsyhzcxs,mulqysdsyhzcxs,ewblxh,hhsyqqqssjjlx,jtgsqk,ssqyjt,zzsjnfs,zzsyhzcxs,zzscktsfs,zzsdeadline,xfsjnfs,xfszypm,qysdsjnfs,qysdsyhzcxs," +
          "qysdsdeadline,qygm,ssgsssdq,ssgfdm,sfzmqqy,zyckgj,qycwhsfsjbbq", new QFilter[]{qFilter});
      if( sqJbxxb != null){
        mappingJbxxb(sqJbxxb,map);
        findSqsbb = true;
      }
    }
    if (!findSqsbb) {
      String orgId = getPageCache().get("orgid");
      if(StringUtil.isNotEmpty(orgId)){
        setQysdsDeadlineByTaxMain(map, orgId,"tcvvt_tras_attached#1#qysdsdeadline", false, false);

      }
    }
  }

  private void mappingJbxxb(DynamicObject jbxxb,Map<String,String> map){
    // Keys take the form "tcvvt_tras_attached#<ewblxh>#<field>", and twenty fields are copied as
    // strings. The same method serves rows from a stored declaration and from a bureau snapshot.
    String number = String.format("%s#%s#", "tcvvt_tras_attached", jbxxb.getString("ewblxh"));
    map.put(number+"hhsyqqqssjjlx",jbxxb.getString("hhsyqqqssjjlx"));
    map.put(number+"jtgsqk",jbxxb.getString("jtgsqk"));
    map.put(number+"ssqyjt",jbxxb.getString("ssqyjt"));
    map.put(number+"zzsjnfs",jbxxb.getString("zzsjnfs"));
    map.put(number+"mulzzsyhzcxs",jbxxb.getString("mulzzsyhzcxs"));
    map.put(number+"zzsyhzcxs",jbxxb.getString("zzsyhzcxs"));
    map.put(number+"zzscktsfs",jbxxb.getString("zzscktsfs"));
    map.put(number+"zzsdeadline",jbxxb.getString("zzsdeadline"));
    map.put(number+"xfsjnfs",jbxxb.getString("xfsjnfs"));
    map.put(number+"xfszypm",jbxxb.getString("xfszypm"));
    map.put(number+"qysdsjnfs",jbxxb.getString("qysdsjnfs"));
    map.put(number+"mulqysdsyhzcxs",jbxxb.getString("mulqysdsyhzcxs"));
    map.put(number+"qysdsyhzcxs",jbxxb.getString("qysdsyhzcxs"));
    map.put(number+"qysdsdeadline",jbxxb.getString("qysdsdeadline"));
    map.put(number+"qygm",jbxxb.getString("qygm"));
    map.put(number+"ssgsssdq",jbxxb.getString("ssgsssdq"));
    map.put(number+"ssgfdm",jbxxb.getString("ssgfdm"));
    map.put(number+"sfzmqqy",jbxxb.getString("sfzmqqy"));
    map.put(number+"zyckgj",jbxxb.getString("zyckgj"));
    map.put(number+"qycwhsfsjbbq",jbxxb.getString("qycwhsfsjbbq"));
  }


  private void getSqLjSwb(Date skssqq,Map<String,String> map){
    // Nothing is copied for a January start. The day before 2024-01-01 is 2023-12-31, which is not
    // after 2024-01-01. A 2024-02-01 start gives 2024-01-31, which passes.
    Date lastMonth = DateUtils.addDay(skssqq,-1);
    Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
    String sqsbbid = map.get("sqsbbid");
    // The previous declaration's own bnlj and snlj carry over unchanged here, unlike the snapshot
    // path, which subtracts the current-period amount.
    if(lastMonth.after(firstDateOfYear) && StringUtil.isNotEmpty(sqsbbid)){
      QFilter snsbbIdQ = new QFilter("sbbid","=",sqsbbid);
      DynamicObjectCollection sqljCollection = QueryServiceHelper.query("tcvvt_tax", "ewblxh,bnbq,bnlj,snbq,snlj", new QFilter[]{snsbbIdQ});
      sqljCollection.stream().forEach(row->{
        String number = row.getString("ewblxh");
        // 上期申报表的本年累计
        map.put("tcvvt_tax#" + number + "#bnljbnbq", row.getString("bnlj"));
        // 上期申报表的上年累计
        map.put("tcvvt_tax#" + number + "#bnljsnbq", row.getString("snlj"));
      });
    }
  }

  private void getCwbAmount(String orgId,Date skssqq,Map<String,String> map,Map<String,DynamicObjectCollection> taxBureauMap){
    // The day before January 1 is December 31 of the prior year. A 2024-06-01 start therefore
    // looks for the declaration covering 2023-12-01..2023-12-31 and stores its id as snnmsbbid.
    Date lastDate = DateUtils.addDay(DateUtils.getFirstDateOfYear(skssqq),-1);
    DynamicObject snDecNsrxx = queryNsrxx(orgId,DateUtils.format(DateUtils.getFirstDateOfMonth(lastDate)), DateUtils.format(lastDate));
    map.put("snnmsbbid",null != snDecNsrxx ?snDecNsrxx.getString("id"):"");
    if(taxBureauMap == null){
      // Without a snapshot, the prior-year amounts come from snsbbid and the opening balances from
      // snnmsbbid; an empty id on either side leaves its keys unset.
      gainCwbSnAmount(map.get("snsbbid"),map);
      gainBnncAmount(map.get("snnmsbbid"),map);
    }else{
      DynamicObjectCollection  debtys = taxBureauMap.get("tcvvt_debty");
      if(debtys != null && debtys.size() > 0 ){
        // A snapshot carries all four values directly, so no prior-year or December declaration is
        // queried.
        debtys.stream().forEach(row->{
          String number = row.getString("ewblxh");
          map.put("tcvvt_debty#" + number + "#snylj", row.getString("snylj"));
          map.put("tcvvt_debty#" + number + "#snnc", row.getString("snnc"));
          map.put("tcvvt_debty#" + number + "#snyqm", row.getString("snyqm"));
          map.put("tcvvt_debty#" + number + "#bnnc", row.getString("bnnc"));
        });
      }else{
        gainCwbSnAmount(map.get("snsbbid"),map);
        gainBnncAmount(map.get("snnmsbbid"),map);
      }
    }
  }

  private void makeUpMap(String templateType,String templateNub,Map<String,String> map){
    // Selects formulas for this template type and number whose formula text contains "{P" and
    // whose formulatype is "1". A key already present in the map keeps its value, even a null one.
    QFilter taxTypeFilter = new QFilter("taxtype.number", "=", templateType);
    QFilter formulaname = new QFilter("formula", "like", "%{P%");
    QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
    QFilter templatenum = new QFilter("templatenum", "=", templateNub);
    DynamicObjectCollection collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey",
        new QFilter[]{taxTypeFilter, formulaname, formulaTypeFilter, templatenum});
    for (DynamicObject dyo : collection) {
      // 未取到值的数字编号公式默认置零
      if (StringUtil.isOnlyNumber(dyo.getString("formulaname"))) {
        String formulaKey = dyo.getString("formulakey");
        if (!map.containsKey(formulaKey)) {
          map.put(formulaKey, String.valueOf(BigDecimal.ZERO));
        }
      }
    }
  }

  @Override
  protected String getBillno(String enddate, String type, String billno, String orgId) {
    // A bill number already starting with "LBTA" is kept. Otherwise a new one is generated for the
    // main entity from a fresh object whose skssqz is the parsed end date.
    if (!ObjectUtils.isEmpty(billno) && billno.startsWith("LBTA")) {
      return billno;
    } else {
      String entity = getMainEntity();
      Date date = DateUtils.stringToDate(enddate);
      DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
      dyo.set("skssqz", date);
      return DeclareServiceHelper.generateSBBNo(getMainEntity(), dyo, orgId);
    }
  }

  @Override
  public Long getSbbid() {
    // Each call generates a new id for the main entity.
    return DeclareServiceHelper.generateSBBId(getMainEntity());
  }
}
