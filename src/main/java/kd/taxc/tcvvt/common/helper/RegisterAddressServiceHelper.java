/*
 * Static wrappers around the remote RegisterAddressService of the tctb app that look up
 * declaration deadlines. Each one passes its arguments in order as the call's parameter array and
 * casts the reply to a Date or a list of maps; no state is shared.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class RegisterAddressServiceHelper {

	/**
	 * 获取月申报截至日期
	 */
	public static Date findZZSMonthApplyEndDate(Object orgid) {
		return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
				"findZZSMonthApplyEndDate", new Object[] { orgid });
	}

	/**
	 * 关键字获取申报截至日期
	 */
	public static List<Map<String, Object>> findOrgApplyTypeTaxTypeEndDate(Object orgid, String taxType,
			Date date) {
		// Returns the raw list of maps from the service without converting it.
		return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb",
				"RegisterAddressService", "findOrgApplyTypeTaxTypeEndDate",
				new Object[] { orgid, taxType, date });
	}

	/***
	 * 关键字获取申报截至日期
	 */
	public static Date findOrgApplyTypeTaxTypeWithQueryDateEndDate(Object orgid, String applyType, String taxType,
			Date date) {
		return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
				"findOrgApplyTypeTaxTypeWithQueryDateEndDate", new Object[] { orgid, applyType, taxType, date });
	}

	/**
	 * 关键字获取申报截至日期，最后一个参数为行政区划
	 */
	public static Date getTaxCalenderDate(Object orgid, String applyType, String taxType, Date date,
			Long admindivision) {
		// The administrative division id is sent as the fifth argument after the query date.
		return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
				"getTaxCalenderDate", new Object[] { orgid, applyType, taxType, date, admindivision });
	}

	/***
	 * 关键字获取申报截至日期
	 */
	public static Date findOrgApplyTypeTaxTypeEndDate(Object orgid, String applyType, String taxType) {
		// This three-argument overload calls the remote operation findOrgApplyTypeTaxTypeExpDate
		// and sends no query date.
		return (Date) DispatchServiceHelper.invokeBizService("taxc", "tctb", "RegisterAddressService",
				"findOrgApplyTypeTaxTypeExpDate", new Object[] { orgid, applyType, taxType });
	}
}
