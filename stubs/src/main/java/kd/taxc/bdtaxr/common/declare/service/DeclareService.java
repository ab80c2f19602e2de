/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the declaration data service (the cells of a declaration, kept in the in-memory store). */
package kd.taxc.bdtaxr.common.declare.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Conv;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public class DeclareService {
    /** One row per cell: sbbid (declaration id), cellkey (entity#row#field), value. */
    private static final String CELL_ENTITY = "bdtaxr_declare_data";
    private static final String HEAD = "tcvat_nsrxx";
    private static final String BUREAU = "tcvvt_finance_bureau_data";
    private static final Log logger = LogFactory.getLog(DeclareService.class);

    /** Remote "queryData": the cells of the requested declaration as DeclareResponseModel JSON. */
    public String queryData(String requestJson) {
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(cellsOf(SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class)));
        return SerializationUtils.toJsonString(response);
    }

    /** Remote "resetBySbbid": drops the stored cells of the requested declaration. */
    public String resetBySbbid(String requestJson) {
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        if (request.getId() != null) {
            deleteCells(Collections.singleton(request.getId()));
        }
        return null;
    }

    /** Risk-check items are not kept by this stand-in; only logged. */
    public void deleteRiskItem(Set<Object> sbbIds) {
        logger.info("deleteRiskItem: no risk items kept for {}", sbbIds);
    }

    /**
     * The stored cells of the request's declaration; for a new one (or a refresh) the cells of its business map over them;
     * with isInit "1", the cells of the stored bureau data named by middlesbbid (tcvvt_finance_bureau_data.declaredata) over all.
     */
    public static Map<String, String> cellsOf(DeclareRequestModel request) {
        Map<String, String> cells = request.getId() == null ? new TreeMap<>() : queryCells(request.getId());
        if ((cells.isEmpty() || request.isRefresh()) && request.getBusinessMap() != null) {
            for (Map.Entry<String, String> e : request.getBusinessMap().entrySet()) {
                if (isCellKey(e.getKey())) {
                    cells.put(e.getKey(), e.getValue());
                }
            }
        }
        Map<String, String> business = request.getBusinessMap();
        DynamicObject bureau = business == null || !"1".equals(business.get("isInit")) ? null : Store.get(BUREAU, business.get("middlesbbid"));
        if (bureau != null) {
            ((Map<?, ?>) SerializationUtils.fromJsonString(bureau.getString("declaredata"), Map.class))
                    .forEach((k, v) -> cells.put(String.valueOf(k), String.valueOf(v)));
        }
        return cells;
    }

    /** A cell key has the form entity#row#field. */
    private static boolean isCellKey(String key) {
        return key != null && key.split("#", -1).length == 3;
    }

    public static Map<String, String> queryCells(Object sbbid) {
        Map<String, String> cells = new TreeMap<>();
        for (DynamicObject row : Query.find(CELL_ENTITY, new QFilter[]{new QFilter("sbbid", "=", sbbid)}, null, 0)) {
            cells.put(row.getString("cellkey"), row.getString("value"));
        }
        return cells;
    }

    /** The declaration heads (tcvat_nsrxx) of the org, template type and period. */
    public static List<DynamicObject> heads(Long orgId, String type, Date skssqq, Date skssqz) {
        List<DynamicObject> heads = new ArrayList<>();
        for (DynamicObject head : new ArrayList<>(Store.rows(HEAD))) {
            if (Conv.eq(head.getLong("org.id"), orgId) && Conv.eq(head.getString("type"), type)
                    && Conv.eq(head.getDate("skssqq"), skssqq) && Conv.eq(head.getDate("skssqz"), skssqz)) {
                heads.add(head);
            }
        }
        return heads;
    }

    /** Saves the head and replaces its cells; a cell of another entity also goes to that entity's row (sbbid, ewblxh = row), a cell of the head's entity onto the head. */
    public static void saveCells(DynamicObject head, Map<String, String> cells) {
        if (Conv.toLong(head.getPkValue()) == 0L) {
            head.set("id", Store.newId());
        }
        long sbbid = Conv.toLong(head.getPkValue());
        deleteCells(Collections.singleton(sbbid));
        Map<String, DynamicObject> rows = new HashMap<>();
        for (Map.Entry<String, String> e : cells.entrySet()) {
            if (!isCellKey(e.getKey())) {
                continue;
            }
            DynamicObject cell = newObject(CELL_ENTITY);
            cell.set("sbbid", sbbid);
            cell.set("cellkey", e.getKey());
            cell.set("value", e.getValue());
            Store.save(cell);
            String[] k = e.getKey().split("#", -1);
            DynamicObject row = head.getDataEntityType().getName().equalsIgnoreCase(k[0]) ? head
                    : rows.computeIfAbsent(k[0] + "#" + k[1], x -> newRow(k[0], k[1], sbbid));
            row.set(k[2], e.getValue());
        }
        rows.values().forEach(Store::save);
        Store.save(head);
    }

    /** Deletes the cells of the declarations and the entity rows written from them. */
    public static void deleteCells(Collection<?> sbbids) {
        QFilter[] bySbbid = {new QFilter("sbbid", "in", sbbids)};
        List<Object> ids = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        for (DynamicObject row : Query.find(CELL_ENTITY, bySbbid, null, 0)) {
            ids.add(row.getPkValue());
            entities.add(row.getString("cellkey").split("#")[0]);
        }
        Store.delete(CELL_ENTITY, ids);
        entities.remove(HEAD);
        for (String entity : entities) {
            DeleteServiceHelper.delete(entity, bySbbid);
        }
    }

    private static DynamicObject newRow(String entity, String ewblxh, long sbbid) {
        DynamicObject row = newObject(entity);
        row.set("sbbid", sbbid);
        row.set("ewblxh", ewblxh);
        return row;
    }

    private static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
