/*
 * Runs a data upgrade from a form through a test subclass of AbstractUpgradeFormPlugin, then
 * checks the log text the form shows in its ksqltext code editor. The subclass is its own upgrade
 * service. Clicking upatedata leads to its beforeExecuteSqlWithResult, which logs two metaIsExist
 * results and then either the success line or, when the form was opened with a fail parameter, the
 * error line. In the failing case the exception's stack-trace message is also set as error info,
 * which the shown text places after the log on a new line.
 */
package kd.taxc.tcvvt.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.View;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcvvt.common.upgrade.AbstractUpgradeFormPlugin;

/** Data upgrade from a form (jobs.md §10); the module holds no subclass, so the test supplies one (form in test kdmeta). */
public class UpgradeTest {

    /** Logs whether a declared and an unknown entity exist; a "fail" parameter makes the upgrade fail. */
    public static class DemoUpgradePlugin extends AbstractUpgradeFormPlugin {
        @Override
        protected IUpgradeService getService() {
            // Returning this makes the plugin answer the upgrade service calls itself.
            return this;
        }

        @Override
        protected Log getLogger() {
            return LogFactory.getLog(DemoUpgradePlugin.class);
        }

        @Override
        public UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFile) {
            UpgradeResult result = new UpgradeResult();
            try {
                // Both checks run before the fail test, so a failing run still logs the two exist
                // results.
                addLog(INFO, "tcvvt_clique_account: " + metaIsExist("tcvvt_clique_account") + ", tcvvt_nothing: " + metaIsExist("tcvvt_nothing"));
                // The parameter comes from the map that upgrade() passes to Host.open.
                if (getView().getFormShowParameter().getCustomParam("fail") != null) {
                    throw new IllegalStateException("no table");
                }
                addLog(INFO, SUCCESS_INFO);
            } catch (IllegalStateException e) {
                addLog(ERROR, ERROR_INFO);
                // The stack-trace message begins with "no table", which the failure test finds
                // after a blank line.
                result.setErrorInfo(getStackTraceMessage(e));
            }
            // The log is set in both branches, so the form shows it on failure as well.
            result.setLog(logs.toString());
            return result;
        }
    }

    @Before
    public void setUp() {
        Host.reset();
    }

    private static String upgrade(boolean fail) {
        // A null map opens the form with no custom parameters, so the run succeeds.
        View v = Host.open("tcvvt_upgrade_demo", fail ? Collections.<String, Object>singletonMap("fail", "1") : null);
        Host.click(v, "upatedata");
        return ((CodeEdit) v.getControl("ksqltext")).getText();
    }

    @Test // J91
    public void j91UpgradeLogShown() {
        // Each addLog call ends its line with a newline, including the last one.
        assertEquals("tcvvt_clique_account: true, tcvvt_nothing: false\nDATA UPGRADE SUCCESSFUL!\n", upgrade(false));
    }

    @Test // J91: the error info follows the log on a new line
    public void j91UpgradeErrorShown() {
        assertTrue(upgrade(true).startsWith("tcvvt_clique_account: true, tcvvt_nothing: false\nDATA UPGRADE FAILURE!!!!\n\nno table"));
    }
}
