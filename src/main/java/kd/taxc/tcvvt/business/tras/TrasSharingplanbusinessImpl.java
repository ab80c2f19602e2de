/*
 * Holds one static query against tcvvt_tax_accessconfig, the entity that AbstractDeclareBusiness
 * uses for non-qhjt types.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 重点税源分配方案业务
 */
public class TrasSharingplanbusinessImpl {

    /** 按 id 查询重点税源取数规则：编码、取数项目名称、项目口径名称 */
    public static DynamicObjectCollection getAccessconfigByIds(List<Long> ids) {
        // Ids that match no rule are simply absent from the result.
        return QueryServiceHelper.query("tcvvt_tax_accessconfig", "id,number,accessproject.name,projectcaliber.name",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
