/*
 * Limits the nsrmc and sjnsrmc pickers to orgs the user may access that pass a tax org status
 * check, and fills country, province and city from the chosen nsrmc. beforeF7Select gets its org
 * list from eligibleOrg. eligibleOrg takes the permitted org rows and removes every id that
 * mergeTaxOrgIds excludes. propertyChanged reads the nsrmc org's registered address and writes its
 * division parts into the form.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.admindivision.TcvvtAdmindivisionBusiness;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

public class QhjtBookPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit nsrmcEdit = this.getControl("nsrmc");
        nsrmcEdit.addBeforeF7SelectListener(this);
        BasedataEdit sjnsrmcEdit = this.getControl("sjnsrmc");
        sjnsrmcEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, "nsrmc") || StringUtil.equalsIgnoreCase(name, "sjnsrmc")) {
            DynamicObjectCollection col = eligibleOrg();
            List<Long> ids = new ArrayList<>(); // 当前登陆人有权限的组织
            // When eligibleOrg returns null, ids stays empty and the filter is still added with
            // the empty list.
            if (col != null) {
                ids = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            }
            QFilter idFilter = new QFilter("id", "in", ids);
            evt.addCustomQFilter(idFilter);
        }
    }

    private DynamicObjectCollection eligibleOrg() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        if (null == col || col.isEmpty()) {
            // A missing or empty permission result returns null rather than an empty collection,
            // which beforeF7Select checks for.
            return null;
        }
        List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Status "3" is turned into "0" inside mergeTaxOrgIds.
        orgList = mergeTaxOrgIds(orgList, "3");
        // orgList is reassigned above, so the lambda needs this effectively final copy to compile.
        List<Long> finalOrgList = orgList;
        // The permission rows are filtered in place, so the returned collection keeps its columns
        // and holds only the ids that remain.
        col.removeIf(o -> !finalOrgList.contains(o.getLong("id")));
        return col;
    }

    /**
     * Maps status "2" to "1" and "3" to "0", and passes any other value unchanged. The org ids of
     * all tax org rows that match are removed from idList, and order is kept. Orgs with no tax org
     * row stay in the list. For example, status "3" with [10, 20] and a row for org 20 with status
     * "0" returns [10].
     */
    public static List<Long> mergeTaxOrgIds(List<Long> idList, String status) {
        if (StringUtils.equals(status, "2")) {
            status = "1";
        }
        if (StringUtils.equals(status, "3")) {
            status = "0";
        }
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter orgFilter = new QFilter("org.id", "in", idList);
        QFilter nsFilter = new QFilter("istaxpayer", "!=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "id,org.id as orgid",
                new QFilter[] {orgFilter, statusFilter.or(nsFilter)});
        List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());

        return idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change row is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 营业执照地址注册地址赋值
        if ("nsrmc".equals(name)) {
            if (newValue == null) {
                return;
            }

            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(((DynamicObject)newValue).getLong("id"));
            // A failed or empty lookup leaves country, province and city as they were.
            if(!result.isSuccess() || result.getData() == null){
                return;
            }

            // Any part missing from the map is set to null on the form.
            Map<String, String> map = TcvvtAdmindivisionBusiness.getPathNameByIdsSingle(result.getData().getLong("registeraddress"));
            this.getModel().setValue("country", map.get("country"));
            this.getModel().setValue("province", map.get("province"));
            this.getModel().setValue("city", map.get("city"));
        }

    }
}
