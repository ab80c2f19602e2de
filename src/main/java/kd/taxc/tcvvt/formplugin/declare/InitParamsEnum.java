/*
 * Builds the string parameter map used to initialise a tax declaration report sheet, choosing the
 * lookup logic by report template code. Each constant's buildBizParam first runs setInitParams to
 * record whether the period counts as initial data. It then looks up related declaration ids
 * (previous year-end, same period last year or previous period) through YbnsrService queries keyed
 * on organisation, the request's template type and a date range derived from skssqq and skssqz.
 * Several constants delegate to FR0001 after their own steps, so shared keys are written more than
 * once and the later write wins. Results go only into the caller's mutable map, and the id lookups
 * store "" rather than leaving a key out when no record is found.
 */
package kd.taxc.tcvvt.formplugin.declare;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.business.finance.TcvvtInitReportDataBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

public enum InitParamsEnum {


    /**
     * The year-end id is set before any sheet branch, so the zcfzb or syzqyb path through
     * getSbbIdLogic can overwrite it for a second-quarter period. Sheet names other than the four
     * listed receive only the init parameters and the year-end id.
     */
    FR0001("FR0001") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {

            //初始化参数
            setInitParams(requestModel,param);

            //取出上年年结申报id
            setPreyearendsbbid(requestModel, param);
            if ("zcfzb".equalsIgnoreCase(nickSheetName)) {
                getSbbIdLogic(requestModel, param);
            } else if ("lrb".equalsIgnoreCase(nickSheetName) || "xjllb".equalsIgnoreCase(nickSheetName)) {
                //上年同期申报id
                String sameTimePeriodLastYearSbbid = getSbbidOnSameTimePeriodOfLastYear(requestModel);
                // For example, a period from Y-04-01 to Y-06-30 stores the id of the Y-1-04-01 to
                // Y-1-06-30 declaration, or "" when there is none.
                param.put(PRE_YEAR_PERIOD_SBBID, sameTimePeriodLastYearSbbid);
            } else if ("syzqyb".equalsIgnoreCase(nickSheetName)) {
                String templateType = requestModel.getTemplateType();
                // The check uses the request's template type, not this constant's code. So FR0004
                // delegating here for syzqyb only gains period ids when the request itself carries
                // FR0001, FR0002 or FR0005.
                if(templateType.equalsIgnoreCase("FR0001")||templateType.equalsIgnoreCase("FR0002")||templateType.equalsIgnoreCase("FR0005")) {
                    getSbbIdLogic(requestModel, param);
                }
            }
        }
    },

    /**
     * FR0002 adds nothing of its own, and FR0001 then runs in full, including its own
     * setInitParams call on the same request.
     */
    FR0002("FR0002") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            //初始化参数
            setInitParams(requestModel,param);
            //其余参数逻辑同FR0001
            FR0001.buildBizParam(requestModel, nickSheetName, param);
        }
    },


    FR0003("FR0003") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            //期初初始化 判断是否是年度申报，并设置上期年结申报id
            //初始化参数
            setInitParams(requestModel,param);

            // isYear is written as "1" or "0" for every sheet, but only lrb and xjllb use it
            // further, to choose the captions and the year-end lookup.
            String skssqq = requestModel.getSkssqq();
            String skssqz = requestModel.getSkssqz();
            Boolean isYear = DateUtils.isYearReport(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            setPreyearendsbbid(requestModel, param);
            if (isYear) {
                param.put(ISYEAR, "1");
            } else {
                param.put(ISYEAR, "0");
            }
            if ("zcfzb".equalsIgnoreCase(nickSheetName)) {
                //资产负债表FR00001逻辑
                FR0001.buildBizParam(requestModel, nickSheetName, param);
            } else if ("lrb".equalsIgnoreCase(nickSheetName) || "xjllb".equalsIgnoreCase(nickSheetName)) {
                //上期申报ID
                //年度申报另取上年年结申报id，金额列名称按年度申报/季度申报区分
                Boolean firstPeriod = isFirstPeriod(requestModel);
                param.put(IS_FIRST_PERIOD, firstPeriod.toString());
                String sbbIdOnLastPeriod = getSbbIdOnLastPeriod(requestModel);
                param.put(PRE_PERIOD_SBBID, sbbIdOnLastPeriod);

                String secondSeasonSbbId = null;
                if (isYear) {
                    // This call replaces the year-end id set earlier with a template-filtered
                    // lookup and writes "" if it finds nothing. For non-annual periods
                    // secondSeasonSbbId stays null, so the flag below is always "false".
                    secondSeasonSbbId = getSecondSeasonYearsbbId(requestModel, param);
                    // ljjemc and qsjemc hold the localised captions of the two amount columns.
                    // Annual periods show last-year and year-to-date amounts, and all other
                    // periods show year-to-date and current-month amounts.
                    param.put("ljjemc", ResManager.loadKDString("上年金额", "InitParamsEnum_0", "taxc-tcvvt", new Object[0]));
                    param.put("qsjemc", ResManager.loadKDString("本年累计金额", "InitParamsEnum_1", "taxc-tcvvt", new Object[0]));
                }else{
                    param.put("ljjemc", ResManager.loadKDString("本年累计金额", "InitParamsEnum_1", "taxc-tcvvt", new Object[0]));
                    param.put("qsjemc", ResManager.loadKDString("本月金额", "InitParamsEnum_2", "taxc-tcvvt", new Object[0]));
                }
                if (StringUtils.isNotBlank(secondSeasonSbbId)) {
                    param.put(HAVE_PRE_YEAR_END_SBBID_FR0003, Boolean.TRUE.toString());
                }else{
                    param.put(HAVE_PRE_YEAR_END_SBBID_FR0003, Boolean.FALSE.toString());
                }
            }

        }
    },


    FR0004("FR0004") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            //初始化参数
            setInitParams(requestModel,param);
            //上年年结申报ID
            setPreyearendsbbid(requestModel, param);
            // For lrb, both keys end up holding the same-period-last-year id. FR0001 writes
            // preyearperiodsbbid, and the block below writes lrbpreyearperiodsbbid from the same
            // query.
            if ("zcfzb".equalsIgnoreCase(nickSheetName) || "lrb".equalsIgnoreCase(nickSheetName)||"syzqyb".equalsIgnoreCase(nickSheetName)) {
                FR0001.buildBizParam(requestModel, nickSheetName, param);
            }

            if ("lrb".equalsIgnoreCase(nickSheetName)) {
                //利润表 上年同期申报ID
                String sameTimePeriodLastYearSbbid = getSbbidOnSameTimePeriodOfLastYear(requestModel);
                param.put(LRB_PRE_YEAR_PERIOD_SBBID, sameTimePeriodLastYearSbbid);
            }
        }
    },


    FR0005("FR0005") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            //初始化参数
            setInitParams(requestModel,param);

            FR0001.buildBizParam(requestModel, nickSheetName, param);

        }
    },

    FR0011("FR0011") {
        @Override
        public void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param) {
            //初始化参数
            setInitParams(requestModel,param);

            // Unlike FR0001, FR0011 does not set the year-end id up front and does not check the
            // template type for syzqyb. The year-end id is present only when getSbbIdLogic takes
            // its first-period or second-quarter path.
            if ("zcfzb".equalsIgnoreCase(nickSheetName) || "syzqyb".equalsIgnoreCase(nickSheetName)) {
                getSbbIdLogic(requestModel, param);
            } else if ("lrb".equalsIgnoreCase(nickSheetName) || "xjllb".equalsIgnoreCase(nickSheetName)) {
                //上年同期申报id
                String sameTimePeriodLastYearSbbid = getSbbidOnSameTimePeriodOfLastYear(requestModel);
                param.put(PRE_YEAR_PERIOD_SBBID, sameTimePeriodLastYearSbbid);
            }
        }
    };

    /**
     * 上年年结申报id
     */
    private static final String PRE_YEAR_END_SBBID = "preyearendsbbid";

    /**
     * 上年同期申报id
     */
    private static final String PRE_YEAR_PERIOD_SBBID = "preyearperiodsbbid";

    /**
     * 利润表 中【上年同期申报】
     */
    private static final String LRB_PRE_YEAR_PERIOD_SBBID = "lrbpreyearperiodsbbid";

    /**
     * 是否是首期申报
     */
    private static final String IS_FIRST_PERIOD = "isfirstperiod";

    /**
     * 是否有上年年结申报
     */
    private static final String HAVE_PRE_YEAR_END_SBBID = "havepreyearendsbbid";

    /**
     * FR0003中，判断是否有上年年结申报id
     */
    private static final String HAVE_PRE_YEAR_END_SBBID_FR0003 = "havefr0003lrbpreyearendsbbid";
    /**
     * FR0003利润表中的上年年结申报id
     */
    private static final String PRE_YEAR_END_SBBID_FR0003 = "preyearendfr0003lrbsbbid";

    /**
     * 上期申报id
     */
    private static final String PRE_PERIOD_SBBID = "preperiodsbbid";

    /**
     * 是否初始化
     */
    private static final String ISINIT = "isInit";
    /**
     * 当前期间申报id
     */
    private static final String CURRENTSBBID = "currentsbbid";

    /**
     * 中间申报id
     */
    private static final String MIDDLESBBID = "middlesbbid";

    /**
     * 申报期间是否是年
     */
    private static final String ISYEAR = "isYear";

    /**
     * Code matched exactly by getMethodByType; it equals the constant's name for every constant.
     */
    private final String type;

    /**
     * 上年同期申报id
     */
    private static String getSbbidOnSameTimePeriodOfLastYear(DeclareRequestModel requestModel) {
        // Both bounds shift back one year. extendParams is empty, so no template id filter applies
        // to the query.
        String preStartData = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqq()), -1));
        String preEndData = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqz()), -1));
        TcvvtTemplateUtils.getTemplateType(String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
        Map<String, Object> extendParams = new HashMap<>(1);
        DynamicObject prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), preStartData, preEndData, extendParams);
        return prePeriod != null ? prePeriod.getString("id") : "";
    }


    /**
     * 上期申报id
     */
    private static String getSbbIdOnLastPeriod(DeclareRequestModel requestModel) {
        Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate(requestModel.getSkssqz());
        // The first two dates returned by DateUtils.getPreDate become the query's start and end,
        // so that list must hold at least two entries.
        List<Date> dateList = DateUtils.getPreDate(skssqq, skssqz);
        DynamicObject prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(),
                DateUtils.format(dateList.get(0)), DateUtils.format(dateList.get(1)), Collections.emptyMap());
        return prePeriod != null ? prePeriod.getString("id") : "";

    }

    /**
     * 是否是年度申报
     */
    private static Boolean isYearReport(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        return skssqq.endsWith("-01-01") && skssqq.endsWith("-12-31");
    }

    /**
     * 是否是首期申报
     *
     * @return Boolean false/true
     */
    private static Boolean isFirstPeriod(DeclareRequestModel requestModel) {
        // Parsing and re-formatting with yyyy-MM-dd gives a canonical string before the suffix
        // test. The result is true for any period starting on the first of January, whatever its
        // length.
        String skssqq = requestModel.getSkssqq();
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        return skssqq.endsWith("-01-01");
    }

    /**
     * 是否是二季度申报
     *
     * @return Boolean false/true
     */
    private static Boolean isSecondSeason(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        // Only an exact April-to-June quarter qualifies; a monthly April period or a half-year
        // period does not.
        return skssqq.endsWith("-04-01") && skssqz.endsWith("-06-30");


    }

    /**
     * Keeps the first four characters of the date string, assumed to be the year, and appends the
     * suffix. For example, a start of Y-04-01 with "-01-01" gives Y-01-01.
     */
    private static String getTimeStr(String preStartData, String endStr) {
        return preStartData.substring(0, 4) + endStr;
    }

    InitParamsEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear search with a case-sensitive exact match. An unknown or null type returns null, so
     * callers must check the result before calling buildBizParam.
     */
    public static InitParamsEnum getMethodByType(String type) {
        for (InitParamsEnum initParamsEnum : values()) {
            if (initParamsEnum.getType().equals(type)) {
                return initParamsEnum;
            }
        }
        return null;
    }

    /**
     * Implementations fill param in place and return nothing, and keys already in the map may be
     * overwritten.
     */
    public abstract void buildBizParam(DeclareRequestModel requestModel, String nickSheetName, Map<String, String> param);

    /**
     * 设置上年年结申报id
     */
    private static String setPreyearendsbbid(DeclareRequestModel requestModel, Map<String, String> param) {
        DynamicObject prePeriod = getPreYearEndDynamicObject(requestModel);
        param.put(PRE_YEAR_END_SBBID, prePeriod != null ? prePeriod.getString("id") : "");
        return prePeriod != null ? prePeriod.getString("id") : "";
    }

    /**
     * 查询上年年结申报单据
     */
    public static DynamicObject getPreYearEndDynamicObject(DeclareRequestModel requestModel) {
        // The start year comes from skssqq and the end year from skssqz, so a period inside one
        // year yields that year's full calendar range, which is passed through
        // DateUtils.getPreDate before querying.
        String preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-01-01");
        String preYearLastMonthEnd = getTimeStr(requestModel.getSkssqz(), "-12-31");
        List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(preYearLastMonthStrat), DateUtils.stringToDate(preYearLastMonthEnd));
        TcvvtTemplateUtils.getTemplateType(String.valueOf(requestModel.getOrgId()), dateList.get(0), dateList.get(1));
        Map<String, Object> extendParams = new HashMap<>(1);
        DynamicObject prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), DateUtils.format(dateList.get(0)), DateUtils.format(dateList.get(1)), extendParams);
        // The fallbacks use the request's year shifted back one year. For a period in year Y they
        // query Y-1-10-01 to Y-1-12-31, then Y-1-12-01 to Y-1-12-31, and keep the first match.
        if (prePeriod == null) {
            //未找到时依次按上年第四季度、上年十二月查询
            preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-10-01");
            Date startDate = DateUtils.addYear(DateUtils.stringToDate(preYearLastMonthStrat), -1);
            Date endDate = DateUtils.addYear(DateUtils.stringToDate(preYearLastMonthEnd), -1);
            prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), DateUtils.format(startDate), DateUtils.format(endDate), extendParams);

            if (prePeriod == null) {
                preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-12-01");
                startDate = DateUtils.addYear(DateUtils.stringToDate(preYearLastMonthStrat), -1);
                prePeriod = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), DateUtils.format(startDate), DateUtils.format(endDate), extendParams);

            }
        }
        return prePeriod;
    }


    /**
     * Overwrites preyearendsbbid in param, writing "" when nothing is found, so it can erase an id
     * set earlier by setPreyearendsbbid.
     */
    private static String getSecondSeasonYearsbbId(DeclareRequestModel requestModel, Map<String, String> param) {
        DynamicObject prePeriod = getPrePeriod(requestModel);
        param.put(PRE_YEAR_END_SBBID, prePeriod != null ? prePeriod.getString("id") : "");
        return prePeriod != null ? prePeriod.getString("id") : "";
    }

    /**
     * Uses the same date range as getPreYearEndDynamicObject, but narrows the query by the
     * template id found for that range (null when none). It has no quarter or December fallback.
     */
    private static DynamicObject getPrePeriod(DeclareRequestModel requestModel) {
        String preYearLastMonthStrat = getTimeStr(requestModel.getSkssqq(), "-01-01");
        String preYearLastMonthEnd = getTimeStr(requestModel.getSkssqz(), "-12-31");
        List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(preYearLastMonthStrat), DateUtils.stringToDate(preYearLastMonthEnd));
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(String.valueOf(requestModel.getOrgId()), dateList.get(0), dateList.get(1));
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("templateid", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        return YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), requestModel.getTemplateType(), DateUtils.format(dateList.get(0)), DateUtils.format(dateList.get(1)), extendParams);
    }

    /**
     * Branch order matters: a second-quarter period is handled before the first-period test. A
     * second-quarter period without a year-end declaration falls back to the previous period id.
     */
    private static void getSbbIdLogic(DeclareRequestModel requestModel, Map<String, String> param) {
        Boolean firstPeriod = isFirstPeriod(requestModel);
        param.put(IS_FIRST_PERIOD, isFirstPeriod(requestModel).toString());
        // Defaults to "false" so the flag is present on every path; only the second-quarter branch
        // with a found id sets it to "true".
        param.put(HAVE_PRE_YEAR_END_SBBID, Boolean.FALSE.toString());
        Boolean secondSeason = isSecondSeason(requestModel);
        if (secondSeason) {
            String secondSeasonSbbId = getSecondSeasonYearsbbId(requestModel, param);
            if (StringUtils.isNotBlank(secondSeasonSbbId)) {
                param.put(HAVE_PRE_YEAR_END_SBBID, Boolean.TRUE.toString());
                param.put(PRE_YEAR_END_SBBID, secondSeasonSbbId);
            } else {
                String sbbIdOnLastPeriod = getSbbIdOnLastPeriod(requestModel);
                param.put(PRE_PERIOD_SBBID, sbbIdOnLastPeriod);
            }
        } else if (firstPeriod) {
            setPreyearendsbbid(requestModel, param);
        } else {
            String sbbIdOnLastPeriod = getSbbIdOnLastPeriod(requestModel);
            param.put(PRE_PERIOD_SBBID, sbbIdOnLastPeriod);
        }
    }

    private static void setInitParams(DeclareRequestModel requestModel, Map<String, String> param) {
        //取当前期间申报id
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        String templatetype = requestModel.getTemplateType();
        Long orgId = requestModel.getOrgId();
        Map<String, Object> extendParams = new HashMap<>(1);
        // Looks up the current declaration for the exact request period with no template id
        // filter. Its id is copied out only when the period is not treated as initial data.
        DynamicObject currentsbb = YbnsrService.queryYbnsr(orgId.toString(), templatetype, skssqq, skssqz, extendParams);
        String middlesbbid = TcvvtInitReportDataBusinessImpl.queryMiddlesbbid(orgId, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), templatetype);
        String isinit = "";
        if(requestModel.getBusinessMap()!=null){
            isinit = requestModel.getBusinessMap().get(ISINIT);
        }
        //两个都为空认为是期初数据
        if (!ObjectUtils.isEmpty(middlesbbid)  || (!ObjectUtils.isEmpty(isinit) && "1".equalsIgnoreCase(isinit))) {
            //有中间单或初始化标识为1，不是期初
            param.put(ISINIT, "1");
            if (!ObjectUtils.isEmpty(currentsbb)) {
                String currentsbbid = currentsbb.getString("id");
                param.put(CURRENTSBBID, currentsbbid);
            }
            param.put(MIDDLESBBID, middlesbbid);
        }else if(ObjectUtils.isEmpty(isinit) || "0".equalsIgnoreCase(isinit)){
            param.put(ISINIT, "0");
        }

        // selectids is a JSON array of longs. containSelectIds is "true" only for template number
        // FR0002 with both 5 and 8 selected, or FR0005 with both 16 and 19 selected. The key is
        // omitted when selectids is blank.
        String selectidsStr = requestModel.getBusinessMap() != null ? requestModel.getBusinessMap().get("selectids") : null;
        if(StringUtils.isNotBlank(selectidsStr)){
            String templateNumber = requestModel.getTemplateNumber();
            List<Long> selectedIds = SerializationUtils.fromJsonStringToList(selectidsStr, Long.class);
            boolean contain1 = "FR0002".equals(templateNumber) && selectedIds.containsAll(Lists.newArrayList(5L, 8L));
            boolean contain2 = "FR0005".equals(templateNumber) && selectedIds.containsAll(Lists.newArrayList(16L, 19L));
            param.put("containSelectIds", String.valueOf(contain1 || contain2));
        }
    }

}
