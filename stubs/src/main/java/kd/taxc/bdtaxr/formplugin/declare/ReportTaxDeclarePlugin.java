/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the plug-in of the declaration report page bdtaxr_declare (cells in the page cache, save, cell click). */
package kd.taxc.bdtaxr.formplugin.declare;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Conv;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;

/** Page cache: declareRequest, declareData (data: entity#row#field → value; with ParentCache "true" the cells also go to the parent's showData), updata_cellid (pending edits, "_" for "#"), changeDataParams, htmlTemplate, sheetid, sheetname. */
public class ReportTaxDeclarePlugin extends AbstractFormPlugin {
    private static final String HEAD = "tcvat_nsrxx";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DeclareRequestModel request = params.get("declareRequestData") == null ? new DeclareRequestModel()
                : SerializationUtils.fromJsonString((String) params.get("declareRequestData"), DeclareRequestModel.class);
        DeclareResponseModel response = params.get("declareData") == null ? null
                : SerializationUtils.fromJsonString((String) params.get("declareData"), DeclareResponseModel.class);
        if (response == null || response.getData() == null) {
            response = new DeclareResponseModel();
            response.setData(DeclareService.cellsOf(request));
        }
        IPageCache cache = getPageCache();
        cache.put("declareRequest", SerializationUtils.toJsonString(request));
        cache.put("declareData", SerializationUtils.toJsonString(response));
        if (parentCache() != null) {
            parentCache().put("showData", SerializationUtils.toJsonString(response.getData()));
        }
        for (String key : new String[]{"sheetid", "sheetname"}) {
            if (params.get(key) != null) {
                cache.put(key, params.get(key).toString());
            }
        }
        if (request.getTemplateNumber() != null) {
            cache.put("htmlTemplate", SerializationUtils.toJsonString(Collections.singletonMap("templateNumber", request.getTemplateNumber())));
        }
    }

    /** A user edit of one cell: kept as a pending change until saveClick, and shown in the parent's showData. */
    public void cellChange(String cellKey, String value) {
        Map<String, String> pending = readMap(getPageCache().get("updata_cellid"));
        pending.put(cellKey.replace("#", "_"), value);
        getPageCache().put("updata_cellid", SerializationUtils.toJsonString(pending));
        Map<String, String> change = new HashMap<>();
        change.put("cellKey", cellKey);
        change.put("value", value);
        getPageCache().put("changeDataParams", SerializationUtils.toJsonString(change));
        IPageCache parent = parentCache();
        if (parent != null) {
            Map<String, String> shown = readMap(parent.get("showData"));
            shown.put(cellKey(cellKey, shown), value);
            parent.put("showData", SerializationUtils.toJsonString(shown));
        }
    }

    /** A click on a cell opens the detail dialog registered (form metadata "celldialogs") for the template type; the root page's needRuleFeatch and updateCellMap are taken first. */
    public void cellClick(String cellId) {
        IFormView root = root();
        if (root != null) {
            for (String key : new String[]{"needRuleFeatch", "updateCellMap"}) {
                getPageCache().put(key, root.getPageCache().get(key));
            }
        }
        DeclareRequestModel request = readRequest(getPageCache());
        String type = request.getTemplateType();
        String dialog = dialogClass(type);
        if (dialog == null) {
            getView().showTipNotification(String.format("模板类型“%s”没有登记单元格明细窗口。", type));
            return;
        }
        Object operation = getView().getFormShowParameter().getCustomParams().get("operation");
        JSONObject params = new JSONObject();
        params.put("operation", operation != null ? operation.toString() : request.getOperation());
        String value = cells(getPageCache()).get(cellId);
        params.put("cellvalue", value == null ? "" : value);
        try {
            Object plugin = Class.forName(dialog).newInstance();
            plugin.getClass().getMethod("showDetailDialog", String.class, JSONObject.class, IFormView.class, IFormPlugin.class)
                    .invoke(plugin, cellId, params, getView(), this);
        } catch (ReflectiveOperationException ex) {
            throw new KDBizException("Cannot open the detail dialog " + dialog + ": " + ex);
        }
    }

    /** The detail dialog returned: its total (adjustsumamout) becomes the cell's new value; updateCellMap goes back to the root page. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("cell_click_popup".equals(e.getActionId()) && root() != null) {
            root().getPageCache().put("updateCellMap", getPageCache().get("updateCellMap"));
        }
        if ("cell_click_popup".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) e.getReturnData();
            if (data.get("cellid") != null && data.get("adjustsumamout") != null) {
                cellChange(data.get("cellid").toString(), data.get("adjustsumamout").toString());
            }
        }
    }

    /** Writes the head tcvat_nsrxx and its cells (bdtaxr_declare_data) from the page cache. */
    public BaseResult saveClick(IPageCache cache, DeclareRequestModel request) {
        DeclareRequestModel opened = readRequest(cache);
        Long id = request.getId() != null ? request.getId() : opened.getId();
        Long orgId = request.getOrgId() != null ? request.getOrgId() : opened.getOrgId();
        String skssqq = request.getSkssqq() != null ? request.getSkssqq() : opened.getSkssqq();
        String skssqz = request.getSkssqz() != null ? request.getSkssqz() : opened.getSkssqz();
        String type = request.getTemplateType() != null ? request.getTemplateType() : opened.getTemplateType();
        Long templateId = request.getTemplateId() != null ? request.getTemplateId() : opened.getTemplateId();
        String billNo = request.getBillNo() != null ? request.getBillNo() : opened.getBillNo();
        if (orgId == null || skssqq == null || skssqz == null) {
            return result(500, "申报请求缺少组织或所属期。");
        }
        DynamicObject head = id == null ? null : Store.get(HEAD, id);
        if (head == null) {
            List<DynamicObject> found = DeclareService.heads(orgId, type, Conv.toDate(skssqq), Conv.toDate(skssqz));
            head = found.isEmpty() ? null : found.get(0);
        }
        if (head == null) {
            head = new DynamicObject(EntityMetadataCache.getDataEntityType(HEAD));
            head.set("id", id == null ? Long.valueOf(0L) : id);
            head.set("billstatus", "A");
            head.set("createtime", new Date());
        }
        head.set("org", orgId);
        head.set("skssqq", Conv.toDate(skssqq));
        head.set("skssqz", Conv.toDate(skssqz));
        head.set("type", type);
        head.set("templateid", templateId);
        if (billNo != null && !billNo.isEmpty()) {
            head.set("billno", billNo);
        }
        head.set("modifier", RequestContext.get().getCurrUserId());
        head.set("modifytime", new Date());
        Map<String, String> cells = cells(cache);
        DeclareService.saveCells(head, cells);
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(cells);
        cache.put("declareData", SerializationUtils.toJsonString(response));
        cache.remove("updata_cellid");
        cache.remove("changeDataParams");
        opened.setId(Conv.toLong(head.getPkValue()));
        cache.put("declareRequest", SerializationUtils.toJsonString(opened));
        return result(200, "");
    }

    /** declareData, then the pending edits (updata_cellid), then the module's saved-cell values (updata_cellid_save). */
    private static Map<String, String> cells(IPageCache cache) {
        Map<String, String> cells = new TreeMap<>();
        DeclareResponseModel data = cache.get("declareData") == null ? null
                : SerializationUtils.fromJsonString(cache.get("declareData"), DeclareResponseModel.class);
        if (data != null && data.getData() != null) {
            cells.putAll(data.getData());
        }
        for (Map.Entry<String, String> e : readMap(cache.get("updata_cellid")).entrySet()) {
            cells.put(cellKey(e.getKey(), cells), e.getValue());
        }
        cells.putAll(readMap(cache.get("updata_cellid_save")));
        return cells;
    }

    /** entity_row_field (pending-edit form) back to entity#row#field. */
    private static String cellKey(String key, Map<String, String> cells) {
        if (key.contains("#")) {
            return key;
        }
        for (String k : cells.keySet()) {
            if (k.replace("#", "_").equals(key)) {
                return k;
            }
        }
        int field = key.lastIndexOf('_');
        int row = field > 0 ? key.lastIndexOf('_', field - 1) : -1;
        return row > 0 ? key.substring(0, row) + "#" + key.substring(row + 1, field) + "#" + key.substring(field + 1) : key;
    }

    private static Map<String, String> readMap(String json) {
        Map<String, String> map = new HashMap<>();
        Map<?, ?> raw = json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, Map.class);
        if (raw != null) {
            raw.forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return map;
    }

    /** The parent's page cache when ParentCache is "true", else null. */
    private IPageCache parentCache() {
        return "true".equals(String.valueOf(getView().getFormShowParameter().getCustomParams().get("ParentCache")))
                && getView().getParentView() != null ? getView().getParentView().getPageCache() : null;
    }

    /** The page named by rootPageId, which keeps needRuleFeatch and updateCellMap; null for a page that passes ParentCache "true" (the report pages keep them here). */
    private IFormView root() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object id = params.get("rootPageId");
        return id == null || "true".equals(String.valueOf(params.get("ParentCache"))) ? null : getView().getView(id.toString());
    }

    private static DeclareRequestModel readRequest(IPageCache cache) {
        String json = cache.get("declareRequest");
        return json == null ? new DeclareRequestModel() : SerializationUtils.fromJsonString(json, DeclareRequestModel.class);
    }

    private static String dialogClass(String type) {
        Map<String, Object> form = Meta.form("bdtaxr_declare");
        Map<?, ?> dialogs = form == null ? null : (Map<?, ?>) form.get("celldialogs");
        if (dialogs == null) {
            return null;
        }
        for (Map.Entry<?, ?> e : dialogs.entrySet()) {
            if (type != null && type.startsWith(e.getKey().toString())) {
                return e.getValue().toString();
            }
        }
        return dialogs.get("default") == null ? null : dialogs.get("default").toString();
    }

    private static BaseResult result(int code, String message) {
        BaseResult result = new BaseResult();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
