/* Replacement of the base tax library (kd.taxc.bdtaxr): orgs of an org view (the host keeps one view holding every org). */
package kd.taxc.bdtaxr.common.helper.bos.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ViewDataServiceHelper {
    /** The stored bos_org rows among the ids (id, name). */
    public static TaxResult<DynamicObject[]> queryOrgUnitByOrgIdsAndViewNumber(List<Long> orgIds, String viewNumber) {
        return TaxResult.success(BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)}));
    }
}
