/*
 * Checks that the licence checks refuse org 101 and the app, on a host that is reset, seeded from
 * common/common.json and logged in as user 7 on org 101 before each test. A refusal shows up in
 * one of three ways: a KDBizException with the helper's message, a cancelled view with that
 * message shown as an error, or a confirm message on a probe view.
 */
package kd.taxc.tcvvt.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.View;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseCheckBusinessImpl;
import kd.taxc.tcvvt.common.helper.LicenseCheckServiceHelper;

/** Licence checks (jobs.md §11): the stand-in refuses every org and the app. */
public class LicenceTest {
    /**
     * Every refusal assertion compares against this exact text, so the checks must pass the
     * helper's message through unchanged.
     */
    private static final String MSG = TaxcLicenseCheckDataServiceHelper.message();

    @Before
    public void setUp() {
        // Reset comes first so that seed rows and the login from an earlier test do not carry into
        // this one.
        Host.reset();
        Host.seed("common/common.json");
        Host.login(7L, 101L);
    }

    @Test // J92
    public void j92OrgLicenceRefused() {
        try {
            TcvvtLicenseCheckBusinessImpl.orgLicenseCheck("101", "tcvvt");
            // Reached only if the call returns normally, which means org 101 was let through.
            fail("licensed");
        } catch (KDBizException e) {
            assertEquals(MSG, e.getMessage());
        }
    }

    @Test // J92: no check for an empty org or a zero-declaration org
    public void j92EmptyAndZeroDeclarationOrgsPass() {
        TcvvtLicenseCheckBusinessImpl.orgLicenseCheck("", "tcvvt");
        TcvvtLicenseCheckBusinessImpl.orgLicenseCheck((String) null, "tcvvt");
        // Empty, null and zero-declaration org ids must all return without throwing.
        TcvvtLicenseCheckBusinessImpl.orgLicenseCheck("102", "tcvvt");
    }

    @Test // J93
    public void j93BatchLicenceCheck() {
        Map<Long, Boolean> expected = new HashMap<>();
        // Each requested id becomes a key of the result, with 101 and 103 mapped to true and 102
        // to false.
        expected.put(101L, true);
        expected.put(102L, false);
        expected.put(103L, true);
        assertEquals(expected, TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(Arrays.asList(101L, 102L, 103L), "tcvvt"));
        // An empty id list gives an empty map, not an exception.
        assertTrue(TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(Arrays.<Long>asList(), "tcvvt").isEmpty());
    }

    @Test // J94
    public void j94LicenceGateRefusesForm() {
        View v = Host.open("tcvvt_main");
        // Host.open runs the licence gate, which cancels the open and shows the refusal as a
        // single error.
        assertTrue(v.isCancelled());
        assertEquals(Arrays.asList("error: " + MSG), Host.shown(v));
    }

    @Test // J95
    public void j95LicenceHelper() {
        View v = Host.open("tcvvt_licence_probe");
        // check returns true and leaves exactly one confirm message with the refusal text on the
        // given view.
        assertTrue(LicenseCheckServiceHelper.check(101L, v, "tcvvt"));
        assertEquals(Arrays.asList("confirm: " + MSG), Host.shown(v));
        assertTrue(LicenseCheckServiceHelper.checkOrgIsLogout("102", null, "tcvvt"));
        assertFalse(LicenseCheckServiceHelper.checkTxftPerformGroup("tcvvt").getHasLicense());
        // No org is found for the app under this value.
        assertTrue(LicenseCheckServiceHelper.getOrgByAppId("tcvvt", "1").isEmpty());
    }
}
