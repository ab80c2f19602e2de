/*
 * Runs the key tax source report page through the monthly test's helpers, with its own seed and
 * the same login. The tests open a new May declaration and save it, check that the org picker and
 * the refusal use the key tax source flag, and check that the template type and id come from the
 * period. They also check the labels, flags and reference declaration ids in the business map, and
 * the amounts carried over or fetched into cells.
 */
package kd.taxc.tcvvt.report;

import static kd.taxc.tcvvt.report.MonthlyDeclareTest.cells;
import static kd.taxc.tcvvt.report.MonthlyDeclareTest.last;
import static kd.taxc.tcvvt.report.MonthlyDeclareTest.open;
import static kd.taxc.tcvvt.report.MonthlyDeclareTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** 重点税源报表页面 (TrasStaffDeclarePlugin on AbstractDeclareReportPluginNew): J23/J28 on this page, J86–J90. */
public class TrasStaffDeclareTest {
    static final String FORM = "tcvvt_tras_staff";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("report/tras.json");
        Host.login(1L, 100L);
    }

    @Test
    public void openAndSaveKeyTaxSourceReport() { // J23, J28
        // No May declaration is stored here, so it opens in edit with a new LBTA bill number. Save
        // creates the header with that type, number and status A, and the sheet returns to read
        // keeping the same id.
        View v = open(FORM, "2024-05-01", "2024-05-31");
        DeclareRequestModel r = request(v);
        assertEquals("edit", r.getOperation());
        assertEquals("zdsybs_yd", r.getTemplateType());
        assertTrue(r.getBillNo().startsWith("LBTA"));
        Host.itemClick(v, "save");
        assertEquals("success: 保存成功。", last(v));
        DynamicObject head = Store.get("tcvat_nsrxx", r.getId());
        assertEquals("zdsybs_yd", head.getString("type"));
        assertEquals(r.getBillNo(), head.getString("billno"));
        assertEquals("A", head.getString("billstatus"));
        assertEquals("read", request(v).getOperation());
        assertEquals(r.getId(), request(v).getId());
    }

    @Test
    public void orgPickerShowsZdsyTaxpayers() { // J86
        View v = open(FORM, "2024-05-01", "2024-05-31");
        ListShowParameter p = Host.f7(v, "org");
        assertEquals("[100]", String.valueOf(p.getListFilterParameter().getFilter().getValue()));
        // Besides the id filter, the tree filter holds exactly one condition.
        assertEquals(1, p.getTreeFilterParameter().getQFilters().size());
    }

    @Test
    public void orgNotFlaggedZdsyIsRefused() { // J87
        Host.login(1L, 200L);
        View v = Host.open(FORM);
        assertEquals("error: “乙公司”组织的“重点税源”=“否”，请到纳税主体信息维护。", last(v));
        assertNull(Host.child(v));
    }

    @Test
    public void templateForThePeriod() { // J88
        // Each case holds from, to, expected template type and id. June gets the quarterly type,
        // and February 2025 gets id 903 though its type matches January's 901.
        String[][] cases = {{"2024-05-01", "2024-05-31", "zdsybs_yd", "901"}, {"2024-06-01", "2024-06-30", "zdsybs_jd", "902"},
                {"2025-01-01", "2025-01-31", "zdsybs_yd", "901"}, {"2025-02-01", "2025-02-28", "zdsybs_yd", "903"}};
        for (String[] c : cases) {
            View v = open(FORM, c[0], c[1]);
            assertEquals(c[2], request(v).getTemplateType());
            assertEquals(Long.valueOf(c[3]), request(v).getTemplateId());
            // Every period records the same project entity in the page cache.
            assertEquals("tpo_keytaxsrc", Host.cache(v).get("accessProjectEntity"));
        }
    }

    @Test
    public void labelsAndReferenceIds() { // J89
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Map<String, String> biz = request(v).getBusinessMap();
        // Values for the May 2024 period: year labels, January to May cumulative, next-month
        // forecast, last year's month-after-next actual, reference id 440, quoted and plain id
        // lists, and zero flags because May is neither January nor a season's first month.
        String[][] expected = {{"userid", "1"}, {"bnmc", "2024年"}, {"snmc", "2023年"}, {"bnyljmc", "2024年1-5月累计"},
                {"yqmmc", "2023年5月末"}, {"tbnyycmc", "2024年6月预测"}, {"tbsnyxysjwcmc", "2023年7月实际完成"},
                {"resentlychangesbbid", "440"}, {"registertime", "2010-03-01"}, {"zzs_deadline", "ajsb"}, {"qysds_deadline", "1"},
                {"bnljsbbids", "'440'"}, {"bnljsbbidsStr", "440"}, {"isJanuray", "0"}, {"isFirstSeason", "0"},
                {"isFirstMonth", "0"}, {"prePeriodSbbid", "440"}};
        for (String[] e : expected) {
            // The key is the failure message, so a mismatch names the field.
            assertEquals(e[0], e[1], biz.get(e[0]));
        }
        // January sets the January and first-season flags to "1".
        View jan = open(FORM, "2024-01-01", "2024-01-31");
        assertEquals("1", request(jan).getBusinessMap().get("isJanuray"));
        assertEquals("1", request(jan).getBusinessMap().get("isFirstSeason"));
        // an October period ends after October 1, still inside the November..October survey year
        Host.seed(new StringReader("{\"tcvat_nsrxx\":[{\"id\":441,\"org\":100,\"type\":\"zdsybs_yd\",\"skssqq\":\"2024-10-01\","
                + "\"skssqz\":\"2024-10-31\",\"modifytime\":\"2024-11-03\"}]}"));
        // The October open picks up the just-seeded declaration 441 as the latest one.
        assertEquals("441", request(open(FORM, "2024-10-01", "2024-10-31")).getBusinessMap().get("resentlychangesbbid"));
    }

    @Test
    public void carriedOverAndFetchedAmounts() { // J90
        View v = open(FORM, "2024-05-01", "2024-05-31");
        Map<String, String> biz = request(v).getBusinessMap();
        // For May 2024 the previous-period declaration is 440 and last year's is 350; the
        // cumulative cells are 300 this year and 200 last year.
        assertEquals("440", biz.get("sqsbbid"));
        assertEquals("350", biz.get("snsbbid"));
        Map<String, String> cells = cells(v);
        assertEquals("1", cells.get("tcvvt_tras_attached#1#qygm"));
        assertEquals("300", cells.get("tcvvt_tax#1#bnljbnbq"));
        assertEquals("200", cells.get("tcvvt_tax#1#bnljsnbq"));
        assertEquals("250.00", cells.get("tcvvt_tax#2#bnbq"));
        assertEquals("0", cells.get("tcvvt_tax#3#bnbq"));
        // A July period gives a different enterprise-size code and larger cumulatives, 380 and
        // 300.
        View bureau = open(FORM, "2024-07-01", "2024-07-31");
        assertEquals("2", cells(bureau).get("tcvvt_tras_attached#1#qygm"));
        assertEquals("380", cells(bureau).get("tcvvt_tax#1#bnljbnbq"));
        assertEquals("300", cells(bureau).get("tcvvt_tax#1#bnljsnbq"));
    }
}
