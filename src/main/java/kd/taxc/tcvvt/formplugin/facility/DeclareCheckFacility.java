/*
 * Validation helpers for financial report declaration. checkOrgAndDate throws KDBizException for
 * an unusable org, for a period that does not fit the report type, or for one that overlaps
 * existing reports. setErrorMsgListWhenNSRXXOpt adds at most one message when a header's status
 * forbids an operation. Report types and period types are translated through two parallel arrays.
 */
package kd.taxc.tcvvt.formplugin.facility;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.taxc.tcvvt.business.finance.TcvvtDeclareDataBusinessImpl;
import kd.taxc.tcvvt.common.helper.OrgCheckServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;

/**
 * 财务报表申报校验
 */
public class DeclareCheckFacility {

    /**
     * Entries at the same index correspond, so this array and REPORT_TYPES must keep the same
     * length and order.
     */
    private static final String[] TAX_LIMITS = {"month", "season", "year"};
    private static final String[] REPORT_TYPES = {"aysb", "ajsb", "ansb"};

    /**
     * 校验组织与所属期，不通过时抛出带提示的 KDBizException
     */
    public static void checkOrgAndDate(Object param, String orgId, Long taxauthority, String reportType, Date startDate, Date endDate, IFormView view) {
        // The checks run in this order and the first failure throws, so only one message ever
        // reaches the user.
        if (OrgCheckServiceHelper.checkOrgAndEnable(view, orgId, false)) {
            throw new KDBizException(ResManager.loadKDString("当前组织不可用或无操作权限，请重新选择。", "DeclareCheckFacility_0", "taxc-tcvvt", new Object[0]));
        }
        // The report type is first turned into a period type; ajsb becomes season. An unknown
        // report type passes null to validDateRange.
        if (!DateUtils.validDateRange(convert(reportType, REPORT_TYPES, TAX_LIMITS), startDate, endDate)) {
            throw new KDBizException(ResManager.loadKDString("所选期间与申报类型不符，请选择完整的月度、季度或年度纳税期。", "DeclareCheckFacility_1", "taxc-tcvvt", new Object[0]));
        }
        if (TcvvtDeclareDataBusinessImpl.queryReportIntersection(orgId, reportType, startDate, endDate)) {
            throw new KDBizException(ResManager.loadKDString("所选期间与已有的按月或按季申报表重叠，请重新选择。", "DeclareCheckFacility_2", "taxc-tcvvt", new Object[0]));
        }
    }

    /**
     * month/season/year 对应 aysb/ajsb/ansb
     */
    public static String getReportType(String taxlimit) {
        return convert(taxlimit, TAX_LIMITS, REPORT_TYPES);
    }

    /**
     * 提交仅限暂存，撤销提交与审核仅限已提交，反审核仅限已审核，已申报的均不可操作
     */
    public static void setErrorMsgListWhenNSRXXOpt(List<String> msgList, String operateKey, DynamicObject nsrxx) {
        // Declared reports refuse every operation key. The early return keeps the message list to
        // a single entry.
        if ("declared".equals(nsrxx.getString("declarestatus"))) {
            msgList.add(ResManager.loadKDString("报表已申报，不能执行该操作。", "DeclareCheckFacility_3", "taxc-tcvvt", new Object[0]));
            return;
        }
        String billstatus = nsrxx.getString("billstatus");
        // Each key checks only its own required status, and other keys add nothing. For example,
        // "audit" on a report with billstatus "A" adds the audit message.
        if ("submit".equals(operateKey) && !"A".equals(billstatus)) {
            msgList.add(ResManager.loadKDString("只有暂存状态的报表才能提交。", "DeclareCheckFacility_4", "taxc-tcvvt", new Object[0]));
        } else if ("cancel_submit".equals(operateKey) && !"B".equals(billstatus)) {
            msgList.add(ResManager.loadKDString("只有已提交状态的报表才能撤销提交。", "DeclareCheckFacility_5", "taxc-tcvvt", new Object[0]));
        } else if ("audit".equals(operateKey) && !"B".equals(billstatus)) {
            msgList.add(ResManager.loadKDString("只有已提交状态的报表才能审核。", "DeclareCheckFacility_6", "taxc-tcvvt", new Object[0]));
        } else if ("unaudit".equals(operateKey) && !"C".equals(billstatus)) {
            msgList.add(ResManager.loadKDString("只有已审核状态的报表才能反审核。", "DeclareCheckFacility_7", "taxc-tcvvt", new Object[0]));
        }
    }

    public static DynamicObject getTemplateType(String orgId, Date skssqq, Date skssqz) {
        return TcvvtTemplateUtils.getTemplateType(orgId, skssqq, skssqz);
    }

    /**
     * Finds value in from and returns the element at the same index of to. It returns null when
     * value is absent or null. For example, convert("season", TAX_LIMITS, REPORT_TYPES) gives
     * "ajsb".
     */
    private static String convert(String value, String[] from, String[] to) {
        for (int i = 0; i < from.length; i++) {
            if (from[i].equals(value)) {
                return to[i];
            }
        }
        return null;
    }
}
