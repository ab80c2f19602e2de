/*
 * Answers declaration-time questions for one organization and period. These are the
 * zero-declaration flag, whether the period's declaration header came from an import, the template
 * type and message data, and whether the tax main record is complete. Ids and periods arrive as
 * strings and go through Long.valueOf and DateUtils.stringToDate, so a non-numeric id throws
 * NumberFormatException. getTcvvtMessage and queryNsrxx first resolve the period's template. They
 * pass on its type number, or null when no template is found.
 */
package kd.taxc.tcvvt.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.tcvvt.business.finance.TcvvtDeclareDataBusinessImpl;
import kd.taxc.tcvvt.common.constant.TcvvtEntityConstant;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

/**
 * 财务报表申报公共查询
 */
public class MainReportUtil {

    /**
     * 核定零申报组织：仅当组织的税务主体信息 tctb_tax_main 标记 zerodeclare 时为真
     */
    public static boolean isZeroDeclareOrg(String orgId) {
        Long id = Long.valueOf(orgId);
        // The map values are typed Object, so Boolean.TRUE.equals reads them; any other value
        // counts as false.
        return Boolean.TRUE.equals(queryZeroDeclareOrgs(Collections.singletonList(id)).get(id));
    }

    /**
     * 零申报标记不分期间，同 isZeroDeclareOrg(orgId)
     */
    public static boolean isZeroDeclareOrg(String orgId, Date skssqq, Date skssqz) {
        // The period arguments are not used.
        return isZeroDeclareOrg(orgId);
    }

    /**
     * 每个组织 id 对应 Boolean：true 为核定零申报
     */
    public static Map<Long, Object> queryZeroDeclareOrgs(List<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(orgIds.size());
        // Every requested id starts as false, so ids with no flagged tax main row still appear in
        // the map. Duplicate ids collapse into one key.
        orgIds.forEach(id -> result.put(id, Boolean.FALSE));
        // Only flagged rows are read, and each one sets its organization to true.
        QFilter filter = new QFilter("orgid", "in", orgIds).and(new QFilter("zerodeclare", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query(TcvvtEntityConstant.TCTB_TAX_MAIN, "orgid.id", new QFilter[]{filter})) {
            result.put(row.getLong("orgid.id"), Boolean.TRUE);
        }
        return result;
    }

    /**
     * 所属期申报表为导入数据（datatype = 2）
     */
    public static boolean isImport(String orgId, String skssqq, String skssqz) {
        DynamicObject nsrxx = queryNsrxx(orgId, skssqq, skssqz);
        // When the period has no declaration header, the result is false.
        return nsrxx != null && "2".equals(nsrxx.getString("datatype"));
    }

    public static DynamicObject getTcvvtMessage(String orgId, String skssqq, String skssqz) {
        DynamicObject template = getTemplateType(orgId, skssqq, skssqz);
        // A missing template passes a null type number and a null template id to the message
        // query.
        return TcvvtDeclareDataBusinessImpl.queryMessageObjByOrgAndDate(Long.valueOf(orgId), DateUtils.stringToDate(skssqq),
                DateUtils.stringToDate(skssqz), template == null ? null : template.getString("type.number"),
                template == null ? null : template.getString("id"));
    }

    public static DynamicObject getTemplateType(String orgId, String skssqq, String skssqz) {
        return TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
    }

    public static Long generateSBBId(String entity) {
        return DeclareServiceHelper.generateSBBId(entity);
    }

    /**
     * 所属期适用模板类型的申报表表头
     */
    public static DynamicObject queryNsrxx(String orgId, String skssqq, String skssqz) {
        DynamicObject template = getTemplateType(orgId, skssqq, skssqz);
        return YbnsrService.queryYbnsr(orgId, template == null ? null : template.getString("type.number"), skssqq, skssqz, null);
    }

    /**
     * 税务主体信息缺会计准则或注册地址时抛出 allRequiredField
     */
    public static void allRequiredFieldValidator(String orgId) {
        DynamicObject taxMain = QueryServiceHelper.queryOne(TcvvtEntityConstant.TCTB_TAX_MAIN, "accountingstandards,registeraddress",
                new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))});
        // A missing tax main row counts as incomplete, as does a zero id in either reference
        // field.
        if (taxMain == null || taxMain.getLong("accountingstandards") == 0L || taxMain.getLong("registeraddress") == 0L) {
            throw new KDBizException(new ErrorCode("allRequiredField", ResManager.loadKDString(
                    "税务主体信息的会计准则、注册地址为必填项，请先完善税务主体信息。", "MainReportUtil_0", "taxc-tcvvt", new Object[0])));
        }
    }
}
