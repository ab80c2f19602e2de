/*
 * Drives the monthly group declaration page through the Host harness: each test resets and seeds
 * the store, logs in, opens the form from the menu or with org and period params, then fires
 * operations, item clicks, confirms and cell edits and checks messages, button visibility and
 * store rows. The outer page holds the sheet's view id in its cache under "declarepageid", and the
 * static helpers go through it to read the sheet's cached "declareRequest" and "declareData" JSON,
 * so assertions see exactly what the page handed the sheet. Messages are read as the last entry
 * Host.shown returns, in "kind: text" form. The key tax source test imports these helpers.
 */
package kd.taxc.tcvvt.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.formplugin.declare.ReportTaxDeclarePlugin;
import kd.taxc.tcvvt.common.util.DateUtils;

/** 千户集团月报页面 (MonthlyDeclarePlugin on AbstractDeclareReportPluginNew): J23–J38. */
public class MonthlyDeclareTest {
    /**
     * BQ is the cell the save check names as the employee count row, and it holds 35 in the seeded
     * May 2024 declaration 500.
     */
    static final String FORM = "tcvvt_qhmonthly", BQ = "tcvvt_monthly_other#1#bq";

    @Before
    public void setUp() {
        // Reset must come before seeding so that no rows, views or locks carry over between tests.
        Host.reset();
        Host.seed("report/monthly.json");
        // User 1 with org 100 is the default that menu opens fall back to, as openFromMenu checks.
        Host.login(1L, 100L);
    }

    /** Opened as from a list hyperlink: org 100, period from–to. */
    static View open(String form, String from, String to) {
        // All params are strings, as a list hyperlink passes them; a non-numeric "orgid" gives the
        // generic error seen in openRefusals.
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", "100");
        p.put("skssqq", from);
        p.put("skssqz", to);
        return Host.open(form, p);
    }

    static View sheet(View v) {
        // The sheet is a separate view; its id is only reachable through the outer page's cache.
        return (View) v.getView(Host.cache(v).get("declarepageid"));
    }

    static DeclareRequestModel request(View v) {
        // Reads the request model the page built for the sheet, such as operation, id, bill
        // number, template and business map.
        return SerializationUtils.fromJsonString(Host.cache(sheet(v)).get("declareRequest"), DeclareRequestModel.class);
    }

    static Map<String, String> cells(View v) {
        // Returns cell key to display string, e.g. BQ to "35" for the stored May declaration.
        return SerializationUtils.fromJsonString(Host.cache(sheet(v)).get("declareData"), DeclareResponseModel.class).getData();
    }

    static String last(View v) {
        List<String> s = Host.shown(v);
        // Null when nothing was shown, so assertNull can't be confused with an empty message.
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    /**
     * Goes through the sheet's first plugin, the same path a user's cell edit takes, so the page
     * sees the change as unsaved.
     */
    static void edit(View v, String cell, String value) {
        ((ReportTaxDeclarePlugin) sheet(v).getPlugins().get(0)).cellChange(cell, value);
    }

    static void seed(String json) {
        // Adds rows on top of the file seed, e.g. a mutex row held by user 2.
        Host.seed(new StringReader(json));
    }

    static DynamicObject nsrxx(long id) {
        // Header row of a declaration; tests read and set its billstatus (A, B, C) to steer the
        // state checks.
        return Store.get("tcvat_nsrxx", id);
    }

    static boolean locked(String sbbid) {
        // The declaration counts as locked while any mutex row carries its id as objectid; edit
        // adds one, and save, confirmed cancel and close remove it.
        return Store.rows("bdtaxr_mutex").stream().anyMatch(r -> sbbid.equals(r.getString("objectid")));
    }

    static void callBack(View v, String id, String customValue) {
        // Calls confirmCallBack directly with Yes and the given custom value inside the view's
        // action scope, reaching the one-key branch that doOperation stops at the licence confirm.
        v.act(() -> ((AbstractFormPlugin) v.getPlugins().get(0)).confirmCallBack(new MessageBoxClosedEvent(v, id, MessageBoxResult.Yes, customValue)));
    }

    @Test
    public void openFromMenu() { // J23
        View v = Host.open(FORM);
        // With no period param the page takes the first day of last month, e.g. a run on
        // 2024-07-15 expects 2024-06-01.
        Date first = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        assertEquals(100L, Host.data(v).getLong("org.id"));
        assertEquals(first, Host.value(v, "skssqq"));
        assertEquals(9L, Host.data(v).getLong("taxauthority"));
        assertTrue(Host.value(v, "billno").toString().startsWith("NTEG"));
        // No stored declaration exists for that period, so the sheet opens as a new edit with
        // refresh set and a fresh NTEG bill number.
        DeclareRequestModel r = request(v);
        assertEquals("edit", r.getOperation());
        assertTrue(r.isRefresh());
        assertEquals("qhjtydbs", r.getTemplateType());
        assertEquals(DateUtils.format(first), r.getSkssqq());
        assertEquals(Host.value(v, "billno"), r.getBillNo());
        assertNotNull(r.getId());
        assertTrue(Host.visible(v, "save"));
        assertFalse(Host.visible(v, "edit"));
        assertTrue(Host.shown(v).isEmpty());
    }

    @Test
    public void openFromListLinkShowsTheStoredDeclaration() { // J23, own-gaps D4
        // The seeded May 2024 declaration 500 opens read-only with its stored cell value, showing
        // edit and hiding save.
        View v = open(FORM, "2024-05-01", "2024-05-31");
        DeclareRequestModel r = request(v);
        assertEquals(Long.valueOf(500L), r.getId());
        assertEquals("read", r.getOperation());
        assertEquals("NTEG0500", r.getBillNo());
        assertEquals("35", cells(v).get(BQ));
        assertTrue(Host.visible(v, "edit"));
        assertFalse(Host.visible(v, "save"));
        assertTrue(Host.shown(v).isEmpty());
    }

    @Test
    public void openAuditedDeclarationReadOnly() { // J23
        // An audited April declaration shows a tip and passes readonly TRUE to the sheet, with no
        // edit button.
        View v = open(FORM, "2024-04-01", "2024-04-30");
        assertEquals("tip: 甲公司组织2024年4月属期申报表已审批，不支持修改。", last(v));
        assertEquals(Boolean.TRUE, sheet(v).getFormShowParameter().getCustomParams().get("readonly"));
        assertFalse(Host.visible(v, "edit"));
    }

    @Test
    public void openRefusals() { // J23
        // User 2 with org 0 has no tax org, so the page refuses and opens no sheet.
        Host.login(2L, 0L);
        View none = Host.open(FORM);
        assertEquals("error: 当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", last(none));
        assertNull(Host.child(none));
        Host.login(1L, 100L);
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", "abc");
        assertEquals("error: 出现异常，请稍后重试或联系管理员。", last(Host.open(FORM, p)));
        p.put("orgid", "300");
        p.put("skssqq", "2024-05-01");
        p.put("skssqz", "2024-05-31");
        View v = Host.open(FORM, p);
        assertEquals("error: “丙公司”不是纳税主体。", last(v));
        assertNull(Host.child(v));
    }

    @Test
    public void importedDeclarationAsksWhatToDo() { // J24
        // Imported March data triggers a confirm before any sheet opens; Yes opens it in edit, No
        // closes the page, so each answer needs its own open.
        View v = open(FORM, "2024-03-01", "2024-03-31");
        assertEquals("confirm: “甲公司”组织“2024年3月”属期申报表已存在导入的申报数据，可选择以下操作。", last(v));
        assertNull(Host.child(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("edit", request(v).getOperation());
        View back = open(FORM, "2024-03-01", "2024-03-31");
        Host.answerConfirm(back, MessageBoxResult.No);
        assertTrue(back.isClosed());
    }

    @Test
    public void switchOrg() { // J25
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // A refused switch to org 300 reverts the field to 100, and clearing it reverts as well.
        Host.setValue(v, "org", 300L);
        assertEquals("error: “丙公司”不是纳税主体。", last(v));
        assertEquals(100L, Host.data(v).getLong("org.id"));
        Host.setValue(v, "org", null);
        assertEquals(100L, Host.data(v).getLong("org.id"));
        // An accepted switch rebuilds the request for org 200 with the default last-month period
        // and a new bill number.
        Host.setValue(v, "org", 200L);
        assertEquals(Long.valueOf(200L), request(v).getOrgId());
        assertEquals(DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1))), request(v).getSkssqq());
        assertTrue(Host.value(v, "billno").toString().startsWith("NTEG"));
    }

    @Test
    public void changePeriod() { // J26
        View v = Host.open(FORM);
        // A mid-month date snaps to the month: 2024-05-15 gives 2024-05-01 to 2024-05-31, which
        // finds declaration 500 and its bill number.
        Host.setValue(v, "skssqq", DateUtils.stringToDate("2024-05-15"));
        assertEquals(DateUtils.stringToDate("2024-05-01"), Host.value(v, "skssqq"));
        assertEquals(DateUtils.stringToDate("2024-05-31"), Host.value(v, "skssqz"));
        assertEquals("NTEG0500", Host.value(v, "billno"));
        assertEquals(Long.valueOf(500L), request(v).getId());
        // Without a tax org, a period change is refused instead of loading a declaration.
        Host.login(2L, 0L);
        View none = Host.open(FORM);
        Host.setValue(none, "skssqq", DateUtils.stringToDate("2024-05-01"));
        assertEquals("error: 请先选择“税务组织”。", last(none));
    }

    @Test
    public void editTakesTheLock() { // J27
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // Edit on the stored declaration switches the sheet to edit and takes the mutex on "500".
        Host.doOperation(v, "edit");
        assertEquals("edit", request(v).getOperation());
        assertTrue(locked("500"));
        assertTrue(Host.visible(v, "save"));
        // A menu-opened page has nothing stored for its period, so edit is refused.
        View menu = Host.open(FORM);
        Host.doOperation(menu, "edit");
        assertEquals("error: 不存在当前条件下的申报表，请重新选择。", last(menu));
    }

    @Test
    public void editLockedByAnother() { // J27
        // A lock row held by user 2 makes edit show a tip naming the holder and leaves the sheet
        // in read.
        seed("{\"bdtaxr_mutex\": [{\"objectid\": \"500\", \"entitykey\": \"tcvvt_month_declare_list\", \"operationkey\": \"edit\", \"user\": 2}]}");
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Host.doOperation(v, "edit");
        assertEquals("tip: “李四”正在编辑该记录，请稍后再试或联系系统管理员。", last(v));
        assertEquals("read", request(v).getOperation());
    }

    @Test
    public void saveWritesCells() { // J28
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Host.doOperation(v, "edit");
        // After save the sheet returns to read with 40 and frees the lock; a fresh open reads 40
        // from the store.
        edit(v, BQ, "40");
        Host.itemClick(v, "save");
        assertEquals("success: 保存成功。", last(v));
        assertEquals("40", cells(v).get(BQ));
        assertEquals("read", request(v).getOperation());
        assertFalse(locked("500"));
        View fresh = open(FORM, "2024-05-01", "2024-05-31");
        assertEquals("40", cells(fresh).get(BQ));
    }

    @Test
    public void saveRefusals() { // J28
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Host.doOperation(v, "edit");
        edit(v, BQ, "40");
        // A submitted header blocks save. The second save gets the taxpayer error although the
        // header is still B, so the taxpayer check runs before the status check.
        nsrxx(500).set("billstatus", "B");
        Host.itemClick(v, "save");
        assertEquals("error: 申报表已经提交或已审核，不允许修改保存。", last(v));
        Store.get("tctb_tax_main", 120L).set("billstatus", "A");
        Host.itemClick(v, "save");
        assertEquals("error: “甲公司”的纳税主体信息未审核，请先审核纳税主体信息。", last(v));
    }

    @Test
    public void cancelEditing() { // J29
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Host.doOperation(v, "edit");
        edit(v, BQ, "40");
        // Cancel after a change asks first; Yes restores 35, returns to read and frees the lock.
        Host.itemClick(v, "cancel");
        assertEquals("confirm: 检测到您有更改内容，确认直接退出编辑？\r\n若不保存，将丢失这些更改。", last(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("read", request(v).getOperation());
        assertEquals("35", cells(v).get(BQ));
        assertFalse(locked("500"));
        View menu = Host.open(FORM);
        // Cancel on a page that never entered edit closes it without asking.
        Host.itemClick(menu, "cancel");
        assertTrue(menu.isClosed());
    }

    @Test
    public void submitAuditAndBack() { // J30
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // Each step holds the operation key, its label in the success message and the expected
        // status. The order matters because each step starts from the previous status: A to B, to
        // C, back to B, then to A.
        String[][] steps = {{"submit", "提交", "B"}, {"audit", "审核", "C"}, {"unaudit", "反审核", "B"}, {"unsubmit", "撤销提交", "A"}};
        for (String[] s : steps) {
            Host.doOperation(v, s[0]);
            assertEquals("success: " + s[1] + "成功。", last(v));
            assertEquals(s[2], nsrxx(500).getString("billstatus"));
        }
        // Another user's lock blocks submit, and the status stays A.
        seed("{\"bdtaxr_mutex\": [{\"objectid\": \"500\", \"entitykey\": \"tcvvt_month_declare_list\", \"operationkey\": \"edit\", \"user\": 2}]}");
        Host.doOperation(v, "submit");
        assertEquals("tip: “李四”正在编辑该记录，请稍后再试或联系系统管理员。", last(v));
        assertEquals("A", nsrxx(500).getString("billstatus"));
        View menu = Host.open(FORM);
        Host.doOperation(menu, "submit");
        assertEquals("error: 申报表未生成或已被删除，请重新生成。", last(menu));
    }

    @Test
    public void recalc() { // J31
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // Recalc asks first; Yes rebuilds the sheet as a refreshed edit.
        Host.doOperation(v, "recalc");
        assertEquals("confirm: 重新计算将导致原有申报数据被清空且重新计算，请确认是否要执行此操作。", last(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertTrue(request(v).isRefresh());
        assertEquals("edit", request(v).getOperation());
        // An imported February declaration (datatype 2) is refused after the confirm.
        seed("{\"tcvat_nsrxx\": [{\"org\": 100, \"type\": \"qhjtydbs\", \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\", \"billstatus\": \"B\", \"datatype\": \"2\"}]}");
        View imported = open(FORM, "2024-02-01", "2024-02-29");
        Host.doOperation(imported, "recalc");
        Host.answerConfirm(imported, MessageBoxResult.Yes);
        assertEquals("error: “甲公司”组织“2024年2月”属期申报表已存在导入的申报数据。", last(imported));
        // A readonly page whose period spans May and June gets the monthly-period tip on recalc;
        // the org falls back to the login's 100.
        Map<String, Object> p = new HashMap<>();
        p.put("readonly", Boolean.TRUE);
        p.put("skssqq", "2024-05-01");
        p.put("skssqz", "2024-06-30");
        View twoMonths = Host.open(FORM, p);
        Host.doOperation(twoMonths, "recalc");
        Host.answerConfirm(twoMonths, MessageBoxResult.Yes);
        assertEquals("tip: 所属税期必须为“月度”。", last(twoMonths));
    }

    @Test
    public void viewWorkingPaper() { // J32
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // Without a working paper the page offers to create one; Yes opens the draft form with the
        // monthly draft template type.
        Host.doOperation(v, "viewdraft");
        assertEquals("confirm: “甲公司”尚未编制计税底稿，是否前往编制？", last(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("tctb_draft_main", Host.child(v).getEntityId());
        assertEquals("qhjtydbs_draft", Host.child(v).getFormShowParameter().getCustomParams().get("templatetype"));
        // A seeded April draft opens directly and passes its type "qhjt" through.
        seed("{\"tctb_draft_main\": [{\"org\": 100, \"templatetype\": \"qhjtydbs_draft\", \"startdate\": \"2024-04-01\", \"enddate\": \"2024-04-30\", \"type\": \"qhjt\"}]}");
        View paper = open(FORM, "2024-04-01", "2024-04-30");
        Host.doOperation(paper, "viewdraft");
        assertEquals("qhjt", Host.child(paper).getFormShowParameter().getCustomParams().get("type"));
        Host.login(2L, 0L);
        View none = Host.open(FORM);
        Host.doOperation(none, "viewdraft");
        assertEquals("error: 请先选择“税务组织”。", last(none));
    }

    @Test
    public void oneKeyGenerateIsRefusedWithoutLicence() { // J33
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // From doOperation, one-key generate stops at the licence confirm and the sheet stays in
        // read.
        Host.doOperation(v, "onekeygenerate");
        assertEquals("confirm: " + TaxcLicenseCheckDataServiceHelper.message(), last(v));
        assertEquals("read", request(v).getOperation());
    }

    @Test
    public void oneKeyGenerateBehindTheLicence() { // J33
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // A submitted draft (B) can't be replaced; the confirm names its bill number and Yes opens
        // a list to edit it.
        callBack(v, "onekeygenerate", "{\"billstatus\": \"B\", \"billno\": \"DG01\"}");
        assertEquals("confirm: “DG01”已提交审核，无法删除，是否需要前往底稿查询界面修改？", last(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("list", Host.child(v).getType());
        // A draft still at A lets generation go ahead, and the sheet reloads as a refreshed edit.
        callBack(v, "onekeygenerate", "{\"billstatus\": \"A\", \"billno\": \"DG02\"}");
        assertTrue(request(v).isRefresh());
        assertEquals("edit", request(v).getOperation());
    }

    @Test
    public void closeAsksAndReleasesTheLock() { // J34
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Host.doOperation(v, "edit");
        edit(v, BQ, "40");
        // Close returns false while unsaved changes are pending; Yes then closes the page and
        // frees the lock.
        assertFalse(Host.close(v));
        assertEquals("confirm: 检测到您有更改内容，确认直接退出编辑？\r\n若不保存，将丢失这些更改。", last(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertTrue(v.isClosed());
        assertFalse(locked("500"));
        View plain = open(FORM, "2024-05-01", "2024-05-31");
        // Edit with no changes closes at once and still frees the lock.
        Host.doOperation(plain, "edit");
        assertTrue(Host.close(plain));
        assertFalse(locked("500"));
    }

    @Test
    public void orgPickerShowsQhjtTaxpayers() { // J35
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // The org picker filters on id against the single qualifying taxpayer org, 100.
        ListShowParameter p = Host.f7(v, "org");
        assertEquals("id", p.getListFilterParameter().getFilter().getProperty());
        assertEquals("[100]", String.valueOf(p.getListFilterParameter().getFilter().getValue()));
    }

    @Test
    public void orgPickChecksTheTaxMainRequiredFields() { // J35
        View v = open(FORM, "2024-05-01", "2024-05-31");
        // Picking an org checks the tax main record's required fields before accepting it.
        Host.f7Select(v, "org", 100L);
        assertEquals("error: 税务主体信息的会计准则、注册地址为必填项，请先完善税务主体信息。", last(v));
    }

    @Test
    public void orgNotFlaggedQhjtIsRefused() { // J36
        // Org 200 isn't flagged for this report, so the page refuses it and opens no sheet.
        Host.login(1L, 200L);
        View v = Host.open(FORM);
        assertEquals("error: “乙公司”组织的“千户集团”=“否”，请到纳税主体信息维护。", last(v));
        assertNull(Host.child(v));
    }

    @Test
    public void saveNeedsAPositiveEmployeeCount() { // J37
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Host.doOperation(v, "edit");
        // Zero, negative and fractional counts are each refused, and the store keeps 35.
        for (String bad : new String[]{"0", "-3", "2.5"}) {
            edit(v, BQ, bad);
            Host.itemClick(v, "save");
            assertEquals("error: 保存失败，“第20行职工人数（个）”应为“正整数”，请修改。", last(v));
        }
        assertEquals("35", Store.rows("bdtaxr_declare_data").get(0).getString("value"));
        // the count typed before another edit is the one checked
        edit(v, "tcvvt_monthly_other#3#bq", "7");
        Host.itemClick(v, "save");
        assertEquals("error: 保存失败，“第20行职工人数（个）”应为“正整数”，请修改。", last(v));
        // Only after the count becomes a positive integer does the save succeed.
        edit(v, BQ, "40");
        edit(v, "tcvvt_monthly_other#3#bq", "8");
        Host.itemClick(v, "save");
        assertEquals("success: 保存成功。", last(v));
    }

    @Test
    public void monthlyParametersAndFetchedAmounts() { // J38
        // No June declaration is stored, so it opens in edit. The previous period is May 2024
        // (declaration 500) and the same month last year is June 2023, which has none and gives an
        // empty id.
        View v = open(FORM, "2024-06-01", "2024-06-30");
        Map<String, String> biz = request(v).getBusinessMap();
        assertEquals("edit", request(v).getOperation());
        assertEquals("2024-05-01", biz.get("sqStartDate"));
        assertEquals("2024-05-31", biz.get("sqEndDate"));
        assertEquals("2023-06-01", biz.get("sntqStartDate"));
        assertEquals("2023-06-30", biz.get("sntqEndDate"));
        assertEquals("500", biz.get("sqSbbId"));
        assertEquals("", biz.get("sntqSbbId"));
        assertEquals("1", biz.get("userid"));
        assertEquals("2024年06月", biz.get("reportdate"));
        // This cell is filled by the fetch at open time, in two-decimal form.
        assertEquals("120.00", cells(v).get("tcvvt_monthly_other#2#bq"));
        // The outer page's cache records which project entity the fetch accessed.
        assertEquals("tpo_qhbbxm", Host.cache(v).get("accessProjectEntity"));
    }
}
