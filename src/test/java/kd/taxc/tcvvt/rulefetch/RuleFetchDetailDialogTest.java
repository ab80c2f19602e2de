/*
 * Opens the rule-fetch detail dialog by clicking a cell on the monthly page's sheet for org 1001,
 * March 2024, with fetch and card rows seeded. The dialog shows one card per fetch rule, with
 * amount, adjustment and total, and a detail list for the selected card. On confirm it closes and
 * writes its results into the sheet's "updateCellMap" and "updateCellEntityMap" caches. The page's
 * save then stores the cell value and the adjustments, which a reopened page shows again, and
 * recalc fetches afresh.
 */
package kd.taxc.tcvvt.rulefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.taxc.bdtaxr.formplugin.declare.ReportTaxDeclarePlugin;

/** The rule-fetch detail dialog (jobs.md §3) opened from a cell of the monthly report sheet, on the amounts a real fetch stored. */
public class RuleFetchDetailDialogTest {
    private static final String CELL = "tcvvt_monthly_profit#1#bq";
    /**
     * These are reassigned when the confirm test reopens the page, so openDialog must read the
     * current sheet.
     */
    private View page, sheet;

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("rulefetch/fetch.json");
        Host.seed("rulefetch/card.json");
        // The login org matches the orgid param, so the page opens the declaration for org 1001.
        Host.login(1L, 1001L);
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", "1001");
        p.put("skssqq", "2024-03-01");
        p.put("skssqz", "2024-03-31");
        page = Host.open("tcvvt_qhmonthly", p);
        sheet = Host.child(page);
    }

    private View openDialog() {
        return openDialog(CELL);
    }

    private View openDialog(String cell) {
        // The dialog opens as a child of the sheet, not of the page, so checks for whether it is
        // closed look at the sheet's child.
        Host.cellClick(sheet, cell);
        return Host.child(sheet);
    }

    private static BigDecimal dec(View v, String field, int row) {
        // Callers compare with compareTo so that scale doesn't matter, e.g. 105 equals 105.00.
        return (BigDecimal) Host.value(v, field, row);
    }

    @Test
    public void openFromSheetCell() { // J39
        View d = openDialog();
        assertEquals("tcvvt_fetch_detail_dialog", d.getFormShowParameter().getFormId());
        Map<String, Object> p = d.getFormShowParameter().getCustomParams();
        assertEquals("1001", p.get("org"));
        assertEquals("2024-03-01", p.get("skssqq"));
        assertEquals("2024-03-31", p.get("skssqz"));
        assertEquals(CELL, p.get("cellid"));
        // The cell value goes in as a two-decimal string: 112.00, the sum of the two cards.
        assertEquals("112.00", p.get("cellvalue"));
        assertEquals("edit", p.get("operation"));
    }

    @Test
    public void loadCardsFromFetch() { // J40
        View d = openDialog();
        List<DynamicObject> cards = Host.data(d).getDynamicObjectCollection("entryentitycard");
        assertEquals(2, cards.size());
        assertEquals("营业收入", cards.get(0).getString("titlename"));
        assertEquals("营业外收入", cards.get(1).getString("titlename"));
        // The cards add up to 105 + 7 = 112, which is also sumamount; with a zero adjustment the
        // first total stays 105.
        assertEquals(0, new BigDecimal("105").compareTo(dec(d, "amount", 0)));
        assertEquals(0, new BigDecimal("7").compareTo(dec(d, "amount", 1)));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(d, "adjustamount", 0)));
        assertEquals(0, new BigDecimal("105").compareTo(dec(d, "totalamount", 0)));
        assertEquals(1, Host.data(d).getDynamicObjectCollection("entryentitylist").size());
        assertEquals("本期借方", Host.value(d, "bizname", 0));
        // first visit: the declared value of every celltype-6 cell kept as oldamount
        Map<String, BigDecimal> old = new HashMap<>();
        // Keyed by cell id, holding the old amount recorded for each cell.
        Store.rows("tcvvt_fetch_adjust").forEach(a -> old.put(a.getString("cellid"), a.getBigDecimal("oldamount")));
        assertEquals(0, new BigDecimal("112").compareTo(old.get(CELL)));
        assertEquals(0, new BigDecimal("-51").compareTo(old.get("tcvvt_monthly_profit#2#bq")));
        assertEquals(0, new BigDecimal("112").compareTo((BigDecimal) Host.value(d, "sumamount")));
    }

    @Test
    public void clickedCardShowsItsDetails() { // J41
        View d = openDialog();
        // Clicking the second card replaces the detail list with that card's single row.
        Host.rowClick(d, "entryentitycard", 1);
        List<DynamicObject> list = Host.data(d).getDynamicObjectCollection("entryentitylist");
        assertEquals(1, list.size());
        assertEquals("其他借方", list.get(0).getString("bizname"));
        assertEquals("科目=6401", list.get(0).getString("filtercondition"));
    }

    @Test
    public void cellWithoutFetchGetsOneManualRow() { // J40 J41
        // A cell with no fetch rule gets one manual adjustment card and an empty detail list.
        View d = openDialog("tcvvt_monthly_other#1#bq");
        List<DynamicObject> cards = Host.data(d).getDynamicObjectCollection("entryentitycard");
        assertEquals(1, cards.size());
        assertEquals("手工录入调整金额", cards.get(0).getString("titlename"));
        Host.rowClick(d, "entryentitycard", 0);
        assertTrue(Host.data(d).getDynamicObjectCollection("entryentitylist").isEmpty());
    }

    @Test
    public void totalIsAmountPlusAdjustment() { // J42
        View d = openDialog();
        // The total follows amount plus adjustment: 105 + 5 = 110. Setting a total works
        // backwards: 10 on the card of 7 gives an adjustment of 3. The sum of totals is 110 + 10 =
        // 120.
        Host.setValue(d, "adjustamount", new BigDecimal("5"), 0);
        assertEquals(0, new BigDecimal("110").compareTo(dec(d, "totalamount", 0)));
        Host.setValue(d, "totalamount", new BigDecimal("10"), 1);
        assertEquals(0, new BigDecimal("3").compareTo(dec(d, "adjustamount", 1)));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) Host.value(d, "adjustsumamount")));
    }

    @Test
    public void confirmReturnsAdjustmentsToThePage() { // J43, J28, J31
        View d = openDialog();
        Host.setValue(d, "adjustamount", new BigDecimal("5"), 0);
        // Card 0's serial number is kept to find its stored adjustment row after the page saves.
        String serialno = (String) Host.value(d, "serialno", 0);
        Host.setValue(d, "adjustamount", new BigDecimal("-2"), 1);
        // Confirming closes the dialog and leaves both card lists and the cell's entry in the
        // sheet caches.
        Host.doOperation(d, "save");
        assertNull(Host.child(sheet));
        Map<String, String> cache = Host.cache(sheet);
        assertEquals("-2.00", JSON.parseObject(cache.get("updateCellMap")).getString(CELL));
        List<Map> cards = JSON.parseArray(JSON.parseObject(cache.get("updateCellEntityMap")).getString(CELL), Map.class);
        assertEquals(2, cards.size());
        assertEquals("营业收入", cards.get(0).get("titlename"));
        // reopened, the dialog takes the adjustments from the page's caches and the cell's edited value
        d = openDialog();
        // Reopened, the cell shows (105 + 5) + (7 − 2) = 115.00, and card 0 keeps its adjustment
        // of 5.
        assertEquals("115.00", d.getFormShowParameter().getCustomParams().get("cellvalue"));
        assertEquals(0, new BigDecimal("5").compareTo(dec(d, "adjustamount", 0)));
        Host.close(d);
        // the page's save writes the sheet; the employee count (J37) is typed last
        sheet.getPlugins().stream().filter(p -> p instanceof ReportTaxDeclarePlugin).findFirst()
                .ifPresent(p -> ((ReportTaxDeclarePlugin) p).cellChange("tcvvt_monthly_other#1#bq", "20"));
        // The assertion message prints every shown message, so a failing save shows why.
        Host.itemClick(page, "save");
        assertTrue(Host.shown(page).toString(), Host.shown(page).contains("success: 保存成功。"));
        assertTrue(Store.rows("bdtaxr_declare_data").stream()
                .anyMatch(c -> CELL.equals(c.getString("cellkey")) && "115.00".equals(c.getString("value"))));
        // the adjustment is stored and shown again in the dialog of the reopened page
        assertTrue(Store.rows("tcvvt_fetch_adjust").stream().anyMatch(a -> CELL.equals(a.getString("cellid"))
                && serialno.equals(a.getString("serialno")) && new BigDecimal("5").compareTo(a.getBigDecimal("adjustamount")) == 0));
        // Reopens with the same custom params, so the same org and period load from the store.
        Map<String, Object> p = page.getFormShowParameter().getCustomParams();
        page = Host.open("tcvvt_qhmonthly", p);
        sheet = Host.child(page);
        d = openDialog();
        assertEquals("115.00", d.getFormShowParameter().getCustomParams().get("cellvalue"));
        assertEquals(0, new BigDecimal("5").compareTo(dec(d, "adjustamount", 0)));
        Host.close(d);
        // recalc fetches again and takes a new ledger row
        Host.seed(new StringReader("{\"gl_balance\": [{\"org\": 1001, \"period\": 9403, \"account\": \"6001\", \"debitlocal\": 50}]}"));
        Host.doOperation(page, "recalc");
        Host.answerConfirm(page, MessageBoxResult.Yes);
        // After recalc the cell reads 162.00, 50 above the first fetch's 112.00.
        assertEquals("162.00", JSON.parseObject(Host.cache(Host.child(page)).get("declareData")).getJSONObject("data").getString(CELL));
    }

    @Test
    public void confirmRefusedForUnauditedTaxpayer() { // J43
        View d = openDialog();
        Host.setValue(d, "adjustamount", new BigDecimal("5"), 0);
        // With the taxpayer's tax main record set back to A, confirm shows an error, writes no
        // cache entry and leaves the dialog open.
        Store.get("tctb_tax_main", 1301L).set("billstatus", "A");
        Host.doOperation(d, "save");
        assertTrue(Host.shown(d).toString(), Host.shown(d).get(0).startsWith("error: "));
        assertNull(Host.cache(sheet).get("updateCellMap"));
        assertEquals(d, Host.child(sheet));
    }
}
