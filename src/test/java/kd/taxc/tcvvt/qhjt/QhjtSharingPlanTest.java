/*
 * Checks the group and roster bill plugins and the save checks of three sharing-plan entities: SP,
 * QH and TAX. The plan helper fills a new bill's data with accounting standard 7, one rule entry
 * per rule id and one org entry per org id, and save then runs "save" on the bill and returns the
 * shown lines. expect passes only if the shown text starts with "error: " and contains the
 * message, so a plan that saves cleanly fails it. Within one test method, saves hit the same store
 * in order, so a plan saved earlier holds its orgs against later saves.
 */
package kd.taxc.tcvvt.qhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.View;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** §5 qhjt / sharing plan (J65–J74): QhjtBillPlugin, QhjtBookPlugin, SharingPlanOp, SharngPlanQhOp, SharngPlanTaxOp. */
public class QhjtSharingPlanTest {
    private static final String SP = "tcvvt_sharingplan", QH = "tcvvt_qhjt_sharingplan", TAX = "tcvvt_tax_sharingplan";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("qhjt/seed.json");
        Host.login(9L, 101L);
    }

    /** The orgs the picker of the field would list. */
    private static List<Long> picked(View v, String field) {
        // Takes the filters the field's F7 picker would apply and runs them on bos_org ordered by
        // id, giving the ids the picker would list.
        QFilter[] filters = Host.f7(v, field).getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return QueryServiceHelper.query("bos_org", "id", filters, "id").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /** A new plan (accounting standard 7) saved on its bill; what the bill shows. */
    private static String save(String entity, long[] rules, long... orgs) {
        View v = Host.openBill(entity, null, null);
        plan(Host.data(v), rules, orgs);
        Host.doOperation(v, "save");
        return String.join("\n", Host.shown(v));
    }

    /** Fills a new plan with accounting standard 7, the rules and the orgs. */
    private static DynamicObject plan(DynamicObject plan, long[] rules, long... orgs) {
        plan.set("accountstandard", 7L);
        for (long r : rules) {
            plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", r);
        }
        for (long o : orgs) {
            plan.getDynamicObjectCollection("orgentity").addNew().set("org", o);
        }
        return plan;
    }

    /** The one stored plan, opened again on its bill and saved unchanged; what the bill shows. */
    private static String saveAgain(String entity) {
        // With no filters, queryOne picks the stored plan, and opening it by id makes the save run
        // on an existing plan rather than a new one.
        View v = Host.openBill(entity, QueryServiceHelper.queryOne(entity, "id", new QFilter[0]).get("id"), null);
        Host.doOperation(v, "save");
        return String.join("\n", Host.shown(v));
    }

    /**
     * Packs the rule ids into an array, so rules and the orgs varargs can both be passed in one
     * call.
     */
    private static long[] r(long... ids) {
        return ids;
    }

    private static void expect(String msg, String entity, long[] rules, long... orgs) {
        String shown = save(entity, rules, orgs);
        // The shown text is appended to the failure message, so a failed check prints what the
        // bill actually showed.
        assertTrue(msg + " not in: " + shown, shown.startsWith("error: ") && shown.contains(msg));
    }

    @Test
    public void j65HidesOkInsideRoster() { // J65
        View roster = Host.openBill("tcvvt_group", null, null);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcvvt_qhjt");
        p.setPkId(3001L);
        p.setStatus(OperationStatus.EDIT);
        // Opening the group bill in EDIT status from a roster view leaves btnok hidden.
        assertFalse(Host.visible(Host.show(p, roster), "btnok"));
    }

    @Test
    public void j66GroupOrgPickerListsPermittedOrgs() { // J66
        assertEquals(Arrays.asList(101L, 102L, 103L), picked(Host.openBill("tcvvt_qhjt", null, null), "org"));
    }

    @Test
    public void j67GroupOrgFillsTaxpayerEntry() { // J67
        View v = Host.openBill("tcvvt_qhjt", null, null);
        Host.setValue(v, "org", 101L);
        // Setting org 101 fills taxpayer entry 1011.
        assertEquals(1011L, Host.data(v).getLong("taxorgentry.id"));
    }

    @Test
    public void j68RosterPickersDropNonTaxpayers() { // J68
        View v = Host.openBill("tcvvt_group", null, null);
        // Both roster pickers list 101 and 102 but not 103, which the group org picker does list.
        assertEquals(Arrays.asList(101L, 102L), picked(v, "nsrmc"));
        assertEquals(Arrays.asList(101L, 102L), picked(v, "sjnsrmc"));
    }

    @Test
    public void j69RosterTaxpayerFillsAddress() { // J69
        View v = Host.openBill("tcvvt_group", null, null);
        Host.setValue(v, "nsrmc", 101L);
        DynamicObject d = Host.data(v);
        assertEquals(Arrays.asList(1L, 201L, 202L), Arrays.asList(d.getLong("country.id"), d.getLong("province.id"), d.getLong("city.id")));
    }

    @Test
    public void j70SharingPlanDefaultsCreateOrgToRoot() { // J70
        assertEquals("", save(SP, r(11), 101));
        // The create org is 100 even though the login org is 101.
        assertEquals(100L, QueryServiceHelper.queryOne(SP, "createorg", new QFilter[0]).getLong("createorg"));
    }

    @Test
    public void j71SharingPlanRuleScope() { // J71
        expect("请选择“共享规则范围”。", SP, r(), 101);
        expect("请填写“共享规则编码”。", SP, r(999), 101);
        // Rules 11 and 12 share a fetch item, and both are named in the message.
        expect("存在取数项目相同的取数规则：R11，R12。", SP, r(11, 12), 101);
        String shown = save(SP, r(13), 101);
        for (String msg : new String[]{"此取数规则未启用", "只有可分配规则可以共享。", "会计准则或制度不匹配。"}) {
            assertTrue(shown, shown.contains(msg));
        }
        assertEquals(0, QueryServiceHelper.query(SP, "id", new QFilter[0]).size());
    }

    @Test
    public void j72SharingPlanOrgScope() { // J72
        expect("请选择“共享组织范围”。", SP, r(11));
        expect("请填写“组织编码”。", SP, r(11), 999);
        expect("A01 存在重复的共享组织。", SP, r(11), 101, 101);
        expect("C03 ：组织禁用或者不是纳税主体。", SP, r(11), 103);
        expect("E05 ：纳税主体非已审核状态。", SP, r(11), 105);
        expect("F06 ：会计准则或制度不匹配。", SP, r(11), 106);
        // Saving 101 and 102 succeeds, so the next save, with 102 alone, hits the
        // already-configured check.
        assertEquals("", save(SP, r(11), 101, 102));
        expect("B02 ：组织已配置共享方案。", SP, r(11), 102);
    }

    @Test
    public void j73QhjtPlanNeedsFlaggedOrgs() { // J73
        assertEquals("", save(QH, r(21), 101));
        expect("组织必须为千户集团：", QH, r(21), 102);
        expect("A01 ：组织已配置共享方案。", QH, r(21), 101);
        // Re-saving the stored QH plan unchanged succeeds, so its own orgs do not count as already
        // configured.
        assertEquals("", saveAgain(QH));
    }

    @Test
    public void j73QhjtPlanScopeMessages() { // J73
        expect("请选择“共享规则范围”。", QH, r(), 101);
        expect("请选择“共享组织范围”。", QH, r(21));
        expect("请填写“共享规则编码”。", QH, r(999), 101);
        // Here only R22 is named, while the SP message lists both rules.
        expect("存在取数项目相同的取数规则：R22 。", QH, r(21, 22), 101);
        expect("此取数规则未启用", QH, r(23), 101);
        expect("只有可分配规则可以共享。", QH, r(23), 101);
        expect("请填写“组织编码”。", QH, r(21), 999);
        expect("A01 存在重复的共享组织。", QH, r(21), 101, 101);
        expect("C03 ：组织禁用或者不是纳税主体。", QH, r(21), 103);
    }

    @Test
    public void j74TaxPlanNeedsKeyTaxSourceOrgs() { // J74
        assertEquals("", save(TAX, r(31), 101));
        expect("组织必须为重点税源：", TAX, r(31), 102);
        expect("A01 ：组织已配置共享方案。", TAX, r(31), 101);
        assertEquals("", saveAgain(TAX));
    }

    @Test
    public void j74BatchReportsEveryPlanWithANonKeyTaxSourceOrg() { // J74
        // Saves two new TAX plans in one operation, each with org 102. The count shows that each
        // plan gets its own error.
        OperationResult result = Host.operate(TAX, "save", plan(Host.data(Host.openBill(TAX, null, null)), r(31), 102),
                plan(Host.data(Host.openBill(TAX, null, null)), r(31), 102));
        assertEquals(2, result.getAllErrorInfo().stream().filter(e -> e.getMessage().equals("组织必须为重点税源：")).count());
    }

    @Test
    public void j74TaxPlanScopeMessages() { // J74
        expect("请选择“共享规则范围”。", TAX, r(), 101);
        expect("请选择“共享组织范围”。", TAX, r(31));
        expect("请填写“共享规则编码”。", TAX, r(999), 101);
        expect("此取数规则未启用", TAX, r(33), 101);
        expect("只有可分配规则可以共享。", TAX, r(33), 101);
        expect("请填写“组织编码”。", TAX, r(31), 999);
        expect("A01 存在重复的共享组织。", TAX, r(31), 101, 101);
        // The TAX plan words the C03 failure differently from the other two plans.
        expect("C03 ：组织非“可用”状态或者非“纳税主体”。", TAX, r(31), 103);
    }
}
