package kd.taxc.tcvvt.business.api.common;

import java.util.Date;
import java.util.List;

import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

/**
 * 申报取数服务
 */
public interface DeclareBusiness {

    /**
     * 查询模板标识
     */
    String gettemplatenum(Long orgId, Date skssqq, Date skssqz, String templatetype);

    /**
     * 系统取数（取数结果的补充处理）
     */
    List<RuleFetchDto> multipleGetFetch(List<RuleFetchDto> resultList, Long orgId, Date skssqq, Date skssqz);
}
