/*
 * Fills selected rule-fetch results from the organisation's previous-period return and picks a
 * template number from the year of the period start. multipleGetFetch reads the VAT main-data
 * filing deadline and finds last month's return id with QueryPrePirodSbbidByOrgAndDate. It then
 * reads that return's row amounts with queryPrePirodSbbAmountByFormulakey and writes them onto
 * matching DTOs with setFetchAmount. The static tables tie row numbers to formula keys, and each
 * formula-key list must match its row list so the amounts land on the keys being overwritten. A
 * shared RuleFetchBusinessImpl instance and a loader for stored fetch adjustments are also
 * exposed.
 */
package kd.taxc.tcvvt.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractDeclareBusiness;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.business.api.common.DeclareBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

import org.apache.commons.lang3.ObjectUtils;

public class DeclareBusinessImpl extends AbstractDeclareBusiness implements DeclareBusiness {
	/**
	 * The zzs pair (rows 40 and 59) applies only when the filing-deadline condition holds; the
	 * other pair (row 74) applies in every month after the first.
	 */
	private static List<String> zzsformulakeys = new ArrayList(16);
	private static List<String> formulakeys = new ArrayList(16);
	private static List<String> zzsewbxhs = new ArrayList(16);
	private static List<String> ewbxhs = new ArrayList(16);
	/**
	 * Maps a return row number to the formula key its amount is stored under; a row read but
	 * absent here would be stored under a null key.
	 */
	private static Map<String, String> lelation = new HashMap(516);
	static {
		lelation.put("40", "tcvvt_tax#33#bnbq");// 城镇土地使用税（不动产项目）
		lelation.put("59", "tcvvt_tax#52#bnbq");// 车船税
		lelation.put("74", "tcvvt_tax#72#bnbq");// 房产税
		zzsformulakeys.add("tcvvt_tax#33#bnbq");
		zzsformulakeys.add("tcvvt_tax#52#bnbq");
		formulakeys.add("tcvvt_tax#72#bnbq");
		zzsewbxhs.add("40");
		zzsewbxhs.add("59");
		ewbxhs.add("74");
	}

	/**
	 * 查询模板标识
	 * 
	 * @param orgId
	 * @param skssqq
	 * @param skssqz
	 * @param templatetype
	 * @return
	 */
	@Override
	public String gettemplatenum(Long orgId, Date skssqq, Date skssqz, String templatetype) {
		// Only the year of skssqq decides; skssqz and orgId are not read. For example, "zdsybs_jd"
		// with a 2023 start gives "ZDSYBSJD2023", a 2025 start gives "ZDSYBSJD2024", and any other
		// template type gives "".
		String templateNum = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(skssqq);
		if ("zdsybs_yd".equalsIgnoreCase(templatetype)) {
			if (calendar.get(Calendar.YEAR) >= 2024) {
				templateNum = "ZDSYBSYD2024";
			} else if (calendar.get(Calendar.YEAR) == 2023) {
				templateNum = "ZDSYBSYD2023";
			} else {
				templateNum = "ZDSYBSYD2020";
			}
		}

		if ("zdsybs_jd".equalsIgnoreCase(templatetype)) {
			if (calendar.get(Calendar.YEAR) >= 2024) {
				templateNum = "ZDSYBSJD2024";
			} else if (calendar.get(Calendar.YEAR) == 2023) {
				templateNum = "ZDSYBSJD2023";
			} else {
				templateNum = "ZDSYBSJD2020";
			}
		}
		return templateNum;
	}

	/**
	 * 构造 静态内部类 单例模式
	 */
	private static class RuleFetchBusinessInner {
		/**
		 * Class initialisation creates this single instance on the first call to
		 * getRuleFetchBusiness, not when DeclareBusinessImpl loads.
		 */
		private final static AbstractRuleFetchBusiness ruleFetchBusiness = new RuleFetchBusinessImpl();
	}

	/**
	 * 获取实例对象
	 *
	 * @return
	 */
	public static AbstractRuleFetchBusiness getRuleFetchBusiness() {
		return RuleFetchBusinessInner.ruleFetchBusiness;
	}

	/**
	 * 系统取数
	 * 
	 * @param resultList  规则结果集
	 * @param orgId       组织
	 * @param skssqq      申报期起
	 * @param skssqz      申报期止
	 */
	@Override
	public List<RuleFetchDto> multipleGetFetch(List<RuleFetchDto> resultList, Long orgId, Date skssqq, Date skssqz) {
		String prePeriodSbbid = "";
		TaxResult<List<DynamicObject>> zzs = TaxcMainDataServiceHelper
				.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
		String deadline = "";
		int monthOfDate = DateUtils.getMonthOfDate(skssqq);
		int yearOfDate = DateUtils.getYearOfDate(skssqq);
		// 如果申报期起为一月则不用取后面的取数规则
		if (yearOfDate >= 2023 && !ObjectUtils.isEmpty(zzs) && !ObjectUtils.isEmpty(zzs.getData())) {

			DynamicObjectCollection categoryentryentity = zzs.getData().get(0)
					.getDynamicObjectCollection("categoryentryentity");
			if (!ObjectUtils.isEmpty(categoryentryentity)) {
				// Only the first category entry's deadline is used; with no entries deadline stays
				// "" and only the second branch can apply.
				deadline = zzs.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0)
						.getString("deadline");
			}
			// For example, "ajsb" with a month value of 4 copies rows 40 and 59; a value of 3
			// skips them. "aysb" copies them from a value of 2 onward.
			if (("ajsb".equalsIgnoreCase(deadline) && monthOfDate > 3)
					|| ("aysb".equalsIgnoreCase(deadline) && monthOfDate > 1)) {
				// 查询上期申报表id
				prePeriodSbbid = QueryPrePirodSbbidByOrgAndDate(orgId, skssqq);
				// 根据上期申报表以及行次查询金额
				Map<String, BigDecimal> resultMap = queryPrePirodSbbAmountByFormulakey(prePeriodSbbid, zzsewbxhs);
				setFetchAmount(resultList, resultMap, zzsformulakeys);
			}
			// Independent of the deadline, so when both branches apply the previous return id is
			// queried twice and each branch overwrites only its own keys.
			if (monthOfDate > 1) {
				// 查询上期申报表id
				prePeriodSbbid = QueryPrePirodSbbidByOrgAndDate(orgId, skssqq);
				// 根据上期申报表以及行次查询金额
				Map<String, BigDecimal> resultMap = queryPrePirodSbbAmountByFormulakey(prePeriodSbbid, ewbxhs);
				setFetchAmount(resultList, resultMap, formulakeys);
			}
		}
		return resultList;
	}

	/**
	 * 查询上期申报表id
	 * 
	 * @param orgId  组织id
	 * @param skssqq 申报期起
	 */
	public static String QueryPrePirodSbbidByOrgAndDate(Long orgId, Date skssqq) {
		// Looks back exactly one month, so the previous return must have a skssqq equal to that
		// shifted date, and its type must contain "zdsy".
		skssqq = DateUtils.addMonth(skssqq, -1);
		QFilter orgf = new QFilter("org", "=", orgId);
		QFilter skssqqf = new QFilter("skssqq", "=", skssqq);
		QFilter templatetypef = new QFilter("type", "like", "%zdsy%");
		DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_nsrxx", "id",
				new QFilter[] { orgf, skssqqf, templatetypef });
		if (!ObjectUtils.isEmpty(dyo)) {
			return dyo.getString("id");
		}
		// An empty id makes the amount query match no rows, and setFetchAmount then writes 0.00.
		return "";
	}

	/**
	 * 根据上期申报表以及行次查询上期申报表金额
	 * 
	 * @param sbbid       申报表id
	 * @param ewbxhs      申报表行次
	 */
	public static Map<String, BigDecimal> queryPrePirodSbbAmountByFormulakey(String sbbid, List<String> ewbxhs) {
		Map<String, BigDecimal> resultMap = new HashMap<>();
		QFilter idf = new QFilter("sbbid", "=", sbbid);
		QFilter ewbxhf = new QFilter("ewblxh", "in", ewbxhs);
		DynamicObjectCollection result = QueryServiceHelper.query("tcvvt_tax", "ewblxh,bnbq",
				new QFilter[] { idf, ewbxhf });
		if (!ObjectUtils.isEmpty(result)) {
			for (DynamicObject dyo : result) {
				String ewbxh = dyo.getString("ewblxh");
				// A null bnbq is stored as 0.00, so every row found yields a non-null amount.
				BigDecimal amount = dyo.getBigDecimal("bnbq") == null ? new BigDecimal("0.00")
						: dyo.getBigDecimal("bnbq");
				resultMap.put(lelation.get(ewbxh), amount);
			}
		}
		return resultMap;
	}

	/**
	 * 赋值系统取数
	 * 
	 * @param resultList 规则结果集合
	 * @param resultMap  公式key-金额
	 * @param formulakeys   需要重新取数的公式key集合
	 */
	public static void setFetchAmount(List<RuleFetchDto> resultList, Map<String, BigDecimal> resultMap,
			List<String> formulakeys) {
		for (RuleFetchDto fetchDto : resultList) {
			String formulakey = fetchDto.getFormulakey();
			if (formulakeys.contains(formulakey)) {
				// Keys in the list but not in the map get 0.00 rather than keeping their old
				// value; reporting and fetch amounts are always set to the same figure.
				fetchDto.setReportingAmount(resultMap.get(formulakey) == null ? new BigDecimal("0.00") : resultMap.get(formulakey));
				fetchDto.setFetchamount(resultMap.get(formulakey) == null ? new BigDecimal("0.00") : resultMap.get(formulakey));
			}
		}
	}

	/**
	 * 获取取数调整金额
	 *
	 * @param orgid  组织ID
	 * @param skssqq 申报期起
	 * @param skssqz 申报期止
	 *
	 */
	public static DynamicObject[] getFetchAdjust(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter startFilter = new QFilter("skssqq", "=", skssqq);
		QFilter endFilter = new QFilter("skssqz", "=", skssqz);
		QFilter[] filters = { orgFilter, startFilter, endFilter };
		DynamicObject[] adjusts = BusinessDataServiceHelper.load("tcvvt_fetch_adjust",
				"cellid,adjustamount,serialno", filters);
		// A null load result becomes an empty array so callers can iterate without a null check.
		if (adjusts == null) {
			return new DynamicObject[0];
		}
		return adjusts;
	}

}
