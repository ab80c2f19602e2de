/*
 * Tests the dialogs reached from the main declaration page, with declare/main.json seeded and user
 * 1 logged in on org 100. dialog() builds a request for org 100's first-quarter balance sheet,
 * passes it serialised in the open params, clicks one cell and returns the adjustment dialog that
 * opens as the sheet's child. The tests then drive that dialog and check what it writes to the
 * store and into the sheet's page cache. Direct declaration and the adjustment saved on the main
 * page reuse helpers from TcvvtMainPluginTest, and the init params are checked by calling
 * InitParamsEnum directly.
 */
package kd.taxc.tcvvt.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.formplugin.declare.InitParamsEnum;

/** The main page's dialogs and entry points (jobs.md §1, J16–J22): direct declaration, the old wizard, the cell adjustment dialog, init params. */
public class DeclareDialogsTest {
    /**
     * Cell ids use the form sheet#row#field; the sheet's updata_cellid cache uses the underscore
     * form instead.
     */
    private static final String CELL = "zcfzb#1#qmye";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("declare/main.json");
        Host.login(1L, 100L);
    }

    private static DeclareRequestModel request() {
        // Template type and number are both FR0002, and dialog(String) overrides only the number.
        DeclareRequestModel r = new DeclareRequestModel();
        r.setOrgId(100L);
        r.setSkssqq("2026-01-01");
        r.setSkssqz("2026-03-31");
        r.setTemplateType("FR0002");
        r.setTemplateNumber("FR0002");
        return r;
    }

    /** The declaration sheet of org 100, Q1 2026, whose cell shows 20, and the adjustment dialog opened from that cell. */
    private static View dialog() {
        return dialog("FR0002");
    }

    private static View dialog(String templateNumber) {
        // The dialog's extra seed rows are added on top of main.json, so this must run after
        // setUp.
        Host.seed("declare/dialog.json");
        DeclareRequestModel r = request();
        r.setTemplateNumber(templateNumber);
        // With refresh on, the business map's value of 20 for CELL is what the sheet shows, and
        // the dialog receives it as cellvalue.
        r.setRefresh(true);
        r.getBusinessMap().put(CELL, "20");
        Map<String, Object> params = new HashMap<>();
        params.put("declareRequestData", SerializationUtils.toJsonString(r));
        View sheet = Host.open("bdtaxr_declare", params);
        // Clicking the cell opens the dialog as the sheet's child view.
        Host.cellClick(sheet, CELL);
        return Host.child(sheet);
    }

    private static String last(View v) {
        // Returns the newest message. On a view with no messages the index is -1, and get throws.
        return Host.shown(v).get(Host.shown(v).size() - 1);
    }

    @Test
    public void directDeclaration() { // J16
        // Seeds declaration 1000 in status C before stepping to step 2, where the direct
        // declaration button is visible.
        TcvvtMainPluginTest.draft("C");
        View v = TcvvtMainPluginTest.page();
        TcvvtMainPluginTest.next(v);
        assertTrue(Host.visible(v, "btn_directdeclare"));
        Host.itemClick(v, "btn_directdeclare");
        assertEquals("confirm: 发送申报后无法撤销，确定申报吗？", last(v));
        // Only after the confirm is answered Yes does the declaration run and report its sheet
        // counts.
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("error: 共1张申报表，成功0张，失败1张。直连申报失败。 当前环境没有税局通道，无法直连申报。", last(v));
    }

    @Test
    public void wizardSavesThePolicyStep() { // J17
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100");
        params.put("skssqq", "2026-01-01");
        params.put("skssqz", "2026-03-31");
        View v = Host.open("tcvvt_declare", params);
        // The wizard opens the policy confirmation form as its first child.
        View policy = Host.child(v);
        assertEquals("tcvvt_policy_confirm", policy.getFormShowParameter().getFormId());
        Host.setValue(policy, "confirm", true);
        Host.itemClick(v, "next");
        // Clicking next saves the policy step as a tcvvt_policy_confirm row before moving on.
        assertTrue(Store.rows("tcvvt_policy_confirm").get(0).getBoolean("confirm"));
        Map<String, Object> step2 = Host.child(v).getFormShowParameter().getCustomParams();
        assertEquals("bdtaxr_declare", Host.child(v).getFormShowParameter().getFormId());
        assertEquals("gbcw", step2.get("templatetype"));
        // Step 2 opens the declaration sheet with template type gbcw and ParentCache set to the
        // string "true".
        assertEquals("true", step2.get("ParentCache"));
    }

    @Test
    public void cellOpensTheAdjustmentDialog() { // J18
        View d = dialog();
        assertEquals("tcvvt_detail_tz_dialog", d.getFormShowParameter().getFormId());
        Map<String, Object> p = d.getFormShowParameter().getCustomParams();
        assertEquals("100", p.get("org"));
        assertEquals("2026-03-31", p.get("skssqz"));
        assertEquals(CELL, p.get("cellid"));
        assertEquals("20", p.get("cellvalue"));
        // The close callback's action id is how the sheet recognises this dialog's result when the
        // dialog closes.
        assertEquals("cell_click_popup", d.getFormShowParameter().getCloseCallBack().getActionId());
    }

    @Test
    public void dialogLoadsAmountsAndDetails() { // J19
        View d = dialog();
        // Opening the dialog stores one adjustment row for the cell, with the sheet's value of 20
        // as oldamount.
        DynamicObject adjust = Store.rows("tcvvt_main_adjust").get(0);
        assertEquals(CELL, adjust.getString("cellid"));
        // compareTo ignores scale, so 20 and 20.00 count as equal, whereas BigDecimal.equals would
        // not.
        assertEquals(0, new BigDecimal("20").compareTo(adjust.getBigDecimal("oldamount")));
        assertEquals("货币资金", Host.value(d, "titlename", 0));
        assertEquals(new BigDecimal("12.50"), Host.value(d, "amount", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Host.value(d, "adjustamount", 0)));
        // The adjustment starts at zero, so the total equals the fetched amount: 12.50 + 0 =
        // 12.50.
        assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) Host.value(d, "totalamount", 0)));
        assertEquals("凭证取数", Host.value(d, "bizname", 0));
        assertEquals("a=1", Host.value(d, "filtercondition", 0));
        assertEquals("2026年01月-2026年03月", Host.value(d, "taxperiod", 0));
    }

    @Test
    public void dialogOpensForATemplateWithoutFormulaRows() { // J19
        View d = dialog("FR0003");
        assertEquals(new BigDecimal("12.50"), Host.value(d, "amount", 0));
        // FR0003 has no formula rows, so the dialog still shows the amount but stores no
        // adjustment row.
        assertTrue(Store.rows("tcvvt_main_adjust").isEmpty());
    }

    @Test
    public void dialogKeepsTotalInBalance() { // J20
        View d = dialog();
        // Amount, adjustment and total stay tied. An adjustment of 7.50 gives a total of 12.50 +
        // 7.50 = 20, and a total of 30 gives an adjustment of 30 - 12.50 = 17.50. The sum field
        // follows the total each time.
        Host.setValue(d, "adjustamount", new BigDecimal("7.50"), 0);
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) Host.value(d, "totalamount", 0)));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) Host.value(d, "adjustsumamount")));
        Host.setValue(d, "totalamount", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("17.50").compareTo((BigDecimal) Host.value(d, "adjustamount", 0)));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) Host.value(d, "adjustsumamount")));
    }

    @Test
    public void confirmWritesBackToTheSheet() { // J21
        View d = dialog();
        View sheet = (View) d.getParentView();
        Host.setValue(d, "totalamount", new BigDecimal("30"), 0);
        // Saving closes the dialog and writes two cache entries on the parent sheet: the
        // adjustment per cell and the new value under the underscore id.
        Host.doOperation(d, "save");
        assertTrue(d.isClosed());
        // updateCellMap holds the adjustment of 17.50, not the total of 30.
        assertEquals("{\"" + CELL + "\":\"17.50\"}", Host.cache(sheet).get("updateCellMap"));
        assertTrue(Host.cache(sheet).get("updata_cellid"), Host.cache(sheet).get("updata_cellid").contains("\"zcfzb_1_qmye\":\"30"));
    }

    @Test
    public void adjustmentOnTheMainPageIsSaved() { // J9, J21
        // Same flow on the main page at step 2, where the dialog is the grandchild. Saving the
        // page is what persists the adjustment row.
        View v = TcvvtMainPluginTest.stepTwo();
        Host.cellClick(Host.child(v), CELL);
        Host.setValue(Host.child(Host.child(v)), "totalamount", new BigDecimal("30"), 0);
        Host.doOperation(Host.child(Host.child(v)), "save");
        TcvvtMainPluginTest.save(v);
        // The stored adjustment is 30 less the fetched 12.5, which is 17.5.
        assertEquals(0, new BigDecimal("17.5").compareTo(Store.rows("tcvvt_main_adjust").get(0).getBigDecimal("adjustamount")));
        Host.cellClick(Host.child(v), CELL);
        View d = Host.child(Host.child(v));
        // Reopening the cell shows the saved total with two decimals and the stored adjustment, so
        // a second edit starts from what was saved.
        assertEquals("30.00", d.getFormShowParameter().getCustomParams().get("cellvalue"));
        assertEquals(0, new BigDecimal("17.5").compareTo((BigDecimal) Host.value(d, "adjustamount", 0)));
    }

    @Test
    public void initParamsOfBalanceSheet() { // J22
        // A finished prior-year return for org 100 is what the balance-sheet builder finds as the
        // previous year-end declaration.
        Host.seed(new StringReader("{\"tcvat_nsrxx\": [{\"id\": 2000, \"org\": 100, \"type\": \"FR0002\", \"skssqq\": \"2025-01-01\","
                + " \"skssqz\": \"2025-12-31\", \"billstatus\": \"C\"}]}"));
        DeclareRequestModel r = request();
        // The selectids entry in the business map is what sets containSelectIds to "true".
        r.getBusinessMap().put("selectids", "[5,8]");
        Map<String, String> param = new HashMap<>();
        // The builder is picked by template type and fills the given map in place rather than
        // returning one.
        InitParamsEnum.getMethodByType("FR0002").buildBizParam(r, "zcfzb", param);
        assertEquals("0", param.get("isInit"));
        assertEquals("true", param.get("isfirstperiod"));
        assertEquals("2000", param.get("preyearendsbbid"));
        assertEquals("true", param.get("containSelectIds"));
        // The same prior-year row is returned directly by getPreYearEndDynamicObject.
        assertEquals("2000", InitParamsEnum.getPreYearEndDynamicObject(r).getString("id"));
    }
}
