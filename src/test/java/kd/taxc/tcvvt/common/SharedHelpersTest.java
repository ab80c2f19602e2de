/*
 * Exercises the module's shared helpers against rows seeded from common/common.json, with user 7
 * logged in on org 101. The tests cover declaration data query and reset, ISC service calls, org
 * and tax-org lookups, permission and enablement checks, administrative division paths, report
 * selection, filing deadlines and tax-type change records. Each test starts from a fresh host, so
 * writes such as the reset in J96 or the status change in J99 do not reach other tests. Remote
 * calls are checked through Services.asked(), which lists each call as service, method and JSON
 * arguments in call order.
 */
package kd.taxc.tcvvt.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Services;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.business.admindivision.TcvvtAdmindivisionBusiness;
import kd.taxc.tcvvt.business.finance.TcvvtDeclareDataBusinessImpl;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.helper.ISCDataCopyHelper;
import kd.taxc.tcvvt.common.helper.OrgChangeRecordServiceHelper;
import kd.taxc.tcvvt.common.helper.OrgCheckServiceHelper;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.helper.RegisterAddressServiceHelper;
import kd.taxc.tcvvt.common.helper.TcvvtDeclareServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/** The module's public helpers and their remote services (jobs.md §12). */
public class SharedHelpersTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("common/common.json");
        Host.login(7L, 101L);
    }

    /**
     * Parses through the module's own DateUtils, so expected and returned dates come from the same
     * parse and compare equal by value.
     */
    private static Date day(String s) {
        return DateUtils.stringToDate(s);
    }

    /**
     * Collects a new sorted list, so assertions do not depend on the order a query returns rows
     * in; the input list is left as it is.
     */
    private static <T extends Comparable<T>> List<T> sorted(List<T> list) {
        return list.stream().sorted().collect(Collectors.toList());
    }

    @Test // J96
    public void j96DeclarationDataQueryAndReset() {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(900L);
        // Data is keyed by cell id in the form sheet#row#field, and the seed gives this cell of
        // declaration 900 the string "10".
        assertEquals("10", TcvvtDeclareServiceHelper.queryData(request).getData().get("tcvat_nsrxx#1#amount"));
        TcvvtDeclareServiceHelper.resetBySbbId(request);
        // After the reset, the same request must return an empty map rather than the old cell.
        assertTrue(TcvvtDeclareServiceHelper.queryData(request).getData().isEmpty());
    }

    @Test // J97
    public void j97IscJobsStarted() {
        Map<String, Object> params = Collections.<String, Object>singletonMap("org", 101L);
        assertEquals(Boolean.TRUE, ISCDataCopyHelper.copyHelper(params, "copy1").get("success"));
        ISCDataCopyHelper.syncInvokeBizByIscFlowServiceWithParams("flow1", Arrays.<Object>asList(params));
        ISCDataCopyHelper.asyncInvokeBizByIscFlowServiceWithParams("flow2", Arrays.<Object>asList(params));
        // The recorded order matters: the copy job runs through execute, the synchronous flow
        // through execute and the asynchronous flow through start, and each argument list is
        // serialised as JSON.
        assertEquals(Arrays.asList("ISCDataCopyService.execute copy1 {\"org\":101}", "IscFlowService.execute flow1 [{\"org\":101}]",
                "IscFlowService.start flow2 [{\"org\":101}]"), Services.asked());
    }

    @Test // J98
    public void j98OrgLookups() {
        // The seed holds three orgs. The condition below filters by id against a list of allowed
        // values.
        assertEquals(3, OrgServiceHelper.getOrgLists().size());
        Map<String, List<Object>> condition = Collections.singletonMap("id", Arrays.<Object>asList(102L));
        assertEquals("Org B", OrgServiceHelper.queryOrgListByCondition(condition).get(0).getString("name"));
        assertEquals("Org C", OrgServiceHelper.getOrgNameById("103"));
        // Permission nodes come back with string ids and are sorted before comparing; user 7 gets
        // 101 and 102 but not 103.
        assertEquals(Arrays.asList("101", "102"), OrgServiceHelper.getAllPermNodes("tcvvt", "tcvvt_main", "1").stream()
                .map(n -> n.getId()).sorted().collect(Collectors.toList()));
        assertEquals("Plan 1", OrgServiceHelper.getOrgDeclarePlan(101L, day("2024-01-01"), day("2024-03-31")).getString("name"));
    }

    @Test // J98: an org in no plan gets an empty plan
    public void j98NoDeclarePlan() {
        // When the org has no plan for the period, the helper still returns an object, and its
        // name is null.
        assertEquals(null, OrgServiceHelper.getOrgDeclarePlan(102L, day("2024-01-01"), day("2024-03-31")).getString("name"));
    }

    @Test // J99
    public void j99OrgPermissionAndEnablement() {
        View v = Host.open("tcvvt_org_probe");
        // The return is false when the org passes both checks and true when it fails one; each
        // failure also shows an error on the view.
        assertFalse(OrgCheckServiceHelper.checkOrgAndEnable(v, "101", true));
        assertTrue(OrgCheckServiceHelper.checkOrgAndEnable(v, "103", true));
        // Setting tax org 202's status to "0" makes org 102 unavailable, so its check fails on
        // enablement and not on permission.
        Store.get("bastax_taxorg", 202L).set("status", "0");
        assertTrue(OrgCheckServiceHelper.checkOrgAndEnable(v, "102", true));
        // Messages appear in call order: first the permission failure for Org C, then the
        // unavailable Org B. Org 101 added none.
        assertEquals(Arrays.asList("error: 当前用户无组织“Org C”的操作权限，请联系管理员进行用户授权。", "error: 组织“Org B”不可用。"), Host.shown(v));
    }

    @Test // J100
    public void j100TaxOrgQueries() {
        assertTrue(TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(101L));
        // Org 103 has no taxpayer tax org, so it is left out of every id list below.
        assertFalse(TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(103L));
        assertEquals(Arrays.asList(101L, 102L), sorted(TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer()));
        // Even with a null custom filter, the result keeps only taxpayer tax orgs, so 103 is
        // dropped from the three ids passed in.
        assertEquals(Arrays.asList(101L, 102L), sorted(TcvvtTaxOrgCommonBusiness.queryTaxcMainByCustomFilter(Arrays.asList(101L, 102L, 103L), null)));
        assertEquals(Arrays.asList(101L, 102L), sorted(TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdsByViewWithPerm(7L, "tcvvt", "tcvvt_main", "1")));
        // Returns the tax authority id found for org 102, which is 77 in the seed.
        assertEquals(Long.valueOf(77L), TcvvtTaxOrgCommonBusiness.setTaxauthority("102"));
    }

    @Test // J101
    public void j101AdminDivisionPath() {
        // The single-id form maps each level above division 3003 to that level's id as a string.
        // The division's own id is not in the map.
        Map<String, String> path = TcvvtAdmindivisionBusiness.getPathNameByIdsSingle(3003L);
        Map<String, String> expected = new HashMap<>();
        expected.put("country", "86");
        expected.put("province", "3001");
        expected.put("city", "3002");
        assertEquals(expected, path);
        Map<Long, Map<String, Object>> byOrg = new HashMap<>();
        Map<String, DynamicObject> levels = new HashMap<>();
        // The batch form fills the two caller-supplied maps instead of returning a value. byOrg
        // gets an entry only for orgs that have a division, so org 102 is absent.
        TcvvtAdmindivisionBusiness.getPathNameByIds(Arrays.asList(101L, 102L), byOrg, levels);
        assertEquals(Collections.singleton(101L), byOrg.keySet());
        assertEquals(Arrays.asList("11", "1101", "110101"), byOrg.get(101L).get("numbers"));
        // Level objects are cached under keys made of the division number, an underscore and the
        // level, such as 1101_2.
        assertEquals(sorted(Arrays.asList("11_1", "1101_2")), sorted(levels.keySet().stream().collect(Collectors.toList())));
    }

    @Test // J102
    public void j102CheckReportsAndSheetName() {
        DynamicObject template = Store.get("bdtaxr_template_main", 9L);
        // Org 101 has submission forms, so only the reports they select, 1 and 2, come back.
        List<Long> ids = TcvvtDeclareDataBusinessImpl.getSelectCheckReportIds("101", template);
        assertEquals(Arrays.asList(1L, 2L), ids);
        // The expected string fixes the exact order and separators that getSheetName uses for the
        // chosen reports.
        assertEquals("xjllb-zcfzb,lrb", TcvvtDeclareDataBusinessImpl.getSheetName(ids, template));
        // without submission forms: all reports of the template
        assertEquals(Arrays.asList(1L, 2L, 3L), TcvvtDeclareDataBusinessImpl.getSelectCheckReportIds("102", template));
    }

    @Test // J102: a monthly period clashing with a quarterly return
    public void j102ReportIntersection() {
        // A monthly period inside the quarter clashes with org 101's quarterly return. The
        // quarterly and annual periods themselves report no clash.
        assertTrue(TcvvtDeclareDataBusinessImpl.queryReportIntersection("101", "aysb", day("2024-02-01"), day("2024-02-29")));
        assertFalse(TcvvtDeclareDataBusinessImpl.queryReportIntersection("101", "ajsb", day("2024-01-01"), day("2024-03-31")));
        assertFalse(TcvvtDeclareDataBusinessImpl.queryReportIntersection("101", "anb", day("2024-01-01"), day("2024-12-31")));
    }

    @Test // J103
    public void j103FilingDeadlines() {
        // The three deadline lookups must agree on the same end date for org 101's monthly zzs
        // filing.
        assertEquals(day("2024-06-15"), RegisterAddressServiceHelper.findOrgApplyTypeTaxTypeWithQueryDateEndDate(101L, "month", "zzs", day("2024-05-10")));
        assertEquals(day("2024-06-15"), RegisterAddressServiceHelper.getTaxCalenderDate(101L, "month", "zzs", day("2024-05-10"), 3003L));
        assertEquals(day("2024-06-15"), RegisterAddressServiceHelper.findOrgApplyTypeTaxTypeEndDate(101L, "zzs", day("2024-05-10")).get(0).get("enddate"));
    }

    @Test // J104
    public void j104TaxTypeChangeRecords() {
        // Records are matched by org, tax type and a date range given as strings. Org 101 has
        // exactly one record in this range.
        DynamicObjectCollection records = OrgChangeRecordServiceHelper.getChangeRecord(101L, "zzs", "2024-01-01", "2024-12-31");
        assertEquals(1, records.size());
        // The rows carry the change-record entity type itself.
        assertEquals("tctb_tax_change_record", records.get(0).getDataEntityType().getName());
        assertTrue(OrgChangeRecordServiceHelper.getChangeRecord(103L, "zzs", "2024-01-01", "2024-12-31").isEmpty());
    }
}
