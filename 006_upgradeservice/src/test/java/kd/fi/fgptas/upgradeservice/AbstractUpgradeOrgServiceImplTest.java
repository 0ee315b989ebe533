/*
 * Runs three org upgrade services in turn on the upgrade scenario tenant. After each run it checks
 * which preset rows of the aidb prompt and process tables end with their create, owning and use
 * org all at 100000.
 */
package kd.fi.fgptas.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Databases;
import kd.bos.host.Tenant;

class AbstractUpgradeOrgServiceImplTest {

    /** The ids of the rows whose three org fields hold the root org (100000). */
    private static String onRootOrg(String table, String useOrgField) {
        // The use-org column is named differently per table (fuseorgid for prompts, fuseorg for
        // processes), hence the parameter. The query result's text form is compared as a whole.
        return Databases.query("aidb", "select fid from " + table + " where fcreateorgid = 100000 and forgid = 100000 and "
                + useOrgField + " = 100000 order by fid").toString();
    }

    private static boolean upgrade(AbstractUpgradeOrgServiceImpl service) {
        // Each service is run with the same fixed arguments, and only the success flag of its
        // result is checked.
        return service.afterExecuteSqlWithResult("1", "1", "fi", "a.sql").isSuccess();
    }

    @Test
    void presetRowsMoveToTheRootOrg() {
        Tenant.load(Paths.get("../example/scenarios/upgrade.json"));
        assertTrue(upgrade(new AuditPromptUpgradeServiceImpl()));
        assertEquals("[{fid=1842875913797133312}, {fid=1929681412017891328}, {fid=1929823745254369280}, {fid=1931249024355018752}]",
                onRootOrg("t_gai_prompt", "fuseorgid"));
        assertTrue(upgrade(new AuditProcessUpgradeServiceImpl()));
        assertEquals("[{fid=1832646107600006144}]", onRootOrg("t_gai_process", "fuseorg"));
        assertTrue(upgrade(new ReportProcessUpgradeServiceImpl()));
        // Both process services write t_gai_process, so the report upgrade adds row
        // 1845697475265356800 while the row moved by the audit process upgrade stays on the root
        // org.
        assertEquals("[{fid=1832646107600006144}, {fid=1845697475265356800}]", onRootOrg("t_gai_process", "fuseorg"));
    }
}
