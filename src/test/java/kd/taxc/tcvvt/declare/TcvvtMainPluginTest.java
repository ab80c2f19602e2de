/*
 * Drives the main declaration page through its steps against declare/main.json, logged in as user
 * 1 on org 100 unless a test logs in elsewhere: open, org, date and type changes, fetch to step 2,
 * edit, save, close, submit, audit, recalc and init. Because the licence check refuses, open()
 * drops the gate plug-in from the form's plug-in list, and step() calls a plug-in method by
 * reflection as a handler would after its check. Page state is kept in model fields such as org,
 * dates, reporttype, billno, focuspage and selectids, and in the page cache, where actionStatus is
 * VIEW or EDIT. The child view is the report list on step 1 and the declaration sheet on step 2.
 */
package kd.taxc.tcvvt.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.formplugin.declare.ReportTaxDeclarePlugin;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseTaxcV4FromPlugin;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.formplugin.declare.TcvvtMainPlugin;

/**
 * Main declaration page (jobs.md §1, J1–J15). The licence stand-in refuses: the gate stops the open and orgLicenseCheck
 * stops the handlers. So the page is opened without the gate, a handler is driven up to the refusal, and the step that
 * follows the check is called directly (LC-main); org 300 (zero-declaration) is only opened and stepped that way.
 */
public class TcvvtMainPluginTest {
    private static final String S = "2026-01-01";
    private static final String E = "2026-03-31";
    /**
     * Both S and E are passed as strings wherever a step takes the period.
     */
    private static final String CELL = "zcfzb#1#qmye";
    /**
     * The licence refusal in the error form in which the handlers show it on the page.
     */
    private static final String REFUSED = "error: " + TaxcLicenseCheckDataServiceHelper.message();

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("declare/main.json");
        Host.login(1L, 100L);
    }

    private static Map<String, Object> params(String org) {
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", org);
        p.put("skssqq", S);
        p.put("skssqz", E);
        // ajsb is the quarterly report type that fits the S to E period.
        p.put("reporttype", "ajsb");
        return p;
    }

    /** The page with the plug-ins the metadata registers, the licence gate left out. */
    private static View open(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvvt_main");
        p.setCustomParams(params);
        // Works on a copy of the registered plug-in list, so removing the gate leaves the
        // metadata's own list untouched.
        List<String> plugins = new ArrayList<>((List<String>) Meta.form("tcvvt_main").get("plugins"));
        plugins.remove(TcvvtLicenseTaxcV4FromPlugin.class.getName());
        return View.open(p, null, plugins);
    }

    /** Org 100, Q1 2026, on step 1. */
    static View page() {
        return open(params("100"));
    }

    /** Calls a step of the page's plug-in by name and argument count, as its handler does after orgLicenseCheck. */
    private static void step(View v, String name, Object... args) {
        // Only the first plug-in is invoked, so TcvvtMainPlugin must stay first in the form's
        // plug-in list.
        Object plugin = v.getPlugins().get(0);
        v.act(() -> {
            // Methods are matched by name and argument count only. Among overloads with the same
            // count, the first one getDeclaredMethods returns is used, and that order is not
            // specified.
            for (Method m : TcvvtMainPlugin.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        m.invoke(plugin, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the method's own exception, so tests see the plug-in's error
                        // instead of the reflection wrapper.
                        throw (RuntimeException) e.getCause();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
            // Reached only when no declared method has this name and argument count.
            throw new IllegalArgumentException(name);
        });
    }

    /** What propertyChanged does after orgLicenseCheck: reload the selection and show step 1 for the page's period. */
    private static void reload(View v, String org) {
        // The page's start and end dates are formatted back to yyyy-MM-dd because the steps take
        // the period as strings.
        step(v, "setSelectIds", org, DateUtils.format((java.util.Date) Host.value(v, "startdate"), "yyyy-MM-dd"),
                DateUtils.format((java.util.Date) Host.value(v, "enddate"), "yyyy-MM-dd"));
        // Step "1" reloads the report list child for the org, which the assertions then read
        // through child().
        step(v, "showInnerTbPage", "1", org, null);
    }

    private static Object child(View v, String param) {
        return Host.child(v).getFormShowParameter().getCustomParams().get(param);
    }

    static void next(View v) {
        // Passes org 100 and tax authority 50, the authority that openWithDefaults expects, with
        // the period and type ajsb.
        step(v, "nextStep", "100", 50L, S, E, "ajsb");
    }

    /** Step 2 of a new declaration: the pending tables ticked and the fetch run. */
    static View stepTwo() {
        View v = page();
        // Ticks reports 5 and 6 before fetching; with nothing ticked, nextStep only shows an
        // error, as stepTwoChecks shows.
        Host.selectRows(Host.child(v), 5L, 6L);
        next(v);
        return v;
    }

    private static void edit(View sheet, String cell, String value) {
        // Edits go through the sheet plug-in's cellChange, so the sheet records a change that
        // forwardStep and close then detect.
        ReportTaxDeclarePlugin p = (ReportTaxDeclarePlugin) sheet.getPlugins().get(0);
        sheet.act(() -> p.cellChange(cell, value));
    }

    static void save(View v) {
        // Uses the same org, authority, period and type as next, so it saves the declaration that
        // next fetched.
        step(v, "saveStepTwo", "100", 50L, S, E, "ajsb", "2");
    }

    private static void submit(View v, String key) {
        // For cancel_submit the flag is false and the second argument is empty; every other key
        // passes true and the key itself.
        step(v, "submit", !"cancel_submit".equals(key), "cancel_submit".equals(key) ? "" : key, "100", S, E, key);
    }

    static void draft(String billstatus) {
        Host.seed("declare/draft.json");
        // Forces the status of seeded declaration 1000. The tests use A, B and C, and
        // submitAuditUnaudit shows A going to B on submit and B to C on audit.
        Store.get("tcvat_nsrxx", 1000L).set("billstatus", billstatus);
    }

    private static String last(View v) {
        // Returns null rather than throwing when nothing was shown.
        return Host.shown(v).isEmpty() ? null : Host.shown(v).get(Host.shown(v).size() - 1);
    }

    private static String form(View v) {
        return Host.child(v).getFormShowParameter().getFormId();
    }

    private static DynamicObject nsrxx() {
        // Gives the first declaration header row, or null when none has been saved.
        return Store.rows("tcvat_nsrxx").isEmpty() ? null : Store.rows("tcvat_nsrxx").get(0);
    }

    @Test
    public void licenceRefusesTheOpenAndTheSteps() { // J1, J6
        // Host.open runs the gate, which cancels the view and shows the refusal as its first
        // message.
        View gated = Host.open("tcvvt_main", params("100"));
        assertTrue(gated.isCancelled());
        String refusal = Host.shown(gated).get(0);
        assertTrue(refusal.startsWith("error: "));
        View v = page();
        Host.selectRows(Host.child(v), 5L);
        // Clicking status2 goes through the real handler, which stops at the licence check, so
        // focus stays on page 1.
        Host.click(v, "status2");
        assertEquals(refusal, last(v));
        assertEquals("1", Host.value(v, "focuspage"));
    }

    @Test
    public void openWithDefaults() { // J1
        // With no params the page falls back to the login org 100, type ajsb and tax authority 50.
        // It also preselects reports 5 and 6.
        View v = open(new HashMap<>());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -3);
        assertEquals(100L, ((DynamicObject) Host.value(v, "org")).getLong("id"));
        assertEquals("ajsb", Host.value(v, "reporttype"));
        assertEquals(50L, ((DynamicObject) Host.value(v, "taxauthority")).getLong("id"));
        // The expected start is the first day of the quarter that contains the date three months
        // back from now.
        assertEquals(DateUtils.getFirstDateOfSeason(c.getTime()), Host.value(v, "startdate"));
        assertTrue(((String) Host.value(v, "billno")).startsWith("FIN"));
        assertEquals("1", Host.value(v, "focuspage"));
        assertEquals("tcvvt_check_report", form(v));
        assertEquals("[5,6]", Host.value(v, "selectids"));
        assertTrue(Host.shown(v).isEmpty());
        assertTrue(Host.visible(v, "next") && Host.visible(v, "cancel_edit"));
        assertFalse(Host.visible(v, "edit") || Host.visible(v, "recalc"));
    }

    @Test
    public void orgPickerShowsTaxpayersWithFinanceReports() { // J2
        // Org 400 gets a taxpayer tax org and a tax main row, yet the picker's last filter still
        // lists only ids 100 and 300.
        Host.seed(new java.io.StringReader("{\"bos_org\": [{\"id\": 400, \"name\": \"丙\"}], \"bastax_taxorg\": [{\"id\": 400, \"org\": 400,"
                + " \"istaxpayer\": true, \"status\": \"1\"}], \"tctb_tax_main\": [{\"id\": 14, \"orgid\": 400, \"taxorg\": 400, \"billstatus\": \"C\"}]}"));
        ListShowParameter p = Host.f7(page(), "org");
        // The id filter is the last one in the list parameter's filters.
        QFilter f = p.getListFilterParameter().getQFilters().get(p.getListFilterParameter().getQFilters().size() - 1);
        assertEquals("id", f.getProperty());
        assertEquals("[100, 300]", String.valueOf(f.getValue()));
    }

    @Test
    public void switchOrg() { // J3
        Host.login(1L, 300L);
        View v = open(params("300"));
        Object billno = Host.value(v, "billno");
        // Changing the org sets the tax authority before the licence check refuses, so billno
        // stays the same until setRuleCode runs.
        Host.setValue(v, "org", 100L);
        assertEquals(50L, ((DynamicObject) Host.value(v, "taxauthority")).getLong("id"));
        assertEquals(REFUSED, last(v));
        assertEquals(billno, Host.value(v, "billno"));
        step(v, "setRuleCode", "100", S, E, null);
        assertFalse(billno.equals(Host.value(v, "billno")));
        // The new number is FIN followed by the period end as yyyyMMdd.
        assertTrue(((String) Host.value(v, "billno")).startsWith("FIN20260331"));
        reload(v, "100");
        assertEquals("100", child(v, "orgid"));
        assertEquals("1", Host.value(v, "focuspage"));
    }

    @Test
    public void changeDates() { // J4
        View v = page();
        // A start date is snapped to the first day of its quarter, and the end moves to that
        // quarter's last day. A date in the middle of the second quarter therefore gives the whole
        // second quarter.
        Host.setValue(v, "startdate", DateUtils.stringToDate("2026-05-10"));
        assertEquals(DateUtils.stringToDate("2026-04-01"), Host.value(v, "startdate"));
        assertEquals(DateUtils.stringToDate("2026-06-30"), Host.value(v, "enddate"));
        Host.setValue(v, "startdate", DateUtils.stringToDate("2026-07-01"));
        assertEquals(DateUtils.stringToDate("2026-09-30"), Host.value(v, "enddate"));
        assertEquals("ajsb", Host.value(v, "reporttype"));
        assertTrue(((String) Host.value(v, "billno")).startsWith("FIN20260930"));
        assertEquals(REFUSED, last(v));
        reload(v, "100");
        assertEquals("2026-07-01", child(v, "skssqq"));
    }

    @Test
    public void incompletePeriod() { // J4
        View v = page();
        // Setting the end through the data model skips the change handler, so the start change
        // then meets a period that is not a full quarter or year.
        Host.data(v).set("enddate", DateUtils.stringToDate("2026-02-28"));
        Host.setValue(v, "startdate", DateUtils.stringToDate("2026-01-15"));
        assertEquals("error: 请选择完整的季度或年度纳税期。", last(v));
    }

    @Test
    public void changeReportType() { // J5
        View v = page();
        // Switching to the monthly type keeps the start date before the licence refusal is shown.
        Host.setValue(v, "reporttype", "aysb");
        assertEquals(DateUtils.stringToDate(S), Host.value(v, "startdate"));
        assertEquals(REFUSED, last(v));
        Host.setValue(v, "reporttype", "ansb");
        // The annual type moves the end to the last day of the previous calendar year, taken from
        // the current clock.
        String lastYearEnd = (Calendar.getInstance().get(Calendar.YEAR) - 1) + "-12-31";
        assertEquals(DateUtils.stringToDate(lastYearEnd), Host.value(v, "enddate"));
        reload(v, "100");
        assertEquals(lastYearEnd, child(v, "skssqz"));
    }

    @Test
    public void nextFetchesAndOpensTheSheet() { // J6
        View v = stepTwo();
        // The fetch stores an account row keyed by formula cell with its fetched amount, and CELL
        // gets 12.5.
        DynamicObject account = Store.rows("tcvvt_main_account").get(0);
        assertEquals(CELL, account.getString("formulakey"));
        assertEquals(0, new BigDecimal("12.5").compareTo(account.getBigDecimal("fetchamount")));
        assertEquals("bdtaxr_declare", form(v));
        String cells = Host.cache(Host.child(v)).get("declareData");
        // The sheet cache holds the cells as a JSON string: the fetched cell keeps 12.5, and a
        // cell with no fetch gets 0.00.
        assertTrue(cells, cells.contains("\"zcfzb#1#qmye\":\"12.5\"") && cells.contains("\"zcfzb#2#qmye\":\"0.00\""));
        assertTrue(Host.cache(Host.child(v)).get("declareRequest").contains("\"sheetName\":\"-资产负债表,利润表\""));
        assertEquals("[5,6]", Host.value(v, "selectids"));
        assertTrue(Host.visible(v, "save"));
    }

    @Test
    public void stepTwoChecks() { // J6
        View v = page();
        // Each later check clears one more field. The messages show the org is checked before the
        // dates, the dates before the type, and all of these before the ticked tables.
        Host.selectRows(Host.child(v));
        next(v);
        assertEquals("error: 请先勾选需报送的表单。", last(v));
        Host.data(v).set("reporttype", null);
        Host.click(v, "status2");
        assertEquals("error: 请填写“申报类型”。", last(v));
        Host.data(v).set("enddate", null);
        Host.click(v, "status2");
        assertEquals("error: 请选择“日期”。", last(v));
        Host.data(v).set("org", null);
        Host.click(v, "status2");
        assertEquals("error: 请先选择“税务组织”。", last(v));
    }

    @Test
    public void backToStepOne() { // J7
        View v = stepTwo();
        edit(Host.child(v), CELL, "20");
        // forwardStep sees the unsaved edit and asks first. Cancel goes back to step 1 without
        // saving, so no header row exists.
        step(v, "forwardStep", "100", S, E);
        assertEquals("confirm: 检测到您有更改内容，是否需要保存后返回上一步？\r\n若直接返回上一步，将丢失这些更改。", last(v));
        Host.answerConfirm(v, MessageBoxResult.Cancel);
        assertEquals("tcvvt_check_report", form(v));
        assertNull(nsrxx());
    }

    @Test
    public void editTakesTheLock() { // J8
        draft("A");
        View v = page();
        // Editing draft A takes a mutex row on declaration 1000 for user 1 and sets actionStatus
        // to EDIT.
        step(v, "edit", "100", S, E, "1");
        DynamicObject lock = Store.rows("bdtaxr_mutex").get(0);
        assertEquals("1000", lock.getString("objectid"));
        assertEquals(1L, lock.getLong("user.id"));
        assertEquals("EDIT", Host.cache(v).get("actionStatus"));
    }

    @Test
    public void editChecks() { // J8
        View v = page();
        step(v, "edit", "100", S, E, "1");
        assertEquals("error: 不存在当前条件下的申报表，请重新选择。", last(v));
        draft("B");
        step(v, "edit", "100", S, E, "1");
        assertEquals("error: 只能编辑暂存状态下的报表数据。", last(v));
        Store.get("tcvat_nsrxx", 1000L).set("billstatus", "A");
        // A second user takes the lock first, so user 1's edit then gets a tip naming the holder.
        Host.login(2L, 100L);
        step(v, "edit", "100", S, E, "1");
        Host.login(1L, 100L);
        step(v, "edit", "100", S, E, "1");
        assertEquals("tip: “李四”正在编辑该记录，请稍后再试或联系系统管理员。", last(v));
    }

    @Test
    public void saveDeclaration() { // J9
        View v = stepTwo();
        // Only the second row is edited, yet the fetched CELL value is saved with it.
        edit(Host.child(v), "zcfzb#2#qmye", "3");
        save(v);
        assertEquals("success: 保存成功。", last(v));
        DynamicObject head = nsrxx();
        assertEquals(Host.value(v, "billno"), head.getString("billno"));
        assertEquals("A", head.getString("billstatus"));
        assertEquals("3", DeclareService.queryCells(head.getPkValue()).get("zcfzb#2#qmye"));
        assertEquals("12.5", DeclareService.queryCells(head.getPkValue()).get(CELL));
        // The save also writes a message row with status 2 and one entry per ticked table.
        DynamicObject message = Store.rows("tcvvt_message").get(0);
        assertEquals("2", message.getString("status"));
        assertEquals(2, message.getDynamicObjectCollection("entryentity").size());
        assertEquals("VIEW", Host.cache(v).get("actionStatus"));
    }

    @Test
    public void zeroDeclarationOrg() { // J6, J9
        Host.login(1L, 300L);
        View v = open(params("300"));
        // Org 300 is a zero-declaration org: a tip appears on open and edit is disabled.
        assertEquals("tip: “乙公司”为核定零申报组织，申报表金额默认为0。", Host.shown(v).get(0));
        assertFalse(Host.enabled(v, "edit"));
        Host.selectRows(Host.child(v), 5L, 6L);
        step(v, "nextStep", "300", 51L, S, E, "ajsb");
        assertEquals("bdtaxr_declare", form(v));
        // No fetch runs for this org, so no account rows are stored, and saving sets the
        // zerodeclare flag cell to 1.
        assertTrue(Store.rows("tcvvt_main_account").isEmpty());
        step(v, "saveStepTwo", "300", 51L, S, E, "ajsb", "2");
        assertEquals("1", DeclareService.queryCells(nsrxx().getPkValue()).get("tcvat_nsrxx#1#zerodeclare"));
    }

    @Test
    public void cancelEdit() { // J10
        draft("A");
        View v = page();
        step(v, "edit", "100", S, E, "1");
        // Edit reselects the table saved with the declaration, which is report 5.
        assertEquals("[5]", Arrays.toString(Host.child(v).getSelectedRows().getPrimaryKeyValues()));
        Host.selectRows(Host.child(v), 6L);
        step(v, "cancelEditToView", "100", S, E, "1");
        assertEquals("VIEW", Host.cache(v).get("actionStatus"));
        // Cancelling the edit restores the saved selection, which drops the extra tick on report
        // 6, and it also releases the lock.
        assertEquals("[5]", Arrays.toString(Host.child(v).getSelectedRows().getPrimaryKeyValues()));
        assertTrue(Store.rows("bdtaxr_mutex").isEmpty());
        assertTrue(Host.visible(v, "edit"));
    }

    @Test
    public void closeAsksForUnsavedChanges() { // J11
        View v = stepTwo();
        edit(Host.child(v), CELL, "20");
        // Close returns false while the confirm is pending; answering Cancel then closes the page
        // without saving.
        assertFalse(Host.close(v));
        assertEquals("confirm: 检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。", last(v));
        Host.answerConfirm(v, MessageBoxResult.Cancel);
        assertTrue(v.isClosed());
        assertNull(nsrxx());
    }

    /** A declaration sheet whose own save fails, as when its store refuses the write. */
    public static class FailingTaxDeclarePlugin extends ReportTaxDeclarePlugin {
        @Override
        public BaseResult saveClick(IPageCache cache, DeclareRequestModel request) {
            throw new KDBizException("写入失败");
        }
    }

    @Test
    public void closeKeepsThePageWhenTheSaveFails() { // J11
        ((List<Object>) Meta.form("bdtaxr_declare").get("plugins")).set(0, FailingTaxDeclarePlugin.class.getName());
        View v = stepTwo();
        edit(Host.child(v), CELL, "20");
        Host.close(v);
        Host.answerConfirm(v, MessageBoxResult.Yes);
        // The page shows its own failure text and stays open.
        assertEquals("error: 保存失败", last(v));
        assertFalse(v.isClosed());
    }

    @Test
    public void submitAuditUnaudit() { // J12
        draft("A");
        View v = page();
        next(v);
        // Each action moves the status (A to B on submit, B to C on audit, C back to B on
        // unaudit), and the buttons follow it.
        submit(v, "submit");
        assertEquals("B", nsrxx().getString("billstatus"));
        assertTrue(Host.visible(v, "audit") && !Host.enabled(v, "submit"));
        submit(v, "audit");
        assertEquals("C", nsrxx().getString("billstatus"));
        assertTrue(Host.visible(v, "unaudit"));
        submit(v, "unaudit");
        assertEquals("B", nsrxx().getString("billstatus"));
    }

    @Test
    public void cancelSubmit() { // J13
        draft("B");
        View v = page();
        next(v);
        // Cancelling a submission sets B back to A and records user 1 as modifier, so edit is
        // visible again.
        submit(v, "cancel_submit");
        assertEquals("A", nsrxx().getString("billstatus"));
        assertEquals(1L, nsrxx().getLong("modifier.id"));
        assertTrue(Host.visible(v, "edit"));
    }

    @Test
    public void submitChecks() { // J12, J13
        View v = page();
        // Submitting with no declaration is an error, and so is auditing draft A.
        submit(v, "submit");
        assertEquals("error: 报表数据不存在或已被重置,请刷新后再操作。", last(v));
        draft("A");
        submit(v, "audit");
        assertEquals("error: 只有已提交状态的报表才能审核。", last(v));
    }

    @Test
    public void recalc() { // J14
        draft("A");
        View v = page();
        next(v);
        step(v, "recalc");
        // recalc asks before doing anything. After Yes, the cells are recomputed from the fetch,
        // CELL is 12.5 again and the page returns to VIEW.
        assertEquals("confirm: 继续操作将重新计算并保存报表数据，请确认是否重置。", last(v));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("success: 重置成功。", last(v));
        assertEquals("12.5", DeclareService.queryCells(1000L).get(CELL));
        assertEquals("VIEW", Host.cache(v).get("actionStatus"));
    }

    @Test
    public void initFromBureauData() { // J15
        draft("A");
        // A bureau return for the same org, period and template, holding CELL as 8 in its JSON
        // string.
        Host.seed(new java.io.StringReader("{\"bdtaxr_taxbureau_sbb\": [{\"id\": 1100, \"org\": 100, \"skssqq\": \"" + S + "\", \"skssqz\": \"" + E
                + "\", \"type\": \"FR0002\", \"declaredatatype\": \"0\", \"declaredata_tag\": \"{\\\"zcfzb#1#qmye\\\":\\\"8\\\"}\"}]}"));
        View v = page();
        next(v);
        step(v, "initData");
        assertTrue(last(v).startsWith("confirm: 初始化操作会将税局端预填数据覆盖至当前编制的申报表"));
        Host.answerConfirm(v, MessageBoxResult.Yes);
        // Init copies the bureau data into its own table, puts the page in EDIT and shows 8 in the
        // sheet.
        DynamicObject bureau = Store.rows("tcvvt_finance_bureau_data").get(0);
        assertEquals("{\"zcfzb#1#qmye\":\"8\"}", bureau.getString("declaredata"));
        assertEquals("EDIT", Host.cache(v).get("actionStatus"));
        assertTrue(Host.cache(Host.child(v)).get("declareData").contains("\"" + CELL + "\":\"8\""));
        save(v);
        DynamicObject record = Store.rows("tcvvt_finance_init_record").get(0);
        // Saving records which bureau row the init used.
        assertEquals(String.valueOf(bureau.getPkValue()), record.getString("sbbid"));
        assertEquals("8", DeclareService.queryCells(1000L).get(CELL));
        Host.cellClick(Host.child(v), CELL); // J19: after init the adjustment is the cell less the fetched amount
        // The adjustment is the cell less the fetched amount: 8 - 12.5 = -4.5.
        assertEquals(0, new BigDecimal("-4.5").compareTo((BigDecimal) Host.value(Host.child(Host.child(v)), "adjustamount", 0)));
    }

    @Test
    public void initChecks() { // J15
        draft("A");
        View v = page();
        next(v);
        step(v, "initData");
        // With no bureau row, the init stops with an error only after the confirm is answered.
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("error: 无初始化操作对应数据，请在<税企直连-税局版申报表>维护。", last(v));
        Host.data(v).set("enddate", DateUtils.stringToDate("2026-12-31"));
        // With the end moved to year end the period is annual; the init operation then returns
        // null and shows an error.
        assertNull(Host.doOperation(v, "init"));
        assertEquals("error: 暂不支持小企业会计准则按年申报”初始化“操作。", last(v));
    }
}
