/*
 * Supplies the two DeclareBusiness hooks for the monthly group report and inherits the rest of the
 * fetch flow from DeclareBusinessImpl.
 */
package kd.taxc.tcvvt.business.monthly;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

/**
 * 千户集团月报（qhjtydbs）取数
 */
public class MounthlyDeclareBusinessImpl extends DeclareBusinessImpl {

    /**
     * 模板标识：申报类型对应的模板编码，无模板时为空
     */
    @Override
    public String gettemplatenum(Long orgId, Date skssqq, Date skssqz, String templatetype) {
        // Finds the template by type number alone; the organization and period arguments are not
        // used.
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "number",
                new QFilter[]{new QFilter("type.number", "=", templatetype)});
        // When no template matches, the result is an empty string, not null.
        return template == null ? "" : template.getString("number");
    }

    /**
     * 千户集团月报无上期结转，取数结果原样返回
     */
    @Override
    public List<RuleFetchDto> multipleGetFetch(List<RuleFetchDto> resultList, Long orgId, Date skssqq, Date skssqz) {
        return resultList;
    }
}
