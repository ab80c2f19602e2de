/*
 * Static queries for value-added tax declarations, messages, templates and check reports. Most
 * methods load or query one entity by primary key or by exact-match filters and return what the
 * platform gives back. queryReportIntersection decides whether a monthly or quarterly filing
 * overlaps existing tcvat_nsrxx records of the opposite period type. getSelectCheckReportIds
 * narrows a template's check reports to those named by the org's submission forms. getSheetName
 * turns a selection into a name of the form "unselected-selected". The only shared state is the
 * two period field-name constants.
 */
package kd.taxc.tcvvt.business.finance;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.tcvvt.common.enums.CheckReportEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 申报查询
 */
public class TcvvtDeclareDataBusinessImpl {

    /**
     * Field names for the tax period start and end on tcvat_nsrxx, used by both branches of
     * queryReportIntersection.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";


    public static DynamicObject queryDeclareObjBySbbid(Long sbbid) {
        return BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
    }

    /**
     * All five conditions must hold together; the start and end dates are compared for equality,
     * not for containment.
     */
    public static DynamicObject queryMessageObjByOrgAndDate(Long orgId, Date skssqq, Date skssqz, String nsrtype, String templateid) {

        QFilter orgQ = new QFilter("orgid", "=", orgId);
        QFilter startFilter = new QFilter("startdate", "=", skssqq);
        QFilter endFilter = new QFilter("enddate", "=", skssqz);
        QFilter nsrtypeQ = new QFilter("type", "=", nsrtype);
        QFilter templateidQ = new QFilter("templateid", "=", templateid);
        return BusinessDataServiceHelper.loadSingle("tcvvt_message", new QFilter[]{orgQ, startFilter, endFilter, nsrtypeQ, templateidQ});

    }

    public static DynamicObject queryTemplateNumberByTemplateId(String templateId) {

        // Long.parseLong throws NumberFormatException when templateId is null or not numeric.
        QFilter templateIdQ = new QFilter("id", "=", Long.parseLong(templateId));

        return QueryServiceHelper.queryOne("bdtaxr_template_main",
                "number", new QFilter[]{templateIdQ});
    }

    public static DynamicObjectCollection queryCheckReportByTemplateNumebr(String templateNumebr) {

        // The check report's type field holds a template number, which is the same link that
        // getSelectCheckReportIds and getSheetName use.
        QFilter templateNumebrQ = new QFilter("type", "=", templateNumebr);

        return QueryServiceHelper.query("tcvvt_check_report",
                "id, mainname", new QFilter[]{templateNumebrQ});
    }


    /**
     * Only reporttype values "aysb" and "ajsb" (case-insensitive) trigger a query; any other value
     * returns false. orgId must parse as a long.
     */
    public static Boolean queryReportIntersection(String orgId, String reporttype, Date startDate, Date endDate) {
        QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
        boolean exists = false;
        // 纳税主体类型为 FR0001、FR0002、FR0003、FR0004、FR0011
        QFilter typeFilter = new QFilter("type", "in", Lists.newArrayList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011"));
        if ("aysb".equalsIgnoreCase(reporttype)) {
            // A monthly filing clashes with a quarterly record whose period contains its start
            // date. For example, a quarter covering months one to three contains the start of
            // month two.
            QFilter taxLimitFilter = new QFilter("taxlimit", "=", "season");
            //按月申报时，存在所属期包含开始日期的按季数据
            QFilter skssqqzFilter = new QFilter(SKSSQQ, "<=", startDate).and(new QFilter(SKSSQZ, ">=", startDate));
            exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
        } else if ("ajsb".equalsIgnoreCase(reporttype)) {
            // A quarterly filing clashes with any monthly record that lies wholly inside it. For
            // example, a month-two record falls within a quarter covering months one to three.
            QFilter taxLimitFilter = new QFilter("taxlimit", "=", "month");
            //按季申报时，存在开始与结束日期均在当前期间内的按月数据
            QFilter skssqqzFilter = new QFilter(SKSSQQ, ">=", startDate).and(new QFilter(SKSSQZ, "<=", endDate));
            exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
        }
        return exists;
    }


    //根据申报信息获取附件
    public static DynamicObject queryAttachmentIdsBySbbid(Long sbbid) {
        // Loads the same whole tcvat_nsrxx record as queryDeclareObjBySbbid, and the caller reads
        // the attachment fields from it.
        return BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");

    }


    /**
     * Returns the template's check report ids, ordered by id, that the org's submission forms
     * select. When the org has no forms, it returns all of them, but only if there are at least
     * two.
     */
    public static List<Long> getSelectCheckReportIds(String orgId, DynamicObject template) {
        //可选的报表
        List<Long> ids = new ArrayList<>();
        // A missing template or template number falls back to an empty type, so only reports with
        // an empty type match.
        QFilter typeFilter = new QFilter("type", "=", ObjectUtils.isNotEmpty(template) && ObjectUtils.isNotEmpty(template.getString("number")) ? template.getString("number") : "");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_check_report", "id", new QFilter[]{typeFilter}, "id");
        DynamicObject cwbbCategoryInfo = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        // With no category info, submissionform stays "" and splitting it yields one empty token;
        // that token is filtered out, so control takes the else branch.
        String submissionform = "";
        if (!ObjectUtils.isEmpty(cwbbCategoryInfo)) {
            submissionform = cwbbCategoryInfo.getString("submissionform");
        }
        String[] formTokens = submissionform.split(",");
        List<String> nonEmptyFormTokens = Arrays.stream(formTokens).filter(o -> !ObjectUtils.isEmpty(o)).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(nonEmptyFormTokens)) {
            List<Long> allIds = dynamicObjects.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            List<Long> selectIds = new ArrayList<>();
            String[] split = submissionform.split(",");
            for (String s : split) {
                if (!ObjectUtils.isEmpty(s)) {
                    // Each token must be the exact name of a CheckReportEnum constant, since
                    // valueOf throws IllegalArgumentException otherwise. Tokens are not trimmed,
                    // so "A, B" fails on " B".
                    CheckReportEnum checkReportEnum = CheckReportEnum.valueOf(s);
                    if (!ObjectUtils.isEmpty(checkReportEnum)) {
                        selectIds.addAll(checkReportEnum.getReportIds());
                    }
                }
            }
            // Keeps the template's ids, in query order, that some form lists. For example,
            // template ids [10, 11, 12] and enum ids [11, 12, 99] give [11, 12].
            allIds.retainAll(selectIds);
            ids = allIds;
        } else {
            // A template with zero or one report leaves the list empty.
            if (dynamicObjects != null && dynamicObjects.size() >= 2) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    ids.add(dynamicObject.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * Builds the unselected reports' mainnames, comma-joined, then "-", then the selected reports'
     * mainnames. For example, unselected A and B with selected C gives "A,B-C".
     */
    public static String getSheetName(List<Long> selectedIds, DynamicObject template) {
        DynamicObject[] selectReports = BusinessDataServiceHelper.load(selectedIds.toArray(), MetadataServiceHelper.getDataEntityType("tcvvt_check_report"));
        QFilter numberf = new QFilter("type", "=", template.getString("number"));
        QFilter idf = new QFilter("id", "not in", selectedIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("tcvvt_check_report", "mainname", new QFilter[]{numberf, idf});
        // The query result is copied into an array so that the join loop below can index it and
        // detect the last element.
        DynamicObject[] tcvvtCheckReports = new DynamicObject[reports.size()];
        for (int i = 0; i < reports.size(); i++) {
            tcvvtCheckReports[i] = reports.get(i);
        }
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < tcvvtCheckReports.length; i++) {
            name.append(tcvvtCheckReports[i].getString("mainname"));
            if (i != tcvvtCheckReports.length - 1) {
                name.append(",");
            }
        }
        // The hyphen is always appended, so an empty side still leaves it, as in "-C" or "A,B-".
        name.append("-");
        for (int i = 0; i < selectReports.length; i++) {
            name.append(selectReports[i].getString("mainname"));
            if (i != selectReports.length - 1) {
                name.append(",");
            }
        }
        return name.toString();
    }
}
