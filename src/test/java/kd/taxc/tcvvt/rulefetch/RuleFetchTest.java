/*
 * Drives the rule-fetch business classes for the monthly type qhjtydbs and the tras type zdsybs_yd
 * against seeded in-memory rows, and checks the amounts they return under each formula key. Each
 * test starts from a reset host seeded from rulefetch/fetch.json, with user 1 logged into org
 * 1001. Some tests then change stored rows before fetching, so the same fixture gives different
 * results. Besides the returned map, the tests read the fetch summary and detail rows found in
 * Store after a run, and the template numbers that gettemplatenum picks by date and type.
 */
package kd.taxc.tcvvt.rulefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.taxc.tcvvt.business.monthly.MounthlyDeclareBusinessImpl;
import kd.taxc.tcvvt.business.tras.TrasStaffDeclareBusinessImpl;

/** Rule fetch (jobs.md §3): the batch task, amounts from rules, carry-over and template numbers. */
public class RuleFetchTest {
    /**
     * The period that fetchMonthly and fetchTras pass is March 2024. The carry-over and
     * quarterly-deadline tests reason about this month.
     */
    private static final Date START = Conv.toDate("2024-03-01"), END = Conv.toDate("2024-03-31");
    /**
     * In batchFetchKeepsOneRun these are the only two keys the monthly fetch returns.
     */
    private static final String K1 = "tcvvt_monthly_profit#1#bq", K2 = "tcvvt_monthly_profit#2#bq";

    /**
     * Tests below set, delete and seed stored rows, so each test starts again from reset, the same
     * seed and the same login.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.seed("rulefetch/fetch.json");
        // Org 1001 is the org that fetchMonthly and fetchTras pass as the first argument.
        Host.login(1L, 1001L);
    }

    /** As MonthlyDeclarePlugin.getFetchConfigParams calls it. */
    private static Map<String, String> fetchMonthly() {
        // The business object comes from the static getRuleFetchBusiness of the same class, and
        // the three trailing arguments stay null.
        return new MounthlyDeclareBusinessImpl().getFetchAmountParamsTask(1001L, START, END, "qhjtydbs",
                MounthlyDeclareBusinessImpl.getRuleFetchBusiness(), null, null, null);
    }

    /** As TrasStaffDeclarePlugin.getFetchConfigParams calls it (template number left to gettemplatenum). */
    private static Map<String, String> fetchTras() {
        // The call matches the monthly one except for the class, the type zdsybs_yd and the
        // business object.
        return new TrasStaffDeclareBusinessImpl().getFetchAmountParamsTask(1001L, START, END, "zdsybs_yd",
                TrasStaffDeclareBusinessImpl.getRuleFetchBusiness(), null, null, null);
    }

    /**
     * Returns the distinct serialno values of all rows of an entity, so comparing two of these
     * sets ignores order and repeats.
     */
    private static Set<String> serialNos(String entity) {
        return Store.rows(entity).stream().map(r -> r.getString("serialno")).collect(Collectors.toSet());
    }

    @Test
    public void batchFetchKeepsOneRun() { // J44
        // The result of the first run is discarded. The checks after the second run show that
        // repeating the fetch leaves two summaries and two details, not four.
        fetchMonthly();
        Map<String, String> map = fetchMonthly();
        assertEquals(2, map.size());
        assertTrue(map.containsKey(K1) && map.containsKey(K2));
        List<DynamicObject> summaries = Store.rows("tcvvt_fetch_summary");
        assertEquals(2, summaries.size());
        assertEquals(2, Store.rows("tcvvt_fetch_detail").size());
        // Each summary row shares its serialno with a detail row, and each detail row shares its
        // serialno with a summary row.
        assertEquals(serialNos("tcvvt_fetch_summary"), serialNos("tcvvt_fetch_detail"));
        for (DynamicObject s : summaries) {
            assertEquals("qhjtydbs", s.getString("templatetype"));
            assertTrue(s.getString("formulakey").equals(K1) || s.getString("formulakey").equals(K2));
        }
    }

    @Test
    public void ownRuleWithConditionOverRelatedOrgs() { // J45
        // March, account 6001: own 100 + 5 of the related org (roster member's 1000 not summed); own rule beats the shared one
        assertEquals("105.00", fetchMonthly().get(K1));
        // The detail row with this bizname records the condition the rule applied, here the
        // account filter.
        DynamicObject detail = Store.rows("tcvvt_fetch_detail").stream()
                .filter(d -> "本期借方".equals(d.getString("bizname"))).findFirst().get();
        assertEquals("科目=6001", detail.getString("filtercondition"));
        // a summary-subject rule sums over the related orgs of the whole roster: member 1004's 1000 too
        Host.seed(new StringReader("{\"tctb_org_take_relation\":[{\"taxorg\":1004,\"org\":1004}]}"));
        assertEquals("105.00", fetchMonthly().get(K1));
        // Once access config 1101 is marked with issummury Y, the same fetch adds member 1004's
        // 1000: 105 + 1000 = 1105.00.
        Store.get("tcvvt_qh_accessconfig", 1101L).set("issummury", "Y");
        assertEquals("1105.00", fetchMonthly().get(K1));
    }

    @Test
    public void sharedRuleCumulativeSignAndRatio() { // J45
        // cumulative January..March of both orgs: 10 - 20 + 100 + 7 + 5 = 102, absolute, negative, ratio 0.5
        assertEquals("-51.00", fetchMonthly().get(K2));
        // Deleting sharing plan 1401 removes the shared rule. K2 then drops out of the map, while
        // K1, from the own rule, stays at 105.00.
        Store.delete("tcvvt_qhjt_sharingplan", Collections.singleton(1401L));
        Map<String, String> map = fetchMonthly();
        assertFalse(map.containsKey(K2));
        assertEquals("105.00", map.get(K1));
    }

    @Test
    public void taxIncludedRowsGiveTheSnKey() { // J45
        // entryentity1 of a key-tax-source rule: March 112 incl. VAT 13% -> 99.12 under the "sn" formula key
        assertEquals("99.12", fetchTras().get("tcvvt_tax#33#snbq"));
    }

    /** Org 4100's key-tax-source rule on the finance-report source tdm_finance_lrbfilter, as TrasStaffDeclarePlugin fetches it. */
    private static String fetchFinance(String start, String end) {
        // The map gives null here when the task returns no bnbq key for row 33.
        return new TrasStaffDeclareBusinessImpl().getFetchAmountParamsTask(4100L, Conv.toDate(start), Conv.toDate(end), "zdsybs_yd",
                TrasStaffDeclareBusinessImpl.getRuleFetchBusiness(), null, null, null).get("tcvvt_tax#33#bnbq");
    }

    @Test
    public void financeReportSourceSumsTheOrgsPeriod() { // J45
        // Q1: 100 + 50 of org 4100 (org 4200's 70 not summed); Q2: 999
        assertEquals("150.00", fetchFinance("2026-01-01", "2026-03-31"));
        assertEquals("999.00", fetchFinance("2026-04-01", "2026-06-30"));
        // Entry 0 of access config 1114 is the rule under test. The next fetch picks up changes
        // made to it in place.
        DynamicObject rule = Store.get("tcvvt_tax_accessconfig", 1114L).getDynamicObjectCollection("entryentity").get(0);
        // The condition ewblxh = 1 keeps 100 of Q1's 150, and the negative direction flips the
        // sign. Q2's 999 passes the condition, so only its sign changes.
        rule.set("conditionjson", "[{\"field\":\"ewblxh\",\"op\":\"=\",\"value\":\"1\"}]");
        rule.set("datadirection", "negative");
        assertEquals("-100.00", fetchFinance("2026-01-01", "2026-03-31"));
        assertEquals("-999.00", fetchFinance("2026-04-01", "2026-06-30"));
    }

    @Test
    public void dateTypedYearFieldFollowsEachYearOfThePeriod() { // J45
        // December 2025 to January 2026: 10 + 20, not January 2025's 500
        DynamicObject rule = Store.get("tcvvt_tax_accessconfig", 1114L).getDynamicObjectCollection("entryentity").get(0);
        // Table 503 and amount field 603 are a source whose year column, per the test name, holds
        // dates. The period spans two years, so each month is matched with its own year: 10 + 20 =
        // 30, and January 2025's 500 is not counted.
        rule.set("table", 503L);
        rule.set("amountfield", 603L);
        assertEquals("30.00", fetchFinance("2025-12-01", "2026-01-31"));
    }

    @Test
    public void carryOverPreviousPeriod() { // J46
        // monthly VAT deadline, March: rows 40/59/74 of February's zdsy return replace the fetched 112 (59 absent: 0.00)
        Map<String, String> map = fetchTras();
        assertEquals("11.00", map.get("tcvvt_tax#33#bnbq"));
        assertEquals("0.00", map.get("tcvvt_tax#52#bnbq"));
        assertEquals("33.00", map.get("tcvvt_tax#72#bnbq"));
        // A missing key is not the same as 0.00: key 52 is present with 0.00, while row 1 gets no
        // bnbq key at all.
        assertFalse(map.containsKey("tcvvt_tax#1#bnbq"));
    }

    @Test
    public void quarterlyDeadlineKeepsFetchedVatRowsInMarch() { // J46
        // The deadline ajsb is set on the first tax category of tax main 1301. With it, March
        // keeps the fetched 112.00 for keys 33 and 52 instead of the carried-over values, while
        // key 72 still gives 33.00.
        Store.get("tctb_tax_main", 1301L).getDynamicObjectCollection("categoryentryentity").get(0).set("deadline", "ajsb");
        Map<String, String> map = fetchTras();
        assertEquals("112.00", map.get("tcvvt_tax#33#bnbq"));
        assertEquals("112.00", map.get("tcvvt_tax#52#bnbq"));
        assertEquals("33.00", map.get("tcvvt_tax#72#bnbq"));
    }

    @Test
    public void templateNumberByYear() { // J46
        TrasStaffDeclareBusinessImpl b = new TrasStaffDeclareBusinessImpl();
        // The suffix is not the start year itself: 2022 gives 2020 and 2025 gives 2024, while the
        // type picks YD or JD.
        assertEquals("ZDSYBSYD2020", b.gettemplatenum(1001L, Conv.toDate("2022-12-01"), null, "zdsybs_yd"));
        assertEquals("ZDSYBSJD2023", b.gettemplatenum(1001L, Conv.toDate("2023-03-01"), null, "zdsybs_jd"));
        assertEquals("ZDSYBSYD2024", b.gettemplatenum(1001L, Conv.toDate("2025-01-01"), null, "zdsybs_yd"));
        // A type with no template number gives an empty string, not null.
        assertEquals("", b.gettemplatenum(1001L, START, END, "qhjtydbs"));
    }
}
