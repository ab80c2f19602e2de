/*
 * Drives batch imports of groups and of roster rows through the host, then checks the import log's
 * messages and what was stored. Each imported row is a map of field to value, and reference fields
 * are nested maps holding only a number, as num builds them. Log messages start with the 1-based
 * row index, so the tests show both which row failed and that the other rows still imported.
 */
package kd.taxc.tcvvt.qhjt;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** §7 import (J78–J79): QhjtImportPlugin and QhjtBookImportPlugin. */
public class QhjtImportTest {
    /**
     * Expected log line when row 2 names no taxpayer the host can find.
     */
    private static final String NOT_FOUND = "2: 税务组织不存在中国大陆税制的纳税人名称或税号，请修改。";

    @Before
    public void setUp() {
        Host.reset();
        Host.seed("qhjt/seed.json");
        Host.login(9L, 101L);
    }

    /**
     * Reads kv two entries at a time as key and value; a repeated key keeps the later value.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> num(String number) {
        return row("number", number);
    }

    @Test
    public void j78ImportGroupsSetsTaxpayerEntry() { // J78
        ImportLogger log = Host.batchImport("tcvvt_qhjt_import", Arrays.asList(
                row("number", "JT02", "groupname", "G2", "org", num("A01")), row("number", "JT03", "groupname", "G3", "org", num("C03")),
                row("number", "JT04", "groupname", "G4")));
        // Row 2 (org C03) and row 3 (no org) fail with the same message, while row 1 imports.
        assertEquals(Arrays.asList(NOT_FOUND, "3: 税务组织不存在中国大陆税制的纳税人名称或税号，请修改。"), log.getMessages());
        // Excluding JT01 leaves only imported groups. JT02 got taxpayer entry 1011 from org A01,
        // the same entry the bill fills for org 101.
        List<DynamicObject> jt = QueryServiceHelper.query("tcvvt_qhjt", "number,taxorgentry", new QFilter[]{new QFilter("number", "!=", "JT01")});
        assertEquals(Collections.singletonList("JT02:1011"), jt.stream().map(r -> r.getString("number") + ":" + r.getLong("taxorgentry"))
                .collect(Collectors.toList()));
    }

    @Test
    public void j79ImportRosterTakesGroupAndAddress() { // J79
        ImportLogger log = Host.batchImport("tcvvt_group_import", Arrays.asList(
                row("jt_mc", num("JT01"), "nsrmc", num("A01"), "startdate", "2025-01-01", "quoofreview", "1"),
                row("jt_mc", num("JT09"), "nsrmc", num("B02"), "startdate", "2025-01-01", "quoofreview", "1")));
        // Only row 2 fails: it has group JT09 and taxpayer B02.
        assertEquals(Collections.singletonList(NOT_FOUND), log.getMessages());
        // Excluding taxpayer 106 leaves only rows added by this import.
        List<DynamicObject> added = QueryServiceHelper.query("tcvvt_group", "nsrmc,jt_mc,taxorgentry,country,province,city",
                new QFilter[]{new QFilter("nsrmc", "!=", 106L)});
        assertEquals(1, added.size());
        DynamicObject r = added.get(0);
        // The imported row takes group 3001 from JT01 and taxpayer entry 1011, and its address (1,
        // 201, 202) is filled from taxpayer 101.
        assertEquals(Arrays.asList(101L, 3001L, 1011L, 1L, 201L, 202L), Arrays.asList(r.getLong("nsrmc"), r.getLong("jt_mc"),
                r.getLong("taxorgentry"), r.getLong("country"), r.getLong("province"), r.getLong("city")));
    }

    @Test
    public void j79RowWithoutGroupFailsAlone() { // J79
        ImportLogger log = Host.batchImport("tcvvt_group_import", Arrays.asList(
                row("nsrmc", num("B02"), "startdate", "2025-01-01", "quoofreview", "1"),
                row("jt_mc", num("JT01"), "nsrmc", num("A01"), "startdate", "2025-01-01", "quoofreview", "1")));
        // Row 1 has no group and is reported alone; the query shows that row 2 was still stored.
        assertEquals(Collections.singletonList("1: 税务组织不存在中国大陆税制的纳税人名称或税号，请修改。"), log.getMessages());
        assertEquals(1, QueryServiceHelper.query("tcvvt_group", "id", new QFilter[]{new QFilter("nsrmc", "=", 101L)}).size());
    }

    @Test
    public void j79RowWithoutTaxpayerDoesNotStopTheImport() { // J79
        // Row 1 has no taxpayer. No log is checked here, only that the complete row 2 still saved.
        Host.batchImport("tcvvt_group_import", Arrays.asList(row("jt_mc", num("JT01"), "startdate", "2025-01-01", "quoofreview", "1"),
                row("jt_mc", num("JT01"), "nsrmc", num("A01"), "startdate", "2025-01-01", "quoofreview", "1")));
        assertEquals(1, QueryServiceHelper.query("tcvvt_group", "id", new QFilter[]{new QFilter("nsrmc", "=", 101L)}).size());
    }
}
