/*
 * Contract for storing and reading a declare step's status, keyed by organization and by tax
 * period start and end, with the period passed as strings.
 */
package kd.taxc.tcvvt.common.util.step;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 申报步骤状态服务
 */
public interface IStatusService {

    void updateStatus(String orgId, String skssqq, String skssqz, String status);

    DynamicObject queryOne(String orgId, String skssqq, String skssqz);

    /**
     * 组织与所属期条件，返回可追加的列表
     */
    List<QFilter> buildQFilters(String orgId, String skssqq, String skssqz);
}
