/*
 * Exercises the group-account subject tree list, the collect dialog that deletes a year's accounts
 * and starts background flows, and the org queries of QhjtCommonBusiness, all against rows seeded
 * from subject/subject.json. Each test starts from a reset host with user 7 in org 101, and tests
 * that need another user or org log in again. The helpers open forms through Host: tree puts an
 * org and a year in the page cache, and collect fills org, year and account level on the collect
 * form, then runs sure. Results are read back from Store, from the messages Host.shown lists and
 * from Services.asked, which holds one text per service call made.
 */
package kd.taxc.tcvvt.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.host.Host;
import kd.bos.host.Services;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.formplugin.subject.SameNumberTreePlugin;

/** Subject tree and group-account collection (jobs.md §8). */
public class SubjectTreeCollectTest {
    /**
     * With an empty filter list, ids() over this entity lists every stored account; the seed holds
     * five.
     */
    private static final String ACCOUNT = "tcvvt_clique_account";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("subject/subject.json");
        Host.login(7L, 101L);
    }

    /**
     * Ids of the rows matching all filters. They are sorted so that assertions do not depend on
     * query order.
     */
    private static List<Long> ids(String entity, Collection<QFilter> filters) {
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    /** The ids of the rows the tree list shows, in its order. */
    private static List<Long> shown(View tree) {
        // Unlike ids(), this keeps the order of the list as shown.
        return Host.rows(tree).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static View tree(String org, String year) {
        View tree = Host.open("tcvvt_clique_account_tree");
        // The org goes into the cache as a bracketed id list such as "[101]", and the year as a
        // date string.
        tree.getPageCache().put("CACHE_DEFAULT_ORG", org);
        tree.getPageCache().put("year", year);
        return tree;
    }

    private static long presetOrg(View v) {
        // The org field is a multi-reference, and the first row's fbasedataid is the preset org.
        // With no row, get(0) throws, so the empty case in j83 checks isEmpty instead.
        return ((DynamicObjectCollection) Host.value(v, "org")).get(0).getDynamicObject("fbasedataid").getLong("id");
    }

    private static View collect(String level, Object... orgs) {
        // The dialog opens with the tree page as its parent, and that parent is returned because
        // the result messages appear there.
        View parent = Host.open("tcvvt_clique_account_tree");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcvvt_clique_account_collect");
        View v = Host.show(p, parent);
        Host.setValue(v, "org", orgs);
        // A date in May 2024 selects the 2024 accounts, which the deletion tests expect to be
        // removed.
        Host.setValue(v, "nd_dm", DateUtils.stringToDate("2024-05-01"));
        // The level may be null; j84NoLevelKeepsAccounts uses this to show that nothing is
        // deleted.
        Host.setValue(v, "accountlevel", level);
        Host.doOperation(v, "sure");
        return parent;
    }

    @Test // J80
    public void j80FilterTreeByOrgAndYear() {
        View tree = tree("[101]", "2024-01-01");
        // Org 101 and year 2024 leave only accounts 1001, 1002 and 1003.
        Host.refreshNode(tree, null);
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), shown(tree));
        // opened from the group-account page: its org and year win over the cache
        ListShowParameter p = new ListShowParameter();
        p.setFormId("tcvvt_clique_account_tree");
        p.setBillFormId(ACCOUNT);
        p.setCustomParam("CACHE_DEFAULT_ORG", "[102]");
        p.setCustomParam("year", "2024-01-01");
        // The child opens from a group-account page with custom parameters for org 102. The cache
        // value for org 101 put afterwards loses, so only account 1005 shows.
        View child = Host.show(p, Host.open(ACCOUNT));
        child.getPageCache().put("CACHE_DEFAULT_ORG", "[101]");
        Host.refreshNode(child, null);
        assertEquals(Arrays.asList(1005L), shown(child));
    }

    @Test // J80: no cached org, no filter
    public void j80NoOrgShowsAll() {
        // With no org cached, all five seeded accounts show.
        assertEquals(5, shown(Host.open("tcvvt_clique_account_tree")).size());
    }

    @Test // J81
    public void j81SelectedNodesWithDescendants() {
        SameNumberTreePlugin plugin = (SameNumberTreePlugin) tree("[101]", "2024-01-01").getPlugins().get(0);
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        sel.add(new ListSelectedRow(1001L));
        // Only 1001 is selected, yet the result also holds its descendants, with the deepest row
        // first.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(this, sel);
        DynamicObjectCollection rows = plugin.getChildrenDynamicObject(args, (BasedataEntityType) EntityMetadataCache.getDataEntityType(ACCOUNT));
        assertEquals(Arrays.asList("1001.01.01", "1001.01", "1001"), rows.stream().map(r -> r.getString("longnumber")).collect(Collectors.toList()));
        // parent.longnumber reads through the parent reference: the first row, 1001.01.01, has
        // parent 1001.01.
        assertEquals("1001.01", rows.get(0).getString("parent.longnumber"));
        // an entity without longnumber gives null
        assertNull(plugin.getChildrenDynamicObject(args, (BasedataEntityType) EntityMetadataCache.getDataEntityType("tcvvt_voucher")));
    }

    @Test // J82
    public void j82OrgPickerOffersPermittedOrgs() {
        // Host.f7 gives the list parameter the org field's picker would open. Its filters, applied
        // to bos_org, leave orgs 101 and 102 for user 7.
        ListShowParameter f7 = Host.f7(Host.open("tcvvt_clique_account_collect"), "org");
        assertEquals(Arrays.asList(101L, 102L), ids("bos_org", f7.getListFilterParameter().getQFilters()));
    }

    @Test // J83
    public void j83PresetOrgOnOpen() {
        Host.login(7L, 102L);
        assertEquals(102L, presetOrg(Host.open("tcvvt_clique_account_collect")));
        // Logged into org 103, which is not among the offered 101 and 102, the user gets org 101
        // preset instead.
        Host.login(7L, 103L);
        assertEquals(101L, presetOrg(Host.open("tcvvt_clique_account_collect")));
        // User 8 has no usable accounting org: an error message is shown and the org field stays
        // empty.
        Host.login(8L, 101L);
        View none = Host.open("tcvvt_clique_account_collect");
        assertTrue(Host.shown(none).contains("error: 当前用户没有可用的核算组织。"));
        assertTrue(((DynamicObjectCollection) Host.value(none, "org")).isEmpty());
    }

    @Test // J84
    public void j84CollectDeletesYearAndStartsFlows() {
        // Level 2 for both orgs deletes their 2024 accounts, so only 1004 is left, and one flow
        // starts per org.
        View parent = collect("2", 101L, 102L);
        assertEquals(Arrays.asList(1004L), ids(ACCOUNT, Arrays.asList()));
        assertTrue(Host.shown(parent).contains("success: 操作成功，已触发后台采集任务。"));
        List<String> asked = Services.asked();
        assertEquals(2, asked.size());
        // Every call starts the same flow, and each payload carries a number and the org list of a
        // single org.
        assertTrue(asked.stream().allMatch(a -> a.startsWith("IscFlowService.start KDflow_CliqueAccount(IERP-IERP) ")));
        assertTrue(asked.stream().anyMatch(a -> a.contains("\"number\":\"1001\"") && a.contains("\"orgList\":[101]")));
        assertTrue(asked.stream().anyMatch(a -> a.contains("\"number\":\"2001\"") && a.contains("\"orgList\":[102]")));
    }

    @Test // J84: an org with no accounts of the year has nothing to delete and still gets its flow
    public void j84OrgWithoutYearAccounts() {
        // With 1005 gone, org 102 has no 2024 account to delete, yet the success message still
        // shows and both flows start.
        Store.delete(ACCOUNT, Arrays.asList(1005L));
        View parent = collect("2", 101L, 102L);
        assertTrue(Host.shown(parent).contains("success: 操作成功，已触发后台采集任务。"));
        assertEquals(2, Services.asked().size());
    }

    @Test // J84: accounts an opening balance refers to are not deleted
    public void j84ReferencedAccountsKept() {
        // An opening balance of org 101 that refers to account 1002 blocks the run: no account is
        // deleted and no flow starts.
        Host.seed(new StringReader("{\"tcvvt_clique_qcye\": [{\"org\": 101, \"account\": 1002}]}"));
        View parent = collect("2", 101L);
        assertTrue(Host.shown(parent).contains("error: “Org A”的“2024”年度科目已被期初余额和凭证引用，请先删除对应数据。"));
        assertEquals(5, ids(ACCOUNT, Arrays.asList()).size());
        assertTrue(Services.asked().isEmpty());
    }

    @Test // J84: a disabled account stops the run before any delete
    public void j84DisabledAccountStops() {
        // Setting enable to "0" disables account 1002, and the check stops the run before any of
        // the five accounts is deleted.
        Store.get(ACCOUNT, 1002L).set("enable", "0");
        View parent = collect("2", 101L);
        assertTrue(Host.shown(parent).contains("error: “Org A”的科目为禁用状态，请修改。"));
        assertEquals(5, ids(ACCOUNT, Arrays.asList()).size());
        assertTrue(Services.asked().isEmpty());
    }

    @Test // J84: without an account level nothing is deleted
    public void j84NoLevelKeepsAccounts() {
        // A null level deletes nothing but still starts one flow, with accountLevel 0 in its
        // payload.
        collect(null, 101L);
        assertEquals(5, ids(ACCOUNT, Arrays.asList()).size());
        assertEquals(1, Services.asked().size());
        assertTrue(Services.asked().get(0).contains("\"accountLevel\":0"));
    }

    @Test // J85
    public void j85CountOrgsUsingGroupData() {
        // The result of this query is sorted before comparison because its order is not asserted.
        assertEquals(Arrays.asList(101L, 102L), QhjtCommonBusiness.queryOrgCountByAccountSetIds(new QFilter("number", "like", "S%"))
                .stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList(101L), QhjtCommonBusiness.queryOrgCountBySubjectIds(new QFilter[]{new QFilter("nd_dm", "=", "2023")}));
        assertEquals(Arrays.asList(102L), QhjtCommonBusiness.queryOrgCountByQcyeSetIds(new QFilter("org", "=", 102L)));
        assertTrue(QhjtCommonBusiness.queryOrgCountByQcyeSetIds(new QFilter("org", "=", 101L)).isEmpty());
        // An empty filter array matches every voucher row, and all of them here belong to org 103.
        assertEquals(Arrays.asList(103L), QhjtCommonBusiness.queryOrgCountByVoucherSetIds(new QFilter[0]));
        Map<String, String> names = new HashMap<>();
        names.put("101", "Org A");
        names.put("103", "Org C");
        // The result maps each org id, written as a string, to the org's name.
        assertEquals(names, QhjtCommonBusiness.queryAccountingOrgByIds(Arrays.asList(101L, 103L)));
    }
}
