/* Stand-in of the host platform (kd.bos): plain remote services of other apps, computing from the Store. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Answers the tctb, bdtaxr and isc remote calls registered in Services from the Store rows of
 * orgs, tax orgs, group plans and change records, instead of calling the other applications. Org
 * checks reply through answer, whose code is "true" when the org is rejected. Deadlines come from
 * fixed calendar arithmetic on the date or today. The isc services run nothing: each adds a line
 * to Services.asked and replies with success.
 */
public final class RemoteServices {
    private RemoteServices() {
    }

    static Map<String, Object> orgRow(DynamicObject org) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Conv.toLong(org.getPkValue()));
        m.put("number", org.getString("number"));
        m.put("name", org.getString("name"));
        m.put("parentid", Conv.toLong(org.get("parent")));
        m.put("longnumber", org.get("longnumber") == null ? org.getString("number") : org.getString("longnumber"));
        m.put("status", org.getString("status"));
        return m;
    }

    /** The tax org of an org (bastax_taxorg with that id or org), or null. */
    static DynamicObject taxOrg(Object orgId) {
        for (DynamicObject t : Store.rows("bastax_taxorg")) {
            if (Conv.eq(t.getPkValue(), orgId) || Conv.eq(t.get("org"), orgId)) {
                return t;
            }
        }
        return null;
    }

    static Map<String, Object> answer(boolean rejected, String failInfo) {
        Map<String, Object> m = new HashMap<>();
        m.put("code", String.valueOf(rejected));
        m.put("failInfo", rejected ? failInfo : null);
        return m;
    }

    static String orgName(Object orgId) {
        DynamicObject org = Store.get("bos_org", Conv.toLong(orgId));
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }

    /** tctb OrgService. */
    public static class OrgService {
        public List<Map<String, Object>> getOrgLists() {
            List<Map<String, Object>> list = new ArrayList<>();
            Store.rows("bos_org").forEach(o -> list.add(orgRow(o)));
            return list;
        }

        public List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : getOrgLists()) {
                boolean ok = true;
                for (Map.Entry<String, List<Object>> c : condition.entrySet()) {
                    ok &= c.getValue() == null || c.getValue().stream().anyMatch(v -> Conv.eq(row.get(c.getKey()), v));
                }
                if (ok) {
                    list.add(row);
                }
            }
            return list;
        }

        /** The head fields of the plan (tctb_org_group_latest) whose orgrow entry holds the org, JSON; "{}" when none. */
        public String getOrgDeclarePlan(Object orgid, Date startDate, Date endDate) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (DynamicObject plan : Store.rows("tctb_org_group_latest")) {
                if (plan.getDynamicObjectCollection("orgrow").stream().anyMatch(r -> Conv.eq(r.get("orgid"), orgid))) {
                    plan.values().forEach((k, v) -> m.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                    m.remove("orgrow");
                    break;
                }
            }
            return JSON.toJSONString(m);
        }

        /** The orgrow rows, JSON, of the plans (tctb_org_group_latest) with the share id, else holding the org; of the type when given. */
        public String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date start, Date end) {
            List<Map<String, Object>> rows = new ArrayList<>();
            QFilter plan = shareid == null || shareid.isEmpty() ? new QFilter("orgrow.orgid", "=", orgid) : new QFilter("id", "=", shareid);
            for (DynamicObject p : Query.find("tctb_org_group_latest", new QFilter[]{plan, type == null ? null : new QFilter("type", "=", type)}, null, 0)) {
                p.getDynamicObjectCollection("orgrow").forEach(r -> rows.add(new LinkedHashMap<>(r.values())));
            }
            return JSON.toJSONString(rows);
        }

        public String getOrgNameById(String orgid) {
            return orgName(orgid);
        }

        public String getOrgStatusById(String orgid) {
            DynamicObject t = taxOrg(orgid);
            return t == null ? null : t.getString("status");
        }

        public Long getDefaultViewSchemaInfoId() {
            return 1L;
        }

        public Long getLocalDefaultViewId() {
            return 1L;
        }

        /** The ids whose tax org does not have the given status. */
        public List<Long> mergeOrgIds(List<Long> idList, String status) {
            List<Long> ids = new ArrayList<>();
            for (Long id : idList) {
                DynamicObject t = taxOrg(id);
                if (t == null || !String.valueOf(status).equals(t.getString("status"))) {
                    ids.add(id);
                }
            }
            return ids;
        }

        /** The current user's permitted orgs as tree nodes (id, parentid, text), JSON. */
        public String getAllPermNodes(String appNumber, String entityId, String type) {
            HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    appNumber, entityId, null);
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (Map<String, Object> org : getOrgLists()) {
                if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains((Long) org.get("id"))) {
                    Map<String, Object> n = new LinkedHashMap<>();
                    n.put("id", String.valueOf(org.get("id")));
                    n.put("parentid", String.valueOf(org.get("parentid")));
                    n.put("text", org.get("name"));
                    nodes.add(n);
                }
            }
            return JSON.toJSONString(nodes);
        }

        /** The ids of the stored orgs the filter (JSON, or null: all) selects; one org view. */
        public List<Long> getAllOrgByView(Long orgViewSchemaId, String qFilterJson) {
            List<Long> ids = new ArrayList<>();
            orgs(qFilterJson).forEach(o -> ids.add(Conv.toLong(o.getPkValue())));
            return ids;
        }

        private static List<DynamicObject> orgs(String qFilterJson) {
            return Query.find("bos_org", new QFilter[]{SerializationUtils.fromJsonString(qFilterJson, QFilter.class)}, null, 0);
        }

        public String getAllOrgByViewId(Long orgViewSchemaId, String qFilterJson) {
            Map<String, Map<String, String>> map = new LinkedHashMap<>();
            for (DynamicObject o : orgs(qFilterJson)) {
                Map<String, Object> org = orgRow(o);
                Map<String, String> m = new LinkedHashMap<>();
                org.forEach((k, v) -> m.put(k, v == null ? null : String.valueOf(v)));
                map.put(String.valueOf(org.get("id")), m);
            }
            return JSON.toJSONString(map);
        }

        /** Rejects (code "true") an empty org. */
        public Map<String, Object> validationTaxOrgMustInput(Long orgId, String name, Object needErrorMsg) {
            return answer(orgId == null || orgId == 0L, String.format("请先选择“%s”。", name));
        }

        /** Enabled tax orgs (status 1) the filter (JSON, or null) selects, with the selected fields (references as ids). */
        public List<Map<String, Object>> queryEnableOrgs(String selectFields, String filterJson) {
            List<Map<String, Object>> list = new ArrayList<>();
            QFilter filter = SerializationUtils.fromJsonString(filterJson, QFilter.class);
            for (DynamicObject t : Query.find("bastax_taxorg", new QFilter[]{new QFilter("status", "=", "1"), filter}, null, 0)) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String f : selectFields.split(",")) {
                    Object v = t.get(f.trim());
                    m.put(f.trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                list.add(m);
            }
            return list;
        }
    }

    /** tctb OrgCheckService; code "true" means rejected. */
    public static class OrgCheckService {
        public Boolean checkRelation(Long accountOrg, Date startDate, Date endDate) {
            return taxOrg(accountOrg) != null;
        }

        public Map<String, Object> orgEnable(Object orgId, Object needErrorMsg) {
            DynamicObject t = taxOrg(orgId);
            return answer(t == null || !"1".equals(t.getString("status")),
                    String.format("组织“%s”不可用。", orgName(orgId)));
        }

        public Map<String, Object> isTaxPayerAuth(Object orgId, String entityName, Object needErrorMsg) {
            DynamicObject t = taxOrg(orgId);
            return answer(t == null || !Conv.toBool(t.get("istaxpayer")),
                    String.format("组织“%s”不是纳税主体。", orgName(orgId)));
        }

        /** Licence: always refused (true). */
        public Boolean licenseCheckByAppid(Object orgId, String appid) {
            return Boolean.TRUE;
        }

        public Map<String, Object> setDefaultOrg(Long orgid, List<Long> orgList) {
            Map<String, Object> m = new HashMap<>();
            Long id = orgList.contains(orgid) ? orgid : orgList.isEmpty() ? null : orgList.get(0);
            m.put("orgid", id);
            m.put("failInfo", id == null ? "当前没有可用的税务组织。" : null);
            return m;
        }
    }

    /** tctb RegisterAddressService: every deadline is the 15th of the month after the period (apply type month, season or year) of the date (or today) ends. */
    public static class RegisterAddressService {
        static Date deadline(Date date, String applyType) {
            Calendar c = Calendar.getInstance();
            c.setTime(date == null ? new Date() : date);
            int month = c.get(Calendar.MONTH);
            c.add(Calendar.MONTH, "season".equals(applyType) ? 3 - month % 3 : "year".equals(applyType) ? 12 - month : 1);
            c.set(Calendar.DAY_OF_MONTH, 15);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }

        public Date findZZSMonthApplyEndDate(Object orgid) {
            return deadline(null, "month");
        }

        public List<Map<String, Object>> findOrgApplyTypeTaxTypeEndDate(Object orgid, String taxType, Date date) {
            Map<String, Object> m = new HashMap<>();
            m.put("taxtype", taxType);
            m.put("enddate", deadline(date, "month"));
            return new ArrayList<>(Collections.singletonList(m));
        }

        public Date findOrgApplyTypeTaxTypeWithQueryDateEndDate(Object orgid, String applyType, String taxType, Date date) {
            return deadline(date, applyType);
        }

        public Date getTaxCalenderDate(Object orgid, String applyType, String taxType, Date date, Long admindivision) {
            return deadline(date, applyType);
        }

        public Date findOrgApplyTypeTaxTypeExpDate(Object orgid, String applyType, String taxType) {
            return deadline(null, applyType);
        }
    }

    /** tctb OrgChangeRecordService: the stored tctb_tax_change_record rows of the org (and tax type) changed in the date range. */
    public static class OrgChangeRecordService {
        public List<Map<String, Object>> getChangeRecord(Object orgid, String taxType, String startDate, String endDate) {
            List<Map<String, Object>> list = new ArrayList<>();
            QFilter[] filters = {new QFilter("org", "=", orgid), taxType == null ? null : new QFilter("taxtype", "=", taxType),
                new QFilter("changedate", ">=", startDate), new QFilter("changedate", "<=", endDate)};
            for (DynamicObject r : Query.find("tctb_tax_change_record", filters, null, 0)) {
                list.add(new HashMap<>(r.values()));
            }
            return list;
        }
    }

    /** bdtaxr TdmBalanceFilterService: the caller's filters (they already hold the period). */
    public static class TdmBalanceFilterService {
        public List<QFilter> buildBalanceNewFilter(Date start, Date end, List<QFilter> filters, String field, Object x) {
            return new ArrayList<>(filters);
        }
    }

    /** isc ISCDataCopyService: records what it was asked to run. */
    public static class IscDataCopyService {
        public Map<String, Object> execute(String number, Object params, Object x) {
            return record("ISCDataCopyService.execute", number, params);
        }
    }

    /** isc IscFlowService: records what it was asked to run. */
    public static class IscFlowService {
        public Map<String, Object> execute(String number, Object params) {
            return record("IscFlowService.execute", number, params);
        }

        public Map<String, Object> start(String number, Object params) {
            return record("IscFlowService.start", number, params);
        }
    }

    static Map<String, Object> record(String what, String number, Object params) {
        Services.asked().add(what + " " + number + " " + JSON.toJSONString(params));
        Map<String, Object> m = new HashMap<>();
        m.put("success", true);
        m.put("number", number);
        return m;
    }
}
