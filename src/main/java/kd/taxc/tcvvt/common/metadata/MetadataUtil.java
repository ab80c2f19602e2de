/*
 * Answers metadata questions for query building without inspecting entity fields. Both field-list
 * methods return "*" for any entity, and the organization function is decided from the entity
 * number prefix alone.
 */
package kd.taxc.tcvvt.common.metadata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.taxc.bdtaxr.common.constant.OrgFuncEnum;

/**
 * 元数据工具类
 */
public class MetadataUtil {

    /** 实体元数据；实体不存在时由平台抛出异常 */
    public static MainEntityType getEntityById(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** 全部表头字段，供 load/queryOne 使用（"*"：平台查询的全部字段） */
    public static String getAllFieldString(String entityNumber) {
        return "*";
    }

    /** 全部字段（含分录），供 loadSingle 使用 */
    public static String getAllFieldToQuery(String entityNumber) {
        return "*";
    }

    /**
     * 组织字段的业务职能编码。元数据未带职能，按推定：总账实体（gl_）的组织为核算组织，其余为 null
     */
    public static String getOrgFun(String entityNumber, String entityKey, String orgField) {
        // Any number starting with gl_ gives the ACCOUNT function number. A null number, or any
        // other prefix, gives null.
        return entityNumber != null && entityNumber.startsWith("gl_") ? OrgFuncEnum.ACCOUNT.getNumber() : null;
    }
}
