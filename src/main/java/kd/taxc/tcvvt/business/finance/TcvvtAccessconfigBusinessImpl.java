/*
 * Runs a plain query on tcvvt_accessconfig with the caller's filters and returns flat rows, not
 * loaded objects.
 */
package kd.taxc.tcvvt.business.finance;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数规则（tcvvt_accessconfig）查询
 */
public class TcvvtAccessconfigBusinessImpl {

    /** 按条件查询取数规则：id、组织、取数项目、申报类型 */
    public static DynamicObjectCollection queryAccessConfigByOrgAndProject(QFilter[] filters) {
        return QueryServiceHelper.query("tcvvt_accessconfig", "id,org.id,accessproject.id,declaretype", filters);
    }
}
