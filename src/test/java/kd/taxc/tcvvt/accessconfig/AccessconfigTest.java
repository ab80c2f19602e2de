/*
 * Drives the fetch-rule list plug-ins, the key-tax-source rule list and the 千户集团 rule bill through
 * the Host harness. Before each test, Host is reset, seeded from accessconfig/rules.json and
 * logged in. Each test opens a form, sets filters and values, selects rows and clicks buttons. It
 * then checks the messages shown, the form parameters passed on, the page cache and the stored
 * rows. Helpers read sorted list row ids, plan entry rule ids in entry order, and the ids that a
 * picker's own filters admit.
 */
package kd.taxc.tcvvt.accessconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Model;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Access config (jobs.md §4, J47–J64): the rule lists, the key-tax-source rule list and the 千户集团 rule bill. */
public class AccessconfigTest {
    /**
     * Accounting standard id expected as the default of the standard filter; it has to match the
     * seeded rules.
     */
    private static final long STD = 1072508277482326016L;

    @Before
    public void setUp() {
        // Resetting before seeding makes every test start from the same store and session,
        // whatever order the tests run in.
        Host.reset();
        Host.seed("accessconfig/rules.json");
        Host.login(1L, 101L);
    }

    private static View list() {
        return Host.open("tcvvt_accessconfig_list");
    }

    private static View taxList() {
        return Host.open("tcvvt_tax_accessconfig_list");
    }

    /**
     * Throws NoSuchElementException, failing the test, when the list has no filter column for the
     * field.
     */
    private static FilterColumn column(View list, String field) {
        return list.getFilterColumns().stream().filter(c -> field.equals(c.getFieldName())).findFirst().get();
    }

    /**
     * Keeps the entry order, so the assertions also check that shared rules are appended after
     * existing ones.
     */
    private static List<Long> ruleIds(String plan, long id) {
        return Store.get(plan, id).getDynamicObjectCollection("ruleentity").stream().map(r -> r.getLong("rule.id"))
                .collect(Collectors.toList());
    }

    /** The ids of the picker's entity that pass the filters the plug-in set. */
    private static List<Long> picked(String entity, ListShowParameter p) {
        // Runs the picker's list filters as a direct query, testing what the plug-in restricted
        // rather than what a picker view would render. The ids are sorted so that order does not
        // matter.
        return QueryServiceHelper.query(entity, "id", p.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static List<Long> rowIds(View list) {
        return Host.rows(list).stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    // J47
    @Test
    public void j47FilterDefaultsAndReportTypeOptions() {
        View v = list();
        // The standard filter defaults to STD. The report type filter has a default value but no
        // options until a standard is chosen.
        assertEquals(String.valueOf(STD), column(v, "accountstandard.projectname").getDefaultValue());
        CommonFilterColumn type = (CommonFilterColumn) column(v, "reporttype.name");
        assertEquals("1277583623859502080", type.getDefaultValue());
        assertTrue(type.getComboItems().isEmpty());
        // Choosing the standard offers only the default report type and narrows the rows to every
        // seeded rule but 506. It also caches the chosen standard ids as a JSON array.
        Host.setFilter(v, "accountstandard.projectname", String.valueOf(STD));
        type = (CommonFilterColumn) column(v, "reporttype.name");
        assertEquals(Collections.singletonList("1277583623859502080"),
                type.getComboItems().stream().map(c -> c.getValue()).collect(Collectors.toList()));
        assertEquals(ids(501L, 502L, 503L, 504L, 505L, 507L, 508L), rowIds(v));
        assertEquals("[\"" + STD + "\"]", Host.cache(v).get("accountstandard.id"));
        // Clearing the standard filter brings back all eight rows and shows no message.
        Host.setFilter(v, "accountstandard.projectname");
        assertEquals(8, rowIds(v).size());
        assertTrue(Host.shown(v).isEmpty());
        // Opened as an F7 picker, the list leaves the report type filter without a default.
        Map<String, Object> f7 = new HashMap<>();
        f7.put("openType", "OpenByF7");
        assertNull(column(Host.open("tcvvt_accessconfig_list", f7), "reporttype.name").getDefaultValue());
    }

    // J48
    @Test
    public void j48PresetOrgAndRuleTypeForShareCopyAndOpen() {
        View v = list();
        // With org filter values "", 103 and 101, the new shared bill receives orgid 101 as a
        // string and ruletype public. The list caches the clicked button key as "1".
        Host.setFilter(v, "org.id", "", 103L, 101L);
        Host.itemClick(v, "tblshare");
        FormShowParameter bill = Host.showBill(v, null).getFormShowParameter();
        assertEquals("101", bill.getCustomParam("orgid"));
        assertEquals("public", bill.getCustomParam("ruletype"));
        assertEquals("1", Host.cache(v).get("tblshare"));
        // Copying rule 501 presets the same org with ruletype private.
        Host.selectRows(v, 501L);
        Host.itemClick(v, "tblcopy");
        bill = Host.showBill(v, null).getFormShowParameter();
        assertEquals("101", bill.getCustomParam("orgid"));
        assertEquals("private", bill.getCustomParam("ruletype"));
        // Opening existing rule 505 passes its ruletype but no orgid at all.
        Host.selectRows(v, 505L);
        bill = Host.showBill(v, 505L).getFormShowParameter();
        assertEquals("public", bill.getCustomParam("ruletype"));
        assertFalse(bill.getCustomParams().containsKey("orgid"));
    }

    // J48: an org that is no enabled taxpayer, or that the user may not use, is cleared
    @Test
    public void j48OrgClearedWhenDisabledOrNotPermitted() {
        View v = list();
        // Copying rule 504, whose org is no enabled taxpayer, sends no orgid and sets setnull to
        // Boolean true.
        Host.selectRows(v, 504L);
        Host.itemClick(v, "tblcopy");
        FormShowParameter bill = Host.showBill(v, null).getFormShowParameter();
        assertNull(bill.getCustomParam("orgid"));
        assertEquals(Boolean.TRUE, bill.getCustomParam("setnull"));
        // Once user 1 is granted only org 103, org 101 is no longer usable. The private-use button
        // then clears orgid and sends no ruletype either.
        Host.seed(new StringReader("{\"perm_userorg\": [{\"user\": 1, \"org\": 103}]}"));
        Host.setFilter(v, "org.id", 101L);
        Host.itemClick(v, "tblpriuse");
        bill = Host.showBill(v, null).getFormShowParameter();
        assertNull(bill.getCustomParam("orgid"));
        assertEquals(Boolean.TRUE, bill.getCustomParam("setnull"));
        assertNull(bill.getCustomParam("ruletype"));
    }

    // J49
    @Test
    public void j49BlockEnablingDuplicatePrivateRules() {
        // Shown when enabling would leave two enabled private rules with the same creating org,
        // fetch project and declare type.
        String msg = "error: 创建组织、取数项目和申报类型相同时，自用规则不允许同时启用多条，请重新选择。";
        View v = list();
        // Enabling 501 and 502 together is refused, but enabling 501 alone succeeds and stores
        // enable "1".
        Host.selectRows(v, 501L, 502L);
        Host.itemClick(v, "tblenable");
        assertTrue(Host.shown(v).contains(msg));
        // Clears earlier messages so the next check sees only what that click adds.
        v.getShown().clear();
        Host.selectRows(v, 501L);
        Host.itemClick(v, "tblenable");
        assertTrue(Host.shown(v).isEmpty());
        assertEquals("1", Store.get("tcvvt_accessconfig", 501L).getString("enable"));
        // With 501 already enabled, enabling 502 alone is refused and 502 keeps enable "0".
        Host.selectRows(v, 502L);
        Host.itemClick(v, "tblenable");
        assertEquals(Collections.singletonList(msg), Host.shown(v));
        assertEquals("0", Store.get("tcvvt_accessconfig", 502L).getString("enable"));
    }

    // J50
    @Test
    public void j50CheckSelectionBeforeSharing() {
        View v = list();
        // Four clicks check, in order: no selection, the unavailable rule 507, the non-assignable
        // rule 503, and the valid pair 504 and 505. The valid pair adds no message, so exactly
        // three tips appear.
        Host.itemClick(v, "specifiedsharing");
        Host.selectRows(v, 507L);
        Host.itemClick(v, "specifiedsharing");
        Host.selectRows(v, 503L);
        Host.itemClick(v, "specifiedsharing");
        Host.selectRows(v, 504L, 505L);
        Host.itemClick(v, "specifiedsharing");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "tip: 只有可用的数据才能指定共享方案，请重新选择。",
                "tip: 只有可分配规则才能指定共享方案，请重新选择。"), Host.shown(v));
    }

    // J51
    @Test
    public void j51OpenSharingPlanPicker() {
        View v = list();
        // Valid rules open the sharing-plan list as a lookup picker that offers plans 601 and 602.
        Host.selectRows(v, 504L, 505L);
        Host.itemClick(v, "specifiedsharing");
        View picker = Host.child(v);
        assertEquals("tcvvt_sharingplan", picker.getEntityId());
        assertTrue(((ListShowParameter) picker.getFormShowParameter()).isLookUp());
        assertEquals(ids(601L, 602L), rowIds(picker));
        v = list();
        // Rules 505 and 506 belong to different accounting systems, so no picker opens and an
        // error is shown instead.
        Host.selectRows(v, 505L, 506L);
        Host.itemClick(v, "specifiedsharing");
        assertNull(Host.child(v));
        assertEquals(Collections.singletonList("error: 只能选择一个会计制度。"), Host.shown(v));
    }

    /**
     * Clicks specified sharing, selects the given plans in the child picker and closes it. Closing
     * is what hands the chosen plans back to the list.
     */
    private static View share(View list, Object... plans) {
        Host.itemClick(list, "specifiedsharing");
        View picker = Host.child(list);
        Host.selectRows(picker, plans);
        Host.close(picker);
        return list;
    }

    // J52
    @Test
    public void j52AddChosenRulesToPlans() {
        View v = list();
        Host.selectRows(v, 505L);
        // Plan 601 ends as 504 then 505, with the newly shared rule appended last.
        share(v, 601L);
        assertEquals(ids(504L, 505L), ruleIds("tcvvt_sharingplan", 601L));
        assertEquals(Collections.singletonList("success: 指定共享方案成功。"), Host.shown(v));
    }

    // J52: rules already in a plan, or of a project whose declare type the plan already has, are not added
    @Test
    public void j52PlanConflictsReported() {
        View v = list();
        // 504 is already in 601, and 602 already has a rule for the project 营业收入. So only 505
        // joins 601 and only 504 joins 602, after 508. One tip reports both conflicts, each line
        // ending in CRLF.
        Host.selectRows(v, 504L, 505L);
        share(v, 601L, 602L);
        assertEquals(ids(504L, 505L), ruleIds("tcvvt_sharingplan", 601L));
        assertEquals(ids(508L, 504L), ruleIds("tcvvt_sharingplan", 602L));
        assertEquals(Collections.singletonList("tip: 共享方案“方案一”已配置规则“R504 ”。\r\n共享方案“方案二”存在相同的取数项目“营业收入”。\r\n"),
                Host.shown(v));
    }

    // J52: selected rules sharing a project and a declare type: nothing is saved
    @Test
    public void j52SelectedRulesConflict() {
        View v = list();
        // 505 and 508 share a declare type and a project, so plan 603 stays empty and the tip
        // names both rules.
        Host.selectRows(v, 505L, 508L);
        share(v, 603L);
        assertTrue(ruleIds("tcvvt_sharingplan", 603L).isEmpty());
        assertEquals(Collections.singletonList("tip: 已选择的取数规则存在相同的申报类型和取数项目“营业收入”：R505、R508。"), Host.shown(v));
    }

    // J53
    @Test
    public void j53TaxListPresetOrgAndRuleType() {
        View v = taxList();
        // The key-tax-source list presets org and ruletype the same way: public for share and
        // private for copy.
        Host.setFilter(v, "org.id", 101L);
        Host.itemClick(v, "tblshare");
        FormShowParameter bill = Host.showBill(v, null).getFormShowParameter();
        assertEquals("101", bill.getCustomParam("orgid"));
        assertEquals("public", bill.getCustomParam("ruletype"));
        Host.selectRows(v, 804L);
        Host.itemClick(v, "tblcopy");
        bill = Host.showBill(v, null).getFormShowParameter();
        assertEquals("101", bill.getCustomParam("orgid"));
        assertEquals("private", bill.getCustomParam("ruletype"));
    }

    // J54
    @Test
    public void j54TaxListCheckSelection() {
        View v = taxList();
        // Only the empty-selection and non-assignable checks apply here, and rule 804 triggers the
        // second one.
        Host.itemClick(v, "specifiedsharing");
        Host.selectRows(v, 804L);
        Host.itemClick(v, "specifiedsharing");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "tip: 只有可分配规则才能指定共享方案，请重新选择。"), Host.shown(v));
    }

    // J55
    @Test
    public void j55TaxListOpenPlanPicker() {
        View v = taxList();
        // Rule 802 opens the key-tax-source plan list as a lookup with exactly one plan.
        Host.selectRows(v, 802L);
        Host.itemClick(v, "specifiedsharing");
        View picker = Host.child(v);
        assertEquals("tcvvt_tax_sharingplan", picker.getEntityId());
        assertTrue(((ListShowParameter) picker.getFormShowParameter()).isLookUp());
        assertEquals(1, Host.rows(picker).size());
    }

    // J56
    @Test
    public void j56TaxListAddRulesToPlans() {
        View v = taxList();
        // Sharing 803 into plan 701 appends it after the existing 802.
        Host.selectRows(v, 803L);
        share(v, 701L);
        assertEquals(ids(802L, 803L), ruleIds("tcvvt_tax_sharingplan", 701L));
        assertEquals(Collections.singletonList("success: 指定共享方案成功。"), Host.shown(v));
    }

    // J56: a rule already in the plan is reported; one with the same project-caliber name is skipped
    @Test
    public void j56TaxListExistingAndSameNameSkipped() {
        View v = taxList();
        // 802 is already in plan 701 and is reported. 801 is skipped without a message, so 701
        // stays [802].
        Host.selectRows(v, 801L, 802L);
        share(v, 701L);
        assertEquals(ids(802L), ruleIds("tcvvt_tax_sharingplan", 701L));
        assertEquals(Collections.singletonList("tip: 共享方案“重点方案”已配置规则“T802 ”。\r\n"), Host.shown(v));
    }

    /** A new 千户集团 rule bill opened from its list by the given button. */
    private static View qhBill(String button) {
        // Opens a new list on every call, so bills from separate calls share no list or cache
        // state.
        View list = Host.open("tcvvt_qh_accessconfig_list");
        Host.itemClick(list, button);
        return Host.showBill(list, null);
    }

    /**
     * Appends an entry row, sets its table and returns the row index for later setValue calls.
     */
    private static int newRow(View bill, long table) {
        int row = bill.getModel().createNewEntryRow("entryentity");
        Host.setValue(bill, "table", table, row);
        return row;
    }

    // J57
    @Test
    public void j57QhBillOpensWithPresets() {
        View v = qhBill("tblpriuse");
        // The private-use bill gets the caption, applicable rule 901 and ruletype private, yet
        // still counts as unchanged. The list's cache keeps no entry for the button.
        assertEquals("千户集团取数配置", v.getFormShowParameter().getCaption());
        assertEquals(901L, Host.data(v).getLong("applicablerules.id"));
        assertEquals("private", Host.value(v, "ruletype"));
        assertFalse(((Model) v.getModel()).isDataChanged());
        assertNull(Host.cache((View) v.getParentView()).get("tblpriuse"));
        // The share button presets ruletype public instead.
        assertEquals("public", Host.value(qhBill("tblshare"), "ruletype"));
        // Opening existing bill 1001 with setnull passed as the string "true" leaves its org
        // empty.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcvvt_qh_accessconfig");
        p.setPkId(1001L);
        p.setCustomParam("setnull", "true");
        assertNull(Host.value(Host.show(p, Host.open("tcvvt_qh_accessconfig_list")), "org"));
    }

    // J58
    @Test
    public void j58QhAccessProjectPicker() {
        ListShowParameter p = Host.f7(qhBill("tblshare"), "accessproject");
        // The project picker's filters admit projects 431 and 434 only, and its tree carries two
        // filters.
        assertEquals(ids(431L, 434L), picked("tpo_qhbbxm", p));
        assertEquals(2, p.getTreeFilterParameter().getQFilters().size());
    }

    // J59
    @Test
    public void j59QhOrgPicker() {
        // By default the org picker offers 101 and 103. After granting only 101 and 102, just 101
        // remains, so 102 stays out even when granted.
        assertEquals(ids(101L, 103L), picked("bos_org", Host.f7(qhBill("tblshare"), "org")));
        Host.seed(new StringReader("{\"perm_userorg\": [{\"user\": 1, \"org\": 101}, {\"user\": 1, \"org\": 102}]}"));
        assertEquals(ids(101L), picked("bos_org", Host.f7(qhBill("tblshare"), "org")));
    }

    // J60
    @Test
    public void j60QhTablePicker() {
        // The table picker admits only data source 911.
        assertEquals(ids(911L), picked("tctb_custom_datasource", Host.f7(qhBill("tblshare"), "table")));
    }

    // J61: a refused save-and-copy leaves the next plain save plain
    @Test
    public void j61QhChecksBeforeSave() {
        View v = qhBill("tblpriuse");
        // Save-and-copy with disabled org 103 is refused. Saving plainly with org 101 and project
        // 431 then clashes with the stored private rule, so both messages show and the store keeps
        // one row. After switching to 434, the plain save stores a second row and leaves no
        // saveCopyId behind.
        Host.setValue(v, "org", 103L);
        Host.setValue(v, "accessproject", 431L);
        Host.itemClick(v, "savecopy");
        Host.setValue(v, "org", 101L);
        Host.itemClick(v, "bar_save");
        assertEquals(Arrays.asList("tip: C公司已禁用，请启用再保存。", "error: 创建组织和取数项目相同时，自用规则不允许同时启用多条，请修改。"),
                Host.shown(v));
        assertEquals(1, Store.rows("tcvvt_qh_accessconfig").size());
        Host.setValue(v, "accessproject", 434L);
        Host.itemClick(v, "bar_save");
        assertEquals(2, Store.rows("tcvvt_qh_accessconfig").size());
        assertNull(Host.cache(v).get("saveCopyId"));
    }

    // J62
    @Test
    public void j62QhSaveAndCopy() {
        View v = qhBill("tblshare");
        Host.setValue(v, "org", 101L);
        Host.setValue(v, "accessproject", 431L);
        int row = newRow(v, 911L);
        Host.setValue(v, "bizname", "收入", row);
        Host.setValue(v, "jsbl", new BigDecimal("0.5"), row);
        // Save-and-copy stores the bill, making two rows. The form then holds a copy with id 0
        // that keeps the org, project, ruletype and the entry's table, name and ratio.
        Host.itemClick(v, "savecopy");
        assertEquals(2, Store.rows("tcvvt_qh_accessconfig").size());
        DynamicObject copy = Host.data(v);
        assertEquals(0L, copy.getLong("id"));
        assertEquals(101L, copy.getLong("org.id"));
        assertEquals(431L, copy.getLong("accessproject.id"));
        assertEquals("public", copy.getString("ruletype"));
        DynamicObject entry = copy.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(911L, entry.getLong("table.id"));
        assertEquals("收入", entry.getString("bizname"));
        assertEquals(0, new BigDecimal("0.5").compareTo(entry.getBigDecimal("jsbl")));
    }

    // J63
    @Test
    public void j63QhRowOperationNeedsTable() {
        View v = qhBill("tblshare");
        v.getModel().createNewEntryRow("entryentity");
        // Without a table on the row the operation returns null; once table 911 is set, it
        // succeeds.
        assertNull(Host.doOperation(v, "setadvancedconf"));
        Host.setValue(v, "table", 911L, 0);
        assertTrue(Host.doOperation(v, "setadvancedconf").isSuccess());
    }

    // J64
    @Test
    public void j64QhTakeBackAdvancedSettings() {
        View v = qhBill("tblshare");
        newRow(v, 911L);
        int row = newRow(v, 911L);
        // Simulates the advanced-settings dialog closing through the setadvancedconf callback. The
        // returned text and JSON land on the row created last, and row 0 stays empty.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_advanceconf");
        p.setCloseCallBack(new CloseCallBack(v.getPlugins().get(0), "setadvancedconf"));
        View dialog = Host.show(p, v);
        Map<String, Object> back = new HashMap<>();
        back.put("advancedconf", "本年累计");
        back.put("advancedconfjson", "cumulative");
        dialog.returnDataToParent(back);
        Host.close(dialog);
        assertEquals("cumulative", Host.value(v, "advancedconfjson", row));
        assertEquals("本年累计", Host.value(v, "advancedconf", row));
        assertNull(Host.value(v, "advancedconf", 0));
    }
}
