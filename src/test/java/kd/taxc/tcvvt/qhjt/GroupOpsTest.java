/*
 * Exercises three flows against an in-memory host: saving roster rows, deleting declarations from
 * the declaration list, and syncing a group into the roster. Each test starts from a freshly reset
 * host, seeded from the same JSON file and logged in as user 9 with org 101. Roster rows go
 * through saveRow and save, which set fields on the bill view one pair at a time, run "save" and
 * return the shown lines joined by newlines, so an empty string means the save showed nothing. The
 * sync tests poll the store with await because their roster writes finish asynchronously.
 */
package kd.taxc.tcvvt.qhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.host.Conv;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;

/** §6 group ops (J75–J77): GroupOp on the roster, MainReportListOp on the declaration list, QhjtCommonBusiness.syncData. */
public class GroupOpsTest {
    /**
     * Entity key of the roster bill, used both to open views and to read stored rows.
     */
    private static final String GROUP = "tcvvt_group";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("qhjt/seed.json");
        Host.login(9L, 101L);
        // SENT is static, so without clearing it, messages sent in an earlier test would show up
        // in the j76 assertions.
        DeclareMQSender.SENT.clear();
    }

    /** A roster row (taxpayer A01 from 2024-01-01, reviewed) saved on its bill with the given field changes; what the bill shows. */
    private static String saveRow(Object... changes) {
        // The defaults come first and the caller's pairs are appended, and save sets them in
        // order, so a repeated field wins; e.g. "nsrmc", 106L overrides the default 101L.
        return save(null, concat(new Object[]{"nsrmc", 101L, "startdate", "2024-01-01", "quoofreview", "1"}, changes));
    }

    /**
     * A null pk opens a new bill and a key opens that stored row. changes is a flat field/value
     * list, read two entries at a time, so it must have an even length.
     */
    private static String save(Object pk, Object... changes) {
        View v = Host.openBill(GROUP, pk, null);
        for (int i = 0; i < changes.length; i += 2) {
            String field = (String) changes[i];
            // Fields whose names end in "date" (startdate, enddate) have their string converted to
            // a date first; every other value is set as given.
            Host.setValue(v, field, field.endsWith("date") ? Conv.toDate(changes[i + 1]) : changes[i + 1]);
        }
        Host.doOperation(v, "save");
        return String.join("\n", Host.shown(v));
    }

    private static Object[] concat(Object[] a, Object[] b) {
        // copyOf pads with nulls up to the combined length, then arraycopy fills that tail with b;
        // e.g. 6 defaults plus 2 changes give 8 slots.
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static List<DynamicObject> rows(String entity) {
        // Reads under the Store class monitor because the sync tests call this while asynchronous
        // saves may still be writing rows.
        synchronized (Store.class) {
            return Store.rows(entity).stream().map(r -> Store.copy(r, false)).collect(Collectors.toList());
        }
    }

    @Test
    public void j75RosterRowSaves() { // J75
        assertEquals("", saveRow("loginaccount", "acc2", "cellphoneno", "13800138000", "jt_mc", 3001L));
        // The seeded row (701, used below) plus the one just saved make two.
        assertEquals(2, rows(GROUP).size());
    }

    @Test
    public void j75ValidityMustBeOrderedAndNotOverlap() { // J75
        assertTrue(saveRow("enddate", "2023-12-31").contains("有效期起应早于或等于有效期止。"));
        // stored: F06, login acc1, 2021-01-01 .. 2023-12-31 (closed)
        assertTrue(saveRow("nsrmc", 106L, "startdate", "2023-12-31").contains("有效期内已存在相同的“纳税人名称”，请修改。"));
        // A start of 2024-01-01, the day after the stored row closes, is accepted, while
        // 2023-12-31 shares its last day and is rejected. Both bounds therefore count as inside
        // the range.
        assertEquals("", saveRow("nsrmc", 106L, "startdate", "2024-01-01"));
        // Ending on 2021-01-01 touches the stored row's first day and clashes on the login
        // account, while ending on 2020-12-31 in the next line does not.
        assertTrue(saveRow("loginaccount", "acc1", "startdate", "2020-01-01", "enddate", "2021-01-01").contains("有效期内已存在相同的“企业登录账号”，请修改。"));
        assertEquals("", saveRow("loginaccount", "acc1", "startdate", "2019-01-01", "enddate", "2020-12-31"));
    }

    @Test
    public void j75PhoneNumbersOfFourRegions() { // J75
        String msg = "请输入正确的手机号码 。";
        // Spaces and a dashed region prefix are accepted. The phone is passed as the assertion
        // message, so a failure names the number.
        for (String phone : new String[]{"138 0013 8000", "+86-13800138000", "852-91234567", "0912345678", "853-66123456"}) {
            assertFalse(phone, saveRow("cellphoneno", phone).contains(msg));
        }
        // Each of these fails: a wrong leading digit, too few digits, a prefix with seven digits,
        // a prefix with nothing after it, and a lone dash.
        for (String phone : new String[]{"12345678901", "5123456", "852-1234567", "852-", "-"}) {
            assertTrue(phone, saveRow("cellphoneno", phone).contains(msg));
        }
    }

    @Test
    public void j75ReviewOrgsAndSyncedTaxpayer() { // J75
        assertTrue(saveRow("quoofreview", "2").contains("请输入企业集团确认情况。"));
        assertTrue(saveRow("nsrmc", 103L).contains("该纳税人名称组织不可用。"));
        assertTrue(saveRow("sjnsrmc", 103L).contains("该上级企业名称组织不可用。"));
        // Row 701 is stored with taxpayer 106. Changing it to 101 is refused, and the next line
        // confirms the stored value did not change.
        assertTrue(save(701L, "nsrmc", 101L).contains("数据同步类型的数据不能修改税务组织。"));
        assertEquals(106L, Store.get(GROUP, 701L).getLong("nsrmc"));
    }

    @Test
    public void j76DeleteRemovesDeclarationAndWhatItLists() { // J76
        View list = Host.open("tcvvt_main_declare_list");
        Host.selectRows(list, 5001L);
        assertTrue(Host.doOperation(list, "delete").isSuccess());
        assertNull(Store.get("tcvat_nsrxx", 5001L));
        for (String e : new String[]{"tcvvt_message", "tcvvt_main_detail", "tcvvt_finance_init_record"}) {
            assertEquals(e, 0, rows(e).size());
        }
        // The first remaining account row belongs to org 102, so deleting 5001 left that org's
        // data in place.
        assertEquals(102L, rows("tcvvt_main_account").get(0).getLong("org.id"));
        assertEquals(Arrays.asList(5002L), rows("tam_declare_entry").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // The first sent message holds a data list whose first item names declaration 5001, as a
        // string.
        List<?> sent = (List<?>) DeclareMQSender.SENT.get(0).get("data");
        assertEquals("5001", ((DeclareMQMessageData) sent.get(0)).getSbbid());
    }

    @Test
    public void j76FailedDeleteIsShownAndKept() { // J76
        View list = Host.open("tcvvt_main_declare_list");
        Host.selectRows(list, 5002L);
        Host.doOperation(list, "delete");
        // The list shows exactly one error line; the following asserts show that nothing was
        // removed and no message was sent.
        assertEquals(Arrays.asList("error: D2：删除申报数据失败。"), Host.shown(list));
        assertNotNull(Store.get("tcvat_nsrxx", 5002L));
        assertEquals(2, rows("tam_declare_entry").size());
        assertTrue(DeclareMQSender.SENT.isEmpty());
    }

    @Test
    public void j77SyncWritesRosterRows() throws InterruptedException { // J77
        DynamicObject jt = BusinessDataServiceHelper.loadSingle(3001L, "tcvvt_qhjt");
        // syncData returns true here, but its roster writes are not yet done, so the test waits
        // for them.
        assertTrue(QhjtCommonBusiness.syncData(9L, jt));
        // Waits until there are two rows and the existing row's group is set to 3001, so the sync
        // updates the existing row as well as adding one.
        await(() -> rows(GROUP).size() == 2 && rows(GROUP).get(0).getLong("jt_mc.id") == 3001L);
        DynamicObject added = rows(GROUP).get(1);
        assertEquals(Arrays.asList(101L, 100L, 3001L, 201L, 202L), Arrays.asList(added.getLong("nsrmc.id"), added.getLong("sjnsrmc.id"),
                added.getLong("jt_mc.id"), added.getLong("province.id"), added.getLong("city.id")));
        assertEquals("sjtb", added.getString("datasource"));
        // The added row starts on 2020-01-01 and is marked "sjtb", and the existing row is left
        // with no end date.
        assertEquals(Conv.toDate("2020-01-01"), added.getDate("startdate"));
        assertNull(rows(GROUP).get(0).getDate("enddate"));
    }

    @Test
    public void j77SyncTakesGroupFromAppParameters() throws InterruptedException { // J77
        // With a null group the added row still gets group 3001 and taxpayer entry 1011, while the
        // existing row's group stays 0.
        assertTrue(QhjtCommonBusiness.syncData(9L, null));
        await(() -> rows(GROUP).size() == 2);
        DynamicObject added = rows(GROUP).get(1);
        assertEquals(Arrays.asList(101L, 3001L, 1011L), Arrays.asList(added.getLong("nsrmc.id"), added.getLong("jt_mc.id"), added.getLong("taxorgentry")));
        assertEquals(0L, rows(GROUP).get(0).getLong("jt_mc.id"));
    }

    @Test
    public void j77SyncSkipsWhenLockIsHeld() { // J77
        // Holding the lock under the same key makes syncData return false. The finally block
        // releases it even if the assertion fails.
        DLock held = DLock.create("syncOrgData2QHJT");
        assertTrue(held.tryLock());
        try {
            assertFalse(QhjtCommonBusiness.syncData(9L, null));
        } finally {
            held.unlock();
        }
    }

    /** Waits for the asynchronous saves (at most 5 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 5000 ms and the condition is checked every 10 ms. The final assert
        // evaluates it once more, so a timeout fails with "saves not done".
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("saves not done", done.getAsBoolean());
    }
}
