/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the declaration wizard base plug-in (step pages shown in the page, next/previous). */
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Page cache: orgid, skssqq, skssqz (custom parameters), status ("0", then the highest step passed), focuspage, declarepageid (step page in "tabcontent"). */
public abstract class AbstractDeclarePlugin extends AbstractFormPlugin {
    private Map<String, ?> declarePageMap = new HashMap<>();
    private Object statusService;

    /** Step number ("1", "2", ...) → step page: a form number, or an object with getEntity(). */
    public void setDeclarePageMap(Map<String, ?> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    public Map<String, ?> getDeclarePageMap() {
        return declarePageMap;
    }

    public void setStatusService(Object statusService) {
        this.statusService = statusService;
    }

    public Object getStatusService() {
        return statusService;
    }

    public abstract String getTemplateType();

    public abstract String getDeclarePageEntity();

    public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage);

    public abstract boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage);

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object org = params.get("orgid") != null ? params.get("orgid") : RequestContext.get().getOrgId();
        getPageCache().put("orgid", String.valueOf(org));
        for (String key : new String[]{"skssqq", "skssqz"}) {
            if (params.get(key) != null) {
                getPageCache().put(key, params.get(key).toString());
            }
        }
        if (getPageCache().get("status") == null) {
            getPageCache().put("status", "0");
        }
        showStep("1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String focus = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
        int step = Integer.parseInt(focus);
        if ("next".equals(evt.getItemKey())) {
            String status = getPageCache().get("status");
            if (checkBeforeNextStep(getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), status, focus)) {
                if (Integer.parseInt(status) < step) {
                    getPageCache().put("status", focus);
                }
                showStep(String.valueOf(step + 1));
            }
        } else if (("previous".equals(evt.getItemKey()) || "forward".equals(evt.getItemKey())) && step > 1) {
            showStep(String.valueOf(step - 1));
        }
    }

    /** Shows the step's page in "tabcontent" with the subclass's custom parameters. */
    protected void showStep(String focuspage) {
        Object page = declarePageMap.get(focuspage);
        if (page == null) {
            return;
        }
        String orgId = getPageCache().get("orgid");
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        String status = getPageCache().get("status");
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgId);
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("status", status);
        params.put("focuspage", focuspage);
        params.put("totalsteps", declarePageMap.size());
        params.putAll(createCustomParams(orgId, start, end, status, focuspage));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entityOf(page));
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabcontent");
        getPageCache().put("declarepageid", param.getPageId());
        getPageCache().put("focuspage", focuspage);
        getView().showForm(param);
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView());
    }

    private String entityOf(Object page) {
        if (page instanceof String) {
            return (String) page;
        }
        try {
            return String.valueOf(page.getClass().getMethod("getEntity").invoke(page));
        } catch (ReflectiveOperationException ex) {
            return getDeclarePageEntity();
        }
    }
}
