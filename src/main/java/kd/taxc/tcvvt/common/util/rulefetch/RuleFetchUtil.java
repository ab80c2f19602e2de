/*
 * Reads a custom data-source record and reports which fields it uses for entity, sub-entity,
 * organisation, date, year and month, so callers can build queries from them. getTableFields loads
 * the record, resolves the entity's metadata, then walks the field entries and writes each flagged
 * field path into one map. Returns an empty map when the metadata cannot be resolved.
 */
package kd.taxc.tcvvt.common.util.rulefetch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @doc 取数配置工具类
 */
public class RuleFetchUtil {

    private static Log logger = LogFactory.getLog(RuleFetchUtil.class);

    /**
     * 业务实体编码
     */
    public static final String KEY_ENTITY = "entity";

    /**
     * 业务子实体编码
     */
    public static final String KEY_SUBENTITY = "subEntity";

    /**
     * 组织
     */
    public static final String KEY_ORG = "orgstate";

    /**
     * 日期
     */
    public static final String KEY_DATE = "datastate";

    /**
     * 年度
     */
    public static final String KEY_YEAR = "yearstate";

    /**
     * 月份
     */
    public static final String KEY_MONTH = "monthstate";

    /**
     * 取数配置获取字段信息
     * 
     * @param tableid
     * @return map key为 entity、subEntity、orgstate、datastate、yearstate、monthstate 其中 orgstate
     *         datastate yearstate monthstate 四个标准可能存在为空的情况，收使用者自行判空处理
     */
    public static Map<String, String> getTableFields(Long tableid) {
        // Loaded through the cache by primary key from the tctb_custom_datasource entity.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(tableid, "tctb_custom_datasource");
        Map<String, String> result = new HashMap<>();

        String entityname = dataSource.getString("entityname");
        MainEntityType mainEntityType;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityname);
        } catch (Exception e) {
            // On failure the map is returned empty, without even the entity and sub-entity keys,
            // so callers must handle an empty result.
            logger.error("元数据获取异常：" + entityname, e);
            return result;
        }

        result.put(KEY_ENTITY, dataSource.getString("entityname"));
        result.put(KEY_SUBENTITY, dataSource.getString("subname"));
        for (DynamicObject fieldRow : dataSource.getDynamicObjectCollection("entryentity")) {
            String fieldname = fieldRow.getString("fieldname");
            String fieldsubname = fieldRow.getString("fieldsubname");
            // 是否是子单据体下的属性
            IDataEntityProperty dataEntityProperty = mainEntityType.findProperty(fieldsubname);

            // The name stays bare when the sub name equals the entity name or names no property of
            // the entity; otherwise it is qualified, e.g. sub name "entry1" and field "amount"
            // give "entry1.amount".
            if (StringUtil.equalsIgnoreCase(entityname, fieldsubname) || ObjectUtils.isEmpty(dataEntityProperty)) {
            } else {
                fieldname = fieldsubname + "." + fieldname;
            }

            // The chain is ordered org, date, year, month, so a row flagged for several roles
            // counts only for the first. A later row with the same flag overwrites an earlier one,
            // and keys with no flagged row stay absent.
            if (fieldRow.getBoolean(KEY_ORG)) {
                result.put(KEY_ORG, fieldname);
            } else if (fieldRow.getBoolean(KEY_DATE)) {
                result.put(KEY_DATE, fieldname);
            } else if (fieldRow.getBoolean(KEY_YEAR)) {
                result.put(KEY_YEAR, fieldname);
            } else if (fieldRow.getBoolean(KEY_MONTH)) {
                result.put(KEY_MONTH, fieldname);
            }
        }

        return result;
    }

}
