/*
 * Finds the most recently modified record in the TCVAT_NSRXX entity for an org whose type is one
 * of two codes and whose skssqq falls in a November-to-October window around a given date. The
 * lookup builds its date condition through getDateRangeQfilterByDate. A separate method looks up a
 * template id by its number; both queries go through QueryServiceHelper.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.constant.TcvvtEntityConstant;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 查询最近的变更纳税人信息的id
 *
 *
 */
public class TrasQueryRecentlyDeclareChangeBusinessImpl {


    /**
     * 获取最新的纳税人信息变更id
     *
     * @param orgid
     * @param skssqq
     * @return
     */
    public static String getResentlyDeclareChangeIdByOrgIdAndDate(Long orgid, Date skssqq) {
        //纳税人信息变更单据id
        String id = "";
        QFilter orgFilter = new QFilter("org", "=", orgid);
        // The two type codes are OR-ed into one filter, so a record of either type matches.
        QFilter typeFilter = new QFilter("type", "=", "zdsybs_yd").or(new QFilter("type", "=", "zdsybs_jd"));
        QFilter dateFilter = getDateRangeQfilterByDate(skssqq);
        // Sorting by modifytime descending with a limit of 1 reads only the latest modified match.
        DynamicObjectCollection result = QueryServiceHelper.query(TcvvtEntityConstant.TCVAT_NSRXX, "id", new QFilter[]{orgFilter, typeFilter, dateFilter}, "modifytime desc", 1);
        // With no match the string "0" is returned instead of the empty initial value.
        if (!ObjectUtils.isEmpty(result)) {
            id = result.get(0).getString("id");
        } else {
            //没找到的话默认返回0
            id = "0";
        }

        return id;
    }

    public static QFilter getDateRangeQfilterByDate(Date skssqq) {
        QFilter filter;
        int monthOfDate = DateUtils.getMonthOfDate(skssqq);
        int year = DateUtils.getYearOfDate(skssqq);
        // Calendar months are zero-based, so set(..., 10, 1) means November and set(..., 9, 1)
        // means October, matching the suffixes passed to getFreeDateByYear. Example: for a date in
        // year Y whose month value is at most 10, the start calendar is set in November of Y-1 and
        // the end in October of Y; a larger month value shifts them to November of Y and October
        // of Y+1.
        if (monthOfDate <= 10) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            start.set(year - 1, 10, 1);
            Date startDate = DateUtils.getFreeDateByYear(start.getTime(), "-11-01 00:00:00");
            end.set(year, 9, 1);
            Date endDate = DateUtils.getFreeDateByYear(end.getTime(), "-10-01 00:00:00");
            // Both bounds are inclusive, so a skssqq equal to either boundary date matches.
            filter = new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqq", "<=", endDate));
        } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            start.set(year, 10, 1);
            Date startDate = DateUtils.getFreeDateByYear(start.getTime(), "-11-01 00:00:00");
            end.set(year + 1, 9, 1);
            Date endDate = DateUtils.getFreeDateByYear(end.getTime(), "-10-01 00:00:00");
            filter = new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqq", "<=", endDate));
        }
        return filter;
    }

    /**
     * 根据模板编码获取模板id
     *
     * @param templatenum
     * @return
     */

    public static String gettemplateidBynumber(String templatenum) {
        String templateid = null;

        QFilter qFilter = new QFilter("number", "=", templatenum);
        // Reads one record of the template entity by number; when none is found the method returns
        // null.
        DynamicObject result = QueryServiceHelper.queryOne("bdtaxr_template_main", "id", new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(result)) {
            templateid = result.getString("id");
        }
        return templateid;
    }
}
