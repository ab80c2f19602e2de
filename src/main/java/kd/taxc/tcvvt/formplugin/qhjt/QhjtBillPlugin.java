/*
 * Restricts and fills the org field of a bill form. registerListener hooks the org picker, and
 * beforeF7Select limits it to the tax orgs the current user may view for tcvvt_qhjt. When org
 * changes, propertyChanged looks up that org through getTaxOrgTaxpayer and writes the id of its
 * first tax org entry into taxorgentry. loadData hides btnok when the parent view's entity is
 * tcvvt_group.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;

public class QhjtBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        String entityId = getView().getParentView().getEntityId();
        // The comparison ignores case, and any other parent entity keeps the button visible.
        if ("tcvvt_group".equalsIgnoreCase(entityId)) {
            getView().setVisible(false, "btnok");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            // The user id, app, entity and permission item are passed as they stand, and the ids
            // that come back become an "id in" filter, so the picker lists only those orgs.
            List<Long> orgIds = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdsByViewWithPerm(RequestContext.get()
                    .getCurrUserId(), "tcvvt", "tcvvt_qhjt", "47150e89000000ac");
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change row is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("org".equals(name)) {
            // Clearing org returns here and leaves taxorgentry as it was.
            if (newValue == null) {
                return;
            }
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(((DynamicObject) newValue).getLong("id"));
            Map<String, String> taxOrgTaxpayer = getTaxOrgTaxpayer(orgIds);
            // When no entry was found the map has no key, get returns null, and taxorgentry is set
            // to null.
            this.getModel().setValue("taxorgentry", taxOrgTaxpayer.get("taxorgentry"));
        }
    }

    /**
     * Queries the tax orgs for the given ids, passing 1L as given. For each result whose
     * entryentity is not empty, the first entry's id is stored under "taxorgentry", so with
     * several results the last one wins. The map is empty when nothing is found.
     */
    public static Map<String, String> getTaxOrgTaxpayer(List<Long> orgIds) {
        List<DynamicObject> taxResult = TcvvtTaxOrgCommonBusiness.queryTaxcOrgByIds(orgIds, 1L);
        Map<String, String> retyrnMap = new HashMap();
        if (CollectionUtils.isNotEmpty(taxResult)) {
            for (DynamicObject datum : taxResult) {
                DynamicObjectCollection entryentity = datum.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(entryentity)) {
                    retyrnMap.put("taxorgentry", entryentity.get(0).getString("id"));
                }
            }
        }
        return retyrnMap;
    }
}
